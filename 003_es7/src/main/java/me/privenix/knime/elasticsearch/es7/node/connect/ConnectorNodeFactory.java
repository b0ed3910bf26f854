/*
 * Creates the connector node's model and dialog, and reports that a dialog exists so the framework
 * offers one.
 */
package me.privenix.knime.elasticsearch.es7.node.connect;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

public class ConnectorNodeFactory extends AbstractNodeFactory<ConnectorNodeModel> {

    @Override
    public ConnectorNodeModel createNodeModel() {
        return new ConnectorNodeModel();
    }

    public boolean hasDialog() {
        return true;
    }

    public NodeDialogPane createNodeDialogPane() {
        return new ConnectorNodeDialog();
    }

}
