package me.privenix.knime.elasticsearch.es8;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

import me.privenix.knime.elasticsearch.es8.node.connect.ConnectorNodeFactory;
import me.privenix.knime.elasticsearch.es8.node.connect.ConnectorSettings;
import me.privenix.knime.elasticsearch.es8.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.node.Node;
import org.knime.core.node.NodeSettings;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Shared set-up of the 004 tests: the replacement server in 8.19 flavour on a free port, Connector nodes loaded
 * with settings, the licence check stubbed for one call, and the client as the plug-in joins it.
 */
public abstract class Es8TestBase {

    protected static final String HOST = "127.0.0.1";

    /**
     * This one server is shared by every test class built on this base, and its indices outlive
     * single tests. Tests therefore keep their indices apart by name prefix (c-, d-, s-, p-).
     */
    protected static final ElasticsearchStub ES = start(null, null);

    protected static ElasticsearchStub start(final String user, final String password) {
        try {
            // Port 0 lets the system pick a free port.
            return ElasticsearchStub.start(0, "8.19.11", user, password);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Connector settings pointed at 127.0.0.1:port over http without authentication (the defaults). */
    protected static ConnectorSettings at(final int port) {
        ConnectorSettings settings = new ConnectorSettings();
        settings.getHost().setStringValue(HOST);
        settings.getPort().setIntValue(port);
        return settings;
    }

    /** A Connector node loaded with the settings as the host loads them. */
    protected static Node connector(final ConnectorSettings settings) throws Exception {
        NodeSettings ns = new NodeSettings("model");
        settings.saveSettingsTo(ns);
        Node node = new Node(new ConnectorNodeFactory());
        node.loadSettings(ns);
        return node;
    }

    /** Runs the call behind the licence check, stubbed for this call only. */
    protected static <T> T licensed(final Callable<T> call) throws Exception {
        // A static mock with no stubbing turns the LicenseChecker statics into no-ops. Closing it
        // restores the real check, which is why a plain execute fails without a licence.
        try (MockedStatic<LicenseChecker> m = Mockito.mockStatic(LicenseChecker.class)) {
            return call.call();
        }
    }

    /** The client of the connection the Connector node puts out, with the node's credentials. */
    protected static ElasticsearchClient client(final Node connector) throws Exception {
        // The first output port carries the connection.
        ConnectionPortObject port = (ConnectionPortObject) licensed(() -> connector.execute())[0];
        return port.getConnection().createClient(connector.getCredentialsProvider());
    }

    /** The client of a Connector pointed at the 8.19 server. */
    protected static ElasticsearchClient client() throws Exception {
        return client(connector(at(ES.getPort())));
    }
}
