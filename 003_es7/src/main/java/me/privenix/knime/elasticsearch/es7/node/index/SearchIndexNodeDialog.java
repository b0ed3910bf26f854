/*
 * Dialog for the index node: it builds the Index group through SearchIndexPanel and keeps the
 * search taken from the incoming port spec. The client supplier reads the search field only when
 * it is called, so the index chooser connects with whatever search loadAdditionalSettingsFrom
 * stored last.
 */
package me.privenix.knime.elasticsearch.es7.node.index;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.port.Search;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "Elasticsearch Search" node.
 *
 */
public class SearchIndexNodeDialog extends CustomDefaultNodeSettingsPane {

	private SearchIndexSettings settings = new SearchIndexSettings();
	private Search search;

	protected SearchIndexNodeDialog() {
		SearchIndexPanel.add(this, settings.getIndex(), () -> new ElasticsearchClient(search, getCredentialsProvider()));
	}

	@Override
	public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
			throws NotConfigurableException {
		// Null when no search spec is connected, and the supplier then hands null to the client
		// constructor.
		this.search = PortHelper.getSearch(specs).orElse(null);
	}
}
