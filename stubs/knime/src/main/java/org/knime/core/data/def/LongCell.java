/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/**
 * Unlike KNIME's LongCell, no LongValue or DoubleValue here; TYPE fits only DataValue.
 */
public final class LongCell extends DataCell {

    public static final DataType TYPE = DataType.getType(LongCell.class);

    private final long m_value;

    public LongCell(final long value) {
        m_value = value;
    }

    public long getLongValue() {
        return m_value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof LongCell && ((LongCell) o).m_value == m_value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_value);
    }

    @Override
    public String toString() {
        return Long.toString(m_value);
    }
}
