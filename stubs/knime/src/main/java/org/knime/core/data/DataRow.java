/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data;

public interface DataRow {

    RowKey getKey();

    int getNumCells();

    DataCell getCell(int index);
}
