/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The named credentials (login and password) a workflow offers its nodes. */
public class CredentialsProvider {

    private final Map<String, ICredentials> m_credentials = new LinkedHashMap<>();

    /** Adds credentials under a name, replacing any of the same name. */
    public synchronized void add(final String name, final String login, final String password) {
        m_credentials.put(name, new Credentials(name, login, password));
    }

    /** Throws IllegalArgumentException for an unknown name. */
    public synchronized ICredentials get(final String name) {
        ICredentials c = m_credentials.get(name);
        if (c == null) {
            throw new IllegalArgumentException("No credentials named \"" + name + "\"");
        }
        return c;
    }

    public synchronized Collection<String> listNames() {
        return new ArrayList<>(m_credentials.keySet());
    }

    private static final class Credentials implements ICredentials {

        private final String m_name;

        private final String m_login;

        private final String m_password;

        Credentials(final String name, final String login, final String password) {
            m_name = name;
            m_login = login;
            m_password = password;
        }

        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public String getLogin() {
            return m_login;
        }

        @Override
        public String getPassword() {
            return m_password;
        }
    }
}
