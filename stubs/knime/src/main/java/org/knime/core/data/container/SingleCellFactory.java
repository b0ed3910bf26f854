/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

/** A cell factory for one new column. Rows are always computed one after another here. */
public abstract class SingleCellFactory implements CellFactory {

    private final DataColumnSpec m_spec;

    public SingleCellFactory(final boolean processConcurrently, final DataColumnSpec newColSpec) {
        // processConcurrently is ignored; KNIME may then compute rows in parallel.
        m_spec = newColSpec;
    }

    public abstract DataCell getCell(DataRow row);

    @Override
    public DataCell[] getCells(final DataRow row) {
        return new DataCell[]{getCell(row)};
    }

    @Override
    public DataColumnSpec[] getColumnSpecs() {
        return new DataColumnSpec[]{m_spec};
    }
}
