package me.privenix.knime.elasticsearch.es7;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.privenix.knime.elasticsearch.es7.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.es7.node.connect.ConnectorNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.connect.ConnectorSettings;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Shared set-up of the 003 tests: the replacement server in 7.17 flavour on a free port, a port where nothing
 * listens, nodes loaded with settings, the licence check stubbed for one call, and table text.
 */
public abstract class Es7TestBase {

    protected static final String HOST = "127.0.0.1";

    /**
     * Started once when the class loads and shared by every test of the subclasses.
     */
    protected static final ElasticsearchStub ES = start("7.17.29");

    /** A port of 127.0.0.1 where no server listens (a stopped one). */
    protected static final int DEAD_PORT;

    static {
        // A server is started and stopped at once, so its port is known to have had nothing else
        // on it and now refuses connections.
        ElasticsearchStub dead = start("7.17.29");
        DEAD_PORT = dead.getPort();
        dead.stop();
    }

    protected static ElasticsearchStub start(final String version) {
        try {
            // The IOException is wrapped unchecked so this can be called from static initialisers
            // and field declarations.
            return ElasticsearchStub.start(0, version, null, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A node of the factory, loaded with the settings' models as the host loads them. */
    protected static Node node(final NodeFactory<?> factory, final AbstractSettings settings)
        throws InvalidSettingsException {
        // The settings go through a NodeSettings under "model" and are loaded back, as a saved
        // workflow would be.
        NodeSettings ns = new NodeSettings("model");
        settings.saveSettingsTo(ns);
        Node node = new Node(factory);
        node.loadSettings(ns);
        return node;
    }

    /** The settings pointed at 127.0.0.1:port over http without authentication (the defaults). */
    protected static <T extends IConnectionSettings> T at(final T settings, final int port) {
        settings.getHost().setStringValue(HOST);
        settings.getPort().setIntValue(port);
        return settings;
    }

    /** Runs the call behind the licence check, stubbed for this call only. */
    protected static <T> T licensed(final Callable<T> call) throws Exception {
        // The static mock lasts only inside the try; closing it restores the real LicenseChecker
        // for the next call.
        try (MockedStatic<LicenseChecker> m = Mockito.mockStatic(LicenseChecker.class)) {
            return call.call();
        }
    }

    /** The connection to the 7.17 server, made by the Connector node. */
    protected static ConnectionPortObject connect() throws Exception {
        Node connector = node(new ConnectorNodeFactory(), at(new ConnectorSettings(), ES.getPort()));
        // The Connector has no inputs; its first output is the connection.
        return (ConnectionPortObject) licensed(() -> connector.execute())[0];
    }

    protected static ElasticsearchClient client() {
        // Each call makes a new client that the caller must close.
        return new ElasticsearchClient("http", HOST, ES.getPort());
    }

    /** The cells of a table as text, row by row ("?" for a missing cell). */
    protected static List<List<String>> texts(final PortObject table) {
        List<List<String>> rows = new ArrayList<>();
        // A BufferedDataTable iterates its rows in order.
        for (DataRow row : (BufferedDataTable) table) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.getNumCells(); i++) {
                cells.add(row.getCell(i).toString());
            }
            rows.add(cells);
        }
        return rows;
    }
}
