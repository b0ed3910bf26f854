/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data;

/** Marker for the value interfaces a cell class implements; DataType.isCompatible tests them. */
public interface DataValue {
}
