/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * A node's settings dialog: tabs in one panel, loaded from and saved to node settings by the host
 * ({@link Node}).
 */
public abstract class NodeDialogPane {

    private final JTabbedPane m_tabs = new JTabbedPane();

    private final JPanel m_panel = new JPanel(new BorderLayout());

    private CredentialsProvider m_credentialsProvider;

    /**
     * KNIME's dialog pane also shows tabs of its own, such as Flow Variables; this stub shows only
     * the tabs a dialog adds.
     */
    protected NodeDialogPane() {
        m_panel.add(m_tabs, BorderLayout.CENTER);
    }

    /** Adds a tab holding the given component. */
    public final void addTab(final String title, final Component component) {
        m_tabs.addTab(title, component);
    }

    /** The component holding the tabs, as the host shows it. */
    public JComponent getPanel() {
        return m_panel;
    }

    /** The credentials of the workflow, set by the host before the dialog is loaded (may be null). */
    protected final CredentialsProvider getCredentialsProvider() {
        return m_credentialsProvider;
    }

    void setCredentialsProvider(final CredentialsProvider provider) {
        m_credentialsProvider = provider;
    }

    /** Writes the dialog's current values. */
    protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;

    /**
     * Loads the settings into the dialog. The host calls this form; unless overridden it passes the
     * table specs on to {@link #loadSettingsFrom(NodeSettingsRO, DataTableSpec[])} (non-table ports
     * become null).
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        final DataTableSpec[] tableSpecs = new DataTableSpec[specs.length];
        for (int i = 0; i < specs.length; i++) {
            if (specs[i] instanceof DataTableSpec) {
                tableSpecs[i] = (DataTableSpec) specs[i];
            }
        }
        loadSettingsFrom(settings, tableSpecs);
    }

    /**
     * Loads the settings into a dialog with table inputs only. A dialog overrides this form or the
     * one with {@link PortObjectSpec}s.
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        throw new NotConfigurableException(getClass().getName()
                + " overrides neither loadSettingsFrom(NodeSettingsRO, PortObjectSpec[]) nor loadSettingsFrom(NodeSettingsRO, DataTableSpec[])");
    }
}
