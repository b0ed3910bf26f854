/*
 * Holds what is needed to reach an Elasticsearch 8 server: protocol, host, port, certificate
 * acceptance and authentication. Builder copies these values from IConnectionSettings, and port
 * objects carry the result between nodes. The class is Serializable and is written into saved
 * specs, but the password field is transient, so Java serialization leaves it out. The username
 * and password are resolved on each call: with CREDENTIALS they come from the CredentialsProvider
 * under the stored credentials name, and otherwise from the stored fields. createClient passes
 * this object and the provider to ElasticsearchClient.
 */
package me.privenix.knime.elasticsearch.es8.port;

import java.io.Serializable;

import me.privenix.knime.elasticsearch.es8.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es8.node.IConnectionSettings;

import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * Connection information passed between nodes; credentials are resolved only when a client is
 * created.
 */
public class Connection implements Serializable {
    /**
     * A fixed id, so saved specs stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 4180227513917414712L;

    private AuthenticationType authenticationType;
    private String username;
    // transient: the password is not written into a saved workflow
    private transient String password;
    /**
     * Name of a workflow credential, used only when the type is CREDENTIALS.
     */
    private String credentials;

    private String protocol;
    private String host;
    /**
     * Boxed, but Builder always fills it from an int, so it is non-null there.
     */
    private Integer port;

    private boolean acceptAllCerts;

    /**
     * Instances are made through Builder.build, which passes every value across.
     */
    protected Connection(Builder builder) {
        this.authenticationType = builder.authenticationType;
        this.username = builder.username;
        this.password = builder.password;
        this.credentials = builder.credentials;
        this.protocol = builder.protocol;
        this.host = builder.host;
        this.port = builder.port;
        this.acceptAllCerts = builder.acceptAllCerts;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public String getUsername(CredentialsProvider cp) {
        // An enum switch on a null authentication type throws NullPointerException before any case
        // runs; NONE still returns the stored username.
        switch (authenticationType) {
        case NONE:
        case USER_PWD:
            return username;
        case CREDENTIALS:
            // The provider must be non-null here and must know the stored credentials name.
            return cp.get(credentials).getLogin();
        default:
            // Reached for any AuthenticationType constant other than the three above.
            throw new IllegalArgumentException("Authentication method is not supported");
        }
    }

    public String getPassword(CredentialsProvider cp) {
        switch (authenticationType) {
        case NONE:
        case USER_PWD:
            // Null after a round trip through Java serialization, because the field is transient.
            return password;
        case CREDENTIALS:
            return cp.get(credentials).getPassword();
        default:
            throw new IllegalArgumentException("Authentication method is not supported");
        }
    }

    public boolean getAcceptAllCerts() {
        return acceptAllCerts;
    }

    public ElasticsearchClient createClient(CredentialsProvider cp) {
        return new ElasticsearchClient(this, cp);
    }

    public static class Builder {
        private AuthenticationType authenticationType;
        private String username;
        private String password;
        private String credentials;

        private String protocol;
        private String host;
        private Integer port;

        private boolean acceptAllCerts;

        /**
         * The settings are read once at construction, so later changes to the settings do not
         * reach this builder.
         */
        public Builder(IConnectionSettings settings) {
            this.authenticationType = settings.getAuth().getAuthenticationType();
            this.username = settings.getAuth().getUsername();
            this.password = settings.getAuth().getPassword();
            this.credentials = settings.getAuth().getCredential();

            this.protocol = settings.getProtocol().getStringValue();
            this.host = settings.getHost().getStringValue();
            this.port = settings.getPort().getIntValue();

            this.acceptAllCerts = settings.getAcceptAllCerts().getBooleanValue();
        }

        public Connection build() {
            return new Connection(this);
        }
    }
}
