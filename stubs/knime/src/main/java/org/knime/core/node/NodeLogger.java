/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

/**
 * Logs to stderr: warnings and errors always, debug and info only when the system property
 * knime.debug is set.
 */
public final class NodeLogger {

    private final String m_name;

    private NodeLogger(final String name) {
        m_name = name;
    }

    public static NodeLogger getLogger(final Class<?> c) {
        return new NodeLogger(c.getName());
    }

    private void log(final String level, final boolean always, final Object message, final Throwable t) {
        // Debug and info messages are dropped unless the knime.debug system property is set, and
        // all output goes straight to stderr; KNIME's NodeLogger instead sends messages through
        // its configurable logging framework.
        if (!always && System.getProperty("knime.debug") == null) {
            return;
        }
        synchronized (System.err) {
            System.err.println(level + " " + m_name + ": " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    public void debug(final Object message) {
        log("DEBUG", false, message, null);
    }

    public void debug(final Object message, final Throwable t) {
        log("DEBUG", false, message, t);
    }

    public void debugWithFormat(final String format, final Object... args) {
        log("DEBUG", false, String.format(format, args), null);
    }

    public void infoWithFormat(final String format, final Object... args) {
        log("INFO", false, String.format(format, args), null);
    }

    public void warn(final Object message) {
        log("WARN", true, message, null);
    }

    public void warnWithFormat(final String format, final Object... args) {
        log("WARN", true, String.format(format, args), null);
    }

    public void error(final Object message) {
        log("ERROR", true, message, null);
    }

    public void errorWithFormat(final String format, final Object... args) {
        log("ERROR", true, String.format(format, args), null);
    }
}
