/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;

/** Collects rows of one spec; close() it, then getTable(). */
public class BufferedDataContainer {

    private final DataTableSpec m_spec;

    /**
     * Kept in memory; KNIME's container may write rows to disk.
     */
    private final List<DataRow> m_rows = new ArrayList<>();

    private final Set<RowKey> m_keys = new HashSet<>();

    private BufferedDataTable m_table;

    BufferedDataContainer(final DataTableSpec spec) {
        m_spec = spec;
    }

    public void addRowToTable(final DataRow row) {
        if (m_table != null) {
            throw new IllegalStateException("Container is closed");
        }
        // Only the cell count is checked; KNIME also checks each cell's type against its column.
        if (row.getNumCells() != m_spec.getNumColumns()) {
            throw new IllegalArgumentException("Row " + row.getKey() + " has " + row.getNumCells()
                + " cells, the table has " + m_spec.getNumColumns() + " columns");
        }
        if (!m_keys.add(row.getKey())) {
            throw new IllegalArgumentException("Duplicate row key: " + row.getKey());
        }
        m_rows.add(row);
    }

    public void close() {
        if (m_table == null) {
            m_table = new BufferedDataTable(m_spec, m_rows);
        }
    }

    public BufferedDataTable getTable() {
        if (m_table == null) {
            throw new IllegalStateException("Container is not closed");
        }
        return m_table;
    }
}
