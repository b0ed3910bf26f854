package me.privenix.knime.elasticsearch.node.write;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

/**
 * <code>NodeFactory</code> for the "Writer" Node. Writes data into an
 * Elasticsearch Index.
 *
 * This node factory creates the node's model and dialog.
 *
 */

public class WriterNodeFactory extends AbstractNodeFactory<WriterNodeModel> {

    /**
     * A new model per call, so node instances never share settings state.
     */
    @Override
    public WriterNodeModel createNodeModel() {
        return new WriterNodeModel();
    }

    /**
     * Must stay true, or the framework never asks for the dialog below.
     */
    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new WriterNodeDialog();
    }
}
