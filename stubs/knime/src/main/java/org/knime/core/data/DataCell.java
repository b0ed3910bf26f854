/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data;

/** One value of a table; a cell's class decides which DataValue interfaces it offers. */
public abstract class DataCell implements DataValue {

    public boolean isMissing() {
        return false;
    }

    @Override
    public abstract String toString();
}
