/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;

import org.knime.core.node.port.PortObjectSpec;

/**
 * A label and a button showing the colour of a colour model; the button opens a colour chooser
 * whose choice goes into the model.
 */
public class DialogComponentColorChooser extends DialogComponent {

    private final JLabel m_label;

    private final JButton m_button;

    /** The third argument (true in every caller) is taken and not used. */
    public DialogComponentColorChooser(final SettingsModelColor model, final String label,
            final boolean unused) {
        super(model);
        m_label = new JLabel(label);
        m_button = new JButton();
        m_button.setPreferredSize(new Dimension(40, 20));
        m_button.addActionListener(e -> {
            final Color chosen = JColorChooser.showDialog(m_button, m_label.getText(), model.getColorValue());
            if (chosen != null) {
                model.setColorValue(chosen);
            }
        });
        getComponentPanel().add(m_label);
        getComponentPanel().add(m_button);
        updateComponent();
    }

    @Override
    protected void updateComponent() {
        final Color color = ((SettingsModelColor) getModel()).getColorValue();
        m_button.setBackground(color);
        m_button.setToolTipText(color == null ? null
            : String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
        setEnabledComponents(getModel().isEnabled());
    }

    @Override
    protected void validateSettingsBeforeSave() {
        // the model holds the chosen colour already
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
        m_label.setToolTipText(text);
    }
}
