/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

/** Makes a node's model, views and dialog; the host driver Node uses it. */
public abstract class NodeFactory<T extends NodeModel> {

    public abstract T createNodeModel();

    protected abstract int getNrNodeViews();

    public abstract NodeView<T> createNodeView(int viewIndex, T nodeModel);

    protected abstract boolean hasDialog();

    protected abstract NodeDialogPane createNodeDialogPane();
}
