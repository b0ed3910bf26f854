/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * A Swing component bound to a settings model: a change of the model updates the component
 * ({@link #updateComponent()}, which also applies the model's enabled state), and the subclasses
 * write user edits into the model.
 */
public abstract class DialogComponent {

    private final SettingsModel m_model;

    private final JPanel m_panel = new JPanel();

    public DialogComponent(final SettingsModel model) {
        if (model == null) {
            throw new IllegalArgumentException("The settings model must not be null");
        }
        m_model = model;
        m_model.addChangeListener(e -> updateComponent());
    }

    /** The panel holding the component's Swing parts. */
    public JPanel getComponentPanel() {
        return m_panel;
    }

    public SettingsModel getModel() {
        return m_model;
    }

    /**
     * Loads the model from the settings (a missing or invalid entry keeps the model's current value)
     * and shows it.
     */
    public final void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        checkConfigurabilityBeforeLoad(specs);
        try {
            m_model.loadSettingsFrom(settings);
        } catch (InvalidSettingsException e) {
            // keep the current value
        }
        updateComponent();
    }

    /** Checks the component's value, then saves the model. */
    public final void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        validateSettingsBeforeSave();
        m_model.saveSettingsTo(settings);
    }

    /** Shows the model's value and enabled state in the component. */
    protected abstract void updateComponent();

    /** Takes over a pending edit into the model and throws if the value may not be saved. */
    protected abstract void validateSettingsBeforeSave() throws InvalidSettingsException;

    /** Throws if the component cannot be used with these input specs. */
    protected abstract void checkConfigurabilityBeforeLoad(PortObjectSpec[] specs)
            throws NotConfigurableException;

    protected abstract void setEnabledComponents(boolean enabled);

    public abstract void setToolTipText(String text);

    /** A model that keeps and saves nothing, for components without a value (buttons, labels). */
    protected static class EmptySettingsModel extends SettingsModel {

        @Override
        public void saveSettingsTo(final NodeSettingsWO settings) {
            // nothing to save
        }

        @Override
        public void loadSettingsFrom(final NodeSettingsRO settings) {
            // nothing to load
        }

        @Override
        public void validateSettings(final NodeSettingsRO settings) {
            // nothing to validate
        }
    }
}
