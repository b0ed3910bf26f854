package me.privenix.knime.elasticsearch.node;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * Node factory without views; a node has a dialog only when its factory overrides
 * {@link #hasDialog()} and {@link #createNodeDialogPane()}.
 */
public abstract class AbstractNodeFactory<T extends NodeModel> extends NodeFactory<T> {

	/**
	 * No views at all, so callers have no view index to ask for.
	 */
	@Override
	protected int getNrNodeViews() {
		return 0;
	}

	/**
	 * Returns null for any index, since with zero views there is none to create.
	 */
	@Override
	public NodeView<T> createNodeView(final int viewIndex, final T nodeModel) {
		return null;
	}

	@Override
	protected boolean hasDialog() {
		return false;
	}

	@Override
	protected NodeDialogPane createNodeDialogPane() {
		return null;
	}

}
