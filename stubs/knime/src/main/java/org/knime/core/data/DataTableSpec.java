/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObjectSpec;

/** The columns of a table: names (unique) and types, in order. */
public final class DataTableSpec implements PortObjectSpec {

    private final DataColumnSpec[] m_columns;

    private final Map<String, Integer> m_index = new HashMap<>();

    public DataTableSpec(final DataColumnSpec... columns) {
        m_columns = columns.clone();
        for (int i = 0; i < m_columns.length; i++) {
            if (m_index.put(m_columns[i].getName(), i) != null) {
                throw new IllegalArgumentException("Duplicate column name: " + m_columns[i].getName());
            }
        }
    }

    public DataTableSpec(final DataTableSpec first, final DataTableSpec second) {
        this(concat(first, second));
    }

    private static DataColumnSpec[] concat(final DataTableSpec first, final DataTableSpec second) {
        List<DataColumnSpec> all = new ArrayList<>(Arrays.asList(first.m_columns));
        all.addAll(Arrays.asList(second.m_columns));
        return all.toArray(new DataColumnSpec[0]);
    }

    public int getNumColumns() {
        return m_columns.length;
    }

    public DataColumnSpec getColumnSpec(final int index) {
        return m_columns[index];
    }

    public String[] getColumnNames() {
        return Arrays.stream(m_columns).map(DataColumnSpec::getName).toArray(String[]::new);
    }

    /** Returns the index of the named column, or -1 if there is none (or the name is null). */
    public int findColumnIndex(final String name) {
        Integer i = name == null ? null : m_index.get(name);
        return i == null ? -1 : i;
    }

    public boolean containsName(final String name) {
        return findColumnIndex(name) >= 0;
    }

    /** Returns the name itself if the spec has no such column, else the name with " (#1)", " (#2)" ... appended. */
    public static String getUniqueColumnName(final DataTableSpec spec, final String name) {
        String unique = name;
        for (int i = 1; spec.containsName(unique); i++) {
            unique = name + " (#" + i + ")";
        }
        return unique;
    }

    @Override
    public JComponent[] getViews() {
        return new JComponent[0];
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataTableSpec && Arrays.equals(((DataTableSpec) o).m_columns, m_columns);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(m_columns);
    }

    @Override
    public String toString() {
        return Arrays.toString(m_columns);
    }
}
