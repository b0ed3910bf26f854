/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.append.AppendedColumnRow;

/**
 * Describes an output table made of the input columns followed by the columns of the appended
 * cell factories. ExecutionContext.createColumnRearrangeTable computes it.
 */
public final class ColumnRearranger {

    private final DataTableSpec m_inSpec;

    private final List<CellFactory> m_factories = new ArrayList<>();

    public ColumnRearranger(final DataTableSpec inSpec) {
        m_inSpec = inSpec;
    }

    public void append(final CellFactory factory) {
        m_factories.add(factory);
    }

    public DataTableSpec createSpec() {
        List<DataColumnSpec> added = new ArrayList<>();
        for (CellFactory f : m_factories) {
            added.addAll(List.of(f.getColumnSpecs()));
        }
        return new DataTableSpec(m_inSpec, new DataTableSpec(added.toArray(new DataColumnSpec[0])));
    }

    /** Host side (used by ExecutionContext): the output row for one input row. */
    public DataRow createRow(final DataRow inRow) {
        List<DataCell> added = new ArrayList<>();
        for (CellFactory f : m_factories) {
            DataCell[] cells = f.getCells(inRow);
            if (cells.length != f.getColumnSpecs().length) {
                throw new IllegalStateException("Cell factory returned " + cells.length + " cells for "
                    + f.getColumnSpecs().length + " columns");
            }
            added.addAll(List.of(cells));
        }
        return new AppendedColumnRow(inRow, added.toArray(new DataCell[0]));
    }
}
