/*
 * Tests the ES7 Connector and Console nodes against replacement servers. The Connector's configure
 * builds a connection or refuses a blank host, its execute refuses without the licence stub, and
 * its dialog's Test Connection button reports success, a version warning or an error. The Console
 * sends a method, endpoint and body from its own settings or a connection port, and returns the
 * response as a single JSON row. It refuses an invalid body at configure and fails execution on an
 * error status.
 */
package me.privenix.knime.elasticsearch.es7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import me.privenix.knime.elasticsearch.es7.node.connect.ConnectorNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.connect.ConnectorSettings;
import me.privenix.knime.elasticsearch.es7.node.console.ConsoleNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.console.ConsoleSettings;
import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;

import org.eclipse.swt.widgets.Display;
import org.elasticsearch.client.ResponseException;
import org.junit.jupiter.api.Test;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

/** Issue 5: the Connector (spec, licence, Test Connection) and the Console. */
class ConnectorConsoleTest extends Es7TestBase {

    @Test
    void connectorConfiguresConnectionAndRejectsEmptyHost() throws Exception {
        // configure needs no inputs and returns the connection spec as its first output.
        Connection c = ((ConnectionPortObjectSpec) node(new ConnectorNodeFactory(),
            at(new ConnectorSettings(), ES.getPort())).configure()[0]).getConnection();
        assertEquals(List.of("http", HOST, ES.getPort()), List.of(c.getProtocol(), c.getHost(), c.getPort()));

        ConnectorSettings empty = new ConnectorSettings();
        // A host of a single space is treated as no host.
        empty.getHost().setStringValue(" ");
        Node node = node(new ConnectorNodeFactory(), empty);
        assertEquals("No host given", assertThrows(InvalidSettingsException.class, () -> node.configure()).getMessage());
    }

    @Test
    void executeRefusesWithoutLicence() throws Exception {
        Node node = node(new ConnectorNodeFactory(), at(new ConnectorSettings(), ES.getPort()));
        // Without licensed() the real licence check runs, and the test expects it to find no
        // licence.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> node.execute());
        assertEquals("No valid licence for the Elasticsearch nodes is installed.", e.getMessage());
    }

    @Test
    void testConnectionReportsSuccessVersionWarningAndFailure() throws Exception {
        // This thread runs the SWT display, as the workbench's UI thread does.
        Display display = Display.getDefault();
        // The shared server gives the green success text.
        assertEquals("<html><font color='green'>Connection was successful.</font></html>",
            testConnection(display, ES.getPort()));

        ElasticsearchStub es8 = start("8.19.11");
        // The 8.19.11 server is stopped once its answer has been read; the warning names that
        // cluster version.
        String warning = testConnection(display, es8.getPort());
        es8.stop();
        assertTrue(warning.contains("<font color='orange'>Warning: The Elasticsearch cluster 8.19.11 and your"),
            warning);

        // DEAD_PORT has no listener, so the label reports the connection error.
        assertTrue(testConnection(display, DEAD_PORT).contains("Error connecting to Elasticsearch."));
    }

    /** Clicks the Connector dialog's Test Connection button and returns the label's answer. */
    private static String testConnection(final Display display, final int port) throws Exception {
        Node node = node(new ConnectorNodeFactory(), at(new ConnectorSettings(), port));
        // createDialog is given no input specs; the button is found by its text anywhere in the
        // panel's component tree.
        JButton button = find(node.createDialog(new PortObjectSpec[0], null).getPanel(), "Test Connection");
        // The answer label is taken as the second child of the button's parent, so this depends on
        // that panel layout.
        JLabel label = (JLabel) button.getParent().getComponent(1);
        button.doClick();
        // The loop pumps SWT events until the label stops saying Testing, for at most 30 seconds;
        // after that the current text is returned either way.
        long deadline = System.currentTimeMillis() + 30_000;
        while (label.getText().contains("Testing") && System.currentTimeMillis() < deadline) {
            // readAndDispatch returns false when no event is pending, and the 10 ms sleep then
            // avoids a busy spin.
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        return label.getText();
    }

    /**
     * A depth-first walk in component order returns the first JButton whose text equals the given
     * text, or null when none matches.
     */
    private static JButton find(final Container parent, final String text) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                return (JButton) c;
            }
            JButton found = c instanceof Container ? find((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void consoleResponseBecomesOneJsonRowThroughSettingsAndConnection() throws Exception {
        // Two documents are put into console, so the search response must report two hits in
        // total.
        try (ElasticsearchClient c = client()) {
            c.performRequest("PUT", "/console/_doc/1", "{\"n\":1}");
            c.performRequest("PUT", "/console/_doc/2", "{\"n\":2}");
        }
        ConsoleSettings own = at(new ConsoleSettings(), ES.getPort());
        own.getMethod().setStringValue("POST");
        // One endpoint has no leading slash and the other has one, so both forms must reach the
        // same search path.
        own.getEndpoint().setStringValue("console/_search");
        // These settings point at DEAD_PORT, so only the connection port can make this Console
        // succeed.
        ConsoleSettings viaPort = at(new ConsoleSettings(), DEAD_PORT);
        viaPort.getEndpoint().setStringValue("/console/_search");
        ConnectionPortObject connection = connect();

        List<List<String>> bySettings =
            texts(licensed(() -> node(new ConsoleNodeFactory(), own).execute((PortObject) null))[0]);
        List<List<String>> byPort = texts(licensed(() -> node(new ConsoleNodeFactory(), viaPort).execute(connection))[0]);
        for (List<List<String>> rows : List.of(bySettings, byPort)) {
            // The whole response is one row, with its JSON in column 0.
            assertEquals(1, rows.size());
            JsonObject hits = JsonParser.parseString(rows.get(0).get(0)).getAsJsonObject().getAsJsonObject("hits");
            // hits.total is read as an object with a value field, as the 7.x response format gives
            // it.
            assertEquals(2, hits.getAsJsonObject("total").get("value").getAsInt());
        }
    }

    @Test
    void consoleRejectsInvalidBodyAndFailsOnErrorStatus() throws Exception {
        ConsoleSettings s = at(new ConsoleSettings(), ES.getPort());
        // The body lacks its closing brace.
        s.getBody().setStringValue("{\"query\": {\"match_all\": {}}");
        Node invalid = node(new ConsoleNodeFactory(), s);
        // configure with a null port spec fails on the body alone.
        assertEquals("No body given or query invalid",
            assertThrows(InvalidSettingsException.class, () -> invalid.configure((PortObjectSpec) null)).getMessage());

        ConsoleSettings missing = at(new ConsoleSettings(), ES.getPort());
        missing.getEndpoint().setStringValue("no-such-index/_search");
        Node failing = node(new ConsoleNodeFactory(), missing);
        ResponseException e = assertThrows(ResponseException.class,
            () -> licensed(() -> failing.execute((PortObject) null)));
        // The ResponseException carries the server's HTTP response, whose status is 404 for the
        // missing index.
        assertEquals(404, e.getResponse().getStatusLine().getStatusCode());
    }
}
