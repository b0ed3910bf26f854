/*
 * Creates the Reader node's model and declares that it has a configuration dialog.
 */
package me.privenix.knime.elasticsearch.node.read;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

/**
 * <code>NodeFactory</code> for the "Reader" Node.
 * 
 */
public class ReaderNodeFactory extends AbstractNodeFactory<ReaderNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReaderNodeModel createNodeModel() {
		return new ReaderNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		// Each call returns a new dialog, whose panels are built from a fresh ReaderSettings.
		return new ReaderNodeDialog();
	}

}
