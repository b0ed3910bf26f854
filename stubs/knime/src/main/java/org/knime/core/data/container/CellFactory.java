/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

/** Computes the new cells of one row for the columns it describes. */
public interface CellFactory {

    DataCell[] getCells(DataRow row);

    DataColumnSpec[] getColumnSpecs();
}
