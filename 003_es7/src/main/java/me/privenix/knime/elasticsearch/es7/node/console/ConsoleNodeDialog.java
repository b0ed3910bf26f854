/*
 * Builds the console node's dialog: a "Console Request" group with a method choice and an endpoint
 * field on one row, a body editor below, and a connection panel, all bound to one ConsoleSettings.
 * On load, the input port specs decide whether an upstream connection exists, and the connection
 * panel is hidden if so. The panel gets a client through a callback that prefers the upstream
 * connection over the dialog's own connection fields.
 */
package me.privenix.knime.elasticsearch.es7.node.console;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.node.connect.ConnectorPanel;
import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentRSyntaxTextArea;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "Elasticsearch Console" Node.
 * Sends a request to an Elasticsearch cluster.
 */
public class ConsoleNodeDialog extends CustomDefaultNodeSettingsPane {

    /**
     * Shared by the connector panel and every dialog component, so they all edit the same settings
     * models.
     */
    private ConsoleSettings settings = new ConsoleSettings();
    /**
     * Declared after settings because field initializers run in order and the panel needs settings
     * already set; the lambda delays client creation until the panel asks for one.
     */
    private JPanel connectionPanel = ConnectorPanel.add(this, settings, () -> getElasticsearchClient());
    /**
     * Stays null until loadAdditionalSettingsFrom runs, so the client callback relies on the
     * dialog having been loaded first.
     */
    private Optional<Connection> connectionOptional;

    /**
     * New pane for configuring the node. The dialog created here
     * will show up when double clicking on a node in KNIME Analytics Platform.
     */
    protected ConsoleNodeDialog() {

        createGroup("Console Request");
        setHorizontalPlacement(true);
        addDialogComponent(new DialogComponentStringSelection(settings.getMethod(), "Method", Arrays.asList("GET", "POST", "PUT", "DELETE"), false));
        addDialogComponent(new DialogComponentString(settings.getEndpoint(), "Endpoint", false, 30));
        setHorizontalPlacement(false);
        addDialogComponent(new DialogComponentRSyntaxTextArea(settings.getBody(), "Request Body"));
    }

    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
    throws NotConfigurableException {
        connectionOptional = PortHelper.getConnection(specs);
        // An upstream connection replaces the manual connection fields, so the panel shows only
        // when the port carries none.
        connectionPanel.setVisible(!connectionOptional.isPresent());
    }

    private ElasticsearchClient getElasticsearchClient() {
        Connection connection = connectionOptional.orElse(new Connection.Builder(settings).build());
        return new ElasticsearchClient(connection, getCredentialsProvider());
    }
}
