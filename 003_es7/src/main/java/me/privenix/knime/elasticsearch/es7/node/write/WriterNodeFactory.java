/*
 * Creates the writer node's model and dialog; hasDialog returns true so the framework shows the
 * writer dialog.
 */
package me.privenix.knime.elasticsearch.es7.node.write;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

public class WriterNodeFactory extends AbstractNodeFactory<WriterNodeModel> {

	@Override
	public WriterNodeModel createNodeModel() {
		return new WriterNodeModel();
	}
	
	@Override
	protected boolean hasDialog() {
		return true;
	}
	
	@Override
	protected NodeDialogPane createNodeDialogPane() {
		return new WriterNodeDialog();
	}

}
