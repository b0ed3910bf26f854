/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.port;

import java.io.IOException;

import javax.swing.JComponent;

/** What configure knows about a port's object before execution. */
public interface PortObjectSpec {

    JComponent[] getViews();

    /** Writes a spec to, and reads it from, a zip stream. */
    abstract class PortObjectSpecSerializer<T extends PortObjectSpec> {

        public abstract void savePortObjectSpec(T portObjectSpec, PortObjectSpecZipOutputStream out)
            throws IOException;

        public abstract T loadPortObjectSpec(PortObjectSpecZipInputStream in) throws IOException;
    }
}
