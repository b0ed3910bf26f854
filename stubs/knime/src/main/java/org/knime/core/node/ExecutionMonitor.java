/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

/** Progress and cancellation of one execution. */
public class ExecutionMonitor {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExecutionMonitor.class);

    private volatile boolean m_canceled;

    public ExecutionMonitor() {
    }

    /** Host side: asks the running execution to stop at its next checkCanceled. */
    void cancel() {
        m_canceled = true;
    }

    public void checkCanceled() throws CanceledExecutionException {
        if (m_canceled) {
            throw new CanceledExecutionException("Execution canceled");
        }
    }

    public void setProgress(final String message) {
        LOGGER.debug("progress: " + message);
    }

    public void setProgress(final double progress, final String message) {
        LOGGER.debugWithFormat("progress %.0f%%: %s", progress * 100, message);
    }
}
