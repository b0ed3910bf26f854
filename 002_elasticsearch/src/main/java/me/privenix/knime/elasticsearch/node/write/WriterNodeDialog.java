/*
 * Builds the settings dialog for writing table rows as documents into Elasticsearch: connection,
 * index, type and route panels, then the document column choices and two behaviour options, all
 * bound to one WriterSettings instance. Each panel that queries the server gets
 * getElasticsearchClient as a supplier. When the dialog opens, loadAdditionalSettingsFrom reads
 * the input specs, records any upstream connection and hides the panels whose values already
 * arrive upstream. The client supplier relies on that recorded connection.
 */
package me.privenix.knime.elasticsearch.node.write;

import java.util.Optional;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.connect.ConnectorPanel;
import me.privenix.knime.elasticsearch.node.index.SearchIndexPanel;
import me.privenix.knime.elasticsearch.node.route.SearchRoutePanel;
import me.privenix.knime.elasticsearch.node.type.SearchTypePanel;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.data.StringValue;
import org.knime.core.data.json.JSONValue;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "Writer" Node. Writes data into an
 * Elasticsearch Index.
 *
 * This node dialog derives from {@link CustomDefaultNodeSettingsPane} and is
 * built from standard dialog components.
 */

public class WriterNodeDialog extends CustomDefaultNodeSettingsPane {

    /**
     * Backs every component created in the constructor, so the dialog components and the fallback
     * connection built in getElasticsearchClient read the same models.
     */
    private WriterSettings settings;
    private JPanel connectionPanel;
    private JPanel indexPanel;
    private JPanel typePanel;
    private JPanel routePanel;
    /**
     * Set only in loadAdditionalSettingsFrom and null until then, so getElasticsearchClient must
     * not be called before the dialog has loaded once.
     */
    private Optional<Connection> connectionOptional;

    /**
     * New dialog pane for configuring the node.
     */
    public WriterNodeDialog() {
        this.settings = new WriterSettings();

        this.connectionPanel = ConnectorPanel.add(this, settings, this::getElasticsearchClient);
        // Column selectors read port 1, the data table; the arguments false, true make the column
        // optional with a "none" entry, and only string-compatible columns are offered.
        this.indexPanel = SearchIndexPanel.add(this, settings.getIndex(), this::getElasticsearchClient,
                new DialogComponentColumnNameSelection(
                        settings.getIndexColumn(),
                        "Column with index per document",
                        1,
                        false,
                        true,
                        StringValue.class));
        this.typePanel = SearchTypePanel.add(this, settings.getType(), this::getElasticsearchClient,
                new DialogComponentColumnNameSelection(
                    settings.getTypeColumn(),
                    "Column with type per document",
                    1,
                    false,
                    true,
                    StringValue.class));
        // The route panel gets no client and no per-row column, so the route is one value for all
        // rows.
        this.routePanel = SearchRoutePanel.add(this, settings.getRoute());

        createGroup("Documents");
        // The document column is required and limited to JSON columns, which matches
        // WriterSettings.validate insisting that this column exists.
        addDialogComponent(
                new DialogComponentColumnNameSelection(
                        settings.getDocumentColumn(),
                        "Column with documents",
                        1,
                        true,
                        JSONValue.class));
        addDialogComponent(
                new DialogComponentColumnNameSelection(
                        settings.getIdColumn(),
                        "Column with unique identifiers",
                        1,
                        false,
                        true,
                        StringValue.class));

        createGroup("Settings");
        addDialogComponent(new DialogComponentBoolean(
                settings.getAppendResultColumns(),
                "Append result columns"));
        addDialogComponent(new DialogComponentBoolean(
                settings.getFailOnError(),
                "Fail on error"));
    }

    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
            throws NotConfigurableException {

        // A connection arriving on the optional port replaces the host settings, so the connection
        // panel is hidden whenever one is present.
        connectionOptional = KnimeHelper.getConnection(specs);
        connectionPanel.setVisible(!connectionOptional.isPresent());

        Optional<Search> search = KnimeHelper.getSearch(specs);
        // Each panel stays visible unless an upstream search sets that value; a search whose index
        // is null still shows the index panel.
        indexPanel.setVisible(!search.isPresent() || search.get().getIndex() == null);
        typePanel.setVisible(!search.isPresent() || search.get().getType() == null);
        routePanel.setVisible(!search.isPresent() || search.get().getRoute() == null);
    }

    private ElasticsearchClient getElasticsearchClient() {
        // orElse evaluates its argument eagerly, so a connection is built from the current dialog
        // settings on every call, even when the upstream connection is the one used. Each call
        // returns a new client.
        Connection connection =
                connectionOptional.orElse(
                        new Connection
                                .Builder(settings)
                                .build());
        return new ElasticsearchClient(connection, getCredentialsProvider());
    }

}
