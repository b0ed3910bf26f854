/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.append;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** A row made of the cells of a base row followed by further cells; it keeps the base row's key. */
public class AppendedColumnRow implements DataRow {

    private final DataRow m_base;

    private final DataCell[] m_appended;

    public AppendedColumnRow(final DataRow baseRow, final DataCell... appendedCells) {
        m_base = baseRow;
        m_appended = appendedCells.clone();
    }

    @Override
    public RowKey getKey() {
        return m_base.getKey();
    }

    @Override
    public int getNumCells() {
        return m_base.getNumCells() + m_appended.length;
    }

    @Override
    public DataCell getCell(final int index) {
        int n = m_base.getNumCells();
        return index < n ? m_base.getCell(index) : m_appended[index - n];
    }
}
