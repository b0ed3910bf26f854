/*
 * Holds the five connection settings models, stored under fixed config keys with defaults of http,
 * localhost, port 9200, no authentication and certificate checks on. The constructor passes each
 * model to addSettingsModel. The getters return those same model objects, so ConnectorPanel's
 * dialog fields and Connection.Builder read and write one shared state. validate rejects a blank
 * protocol or host.
 */
package me.privenix.knime.elasticsearch.es7.node.connect;

import me.privenix.knime.elasticsearch.es7.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class ConnectorSettings extends AbstractSettings implements IConnectionSettings {

    private static final String AUTH_CFG_KEY = "auth";
    private static final String PROTOCOL_CFG_KEY = "protocol";
    private static final String HOST_CFG_KEY = "host";
    private static final String PORT_CFG_KEY = "port";
    /**
     * Each model stores and looks up its value under these names in the node settings.
     */
    private static final String ACCEPT_ALL_CERTS_CFG_KEY  = "acceptAllCertificates";

    private static final SettingsModelAuthentication.AuthenticationType AUTH_CFG_DEFAULT = SettingsModelAuthentication.AuthenticationType.NONE;
    private static final String PROTOCOL_CFG_DEFAULT = "http";
    private static final String HOST_CFG_DEFAULT = "localhost";
    private static final int PORT_CFG_DEFAULT = 9200;
    private static final boolean ACCEPT_ALL_CERTS_CFG_DEFAULT = false;

    private final SettingsModelAuthentication auth = new SettingsModelAuthentication(AUTH_CFG_KEY, AUTH_CFG_DEFAULT);
    private final SettingsModelString protocol = new SettingsModelString(PROTOCOL_CFG_KEY, PROTOCOL_CFG_DEFAULT);
    private final SettingsModelString host = new SettingsModelString(HOST_CFG_KEY, HOST_CFG_DEFAULT);
    private final SettingsModelInteger port = new SettingsModelInteger(PORT_CFG_KEY, PORT_CFG_DEFAULT);
    private final SettingsModelBoolean acceptAllCerts = new SettingsModelBoolean(ACCEPT_ALL_CERTS_CFG_KEY, ACCEPT_ALL_CERTS_CFG_DEFAULT);

    /**
     * Registers all five models with the base class. A model left out here would not be handled
     * with the others.
     */
    public ConnectorSettings() {
        addSettingsModel(auth);
        addSettingsModel(protocol);
        addSettingsModel(host);
        addSettingsModel(port);
        addSettingsModel(acceptAllCerts);
    }

    @Override
    public SettingsModelAuthentication getAuth() {
        return auth;
    }

    @Override
    public SettingsModelString getProtocol() {
        return protocol;
    }

    @Override
    public SettingsModelString getHost() {
        return host;
    }

    @Override
    public SettingsModelInteger getPort() {
        return port;
    }

    @Override
    public SettingsModelBoolean getAcceptAllCerts() {
        return acceptAllCerts;
    }

    /**
     * Values are trimmed before the check, so a host of "  " is rejected as well as an empty one.
     * Port and authentication are not checked here.
     */
    public void validate() throws InvalidSettingsException {
        if (StringUtils.nullOrEmpty(getProtocol().getStringValue().trim())) {
            throw new InvalidSettingsException("No protocol given");
        }

        if (StringUtils.nullOrEmpty(getHost().getStringValue().trim())) {
            throw new InvalidSettingsException("No host given");
        }
    }

}
