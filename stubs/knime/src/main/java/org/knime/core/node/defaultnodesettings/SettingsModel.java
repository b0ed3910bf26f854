/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * A value of a node's settings, stored under its key. Subclasses save, load and validate it (load and
 * validate throw InvalidSettingsException when the key is missing) and call notifyChangeListeners
 * when the value changes.
 */
public abstract class SettingsModel {

    private final List<ChangeListener> m_listeners = new CopyOnWriteArrayList<>();

    private boolean m_enabled = true;

    public void addChangeListener(final ChangeListener l) {
        if (!m_listeners.contains(l)) {
            m_listeners.add(l);
        }
    }

    public void removeChangeListener(final ChangeListener l) {
        m_listeners.remove(l);
    }

    protected void notifyChangeListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : m_listeners) {
            l.stateChanged(e);
        }
    }

    public void setEnabled(final boolean enabled) {
        if (enabled != m_enabled) {
            m_enabled = enabled;
            notifyChangeListeners();
        }
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    /**
     * In KNIME this is final and subclasses implement saveSettingsForModel. This stub leaves it
     * abstract instead.
     */
    public abstract void saveSettingsTo(NodeSettingsWO settings);

    public abstract void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    public abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;
}
