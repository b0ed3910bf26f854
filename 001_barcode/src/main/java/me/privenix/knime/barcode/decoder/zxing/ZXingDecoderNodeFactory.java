package me.privenix.knime.barcode.decoder.zxing;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "barcode" Node. Reads text from an image
 * containing a barcode and returns a String.
 */
public class ZXingDecoderNodeFactory extends NodeFactory<ZXingDecoderNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ZXingDecoderNodeModel createNodeModel() {
		return new ZXingDecoderNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// The node has no views, so createNodeView is never called.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<ZXingDecoderNodeModel> createNodeView(final int viewIndex, final ZXingDecoderNodeModel nodeModel) {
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
		return new ZXingDecoderNodeDialog();
	}

}
