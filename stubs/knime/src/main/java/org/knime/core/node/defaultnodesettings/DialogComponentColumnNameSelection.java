/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * A label and a combo box choosing a column of the input table at the spec index, bound to a
 * string model (the column name). Only columns compatible with one of the value classes are
 * offered. With "none" allowed, the first entry {@value #NONE} stands for no column (the model
 * then holds the empty string).
 */
public class DialogComponentColumnNameSelection extends DialogComponent {

    /** The entry for no column. */
    public static final String NONE = "<none>";

    private final JLabel m_label;

    /**
     * This box holds plain column-name strings, unlike KNIME's column chooser, which lists the
     * column specs with their type icons.
     */
    private final JComboBox<String> m_combo;

    private final int m_specIndex;

    private final boolean m_required;

    private final boolean m_addNone;

    private final List<Class<? extends DataValue>> m_valueClasses;

    /** The compatible columns of the last loaded spec; null before the first load. */
    private List<String> m_columns = null;

    private boolean m_updating = false;

    @SafeVarargs
    public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
            final int specIndex, final Class<? extends DataValue>... classFilter) {
        this(model, label, specIndex, true, false, classFilter);
    }

    @SafeVarargs
    public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
            final int specIndex, final boolean isRequired, final Class<? extends DataValue>... classFilter) {
        this(model, label, specIndex, isRequired, false, classFilter);
    }

    @SafeVarargs
    public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
            final int specIndex, final boolean isRequired, final boolean addNoneCol,
            final Class<? extends DataValue>... classFilter) {
        super(model);
        if (classFilter == null || classFilter.length == 0) {
            throw new IllegalArgumentException("At least one value class is needed to filter the columns");
        }
        m_specIndex = specIndex;
        m_required = isRequired;
        m_addNone = addNoneCol;
        m_valueClasses = Arrays.asList(classFilter);
        m_label = new JLabel(label);
        m_combo = new JComboBox<>();
        m_combo.addActionListener(e -> {
            if (!m_updating && m_combo.getSelectedItem() != null) {
                model.setStringValue(toValue((String) m_combo.getSelectedItem()));
            }
        });
        getComponentPanel().add(m_label);
        getComponentPanel().add(m_combo);
        updateComponent();
    }

    private String toValue(final String item) {
        return m_addNone && NONE.equals(item) ? "" : item;
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) throws NotConfigurableException {
        final PortObjectSpec spec = specs != null && m_specIndex < specs.length ? specs[m_specIndex] : null;
        final List<String> columns = new ArrayList<>();
        if (spec instanceof DataTableSpec) {
            final DataTableSpec tableSpec = (DataTableSpec) spec;
            for (int i = 0; i < tableSpec.getNumColumns(); i++) {
                final DataColumnSpec column = tableSpec.getColumnSpec(i);
                for (final Class<? extends DataValue> valueClass : m_valueClasses) {
                    if (column.getType().isCompatible(valueClass)) {
                        columns.add(column.getName());
                        break;
                    }
                }
            }
        } else if (m_required) {
            throw new NotConfigurableException("No input table at port " + m_specIndex + " for \"" + m_label.getText() + "\".");
        }
        if (m_required && columns.isEmpty()) {
            throw new NotConfigurableException("No column in the input table at port " + m_specIndex
                + " is compatible with " + valueClassNames() + ".");
        }
        m_columns = columns;
        m_updating = true;
        try {
            m_combo.removeAllItems();
            if (m_addNone) {
                m_combo.addItem(NONE);
            }
            for (final String column : m_columns) {
                m_combo.addItem(column);
            }
        } finally {
            m_updating = false;
        }
    }

    private String valueClassNames() {
        final List<String> names = new ArrayList<>();
        for (final Class<? extends DataValue> valueClass : m_valueClasses) {
            names.add(valueClass.getSimpleName());
        }
        return String.join(", ", names);
    }

    /**
     * Selects the model's column among those of the last loaded spec; a column that is not there
     * gives way to the first entry, which the model then takes.
     */
    @Override
    protected void updateComponent() {
        final SettingsModelString model = (SettingsModelString) getModel();
        final String value = model.getStringValue();
        String select = null;
        if (m_columns != null) {
            if (value != null && m_columns.contains(value)) {
                select = value;
            } else if (m_combo.getItemCount() > 0) {
                select = m_combo.getItemAt(0);
            }
            if (select != null && !select.equals(m_combo.getSelectedItem())) {
                m_updating = true;
                try {
                    m_combo.setSelectedItem(select);
                } finally {
                    m_updating = false;
                }
            }
        }
        setEnabledComponents(model.isEnabled());
        if (select != null && !toValue(select).equals(value)) {
            model.setStringValue(toValue(select));
        }
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        final String item = (String) m_combo.getSelectedItem();
        if (m_required && (item == null || (m_addNone && NONE.equals(item)))) {
            throw new InvalidSettingsException("Please select a column for \"" + m_label.getText() + "\".");
        }
        if (item != null) {
            ((SettingsModelString) getModel()).setStringValue(toValue(item));
        }
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_combo.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_label.setToolTipText(text);
        m_combo.setToolTipText(text);
    }
}
