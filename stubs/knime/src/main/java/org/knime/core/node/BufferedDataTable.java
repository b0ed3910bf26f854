/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

/** A table held in memory; made by a BufferedDataContainer, an ExecutionContext or Node.createTable. */
public final class BufferedDataTable implements DataTable, PortObject {

    public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(BufferedDataTable.class);

    private final DataTableSpec m_spec;

    private final List<DataRow> m_rows;

    BufferedDataTable(final DataTableSpec spec, final List<DataRow> rows) {
        m_spec = spec;
        m_rows = Collections.unmodifiableList(rows);
    }

    @Override
    public DataTableSpec getSpec() {
        return m_spec;
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_spec;
    }

    public long size() {
        return m_rows.size();
    }

    /**
     * A plain iterator here; KNIME's gives a CloseableRowIterator.
     */
    @Override
    public Iterator<DataRow> iterator() {
        return m_rows.iterator();
    }

    @Override
    public String getSummary() {
        return "Rows: " + m_rows.size() + ", Cols: " + m_spec.getNumColumns();
    }

    /**
     * No views here; KNIME's table offers a table view of its rows.
     */
    @Override
    public JComponent[] getViews() {
        return new JComponent[0];
    }
}
