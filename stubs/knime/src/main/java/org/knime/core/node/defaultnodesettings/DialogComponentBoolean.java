/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JCheckBox;

import org.knime.core.node.port.PortObjectSpec;

/** A check box bound to a boolean model. */
public class DialogComponentBoolean extends DialogComponent {

    private final JCheckBox m_checkBox;

    public DialogComponentBoolean(final SettingsModelBoolean model, final String label) {
        super(model);
        m_checkBox = new JCheckBox(label);
        // action events come from the user only, not from setSelected
        m_checkBox.addActionListener(e -> model.setBooleanValue(m_checkBox.isSelected()));
        getComponentPanel().add(m_checkBox);
        updateComponent();
    }

    @Override
    protected void updateComponent() {
        final boolean value = ((SettingsModelBoolean) getModel()).getBooleanValue();
        if (m_checkBox.isSelected() != value) {
            m_checkBox.setSelected(value);
        }
        setEnabledComponents(getModel().isEnabled());
    }

    @Override
    protected void validateSettingsBeforeSave() {
        ((SettingsModelBoolean) getModel()).setBooleanValue(m_checkBox.isSelected());
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // any specs will do
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_checkBox.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_checkBox.setToolTipText(text);
    }
}
