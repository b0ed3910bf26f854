/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data;

import java.util.Objects;

public final class DataColumnSpec {

    private final String m_name;

    private final DataType m_type;

    DataColumnSpec(final String name, final DataType type) {
        m_name = Objects.requireNonNull(name, "Column name must not be null");
        m_type = Objects.requireNonNull(type, "Column type must not be null");
    }

    public String getName() {
        return m_name;
    }

    public DataType getType() {
        return m_type;
    }

    /**
     * Compares only name and type; KNIME's spec also compares domain, properties and handlers.
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof DataColumnSpec && ((DataColumnSpec) o).m_name.equals(m_name)
            && ((DataColumnSpec) o).m_type.equals(m_type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_type);
    }

    @Override
    public String toString() {
        return m_name + " (" + m_type + ")";
    }
}
