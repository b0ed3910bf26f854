/*
 * Holds the console node's eight configuration models: connection fields (authentication,
 * protocol, host, port, certificate acceptance) and request fields (method, endpoint, body), each
 * with a config key and a default. The constructor hands every model to the base class. The
 * connection getters implement IConnectionSettings, so the dialog's connector panel and
 * Connection.Builder can read them. validate is called from the model's configure with the input
 * specs and throws InvalidSettingsException for the first blank or invalid value it finds.
 */
package me.privenix.knime.elasticsearch.node.console;

import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

public class ConsoleSettings extends AbstractSettings implements IConnectionSettings {

    /**
     * Each key names its model's entry in the node settings; changing a key means values saved
     * under the old name are no longer matched.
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
     * Together these defaults give a plain unauthenticated http call to localhost:9200 that runs a
     * match_all search against the _search endpoint.
     */
    private static final SettingsModelAuthentication.AuthenticationType AUTH_CFG_DEFAULT = SettingsModelAuthentication.AuthenticationType.NONE;
    private static final String PROTOCOL_CFG_DEFAULT = "http";
    private static final String HOST_CFG_DEFAULT = "localhost";
    private static final int PORT_CFG_DEFAULT = 9200;
    private static final boolean ACCEPT_ALL_CERTS_CFG_DEFAULT = false;
    private static final String METHOD_CFG_DEFAULT = "GET";
    private static final String ENDPOINT_CFG_DEFAULT = "_search";
    private static final String BODY_CFG_DEFAULT = "{\n  \"query\": {\n    \"match_all\": {}\n  }\n}";


    private final SettingsModelAuthentication auth = new SettingsModelAuthentication(
            AUTH_CFG_KEY, AUTH_CFG_DEFAULT);
    private final SettingsModelString protocol = new SettingsModelString(PROTOCOL_CFG_KEY,
            PROTOCOL_CFG_DEFAULT);
    private final SettingsModelString host = new SettingsModelString(HOST_CFG_KEY, HOST_CFG_DEFAULT);
    private final SettingsModelInteger port = new SettingsModelInteger(PORT_CFG_KEY, PORT_CFG_DEFAULT);
    private final SettingsModelBoolean acceptAllCerts = new SettingsModelBoolean(ACCEPT_ALL_CERTS_CFG_KEY,
            ACCEPT_ALL_CERTS_CFG_DEFAULT);
    private final SettingsModelString method = new SettingsModelString(METHOD_CFG_KEY, METHOD_CFG_DEFAULT);
    private final SettingsModelString endpoint = new SettingsModelString(ENDPOINT_CFG_KEY, ENDPOINT_CFG_DEFAULT);
    private final SettingsModelString body = new SettingsModelString(BODY_CFG_KEY, BODY_CFG_DEFAULT);

    public ConsoleSettings() {
        super();

        // Each of the eight models is registered with the base class; a new setting needs its own
        // call here as well.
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
     * These request getters are specific to this node and are read directly by the dialog and the
     * model.
     */
    public SettingsModelString getMethod() {
        return method;
    }

    public SettingsModelString getEndpoint() {
        return endpoint;
    }

    public SettingsModelString getBody() {
        return body;
    }

    @Override
    public void validate(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // only check if not using a connection port
        if (!KnimeHelper.getConnection(inSpecs).isPresent()) {
            // Protocol and host are trimmed first, so a value of only spaces, such as "  ", counts
            // as missing.
            if (StringUtils.nullOrEmpty(getProtocol().getStringValue().trim())) {
                throw new InvalidSettingsException("No protocol given");
            }
            if (StringUtils.nullOrEmpty(getHost().getStringValue().trim())) {
                throw new InvalidSettingsException("No host given");
            }
        }
        // Method and endpoint are required whether or not a connection port is present.
        if (StringUtils.nullOrEmpty(getMethod().getStringValue().trim())) {
            throw new InvalidSettingsException("No method given");
        }
        if (StringUtils.nullOrEmpty(getEndpoint().getStringValue().trim())) {
            throw new InvalidSettingsException("No endpoint given");
        }
        // The body must be non-blank after trimming and must also pass StringUtils.validJson on
        // the untrimmed text, so even a GET needs a JSON body; a body of only whitespace fails the
        // first check before validJson is called.
        if (StringUtils.nullOrEmpty(getBody().getStringValue().trim()) || !StringUtils.validJson(getBody().getStringValue())) {
            throw new InvalidSettingsException("No body given or query invalid");
        }
    }
}
