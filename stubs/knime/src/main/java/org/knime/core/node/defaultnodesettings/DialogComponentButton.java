/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.knime.core.node.port.PortObjectSpec;

/** A button; it saves nothing. */
public class DialogComponentButton extends DialogComponent {

    private final JButton m_button;

    public DialogComponentButton(final String label) {
        super(new EmptySettingsModel());
        m_button = new JButton(label);
        getComponentPanel().add(m_button);
    }

    public void addActionListener(final ActionListener listener) {
        m_button.addActionListener(listener);
    }

    @Override
    protected void updateComponent() {
        setEnabledComponents(getModel().isEnabled());
    }

    @Override
    protected void validateSettingsBeforeSave() {
        // nothing to save
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // any specs will do
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_button.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_button.setToolTipText(text);
    }
}
