/*
 * Holds the writer node's options as KNIME settings models: the connection fields required by
 * IConnectionSettings, target index, type and route, the optional per-row columns, the document
 * column and two behaviour flags. The constructor registers every model with AbstractSettings. The
 * dialog binds components to the getters, and the node model reads them when it executes. validate
 * runs during configure and rejects setups that could write nothing: no connection with no
 * protocol or host, no index from any source, or a document column missing from the table.
 */
package me.privenix.knime.elasticsearch.node.write;

import java.util.Optional;

import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Writer settings
 */
public class WriterSettings extends AbstractSettings implements IConnectionSettings {
    private static final String AUTH_CFG_KEY = "auth";
    private static final String PROTOCOL_CFG_KEY = "protocol";
    private static final String HOST_CFG_KEY = "host";
    private static final String PORT_CFG_KEY = "port";
    private static final String ACCEPT_ALL_CERTS_CFG_KEY = "acceptAllCertificates";
    private static final String INDEX_CFG_KEY = "index";
    private static final String TYPE_CFG_KEY = "type";
    private static final String ROUTE_CFG_KEY = "route";
    private static final String ID_COLUMN_CFG_KEY = "idColumn";
    private static final String INDEX_COLUMN_CFG_KEY = "indexColumn";
    private static final String TYPE_COLUMN_CFG_KEY = "typeColumn";
    private static final String DOCUMENT_COLUMN_CFG_KEY = "documentColumn";
    private static final String APPEND_RESULT_COLUMNS_CFG_KEY = "appendResultColumns";
    private static final String FAIL_ON_ERROR_CFG_KEY = "failOnError";

    private static final SettingsModelAuthentication.AuthenticationType AUTH_CFG_DEFAULT = SettingsModelAuthentication.AuthenticationType.NONE;
    private static final String PROTOCOL_CFG_DEFAULT = "http";
    private static final String HOST_CFG_DEFAULT = "localhost";
    private static final int PORT_CFG_DEFAULT = 9200;
    private static final boolean ACCEPT_ALL_CERTS_CFG_DEFAULT = false;
    /**
     * Empty defaults mean "not set". The node model treats a blank index or type as absent when
     * deciding whether to skip a row, and an empty column name matches no column.
     */
    private static final String INDEX_CFG_DEFAULT = "";
    private static final String TYPE_CFG_DEFAULT = "";
    private static final String ROUTE_CFG_DEFAULT = "";
    private static final String INDEX_COLUMN_CFG_DEFAULT = "";
    private static final String TYPE_COLUMN_CFG_DEFAULT = "";
    private static final String ID_COLUMN_CFG_DEFAULT = "";
    /**
     * Result columns are appended and fail on error is enabled by default.
     */
    private static final boolean APPEND_RESULT_COLUMNS_CFG_DEFAULT = true;
    private static final boolean FAIL_ON_ERROR_CFG_DEFAULT = true;

    private final SettingsModelAuthentication auth =
            new SettingsModelAuthentication(AUTH_CFG_KEY, AUTH_CFG_DEFAULT);
    private final SettingsModelString protocol =
            new SettingsModelString(PROTOCOL_CFG_KEY, PROTOCOL_CFG_DEFAULT);
    private final SettingsModelString host =
            new SettingsModelString(HOST_CFG_KEY, HOST_CFG_DEFAULT);
    private final SettingsModelInteger port =
            new SettingsModelInteger(PORT_CFG_KEY, PORT_CFG_DEFAULT);
    private final SettingsModelBoolean acceptAllCerts =
            new SettingsModelBoolean(ACCEPT_ALL_CERTS_CFG_KEY, ACCEPT_ALL_CERTS_CFG_DEFAULT);
    private final SettingsModelString index =
            new SettingsModelString(INDEX_CFG_KEY, INDEX_CFG_DEFAULT);
    private final SettingsModelString type =
            new SettingsModelString(TYPE_CFG_KEY, TYPE_CFG_DEFAULT);
    private final SettingsModelString route =
            new SettingsModelString(ROUTE_CFG_KEY, ROUTE_CFG_DEFAULT);
    private final SettingsModelString idColumn =
            new SettingsModelString(ID_COLUMN_CFG_KEY, ID_COLUMN_CFG_DEFAULT);
    private final SettingsModelString indexColumn =
            new SettingsModelString(INDEX_COLUMN_CFG_KEY, INDEX_COLUMN_CFG_DEFAULT);
    private final SettingsModelString typeColumn =
            new SettingsModelString(TYPE_COLUMN_CFG_KEY, TYPE_COLUMN_CFG_DEFAULT);
    /**
     * The document column has no default and stays null until a column is chosen.
     */
    private final SettingsModelString documentColumn =
            new SettingsModelString(DOCUMENT_COLUMN_CFG_KEY, null);
    private final SettingsModelBoolean appendResultColumns =
            new SettingsModelBoolean(APPEND_RESULT_COLUMNS_CFG_KEY, APPEND_RESULT_COLUMNS_CFG_DEFAULT);
    private final SettingsModelBoolean failOnError =
            new SettingsModelBoolean(FAIL_ON_ERROR_CFG_KEY, FAIL_ON_ERROR_CFG_DEFAULT);

