/*
 * Factory for the query node: it creates the model and the dialog and declares no views. Because
 * getNrNodeViews returns 0, createNodeView returns null.
 */
package me.privenix.knime.elasticsearch.es7.node.query;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Elasticsearch Search" Node.
 * 
 *
 */
public class SearchQueryNodeFactory extends NodeFactory<SearchQueryNodeModel> {

	@Override
	public SearchQueryNodeModel createNodeModel() {
		return new SearchQueryNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView<SearchQueryNodeModel> createNodeView(int viewIndex, SearchQueryNodeModel nodeModel) {
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new SearchQueryNodeDialog();
	}

}
