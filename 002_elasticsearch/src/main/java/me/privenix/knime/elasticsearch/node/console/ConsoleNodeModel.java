/*
 * Runs one HTTP request against Elasticsearch and returns the raw response as a one-row,
 * one-column JSON table. Configure validates the settings and announces the fixed output spec.
 * Execute takes the connection details from the optional input port when it is connected,
 * otherwise from the node's own settings. It passes them, together with method, endpoint and body,
 * to request, which opens a client, sends the call and wraps the answer. Both configure and
 * request use createDataTableSpec, so the announced spec and the produced table agree.
 */
package me.privenix.knime.elasticsearch.node.console;

import java.util.Optional;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.ConnectionPortObject;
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
 * This is the model implementation of ElasticsearchConsole.
 * This node provides an easy way to run any query against elasticsearch.
 *
 */
public class ConsoleNodeModel extends AbstractNodeModel<ConsoleSettings> {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ConsoleNodeModel.class);

    /**
     * Constructor for the node model.
     */
    public ConsoleNodeModel() {
        // One optional connection input, so the node also runs unconnected, and one data table
        // output.
        super(
                new PortType[]{ConnectionPortObject.TYPE_OPTIONAL},
                new PortType[]{BufferedDataTable.TYPE},
                new ConsoleSettings()
        );
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
        // A connected input port supplies protocol, host, credentials and certificate handling;
        // validate skips those then, but always checks method, endpoint and body.
        getSettings().validate(inSpecs);

        return new DataTableSpec[]{createDataTableSpec()};
    }

    @Override
    protected BufferedDataTable[] execute(final PortObject[] inObjects,
                                          final ExecutionContext exec) throws Exception {
        // If this call throws, execution stops before any request is sent.
        LicenseChecker.getLicense();

        final Optional<Connection> connectionOptional = KnimeHelper.getConnection(inObjects);

        // Only protocol, host, port, credentials and certificate handling come from the port;
        // method, endpoint and body are read from this node's settings in both branches.
        if (connectionOptional.isPresent()) {
            final Connection connection = connectionOptional.get();

            return request(
                    exec,

                    connection.getProtocol(),
                    connection.getHost(),
                    connection.getPort(),
                    connection.getUsername(super.getCredentialsProvider()),
                    connection.getPassword(super.getCredentialsProvider()),
                    connection.getAcceptAllCerts(),

                    getSettings().getMethod().getStringValue(),
                    getSettings().getEndpoint().getStringValue(),
                    getSettings().getBody().getStringValue()
            );
        } else {
            // Without a connection the same values come from the settings, with username and
            // password resolved from the authentication model through the credentials provider.
            return request(
                    exec,

                    getSettings().getProtocol().getStringValue(),
                    getSettings().getHost().getStringValue(),
                    getSettings().getPort().getIntValue(),
                    getSettings().getAuth().getUserName(super.getCredentialsProvider()),
                    getSettings().getAuth().getPassword(super.getCredentialsProvider()),
                    getSettings().getAcceptAllCerts().getBooleanValue(),

                    getSettings().getMethod().getStringValue(),
                    getSettings().getEndpoint().getStringValue(),
                    getSettings().getBody().getStringValue()
            );
        }
    }

    private BufferedDataTable[] request(
            final ExecutionContext exec,

            final String protocol,
            final String host,
            final int port,
            final String username,
            final String password,
            final boolean acceptAllCerts,

            final String method,
            final String endpoint,
            final String body
    ) throws Exception {
        // Try-with-resources closes the client on success and on every exception path, including
        // the rethrows below.
        try (final ElasticsearchClient client = new ElasticsearchClient(protocol, host, port, username, password, acceptAllCerts)) {
            final BufferedDataContainer container = exec.createDataContainer(createDataTableSpec());

            final String response = client.performRequest(method, endpoint, body);
            // Exactly one row, keyed Row0, holds the whole response string as a JSON cell; a
            // response the cell factory cannot parse ends in the generic catch.
            container.addRowToTable(new DefaultRow(
                    new RowKey("Row0"),
                    new DataCell[]{JSONCellFactory.create(response, false)}
            ));

            // The container must be closed before getTable can return the table.
            container.close();
            return new BufferedDataTable[] {container.getTable()};
        } catch (final ElasticsearchException e) {
            LOGGER.errorWithFormat("Error while executing request: %s", e.getDetailedMessage());
            throw e;
        } catch (final Exception e) {
            LOGGER.errorWithFormat("Error while executing request: %s", e.getMessage());
            throw e;
        }
    }

    /**
     * The one column, response, is typed as JSON; changing it alters both the configured spec and
     * the executed table.
     */
    private DataTableSpec createDataTableSpec() {
        return new DataTableSpec(new DataColumnSpec[]{new DataColumnSpecCreator("response", JSONCell.TYPE).createSpec()});
    }
}
