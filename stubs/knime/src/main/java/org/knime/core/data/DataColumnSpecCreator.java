/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data;

public final class DataColumnSpecCreator {

    private String m_name;

    private DataType m_type;

    public DataColumnSpecCreator(final String name, final DataType type) {
        m_name = name;
        m_type = type;
    }

    public DataColumnSpecCreator(final DataColumnSpec spec) {
        this(spec.getName(), spec.getType());
    }

    public void setName(final String name) {
        m_name = name;
    }

    public DataColumnSpec createSpec() {
        return new DataColumnSpec(m_name, m_type);
    }
}
