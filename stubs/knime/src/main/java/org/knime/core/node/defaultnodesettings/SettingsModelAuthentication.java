/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * How to authenticate: a type, and a user name and password or the name of workflow credentials.
 * Stored as nested settings under its key.
 */
public class SettingsModelAuthentication extends SettingsModel {

    public enum AuthenticationType {
        NONE("None"), USER("Username"), USER_PWD("Username & password"), PWD("Password"),
        CREDENTIALS("Credentials"), KERBEROS("Kerberos");

        private final String m_text;

        AuthenticationType(final String text) {
            m_text = text;
        }

        /** The label a dialog shows for this type. */
        public String getText() {
            return m_text;
        }
    }

    private static final String CFG_TYPE = "selectedType";

    private static final String CFG_CREDENTIAL = "credentials";

    private static final String CFG_USER = "userName";

    private static final String CFG_PASSWORD = "password";

    private final String m_key;

    private AuthenticationType m_type;

    private String m_credential;

    private String m_username;

    private String m_password;

    public SettingsModelAuthentication(final String key, final AuthenticationType defaultType) {
        m_key = key;
        m_type = defaultType;
    }

    public AuthenticationType getAuthenticationType() {
        return m_type;
    }

    public String getCredential() {
        return m_credential;
    }

    public String getUsername() {
        return m_username;
    }

    public String getPassword() {
        return m_password;
    }

    public void setValues(final String credential, final AuthenticationType type, final String user,
        final String pwd) {
        if (!Objects.equals(credential, m_credential) || type != m_type || !Objects.equals(user, m_username)
            || !Objects.equals(pwd, m_password)) {
            m_credential = credential;
            m_type = type;
            m_username = user;
            m_password = pwd;
            notifyChangeListeners();
        }
    }

    /** The user name for the selected type: the stored one, the credentials' login, or null. */
    public String getUserName(final CredentialsProvider cp) {
        switch (m_type) {
            case USER:
            case USER_PWD:
                return m_username;
            case CREDENTIALS:
                return cp.get(m_credential).getLogin();
            default:
                return null;
        }
    }

    /** The password for the selected type: the stored one, the credentials' password, or null. */
    public String getPassword(final CredentialsProvider cp) {
        switch (m_type) {
            case PWD:
            case USER_PWD:
                return m_password;
            case CREDENTIALS:
                return cp.get(m_credential).getPassword();
            default:
                return null;
        }
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        NodeSettingsWO s = settings.addNodeSettings(m_key);
        s.addString(CFG_TYPE, m_type.name());
        s.addString(CFG_CREDENTIAL, m_credential);
        s.addString(CFG_USER, m_username);
        s.addString(CFG_PASSWORD, m_password);
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        NodeSettingsRO s = settings.getNodeSettings(m_key);
        setValues(s.getString(CFG_CREDENTIAL), type(s), s.getString(CFG_USER), s.getString(CFG_PASSWORD));
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        NodeSettingsRO s = settings.getNodeSettings(m_key);
        type(s);
        s.getString(CFG_CREDENTIAL);
        s.getString(CFG_USER);
        s.getString(CFG_PASSWORD);
    }

    private static AuthenticationType type(final NodeSettingsRO s) throws InvalidSettingsException {
        String name = s.getString(CFG_TYPE);
        try {
            return AuthenticationType.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new InvalidSettingsException("Unknown authentication type: " + name);
        }
    }
}
