/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.DefaultStringIconOption;
import org.knime.core.node.util.StringIconOption;

/**
 * A label and a combo box choosing one string of a list, bound to a string model. A model value
 * that is not in the list is added to it, so that it shows and is kept.
 */
public class DialogComponentStringSelection extends DialogComponent {

    private final JLabel m_label;

    private final JComboBox<String> m_combo;

    private final Map<String, Icon> m_icons = new HashMap<>();

    private boolean m_updating = false;

    public DialogComponentStringSelection(final SettingsModelString model, final String label,
            final String... list) {
        this(model, label, list == null ? null : Arrays.asList(list), false);
    }

    public DialogComponentStringSelection(final SettingsModelString model, final String label,
            final Collection<String> list, final boolean editable) {
        this(model, label, toOptions(list), editable);
    }

    public DialogComponentStringSelection(final SettingsModelString model, final String label,
            final StringIconOption... list) {
        this(model, label, list == null ? null : Arrays.asList(list), false);
    }

    private DialogComponentStringSelection(final SettingsModelString model, final String label,
            final List<? extends StringIconOption> list, final boolean editable) {
        super(model);
        m_label = new JLabel(label);
        m_combo = new JComboBox<>();
        m_combo.setEditable(editable);
        m_combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList<?> jlist, final Object value,
                    final int index, final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(jlist, value, index, isSelected, cellHasFocus);
                setIcon(value == null ? null : m_icons.get(value));
                return this;
            }
        });
        setItems(list);
        m_combo.addActionListener(e -> {
            if (!m_updating && m_combo.getSelectedItem() != null) {
                model.setStringValue(m_combo.getSelectedItem().toString());
            }
        });
        getComponentPanel().add(m_label);
        getComponentPanel().add(m_combo);
        updateComponent();
    }

    private static List<StringIconOption> toOptions(final Collection<String> list) {
        if (list == null) {
            return null;
        }
        final List<StringIconOption> options = new ArrayList<>();
        for (final String s : list) {
            options.add(new DefaultStringIconOption(s, null));
        }
        return options;
    }

    private void setItems(final List<? extends StringIconOption> list) {
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("The selection list must not be empty");
        }
        m_updating = true;
        try {
            m_combo.removeAllItems();
            m_icons.clear();
            for (final StringIconOption option : list) {
                m_combo.addItem(option.getText());
                if (option.getIcon() != null) {
                    m_icons.put(option.getText(), option.getIcon());
                }
            }
        } finally {
            m_updating = false;
        }
    }

    private boolean contains(final String item) {
        for (int i = 0; i < m_combo.getItemCount(); i++) {
            if (m_combo.getItemAt(i).equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the list. The model gets the given selection; with null it keeps its value if the new
     * list has it, else it takes the first entry.
     */
    public void replaceListItems(final Collection<String> newItems, final String select) {
        setItems(toOptions(newItems));
        final SettingsModelString model = (SettingsModelString) getModel();
        if (select != null) {
            model.setStringValue(select);
        } else if (!contains(model.getStringValue())) {
            model.setStringValue(m_combo.getItemAt(0));
        }
        updateComponent();
    }

    /** Sets the preferred size of the combo box. */
    public void setSizeComponents(final int width, final int height) {
        m_combo.setPreferredSize(new Dimension(width, height));
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString) getModel()).getStringValue();
        m_updating = true;
        try {
            if (value != null && !contains(value)) {
                m_combo.addItem(value);
            }
            if (value == null ? m_combo.getSelectedItem() != null : !value.equals(m_combo.getSelectedItem())) {
                m_combo.setSelectedItem(value);
            }
        } finally {
            m_updating = false;
        }
        setEnabledComponents(getModel().isEnabled());
    }

    @Override
    protected void validateSettingsBeforeSave() {
        // an editable box may still hold typed text
        final Object item = m_combo.isEditable() ? m_combo.getEditor().getItem() : m_combo.getSelectedItem();
        if (item != null) {
            ((SettingsModelString) getModel()).setStringValue(item.toString());
        }
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // any specs will do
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
