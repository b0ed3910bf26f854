/*
 * Dialog for the connector node that adds the connection controls. Its test button builds a client
 * from the dialog's current settings and the workflow credentials.
 */
package me.privenix.knime.elasticsearch.node.connect;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

public class ConnectorNodeDialog extends CustomDefaultNodeSettingsPane {

	private ConnectorSettings settings = new ConnectorSettings();

	protected ConnectorNodeDialog() {
		ConnectorPanel.add(this, settings, () -> {
			final Connection connection = new Connection.Builder(settings).build();
			return new ElasticsearchClient(connection, getCredentialsProvider());
		});
	}

}
