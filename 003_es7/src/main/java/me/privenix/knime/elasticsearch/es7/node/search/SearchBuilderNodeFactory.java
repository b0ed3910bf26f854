/*
 * Supplies the model for the node that turns a connection into a search description.
 */
package me.privenix.knime.elasticsearch.es7.node.search;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

@SuppressWarnings("restriction")
public class SearchBuilderNodeFactory extends AbstractNodeFactory<SearchBuilderNodeModel> {

	@Override
	public SearchBuilderNodeModel createNodeModel() {
		return new SearchBuilderNodeModel();
	}

}
