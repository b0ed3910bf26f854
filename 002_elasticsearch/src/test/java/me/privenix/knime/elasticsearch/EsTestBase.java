package me.privenix.knime.elasticsearch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.node.connect.ConnectorNodeFactory;
import me.privenix.knime.elasticsearch.node.connect.ConnectorSettings;
import me.privenix.knime.elasticsearch.node.index.SearchIndexNodeFactory;
import me.privenix.knime.elasticsearch.node.index.SearchIndexSettings;
import me.privenix.knime.elasticsearch.node.query.SearchQueryNodeFactory;
import me.privenix.knime.elasticsearch.node.query.SearchQuerySettings;
import me.privenix.knime.elasticsearch.node.route.SearchRouteNodeFactory;
import me.privenix.knime.elasticsearch.node.route.SearchRouteSettings;
import me.privenix.knime.elasticsearch.node.search.SearchBuilderNodeFactory;
import me.privenix.knime.elasticsearch.node.type.SearchTypeNodeFactory;
import me.privenix.knime.elasticsearch.node.type.SearchTypeSettings;
import me.privenix.knime.elasticsearch.port.ConnectionPortObject;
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
 * Shared set-up of the 002 tests: the replacement server in 6.8 flavour on a free port, a port where nothing
 * listens, nodes loaded with settings, the licence check stubbed for one call, and table helpers.
 */
public abstract class EsTestBase {

    /**
     * Every helper builds URLs and clients from this host, so the stubs must listen on it.
     */
    protected static final String HOST = "127.0.0.1";

    /**
     * Started once when the class loads and shared by all tests of the class. Tests that need an
     * index list of their own start a separate stub.
     */
    protected static final ElasticsearchStub ES = start("6.8.23");

    /** A port of 127.0.0.1 where no server listens (a stopped one). */
    protected static final int DEAD_PORT;

    static {
        // Start, read the port, then stop: the number was bound a moment ago and now has no
        // listener, so connections to it fail.
        ElasticsearchStub dead = start("6.8.23");
        DEAD_PORT = dead.getPort();
        dead.stop();
    }

    protected static ElasticsearchStub start(final String version) {
        try {
            // Port 0 leaves the choice of port to the stub; read the chosen one back with
            // getPort().
            return ElasticsearchStub.start(0, version, null, null);
        } catch (IOException e) {
            // Static initialisers cannot throw checked exceptions, so the IOException is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /** A node of the factory, loaded with the settings' models as the host loads them. */
    protected static Node node(final NodeFactory<?> factory, final AbstractSettings settings)
        throws InvalidSettingsException {
        // Save then load, in this order: the node only sees values that went through the settings
        // object, as when the host loads them.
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

    /** The nodes Builder, Index, Type, Route and Query, each loaded with its settings. */
    protected static Node[] chain(final String index, final String type, final String route, final SearchQuerySettings query)
        throws Exception {
        SearchIndexSettings i = new SearchIndexSettings();
        i.getIndex().setStringValue(index);
        SearchTypeSettings t = new SearchTypeSettings();
        t.getType().setStringValue(type);
        SearchRouteSettings r = new SearchRouteSettings();
        r.getRoute().setStringValue(route);
        return new Node[] { new Node(new SearchBuilderNodeFactory()), node(new SearchIndexNodeFactory(), i),
            node(new SearchTypeNodeFactory(), t), node(new SearchRouteNodeFactory(), r),
            node(new SearchQueryNodeFactory(), query) };
    }

    /** Runs the call behind the licence check, stubbed for this call only. */
    protected static <T> T licensed(final Callable<T> call) throws Exception {
        // The mock is closed when the block ends, so the real licence check applies to every call
        // outside this method. Mockito's static mock is bound to the current thread, so the call
        // must not hand its work to another thread.
        try (MockedStatic<LicenseChecker> m = Mockito.mockStatic(LicenseChecker.class)) {
            return call.call();
        }
    }

    /** The connection to the 6.8 server, made by the Connector node. */
    protected static ConnectionPortObject connect() throws Exception {
        Node connector = node(new ConnectorNodeFactory(), at(new ConnectorSettings(), ES.getPort()));
        // The Connector has no inputs; its first output is the connection port.
        return (ConnectionPortObject) licensed(() -> connector.execute())[0];
    }

    protected static ElasticsearchClient client() {
        return new ElasticsearchClient("http", HOST, ES.getPort());
    }

    /** Creates the index with the JSON body, then puts the documents as type "doc" with ids 1..n. */
    protected static void put(final String index, final String body, final String... docs) throws Exception {
        try (ElasticsearchClient c = client()) {
            // The body may be null, as the Reader test passes for an index without settings.
            c.performRequest("PUT", "/" + index, body);
            for (int i = 0; i < docs.length; i++) {
                // Ids start at 1: three documents get ids 1, 2 and 3.
                c.performRequest("PUT", "/" + index + "/doc/" + (i + 1), docs[i]);
            }
        }
    }

    /** The cells of a table as text, row by row ("?" for a missing cell). */
    protected static List<List<String>> texts(final PortObject table) {
        List<List<String>> rows = new ArrayList<>();
        for (DataRow row : (BufferedDataTable) table) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.getNumCells(); i++) {
                // A missing cell's toString() is what yields the "?" the tests compare against.
                cells.add(row.getCell(i).toString());
            }
            rows.add(cells);
        }
        return rows;
    }
}
