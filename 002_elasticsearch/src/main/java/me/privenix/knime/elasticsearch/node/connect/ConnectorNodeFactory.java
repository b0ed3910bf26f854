/*
 * Factory for the connector node. It creates the model and, because hasDialog returns true, the
 * connection dialog.
 */
package me.privenix.knime.elasticsearch.node.connect;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

public class ConnectorNodeFactory extends AbstractNodeFactory<ConnectorNodeModel> {

	@Override
	public ConnectorNodeModel createNodeModel() {
		return new ConnectorNodeModel();
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new ConnectorNodeDialog();
	}

}
