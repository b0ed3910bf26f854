/*
 * Creates the model and dialog for the index node; each call returns a new object, and the dialog
 * is enabled so the index can be set.
 */
package me.privenix.knime.elasticsearch.node.index;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

public class SearchIndexNodeFactory extends AbstractNodeFactory<SearchIndexNodeModel>{


    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeModel()
     */
	@Override
	public SearchIndexNodeModel createNodeModel() {
		return new SearchIndexNodeModel();
	}

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
	@Override
	public boolean hasDialog() {
		// Without true here the dialog pane would not be offered.
		return true;
	}


    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new SearchIndexNodeDialog();
	}

}
