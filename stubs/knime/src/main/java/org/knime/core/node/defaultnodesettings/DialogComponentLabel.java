/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;

import org.knime.core.node.port.PortObjectSpec;

/** A text label (HTML allowed); it saves nothing. */
public class DialogComponentLabel extends DialogComponent {

    private final JLabel m_label;

    public DialogComponentLabel(final String text) {
        super(new EmptySettingsModel());
        m_label = new JLabel(text);
        getComponentPanel().add(m_label);
    }

    public void setText(final String text) {
        m_label.setText(text);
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
        m_label.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_label.setToolTipText(text);
    }
}
