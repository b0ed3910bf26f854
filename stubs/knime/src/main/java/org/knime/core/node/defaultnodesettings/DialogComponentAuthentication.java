/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * The choice of an authentication, bound to an authentication model: one radio button per offered
 * type, user name and password fields for {@link AuthenticationType#USER_PWD}, and a choice of the
 * workflow's credentials for {@link AuthenticationType#CREDENTIALS}, filled by
 * {@link #loadSettingsFrom(NodeSettingsRO, PortObjectSpec[], CredentialsProvider)}.
 */
public class DialogComponentAuthentication extends DialogComponent {

    private final Map<AuthenticationType, JRadioButton> m_buttons = new LinkedHashMap<>();

    private final JTextField m_user = new JTextField(20);

    private final JPasswordField m_password = new JPasswordField(20);

    private final JComboBox<String> m_credentials = new JComboBox<>();

    private final JLabel m_userLabel = new JLabel("User:");

    private final JLabel m_passwordLabel = new JLabel("Password:");

    private boolean m_updating = false;

    /** Set while an edit is written into the model; the fields already show it then. */
    private boolean m_editing = false;

    public DialogComponentAuthentication(final SettingsModelAuthentication model, final String label,
            final AuthenticationType... types) {
        super(model);
        if (types == null || types.length == 0) {
            throw new IllegalArgumentException("At least one authentication type is needed");
        }
        final JPanel panel = getComponentPanel();
        panel.setBorder(BorderFactory.createTitledBorder(label));
        final ButtonGroup group = new ButtonGroup();
        for (final AuthenticationType type : types) {
            final JRadioButton button = new JRadioButton(type.getText());
            button.addActionListener(e -> edited());
            group.add(button);
            m_buttons.put(type, button);
            final JPanel row = new JPanel();
            row.add(button);
            if (type == AuthenticationType.USER_PWD) {
                row.add(m_userLabel);
                row.add(m_user);
                row.add(m_passwordLabel);
                row.add(m_password);
            } else if (type == AuthenticationType.CREDENTIALS) {
                row.add(m_credentials);
            }
            panel.add(row);
        }
        final DocumentListener typing = new DocumentListener() {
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
        };
        m_user.getDocument().addDocumentListener(typing);
        m_password.getDocument().addDocumentListener(typing);
        m_credentials.addActionListener(e -> edited());
        updateComponent();
    }

    /**
     * Loads the settings like {@link #loadSettingsFrom(NodeSettingsRO, PortObjectSpec[])}, offering the
     * credentials of the given provider (none if it is null).
     */
    public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs,
            final CredentialsProvider provider) throws NotConfigurableException {
        m_updating = true;
        try {
            m_credentials.removeAllItems();
            if (provider != null) {
                for (final String name : provider.listNames()) {
                    m_credentials.addItem(name);
                }
            }
        } finally {
            m_updating = false;
        }
        loadSettingsFrom(settings, specs);
    }

    private AuthenticationType selectedType() {
        for (final Map.Entry<AuthenticationType, JRadioButton> entry : m_buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return ((SettingsModelAuthentication) getModel()).getAuthenticationType();
    }

    /** Writes the component's state into the model. */
    private void edited() {
        if (m_updating) {
            return;
        }
        m_editing = true;
        try {
            ((SettingsModelAuthentication) getModel()).setValues((String) m_credentials.getSelectedItem(),
                selectedType(), m_user.getText(), new String(m_password.getPassword()));
        } finally {
            m_editing = false;
        }
        setEnabledComponents(getModel().isEnabled());
    }

    @Override
    protected void updateComponent() {
        final SettingsModelAuthentication model = (SettingsModelAuthentication) getModel();
        if (m_editing) {
            setEnabledComponents(model.isEnabled());
            return;
        }
        m_updating = true;
        try {
            final JRadioButton button = m_buttons.get(model.getAuthenticationType());
            if (button != null && !button.isSelected()) {
                button.setSelected(true);
            }
            setText(m_user, model.getUsername());
            setText(m_password, model.getPassword());
            final String credential = model.getCredential();
            if (credential != null && !credential.isEmpty()) {
                boolean known = false;
                for (int i = 0; i < m_credentials.getItemCount(); i++) {
                    known |= credential.equals(m_credentials.getItemAt(i));
                }
                if (!known) {
                    m_credentials.addItem(credential);
                }
            }
            if (credential == null ? m_credentials.getSelectedItem() != null
                : !credential.equals(m_credentials.getSelectedItem())) {
                m_credentials.setSelectedItem(credential == null || credential.isEmpty() ? null : credential);
            }
        } finally {
            m_updating = false;
        }
        setEnabledComponents(model.isEnabled());
    }

    private static void setText(final JTextField field, final String value) {
        final String text = value == null ? "" : value;
        if (!field.getText().equals(text)) {
            field.setText(text);
        }
    }

    @Override
    protected void validateSettingsBeforeSave() {
        edited();
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
        // any specs will do
    }

    /** Enables the radio buttons, and the fields of the selected type only. */
    @Override
    protected void setEnabledComponents(final boolean enabled) {
        final AuthenticationType type = selectedType();
        for (final JRadioButton button : m_buttons.values()) {
            button.setEnabled(enabled);
        }
        final boolean userPwd = enabled && type == AuthenticationType.USER_PWD;
        m_userLabel.setEnabled(userPwd);
        m_user.setEnabled(userPwd);
        m_passwordLabel.setEnabled(userPwd);
        m_password.setEnabled(userPwd);
        m_credentials.setEnabled(enabled && type == AuthenticationType.CREDENTIALS);
    }

    @Override
    public void setToolTipText(final String text) {
        for (final JRadioButton button : m_buttons.values()) {
            button.setToolTipText(text);
        }
    }
}
