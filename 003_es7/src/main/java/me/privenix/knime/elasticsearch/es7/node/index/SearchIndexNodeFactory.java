/*
 * Factory for the index node: it creates a SearchIndexNodeModel and, because hasDialog returns
 * true, a new SearchIndexNodeDialog on each request.
 */
package me.privenix.knime.elasticsearch.es7.node.index;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

/**
 * <code>NodeFactory</code> for the "Elasticsearch Search" Node.
 * 
 *
 */
public class SearchIndexNodeFactory extends AbstractNodeFactory<SearchIndexNodeModel> {

	@Override
	public SearchIndexNodeModel createNodeModel() {
		return new SearchIndexNodeModel();
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new SearchIndexNodeDialog();
	}
}
