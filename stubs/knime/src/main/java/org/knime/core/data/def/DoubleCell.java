/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/**
 * Unlike KNIME's DoubleCell, this implements no DoubleValue, so TYPE fits only DataValue.
 */
public final class DoubleCell extends DataCell {

    public static final DataType TYPE = DataType.getType(DoubleCell.class);

    private final double m_value;

    public DoubleCell(final double value) {
        m_value = value;
    }

    public double getDoubleValue() {
        return m_value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DoubleCell && Double.compare(((DoubleCell) o).m_value, m_value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(m_value);
    }

    @Override
    public String toString() {
        return Double.toString(m_value);
    }
}
