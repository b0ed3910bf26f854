/*
 * Creates the model and dialog for the query node. It declares zero views, so the framework never
 * requests one and createNodeView returns null.
 */
package me.privenix.knime.elasticsearch.node.query;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class SearchQueryNodeFactory extends NodeFactory<SearchQueryNodeModel>{


    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeModel()
     */
	@Override
	public SearchQueryNodeModel createNodeModel() {
		// Each call gives a new, independent model with default settings.
		return new SearchQueryNodeModel();
	}

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#getNrNodeViews()
     */
	@Override
	public int getNrNodeViews() {
		return 0;
	}

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeView(int, org.knime.core.node.NodeModel)
     */
	@Override
	public NodeView<SearchQueryNodeModel> createNodeView(final int viewIndex,
			final SearchQueryNodeModel nodeModel) {
		return null;
	}

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
	@Override
	public boolean hasDialog() {
		// Enables the dialog in which from, size and query are set.
		return true;
	}


    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new SearchQueryNodeDialog();
	}

}
