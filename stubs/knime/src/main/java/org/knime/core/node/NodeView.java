/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

/** A view of a node model; no node here has one. */
public abstract class NodeView<T extends NodeModel> {
}
