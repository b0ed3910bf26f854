/*
 * Builds the configuration dialog for the console node: a connection panel plus a request group
 * with method, endpoint and a syntax-highlighted body editor, all bound to one ConsoleSettings
 * instance. When the dialog is loaded, it checks the input specs for a connection and hides the
 * connection panel if one is present. The client supplier handed to that panel then uses the
 * incoming connection, or else one built from the dialog's own settings.
 */
package me.privenix.knime.elasticsearch.node.console;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.connect.ConnectorPanel;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentRSyntaxTextArea;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.port.PortObjectSpec;

public class ConsoleNodeDialog extends CustomDefaultNodeSettingsPane {

    private final ConsoleSettings settings = new ConsoleSettings();
    /**
     * Created during field initialization, so this panel is added before the constructor builds
     * the request group; the supplier is only a method reference and is evaluated later.
     */
    private final JPanel connectionPanel = ConnectorPanel.add(this, settings, this::getElasticsearchClient);
    /**
     * Null until loadAdditionalSettingsFrom runs, and getElasticsearchClient expects it to have
     * been set by then.
     */
    private Optional<Connection> connectionOptional;

    protected ConsoleNodeDialog() {
        super();

        this.createGroup("Console Request");
        setHorizontalPlacement(true);
        addDialogComponent(new DialogComponentStringSelection(
                settings.getMethod(),
                "Method",
                Arrays.asList("GET", "POST", "PUT", "DELETE"),
                false));
        addDialogComponent(new DialogComponentString(settings.getEndpoint(), "Endpoint", false, 30));
        setHorizontalPlacement(false);
        addDialogComponent(new DialogComponentRSyntaxTextArea(settings.getBody(), "Request Body"));
    }

    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
        connectionOptional = KnimeHelper.getConnection(specs);
        this.connectionPanel.setVisible(!connectionOptional.isPresent());
    }

    private ElasticsearchClient getElasticsearchClient() {
        final Connection connection = connectionOptional.orElse(new Connection.Builder(this.settings).build());
        return new ElasticsearchClient(connection, getCredentialsProvider());
    }
}
