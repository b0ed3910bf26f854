/*
 * Dialog for the writer node: it stacks connection, index, routing, document and option sections,
 * and hides the first three when an upstream port already supplies what they configure.
 * loadAdditionalSettingsFrom records the input connection that getElasticsearchClient later reads.
 * The connection and index panels receive that method as a supplier, so a client is only built
 * when one of them asks for it.
 */
package me.privenix.knime.elasticsearch.es7.node.write;

import java.util.Optional;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.node.connect.ConnectorPanel;
import me.privenix.knime.elasticsearch.es7.node.index.SearchIndexPanel;
import me.privenix.knime.elasticsearch.es7.node.route.SearchRoutePanel;
import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.Search;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.data.StringValue;
import org.knime.core.data.json.JSONValue;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.port.PortObjectSpec;

@SuppressWarnings("restriction")
public class WriterNodeDialog extends CustomDefaultNodeSettingsPane {

	private WriterSettings settings = new WriterSettings();
	private JPanel connectionPanel;
	private JPanel indexPanel;
	private JPanel routePanel;
	/**
	 * Set in loadAdditionalSettingsFrom; getElasticsearchClient reads it, so the suppliers must
	 * not run before the dialog has been loaded.
	 */
	private Optional<Connection> connectionOptional;
	
	public WriterNodeDialog() {
		super();

		connectionPanel = ConnectorPanel.add(this, settings, () -> getElasticsearchClient());
		// Port 1 is the data table; the trailing flags make the index column optional with a none
		// entry, so a per-row index can be left off.
		indexPanel = SearchIndexPanel.add(this, settings.getIndex(), () -> getElasticsearchClient(), new DialogComponentColumnNameSelection(settings.getIndexColumn(), "Column with index per document", 1, false, true, StringValue.class));
		routePanel = SearchRoutePanel.add(this, settings.getRoute());

		createGroup("Documents");
		addDialogComponent(new DialogComponentColumnNameSelection(settings.getDocumentColumn(), "Column with documents", 1, true, JSONValue.class));
		addDialogComponent(new DialogComponentColumnNameSelection(settings.getIdColumn(), "Column with unique identifiers", 1, false, true, StringValue.class));

		createGroup("Settings");
		addDialogComponent(new DialogComponentBoolean(settings.getAppendResultColumns(), "Append result columns"));
		addDialogComponent(new DialogComponentBoolean(settings.getFailOnError(), "Fail on error"));
	}

	@Override
	public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
		connectionOptional = PortHelper.getConnection(specs);
		connectionPanel.setVisible(!connectionOptional.isPresent());

		Optional<Search> search = PortHelper.getSearch(specs);	
		// The index section stays visible when there is no upstream search or its index is null,
		// the case in which the model falls back to this setting.
		indexPanel.setVisible(!search.isPresent() || search.get().getIndex() == null);
		routePanel.setVisible(!search.isPresent() || search.get().getRoute() == null);
	}
	
	private ElasticsearchClient getElasticsearchClient() {
		// An input connection wins; otherwise one is built from the values this dialog's settings
		// currently hold.
		Connection connection = connectionOptional.orElse(new Connection.Builder(settings).build());
		return new ElasticsearchClient(connection, getCredentialsProvider());
	}
	
}
