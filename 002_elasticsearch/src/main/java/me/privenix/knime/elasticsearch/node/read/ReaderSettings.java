/*
 * Holds the reader node's settings models: server connection and authentication, target index,
 * type and route, paging by from and size, and the query text. The constructor registers each
 * model with the base class through addSettingsModel, and the getters hand out those same
 * instances, whose current values the node model reads at execution. validate checks only what the
 * node needs when neither a connection nor a search arrives on the port. createClient builds a
 * client from the stored connection values.
 */
package me.privenix.knime.elasticsearch.node.read;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.workflow.CredentialsProvider;

public class ReaderSettings extends AbstractSettings {

    //
    // Settings keys
    //
    private static final String AUTH_CFG_KEY                = "auth";
    /**
     * Each model is stored and looked up under its key, so a changed key no longer matches values
     * stored under the old one.
     */
    private static final String PROTOCOL_CFG_KEY            = "protocol";
    private static final String HOST_CFG_KEY                = "host";
    private static final String PORT_CFG_KEY                = "port";
    private static final String ACCEPT_ALL_CERTS_CFG_KEY    = "acceptAllCertificates";
    private static final String INDEX_CFG_KEY               = "index";
    private static final String TYPE_CFG_KEY                = "type";
    private static final String ROUTE_CFG_KEY               = "route";
    private static final String FROM_CFG_KEY                = "from";
    private static final String SIZE_CFG_KEY                = "size";
    private static final String QUERY_CFG_KEY               = "query";


    //
    // Defaults
    //
    private static final SettingsModelAuthentication.AuthenticationType AUTH_CFG_DEFAULT = SettingsModelAuthentication.AuthenticationType.NONE;
    private static final String PROTOCOL_CFG_DEFAULT         = "http";
    private static final String HOST_CFG_DEFAULT             = "localhost";
    /**
     * The default server is localhost on port 9200 over plain http.
     */
    private static final int    PORT_CFG_DEFAULT             = 9200;
    private static final boolean ACCEPT_ALL_CERTS_CFG_DEFAULT = false;
    private static final String INDEX_CFG_DEFAULT            = "";
    private static final String TYPE_CFG_DEFAULT             = "";
    private static final String ROUTE_CFG_DEFAULT            = "";
    /**
     * By default the first 10 hits are requested, and empty index, type and route strings are
     * passed to the client as they are.
     */
    private static final int FROM_CFG_DEFAULT                = 0;
    private static final int SIZE_CFG_DEFAULT                = 10;
    /**
     * The default is a full request body; the node model strips its outer braces and keeps
     * "query":{"match_all":{}} as the body text.
     */
    private static final String QUERY_CFG_DEFAULT            = "{\n"
            + "  \"query\": {\n"
            + "    \"match_all\": {}\n"
            + "  }\n"
            + "}";

    private final SettingsModelAuthentication auth = new SettingsModelAuthentication(AUTH_CFG_KEY, AUTH_CFG_DEFAULT);
    private final SettingsModelString protocol                        = new SettingsModelString(PROTOCOL_CFG_KEY, PROTOCOL_CFG_DEFAULT);
    private final SettingsModelString host                            = new SettingsModelString(HOST_CFG_KEY, HOST_CFG_DEFAULT);
    private final SettingsModelInteger port                           = new SettingsModelInteger(PORT_CFG_KEY, PORT_CFG_DEFAULT);
    private final SettingsModelBoolean acceptAllCerts                 = new SettingsModelBoolean(ACCEPT_ALL_CERTS_CFG_KEY, ACCEPT_ALL_CERTS_CFG_DEFAULT);
    private final SettingsModelString index                           = new SettingsModelString(INDEX_CFG_KEY, INDEX_CFG_DEFAULT);
    /**
     * Type and route are used unless a search on the port sets them.
     */
    private final SettingsModelString type                            = new SettingsModelString(TYPE_CFG_KEY, TYPE_CFG_DEFAULT);
    private final SettingsModelString route                           = new SettingsModelString(ROUTE_CFG_KEY, ROUTE_CFG_DEFAULT);
    /**
     * Both are bounded to 0 through Integer.MAX_VALUE, so a negative offset or size is rejected by
     * the model. The node model reads a size of 0 as no limit.
     */
    private final SettingsModelIntegerBounded from                    = new SettingsModelIntegerBounded(FROM_CFG_KEY, FROM_CFG_DEFAULT, 0, Integer.MAX_VALUE);
    private final SettingsModelIntegerBounded size                    = new SettingsModelIntegerBounded(SIZE_CFG_KEY, SIZE_CFG_DEFAULT, 0, Integer.MAX_VALUE);
    private final SettingsModelString query                           = new SettingsModelString(QUERY_CFG_KEY, QUERY_CFG_DEFAULT);

    /**
     * Package-private, so only classes in this package create these settings. A model left out of
     * the registration below would not be part of the stored settings.
     */
    ReaderSettings() {
        addSettingsModel(auth);
        addSettingsModel(protocol);
        addSettingsModel(host);
        addSettingsModel(port);
        addSettingsModel(acceptAllCerts);
        addSettingsModel(index);
        addSettingsModel(type);
        addSettingsModel(route);
        addSettingsModel(from);
        addSettingsModel(size);
        addSettingsModel(query);
    }

    public SettingsModelAuthentication getAuth() {
        return auth;
    }

    public SettingsModelString getProtocol() {
        return protocol;
    }

    public SettingsModelString getHost() {
        return host;
    }

    public SettingsModelInteger getPort() {
        return port;
    }

    public SettingsModelBoolean getAcceptAllCerts() {
        return acceptAllCerts;
    }

    public SettingsModelString getIndex() {
        return index;
    }

    public SettingsModelString getType() {
        return type;
    }

    public SettingsModelString getRoute() {
        return route;
    }

    /**
     * Returned as the SettingsModelInteger supertype, but the instance is still the bounded model,
     * so its range still applies.
     */
    public SettingsModelInteger getFrom() {
        return from;
    }

    public SettingsModelInteger getSize() {
        return size;
    }

    public SettingsModelString getQuery() {
        return query;
    }


    /**
     * Throws on the first failing check, in the order protocol, host, query. Port, index, type,
     * route and the bounded numbers are not checked here, and the query must be non-empty and
     * accepted by StringUtils.validJson.
     */
    @Override
    public void validate() throws InvalidSettingsException {

        if (getProtocol().getStringValue() == null || getProtocol().getStringValue().length() == 0) {
            throw new InvalidSettingsException("No protocol given");
        }

        if (getHost().getStringValue() == null || getHost().getStringValue().length() == 0) {
            throw new InvalidSettingsException("No host given");
        }

        if ( getQuery().getStringValue() == null || getQuery().getStringValue().length() == 0 || !StringUtils.validJson(getQuery().getStringValue()) ) {
            throw new InvalidSettingsException("No query given or query invalid");
        }
    }

    /**
     * User name and password are resolved through the given credentials provider at the moment the
     * client is built.
     */
    public ElasticsearchClient createClient(CredentialsProvider cp) {
        return new ElasticsearchClient(getProtocol().getStringValue(), getHost().getStringValue(), getPort().getIntValue(), getAuth().getUserName(cp), getAuth().getPassword(cp), getAcceptAllCerts().getBooleanValue());
    }
}
