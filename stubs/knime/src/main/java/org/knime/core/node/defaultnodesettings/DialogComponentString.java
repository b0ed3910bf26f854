/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;

/** A label and a text field bound to a string model. */
public class DialogComponentString extends DialogComponent {

    private final JLabel m_label;

    private final JTextField m_field;

    private final boolean m_disallowEmpty;

    /** Set while the field shows the model, so that its events are not taken for user edits. */
    private boolean m_updating = false;

    public DialogComponentString(final SettingsModelString model, final String label,
            final boolean disallowEmpty, final int width) {
        super(model);
        m_disallowEmpty = disallowEmpty;
        m_label = new JLabel(label);
        m_field = new JTextField(width);
        getComponentPanel().add(m_label);
        getComponentPanel().add(m_field);
        m_field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                edited();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                edited();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                edited();
            }
        });
        updateComponent();
    }

    private void edited() {
        if (!m_updating) {
            ((SettingsModelString) getModel()).setStringValue(m_field.getText());
        }
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString) getModel()).getStringValue();
        final String text = value == null ? "" : value;
        // only when different: the field's own edits come back here while its document notifies
        if (!m_field.getText().equals(text)) {
            m_updating = true;
            try {
                m_field.setText(text);
            } finally {
                m_updating = false;
            }
        }
        setEnabledComponents(getModel().isEnabled());
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        final String text = m_field.getText();
        if (m_disallowEmpty && text.trim().isEmpty()) {
            throw new InvalidSettingsException("Please enter a value for \"" + m_label.getText() + "\".");
        }
        ((SettingsModelString) getModel()).setStringValue(text);
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // any specs will do
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_field.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_label.setToolTipText(text);
        m_field.setToolTipText(text);
    }
}
