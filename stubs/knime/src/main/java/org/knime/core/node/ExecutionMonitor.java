/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

/** Progress of one execution; this host offers no way to cancel one. */
public class ExecutionMonitor {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExecutionMonitor.class);

    public ExecutionMonitor() {
    }

    /** Nothing cancels an execution here, so this never throws. */
    public void checkCanceled() throws CanceledExecutionException {
    }

    public void setProgress(final String message) {
        LOGGER.debug("progress: " + message);
    }

    public void setProgress(final double progress, final String message) {
        LOGGER.debugWithFormat("progress %.0f%%: %s", progress * 100, message);
    }
}
