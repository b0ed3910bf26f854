/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;

/** What a node model gets in execute: progress, cancellation and the making of tables. */
public class ExecutionContext extends ExecutionMonitor {

    ExecutionContext() {
    }

    public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
        return new BufferedDataContainer(spec);
    }

    /** Computes every cell of the rearranged table, row by row. */
    public BufferedDataTable createColumnRearrangeTable(final BufferedDataTable in, final ColumnRearranger rearranger,
        final ExecutionMonitor exec) throws CanceledExecutionException {
        BufferedDataContainer container = createDataContainer(rearranger.createSpec());
        long done = 0;
        for (DataRow row : in) {
            exec.checkCanceled();
            container.addRowToTable(rearranger.createRow(row));
            exec.setProgress((double) ++done / in.size(), "Row " + done + " of " + in.size());
        }
        container.close();
        return container.getTable();
    }
}
