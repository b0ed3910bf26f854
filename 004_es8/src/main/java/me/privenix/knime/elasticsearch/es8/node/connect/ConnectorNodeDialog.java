/*
 * Connector node dialog that lays out the shared connection panel over its own settings, and hands
 * the panel a factory building a client for the connection test.
 */
package me.privenix.knime.elasticsearch.es8.node.connect;

import me.privenix.knime.elasticsearch.es8.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es8.port.Connection;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

public class ConnectorNodeDialog extends CustomDefaultNodeSettingsPane {

    private ConnectorSettings settings = new ConnectorSettings();

    protected ConnectorNodeDialog() {
        ConnectorPanel.add(this, settings, () -> {
            // Built each time the supplier runs, so a test uses whatever the settings hold at that
            // moment.
            Connection connection = new Connection.Builder(settings).build();
            return new ElasticsearchClient(connection, getCredentialsProvider());
        });
    }

}
