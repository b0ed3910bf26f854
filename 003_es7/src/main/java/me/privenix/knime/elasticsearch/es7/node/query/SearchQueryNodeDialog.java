/*
 * Dialog for the query node: it lays out the Query group with from, size and query editors bound
 * to a new SearchQuerySettings.
 */
package me.privenix.knime.elasticsearch.es7.node.query;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

/**
 * <code>NodeDialog</code> for the "Elasticsearch Search" node.
 * 
 *
 */
public class SearchQueryNodeDialog extends CustomDefaultNodeSettingsPane {

	private SearchQuerySettings settings = new SearchQuerySettings();

	protected SearchQueryNodeDialog() {
		SearchQueryPanel.add(this, settings.getFrom(), settings.getSize(), settings.getQuery());
	}
}
