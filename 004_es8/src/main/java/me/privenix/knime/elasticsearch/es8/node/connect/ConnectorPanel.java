/*
 * Builds the connection group shared by connector dialogs: protocol, host and port on one row, the
 * certificate checkbox, authentication choices and a test button. A test runs on a new background
 * thread, gets a fresh client from the supplied factory, checks cluster health and version, and
 * posts the result text back to the display thread.
 */
package me.privenix.knime.elasticsearch.es8.node.connect;

import co.elastic.clients.elasticsearch.cluster.HealthResponse;

import java.awt.Container;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.es8.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es8.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentButtonLabel;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.defaultnodesettings.DialogComponentAuthentication;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;

public class ConnectorPanel {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ConnectorPanel.class);

    private ConnectorPanel() {
        // Utility class
    }

    /**
     * Adds the components to the pane and returns the group panel; the supplier is called only
     * when the test button is clicked.
     */
    public static JPanel add(CustomDefaultNodeSettingsPane pane, IConnectionSettings settings,
            Supplier<ElasticsearchClient> clientSupplier) {

        JPanel panel = pane.createGroup("Connection");

        // Protocol, host and port in a horizontal row
        pane.setHorizontalPlacement(true);
        pane.addDialogComponent(new DialogComponentStringSelection(settings.getProtocol(),
                "Protocol:", "http", "https"));
        pane.addDialogComponent(new DialogComponentString(settings.getHost(), "Host:", false, 30));
        pane.addDialogComponent(new DialogComponentNumber(settings.getPort(), "Port:", 1, 5));
        pane.setHorizontalPlacement(false);
        pane.addDialogComponent(new DialogComponentBoolean(settings.getAcceptAllCerts(),
                "Accept all SSL certificates (only enable this if you understand the implications!)"));
        pane.setHorizontalPlacement(false);

        // Authentication
        DialogComponentAuthentication auth = new DialogComponentAuthentication(settings.getAuth(),
                "Authentication", SettingsModelAuthentication.AuthenticationType.USER_PWD,
                SettingsModelAuthentication.AuthenticationType.CREDENTIALS,
                SettingsModelAuthentication.AuthenticationType.NONE);
        // Offers user name and password, stored workflow credentials, or none.
        pane.addDialogComponent(auth);

        // Test connection
        DialogComponentButtonLabel testButton = new DialogComponentButtonLabel("Test Connection", "");

        testButton.addActionListener(e -> {

            // Set on the event thread before the worker starts, so progress shows at once.
            testButton.setLabelText("<html>Testing connection...</html>");

            // Network calls run off the UI thread to keep the dialog responsive; each click starts
            // its own thread.
            new Thread(() -> {
                // Builds a new client for each test and closes it when the test ends.
                try (ElasticsearchClient client = clientSupplier.get()) {
                    // Check the cluster health
                    HealthResponse clusterHealth = client.getClusterHealth();
                    // The health request waits up to 5 seconds; a timed-out response counts as
                    // failure and goes to the catch branch.
                    if (clusterHealth.timedOut()) {
                        throw new Exception("Connection timed out. The cluster doesn't seem to be reachable.");
                    }

                    // Check if the cluster version is supported
                    String version = client.getVersion();
                    // A null version means the info call failed and is treated as compatible; only
                    // a version not starting with "8." adds the orange warning.
                    boolean isValid = version == null || version.startsWith("8.");

                    // Update the message label
                    KnimeHelper.runInDisplayThread(() -> {
                        // The label is changed through the display thread, not from this worker
                        // thread.
                        String message = isValid
                                ? "<html><font color='green'>Connection was successful.</font></html>"
                                : "<html><font color='green'>Connection was successful.</font> "
                                + "<font color='orange'>Warning: The Elasticsearch cluster " + version + " and your<br/>"
                                + "Elasticsearch Nodes (ES 8) might not be 100% compatible. We recommend<br/>"
                                + "using the version of the Elasticsearch Nodes that match your cluster version.</font></html>";
                        testButton.setLabelText(message);
                    });
                } catch (Exception ex) {
                    // Also catches failures building or closing the client; only the message is
                    // logged and the dialog shows a generic error.
                    LOGGER.warnWithFormat("Connection failed: %s", ex.getMessage());

                    // Display an error message
                    KnimeHelper.runInDisplayThread(() -> testButton.setLabelText(
                            "<html><font color='red'>Error connecting to Elasticsearch. "
                            + "Check your configuration.</font></html>"));
                }
            }).start();

        });

        pane.addDialogComponent(testButton);

        // Disable the vertical center alignment
        Container authParent = auth.getComponentPanel();
        // A vertical box layout stacks the authentication parts from the top instead of centering
        // them.
        authParent.setLayout(new BoxLayout(authParent, BoxLayout.Y_AXIS));

        return panel;
    }

}
