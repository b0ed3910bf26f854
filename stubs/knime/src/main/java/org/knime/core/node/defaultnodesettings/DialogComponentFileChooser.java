/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.knime.core.node.port.PortObjectSpec;

/**
 * A text field with a file path and a browse button, in a titled border, bound to a string model.
 * Each extension argument may hold alternatives separated by "|" (".png|.jpg").
 */
public class DialogComponentFileChooser extends DialogComponent {

    private final JTextField m_field;

    private final JButton m_browse;

    private final TitledBorder m_border;

    private boolean m_updating = false;

    /** The history id is taken and not used (no file history is kept). */
    public DialogComponentFileChooser(final SettingsModelString model, final String historyId,
            final String... validExtensions) {
        super(model);
        // This is a plain text field that remembers no paths, unlike KNIME's file chooser, which
        // offers the paths used before in an editable combo box.
        m_field = new JTextField(30);
        m_browse = new JButton("Browse...");
        m_border = BorderFactory.createTitledBorder("");
        getComponentPanel().setBorder(m_border);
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
        m_browse.addActionListener(e -> {
            final JFileChooser chooser = new JFileChooser();
            final String current = m_field.getText();
            if (!current.isEmpty()) {
                chooser.setSelectedFile(new File(current));
            }
            final FileFilter filter = filter(validExtensions);
            if (filter != null) {
                chooser.setFileFilter(filter);
            }
            if (chooser.showOpenDialog(getComponentPanel()) == JFileChooser.APPROVE_OPTION) {
                model.setStringValue(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        getComponentPanel().add(m_field);
        getComponentPanel().add(m_browse);
        updateComponent();
    }

    private static FileFilter filter(final String[] validExtensions) {
        if (validExtensions == null || validExtensions.length == 0) {
            return null;
        }
        final String description = String.join(", ", validExtensions);
        return new FileFilter() {
            @Override
            public boolean accept(final File f) {
                if (f.isDirectory()) {
                    return true;
                }
                final String name = f.getName().toLowerCase();
                for (final String extensions : validExtensions) {
                    for (final String extension : extensions.split("\\|")) {
                        if (name.endsWith(extension.toLowerCase())) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                return description;
            }
        };
    }

    private void edited() {
        if (!m_updating) {
            ((SettingsModelString) getModel()).setStringValue(m_field.getText());
        }
    }

    /** Sets the title of the border around the component. */
    public void setBorderTitle(final String title) {
        m_border.setTitle(title);
        getComponentPanel().repaint();
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString) getModel()).getStringValue();
        final String text = value == null ? "" : value;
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
    protected void validateSettingsBeforeSave() {
        ((SettingsModelString) getModel()).setStringValue(m_field.getText());
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // any specs will do
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_field.setEnabled(enabled);
        m_browse.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_field.setToolTipText(text);
        m_browse.setToolTipText(text);
    }
}
