/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import org.knime.core.node.port.PortObject;

/**
 * A dialog that can also be loaded with the input data itself; the host calls
 * {@link #loadSettingsFrom(NodeSettingsRO, PortObject[])} when input data is there and the spec form
 * otherwise.
 */
public abstract class DataAwareNodeDialogPane extends NodeDialogPane {

    /** Loads the settings into the dialog, with the input port objects at hand. */
    protected abstract void loadSettingsFrom(NodeSettingsRO settings, PortObject[] input)
            throws NotConfigurableException;
}
