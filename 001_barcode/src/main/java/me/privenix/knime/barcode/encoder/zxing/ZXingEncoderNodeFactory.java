/*
 * Registers the barcode encoder node: it creates the node model and the dialog, and declares no
 * views.
 */
package me.privenix.knime.barcode.encoder.zxing;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Node factory of the ZXing barcode encoder node.
 */
public class ZXingEncoderNodeFactory extends NodeFactory<ZXingEncoderNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ZXingEncoderNodeModel createNodeModel() {
		return new ZXingEncoderNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// No views are declared, which matches the exception thrown by createNodeView.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<ZXingEncoderNodeModel> createNodeView(final int viewIndex, final ZXingEncoderNodeModel nodeModel) {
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
		// Each call builds a new dialog with its own settings models.
		return new ZXingEncoderNodeDialog();
	}
}
