/*
 * Builds the connector dialog from the shared connection panel. Test Connection uses a client
 * supplier that turns the current settings into a Connection and opens it with the dialog's
 * credentials provider.
 */
package me.privenix.knime.elasticsearch.es7.node.connect;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

public class ConnectorNodeDialog extends CustomDefaultNodeSettingsPane {

    private ConnectorSettings settings = new ConnectorSettings();

    protected ConnectorNodeDialog() {
        ConnectorPanel.add(this, settings, () -> {
            Connection connection = new Connection.Builder(settings).build();
            return new ElasticsearchClient(connection, getCredentialsProvider());
        });
    }

}
