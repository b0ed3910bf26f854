/*
 * Runs the console node: it sends one request, built from the configured method, endpoint and
 * body, to an Elasticsearch cluster and returns the reply as a one-row table with a single JSON
 * column. configure validates the settings and declares that table spec. execute takes connection
 * details from the optional input port if one is present, and from the node's own settings
 * otherwise. It then hands them, with the request fields, to request, which opens the client,
 * performs the call and builds the table. createDataTableSpec is shared, so the declared spec and
 * the produced spec match.
 */
package me.privenix.knime.elasticsearch.es7.node.console;

import java.util.Optional;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.elasticsearch.ElasticsearchException;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.json.JSONCell;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of Console.
 * Sends a request to an Elasticsearch cluster.
 */
public class ConsoleNodeModel extends AbstractNodeModel<ConsoleSettings> {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ConsoleNodeModel.class);

    /**
     * Constructor for the node model.
     */
    public ConsoleNodeModel() {

        // The connection input is optional, so the node also runs unconnected; the single output
        // is a data table, and the settings instance goes to the base class.
        super(new PortType[] { ConnectionPortObject.TYPE_OPTIONAL },
              new PortType[] { BufferedDataTable.TYPE },
              new ConsoleSettings());
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
    throws InvalidSettingsException {
        // Connection fields are only validated when nothing is connected, since the port
        // connection replaces them; validate checks that itself. Method, endpoint and body are
        // always checked.
        getSettings().validate(inSpecs);
        // The output spec is fixed, so it can be declared before execution without contacting the
        // cluster.
        return new DataTableSpec[] { createDataTableSpec() };
    }

    @Override
    protected BufferedDataTable[] execute(final PortObject[] inData,
            final ExecutionContext exec) throws Exception {

        LicenseChecker.getLicense();
        // Port connection takes precedence over the settings' connection fields; in both branches
        // username and password are resolved through the credentials provider.
        final Optional<Connection> connectionOptional = PortHelper.getConnection(inData);
        if (connectionOptional.isPresent()) {
            Connection connection = connectionOptional.get();
            return request(exec,
                    connection.getProtocol(),
                    connection.getHost(),
                    connection.getPort(),
                    connection.getUsername(getCredentialsProvider()),
                    connection.getPassword(getCredentialsProvider()),
                    connection.getAcceptAllCerts(),
                    getSettings().getMethod().getStringValue(),
                    getSettings().getEndpoint().getStringValue(),
                    getSettings().getBody().getStringValue());
        } else {
            // With no connection on the port, every connection value comes from this node's
            // settings, whose protocol and host configure has checked for blankness.
            return request(exec,
                    getSettings().getProtocol().getStringValue(),
                    getSettings().getHost().getStringValue(),
                    getSettings().getPort().getIntValue(),
                    getSettings().getAuth().getUserName(getCredentialsProvider()),
                    getSettings().getAuth().getPassword(getCredentialsProvider()),
                    getSettings().getAcceptAllCerts().getBooleanValue(),
                    getSettings().getMethod().getStringValue(),
                    getSettings().getEndpoint().getStringValue(),
                    getSettings().getBody().getStringValue());
        }
    }

    /**
     * The client lives in try-with-resources, so it is closed whether the request succeeds or
     * throws. The whole response string becomes one JSON cell in row "Row0". For example, the
     * default settings send GET to _search with a match_all body and store the cluster's answer
     * there.
     */
    private BufferedDataTable[] request(ExecutionContext exec,
                                        String protocol,
                                        String host,
                                        int port,
                                        String username,
                                        String password,
                                        boolean acceptAllCerts,
                                        String method,
                                        String endpoint,
                                        String body) throws Exception {
        try (final ElasticsearchClient client = new ElasticsearchClient(protocol, host, port, username, password, acceptAllCerts)) {
            final BufferedDataContainer container = exec.createDataContainer(createDataTableSpec());
            String response = client.performRequest(method, endpoint, body);
            container.addRowToTable(new DefaultRow(new RowKey("Row0"), new DataCell[] { JSONCellFactory.create(response, false) }));
            // The container must be closed before getTable is called on it.
            container.close();
            return new BufferedDataTable[] {container.getTable()};
        } catch (ElasticsearchException e) {
            LOGGER.errorWithFormat("Error while executing request: %s", e.getDetailedMessage());
            throw e;
        } catch (Exception e) {
            LOGGER.errorWithFormat("Error while executing request: %s", e.getMessage());
            throw e;
        }
    }

    /**
     * One column named "response" of JSON type; configure and request both call this so their
     * specs agree.
     */
    private DataTableSpec createDataTableSpec() {
        return new DataTableSpec(new DataColumnSpec[] { new DataColumnSpecCreator("response", JSONCell.TYPE).createSpec() });
    }
}
