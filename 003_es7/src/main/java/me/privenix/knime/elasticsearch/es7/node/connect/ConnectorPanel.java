/*
 * Adds the shared Connection group to a settings pane: protocol, host and port on one row, then
 * the certificate checkbox, the authentication choice and a Test Connection button. The button
 * runs a health and version check on a background thread and posts the result to the display
 * thread as label text.
 */
package me.privenix.knime.elasticsearch.es7.node.connect;

import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentButtonLabel;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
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
    }

    /**
     * setHorizontalPlacement applies to the components added after it, so only protocol, host and
     * port share a row. The supplier is called on each click, so every test uses the values in the
     * dialog at that moment.
     */
    public static JPanel add(CustomDefaultNodeSettingsPane pane, IConnectionSettings settings, Supplier<ElasticsearchClient> clientSupplier) {
        JPanel panel = pane.createGroup("Connection");

        pane.setHorizontalPlacement(true);

        pane.addDialogComponent(new DialogComponentStringSelection(settings.getProtocol(), "Protocol:", "http", "https"));
        pane.addDialogComponent(new DialogComponentString(settings.getHost(), "Host:", false, 30));
        pane.addDialogComponent(new DialogComponentNumber(settings.getPort(), "Port:", 1, 5));

        pane.setHorizontalPlacement(false);
        pane.addDialogComponent(new DialogComponentBoolean(settings.getAcceptAllCerts(), "Accept all SSL certificates (only enable this if you understand the implications!)"));

        pane.setHorizontalPlacement(false);
        final DialogComponentAuthentication auth = new DialogComponentAuthentication(settings.getAuth(), "Authentication",
                SettingsModelAuthentication.AuthenticationType.USER_PWD,
                SettingsModelAuthentication.AuthenticationType.CREDENTIALS,
                SettingsModelAuthentication.AuthenticationType.NONE);
        pane.addDialogComponent(auth);

        final DialogComponentButtonLabel testButton = new DialogComponentButtonLabel("Test Connection", "");
        testButton.addActionListener(event -> {
            testButton.setLabelText("<html>Testing connection...</html>");
            // Network calls run off the UI thread, because a connect can take up to 10 seconds and
            // the health check up to 5 more.
            new Thread(() -> {
                // try-with-resources closes the test client after each attempt, whether it
                // succeeds or fails.
                try (ElasticsearchClient client = clientSupplier.get()){
                    ClusterHealthResponse clusterHealth = client.getClusterHealth();
                    // A timed-out health check is thrown as an exception, so it ends in the same
                    // red error label as any other failure.
                    if (clusterHealth.isTimedOut()) {
                        throw new Exception("Connection timed out. The cluster doesn't seem to be reachable.");
                    }

                    final String version = client.getVersion();
                    // A null version, meaning the lookup failed, counts as compatible. A version
                    // starting with "8." shows the orange warning; one starting with "7." shows
                    // plain success.
                    final boolean isValid = version == null || version.startsWith("7.");

                    // Swing components must be updated on the display thread, so the label change
                    // is posted there from the worker thread.
                    KnimeHelper.runInDisplayThread(() -> {
                        String message = isValid ? "<html><font color='green'>Connection was successful.</font></html>"
                                : "<html><font color='green'>Connection was successful.</font> " +
                                "<font color='orange'>Warning: The Elasticsearch cluster " + version + " and your<br/>" +
                                "Elasticsearch Nodes (ES 7) might not be 100% compatible. We recommend<br/>" +
                                "using the version of the Elasticsearch Nodes that match your cluster version.</font></html>";

                        testButton.setLabelText(message);
                    });
                } catch (Exception e) {
                    // The exception's message goes only to the log; the label shows a generic
                    // error.
                    LOGGER.warnWithFormat("Connection failed: %s", e.getMessage());

                    KnimeHelper.runInDisplayThread(() -> testButton.setLabelText("<html><font color='red'>Error connecting to Elasticsearch. Check your configuration.</font></html>"));
                }
            }).start();
        });

        pane.addDialogComponent(testButton);

        // Runs after the auth component is added, and stacks its inner controls vertically.
        auth.getComponentPanel().setLayout(new BoxLayout(auth.getComponentPanel(), BoxLayout.Y_AXIS));

        return panel;
    }

}