    /**
     * Package-private, so instances are created by the node model and the dialog in this package.
     */
    WriterSettings() {
        super();

        // Each of the fourteen models is registered here with the base class; a new option needs
        // both a field and a call here.
        addSettingsModel(auth);
        addSettingsModel(protocol);
        addSettingsModel(host);
        addSettingsModel(port);
        addSettingsModel(acceptAllCerts);
        addSettingsModel(index);
        addSettingsModel(type);
        addSettingsModel(route);
        addSettingsModel(idColumn);
        addSettingsModel(indexColumn);
        addSettingsModel(typeColumn);
        addSettingsModel(documentColumn);
        addSettingsModel(appendResultColumns);
        addSettingsModel(failOnError);
    }

    /**
     * The getters return the stored model objects themselves, so callers that read or change a
     * value share state with the registered model.
     */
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

    public SettingsModelString getIndex() {
        return index;
    }

    public SettingsModelString getType() {
        return type;
    }

    public SettingsModelString getRoute() {
        return route;
    }

    public SettingsModelString getIdColumn() {
        return idColumn;
    }

    public SettingsModelString getIndexColumn() {
        return indexColumn;
    }

    public SettingsModelString getDocumentColumn() {
        return documentColumn;
    }

    public SettingsModelString getTypeColumn() {
        return typeColumn;
    }

    public SettingsModelBoolean getAppendResultColumns() {
        return appendResultColumns;
    }

    public SettingsModelBoolean getFailOnError() {
        return failOnError;
    }

    @Override
    public void validate(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // Protocol and host matter only when no connection arrives on port 0; an upstream
        // connection skips both checks.
        if(!KnimeHelper.getConnection(inSpecs).isPresent()) {
            if(StringUtils.nullOrEmpty(getProtocol().getStringValue().trim())) {
                throw new InvalidSettingsException("No protocol given");
            }
            if(StringUtils.nullOrEmpty(getHost().getStringValue().trim())) {
                throw new InvalidSettingsException("No host given");
            }
        }

        // Position 1 is the data table, matching the ports the node model declares.
        DataTableSpec inTableSpec = (DataTableSpec) inSpecs[1];

        Optional<Search> searchOptional = KnimeHelper.getSearch(inSpecs);
        // The upstream search index takes precedence over the setting, the same order execute
        // uses.
        String index = searchOptional.isPresent() && searchOptional.get().getIndex() != null ?
                searchOptional.get().getIndex() : getIndex().getStringValue();

        // A blank index is accepted only when the chosen index column exists. For example, index
        // "" with an existing index column "target" passes, while "" with no such column fails.
        // Type and route get no such check here.
        if(StringUtils.nullOrEmpty(index.trim()) && inTableSpec.findColumnIndex(indexColumn.getStringValue()) == -1) {
            throw new InvalidSettingsException("No index given \u2013 either provide an index or an index column");
        }

        // The document column must exist by name; its JSON type is enforced by the dialog's column
        // filter, not here.
        if (inTableSpec.findColumnIndex(documentColumn.getStringValue()) == -1) {
            throw new InvalidSettingsException("No documents given \u2013 table does not contain a column '" + documentColumn.getStringValue() + "'.");
        }
    }
}
