/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;

/** A label and a spinner bound to an integer model (bounded ones limit the spinner). */
public class DialogComponentNumber extends DialogComponent {

    private final JLabel m_label;

    private final JSpinner m_spinner;

    private boolean m_updating = false;

    public DialogComponentNumber(final SettingsModelNumber model, final String label, final Number step,
            final int width) {
        super(model);
        // This stub takes only integer models and throws IllegalArgumentException for any other
        // SettingsModelNumber, unlike KNIME's DialogComponentNumber, which also works with double
        // models such as SettingsModelDouble.
        if (!(model instanceof SettingsModelInteger)) {
            throw new IllegalArgumentException("Only integer models are supported: " + model.getClass().getName());
        }
        final SettingsModelInteger intModel = (SettingsModelInteger) model;
        int min = Integer.MIN_VALUE;
        int max = Integer.MAX_VALUE;
        if (model instanceof SettingsModelIntegerBounded) {
            min = ((SettingsModelIntegerBounded) model).getLowerBound();
            max = ((SettingsModelIntegerBounded) model).getUpperBound();
        }
        m_label = new JLabel(label);
        m_spinner = new JSpinner(new SpinnerNumberModel(intModel.getIntValue(), min, max, step.intValue()));
        // plain digits, no grouping (a port reads 9200, not 9,200)
        m_spinner.setEditor(new JSpinner.NumberEditor(m_spinner, "#0"));
        ((JSpinner.DefaultEditor) m_spinner.getEditor()).getTextField().setColumns(width);
        m_spinner.addChangeListener(e -> {
            if (!m_updating) {
                try {
                    intModel.setIntValue(((Number) m_spinner.getValue()).intValue());
                } catch (IllegalArgumentException ex) {
                    // out of the model's bounds: the model keeps its value, saving refuses
                }
            }
        });
        getComponentPanel().add(m_label);
        getComponentPanel().add(m_spinner);
        updateComponent();
    }

    @Override
    protected void updateComponent() {
        final int value = ((SettingsModelInteger) getModel()).getIntValue();
        if (((Number) m_spinner.getValue()).intValue() != value) {
            m_updating = true;
            try {
                m_spinner.setValue(value);
            } finally {
                m_updating = false;
            }
        }
        setEnabledComponents(getModel().isEnabled());
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        try {
            // takes over a value still being typed
            m_spinner.commitEdit();
        } catch (ParseException e) {
            throw new InvalidSettingsException("Please enter a valid number for \"" + m_label.getText() + "\".");
        }
        try {
            ((SettingsModelInteger) getModel()).setIntValue(((Number) m_spinner.getValue()).intValue());
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage());
        }
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // any specs will do
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_spinner.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_label.setToolTipText(text);
        m_spinner.setToolTipText(text);
    }
}
