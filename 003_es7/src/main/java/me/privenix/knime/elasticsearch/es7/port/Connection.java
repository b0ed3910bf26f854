/*
 * Carries the address, certificate flag and authentication choice needed to reach an Elasticsearch
 * 7 cluster, and turns them into a client. Fields have no setters and are set only through
 * Builder, which can start empty, from another Connection, or from an IConnectionSettings
 * snapshot. Login data is resolved late: getUsername and getPassword with a CredentialsProvider
 * pick either the stored values or a named credentials entry by authentication type, and
 * createClient uses those two calls.
 */
package me.privenix.knime.elasticsearch.es7.port;

import java.io.Serializable;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.node.IConnectionSettings;

import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;
import org.knime.core.node.workflow.CredentialsProvider;

public class Connection implements Serializable {
	private static final long serialVersionUID = -2645342879892565959L;

	private AuthenticationType authenticationType;
	private String username;
	// transient: the password is not written into a saved workflow
	private transient String password;
	/**
	 * Name of a credentials entry in a CredentialsProvider, read only when the authentication type
	 * is CREDENTIALS.
	 */
	private String credentials;

	private String protocol;
	private String host;
	/**
	 * Boxed so it may be null when a builder never set a port; the port summary checks for null
	 * before using it.
	 */
	private Integer port;

	private boolean acceptAllCerts;

	/**
	 * Protected so Search can build its connection part from a Search.Builder, which extends
	 * Builder.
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

	public String getUsername() {
		return username;
	}

	/**
	 * NONE and USER_PWD both return the stored username; CREDENTIALS looks up the entry named by
	 * credentials in the provider. Any other type throws, and a null type fails in the switch
	 * itself with a NullPointerException.
	 */
	public String getUsername(CredentialsProvider cp) {
		switch (authenticationType) {
		case NONE:
		case USER_PWD:
			return username;
		case CREDENTIALS:
			return cp.get(credentials).getLogin();
		default:
			throw new IllegalArgumentException("Authentication method is not supported");
		}
	}

	public String getPassword() {
		return password;
	}

	public String getCredentials() {
		return credentials;
	}

	/**
	 * Mirrors getUsername(CredentialsProvider) for the password, with the same cases and failures.
	 */
	public String getPassword(CredentialsProvider cp) {
		switch (authenticationType) {
		case NONE:
		case USER_PWD:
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

	/**
	 * The provider is consulted only for CREDENTIALS; for the other types the stored username and
	 * password go straight to the client.
	 */
	public ElasticsearchClient createClient(CredentialsProvider cp) {
		return new ElasticsearchClient(getProtocol(), getHost(), getPort(), getUsername(cp), getPassword(cp),
				getAcceptAllCerts());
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

		public Builder() {
		}

		/**
		 * Copies every field, including the password held in memory, so a derived connection keeps
		 * the same login.
		 */
		public Builder(Connection connection) {
			this.authenticationType = connection.authenticationType;
			this.username = connection.username;
			this.password = connection.password;
			this.credentials = connection.credentials;
			this.protocol = connection.protocol;
			this.host = connection.host;
			this.port = connection.port;
			this.acceptAllCerts = connection.acceptAllCerts;
		}

		/**
		 * Reads the current model values once; later edits to the settings models do not change
		 * this builder or a connection already built from it.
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

		public Builder authenticationType(AuthenticationType authenticationType) {
			this.authenticationType = authenticationType;
			return this;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		public Builder password(String password) {
			this.password = password;
			return this;
		}

		public Builder credentials(String credentials) {
			this.credentials = credentials;
			return this;
		}

		public Builder protocol(String protocol) {
			this.protocol = protocol;
			return this;
		}

		public Builder host(String host) {
			this.host = host;
			return this;
		}

		public Builder port(Integer port) {
			this.port = port;
			return this;
		}

		public Builder acceptAllCerts(boolean acceptAllCerts) {
			this.acceptAllCerts = acceptAllCerts;
			return this;
		}

		public Connection build() {
			return new Connection(this);
		}
	}
}
