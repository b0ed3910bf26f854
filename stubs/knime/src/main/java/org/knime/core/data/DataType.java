/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data;

import java.util.Objects;

/**
 * The type of a column: the class of its cells (and the element type for collections). A type is
 * compatible with a value interface when its cell class implements it.
 */
public final class DataType {

    private static final DataCell MISSING = new MissingCell();

    private final Class<? extends DataCell> m_cellClass;

    private final DataType m_elementType;

    private DataType(final Class<? extends DataCell> cellClass, final DataType elementType) {
        m_cellClass = Objects.requireNonNull(cellClass);
        m_elementType = elementType;
    }

    public static DataType getType(final Class<? extends DataCell> cellClass) {
        return new DataType(cellClass, null);
    }

    public static DataType getType(final Class<? extends DataCell> cellClass, final DataType elementType) {
        return new DataType(cellClass, elementType);
    }

    public static DataCell getMissingCell() {
        return MISSING;
    }

    public boolean isCompatible(final Class<? extends DataValue> valueClass) {
        return valueClass.isAssignableFrom(m_cellClass);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof DataType)) {
            return false;
        }
        DataType t = (DataType) o;
        return t.m_cellClass == m_cellClass && Objects.equals(t.m_elementType, m_elementType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_cellClass, m_elementType);
    }

    @Override
    public String toString() {
        String name = m_cellClass.getSimpleName().replaceFirst("Cell$", "");
        return m_elementType == null ? name : name + " of " + m_elementType;
    }

    private static final class MissingCell extends DataCell {

            @Override
        public boolean isMissing() {
            return true;
        }

        @Override
        public String toString() {
            return "?";
        }
    }
}
