/*
 * Registers the node with KNIME. It creates a new QRCodeMonkeyEncoderNodeModel for each node and a
 * QRCodeMonkeyEncoderNodeDialog for its settings, and declares no views. The framework calls
 * createNodeView only for view indexes below getNrNodeViews, which is 0 here.
 */
package me.privenix.knime.barcode.encoder.codemonkey;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "QRCodeMonkeyEncoder" Node.
 * 
 *
 */
public class QRCodeMonkeyEncoderNodeFactory 
        extends NodeFactory<QRCodeMonkeyEncoderNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public QRCodeMonkeyEncoderNodeModel createNodeModel() {
        return new QRCodeMonkeyEncoderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views declared, the framework has no valid index to pass to createNodeView.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<QRCodeMonkeyEncoderNodeModel> createNodeView(final int viewIndex,
            final QRCodeMonkeyEncoderNodeModel nodeModel) {
        // This method is not reached in normal use, because getNrNodeViews returns 0.
        throw new UnsupportedOperationException();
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
        // A new dialog instance is built for each call.
        return new QRCodeMonkeyEncoderNodeDialog();
    }

}
