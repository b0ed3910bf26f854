/*
 * Holds the console node's persisted options. They cover the connection (authentication, protocol,
 * host, port, accept-all-certificates flag) and the request (method, endpoint, body), each a KNIME
 * settings model with its own key and default. The constructor registers every model with the base
 * class for shared handling. The dialog binds components to the returned models, and the node
 * model reads their values when executing. validate enforces which fields must be filled, skipping
 * the connection fields whenever the input port supplies a connection.
 */
package me.privenix.knime.elasticsearch.es7.node.console;

import me.privenix.knime.elasticsearch.es7.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>ConsoleSettings</code> for the "Elasticsearch Console" Node.
 * Sends a request to an Elasticsearch cluster.
 */
public class ConsoleSettings extends AbstractSettings implements IConnectionSettings {

    /**
     * Keys under which each value is stored in the node settings; changing one stops values saved
     * under the old key from being found.
     */
    private static final String AUTH_CFG_KEY = "auth";
    private static final String PROTOCOL_CFG_KEY = "protocol";
    private static final String HOST_CFG_KEY = "host";
    private static final String PORT_CFG_KEY = "port";
    private static final String ACCEPT_ALL_CERTS_CFG_KEY = "acceptAllCertificates";
    private static final String METHOD_CFG_KEY = "method";
    private static final String ENDPOINT_CFG_KEY = "endpoint";
    private static final String BODY_CFG_KEY = "body";

    /**
     * Together the defaults describe GET _search with a match_all query against localhost:9200
     * over http, with no authentication and certificate checks left on.
     */
    private static final AuthenticationType AUTH_CFG_DEFAULT = AuthenticationType.NONE;
    private static final String PROTOCOL_CFG_DEFAULT = "http";
    private static final String HOST_CFG_DEFAULT = "localhost";
    private static final int PORT_CFG_DEFAULT = 9200;
    private static final boolean ACCEPT_ALL_CERTS_CFG_DEFAULT = false;
    private static final String METHOD_CFG_DEFAULT = "GET";
    private static final String ENDPOINT_CFG_DEFAULT = "_search";
    /**
     * The default body is non-blank, so a fresh node passes the body check without edits.
     */
    private static final String BODY_CFG_DEFAULT = "{\n  \"query\": {\n    \"match_all\": {}\n  }\n}";

    private final SettingsModelAuthentication auth = new SettingsModelAuthentication(AUTH_CFG_KEY, AUTH_CFG_DEFAULT);
    private final SettingsModelString protocol = new SettingsModelString(PROTOCOL_CFG_KEY, PROTOCOL_CFG_DEFAULT);
    private final SettingsModelString host = new SettingsModelString(HOST_CFG_KEY, HOST_CFG_DEFAULT);
    private final SettingsModelInteger port = new SettingsModelInteger(PORT_CFG_KEY, PORT_CFG_DEFAULT);
    private final SettingsModelBoolean acceptAllCerts = new SettingsModelBoolean(ACCEPT_ALL_CERTS_CFG_KEY, ACCEPT_ALL_CERTS_CFG_DEFAULT);
    private final SettingsModelString method = new SettingsModelString(METHOD_CFG_KEY, METHOD_CFG_DEFAULT);
    private final SettingsModelString endpoint = new SettingsModelString(ENDPOINT_CFG_KEY, ENDPOINT_CFG_DEFAULT);
    private final SettingsModelString body = new SettingsModelString(BODY_CFG_KEY, BODY_CFG_DEFAULT);

    /**
     * Every field above is registered here; a new settings model needs its own addSettingsModel
     * call to be handled with the others.
     */
    public ConsoleSettings() {

        addSettingsModel(auth);
        addSettingsModel(protocol);
        addSettingsModel(host);
        addSettingsModel(port);
        addSettingsModel(acceptAllCerts);
        addSettingsModel(method);
        addSettingsModel(endpoint);
        addSettingsModel(body);
    }

    @Override
    public SettingsModelAuthentication getAuth() {
        // Returns the model object itself, so the dialog and the node model read and write the
        // same value.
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

    public SettingsModelString getMethod() {
        return method;
    }

    public SettingsModelString getEndpoint() {
        return endpoint;
    }

    public SettingsModelString getBody() {
        return body;
    }

    /**
     * Checks run in order and throw on the first failure. Values are trimmed first, so
     * whitespace-only text counts as empty: a host of "  " yields "No host given".
     */
    @Override
    public void validate(PortObjectSpec[] inSpecs) throws InvalidSettingsException {

        // With a connection on the port, protocol and host are not required; port, authentication
        // and the certificate flag are not checked in either case.
        if (!PortHelper.getConnection(inSpecs).isPresent()) {
            if (StringUtils.nullOrEmpty(getProtocol().getStringValue().trim())) {
                throw new InvalidSettingsException("No protocol given");
            }
            if (StringUtils.nullOrEmpty(getHost().getStringValue().trim())) {
                throw new InvalidSettingsException("No host given");
            }
        }
        if (StringUtils.nullOrEmpty(getMethod().getStringValue().trim())) {
            throw new InvalidSettingsException("No method given");
        }
        if (StringUtils.nullOrEmpty(getEndpoint().getStringValue().trim())) {
            throw new InvalidSettingsException("No endpoint given");
        }
        // A blank body fails before validJson is reached, because || short-circuits; both failures
        // share one message.
        if (StringUtils.nullOrEmpty(getBody().getStringValue().trim()) || !StringUtils.validJson(getBody().getStringValue())) {
            throw new InvalidSettingsException("No body given or query invalid");
        }
    }
}
