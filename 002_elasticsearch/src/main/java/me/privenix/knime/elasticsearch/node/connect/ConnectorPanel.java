/*
 * Builds the connection group of a settings pane. The group holds protocol, host and port on one
 * row, the certificate flag, the authentication choice and a test button. The components edit the
 * given settings models directly. The button calls the supplier each time it is clicked, so a test
 * uses the values currently shown. The test runs off the UI thread and reports back through the
 * display thread.
 */
package me.privenix.knime.elasticsearch.node.connect;

import java.awt.Container;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentButtonLabel;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.defaultnodesettings.DialogComponentAuthentication;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;

/**
 * Adds the components to configure a connection to
 * an Elasticsearch cluster to a dialog.
 */
public class ConnectorPanel {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(ConnectorPanel.class);

	private ConnectorPanel() {
		// utility class
	}

	public static JPanel add(final CustomDefaultNodeSettingsPane pane, final IConnectionSettings settings, final Supplier<ElasticsearchClient> clientSupplier) {
		// Components added after this call land in the "Connection" group, which is returned to
		// the caller.
		final JPanel panel = pane.createGroup("Connection");
		// Horizontal placement puts protocol, host and port side by side. It is switched off again
		// before the next components, which then stack vertically.
		pane.setHorizontalPlacement(true);

		pane.addDialogComponent(new DialogComponentStringSelection(settings.getProtocol(), "Protocol:", "http", "https"));
		pane.addDialogComponent(new DialogComponentString(settings.getHost(), "Host:", false, 30));
		pane.addDialogComponent(new DialogComponentNumber(settings.getPort(), "Port:", 1, 5));

		pane.setHorizontalPlacement(false);
		pane.addDialogComponent(new DialogComponentBoolean(settings.getAcceptAllCerts(),
				"Accept all SSL certificates (only enable this if you understand the implications!)"));

		pane.setHorizontalPlacement(false);
		final DialogComponentAuthentication auth = new DialogComponentAuthentication(settings.getAuth(), "Authentication",
				AuthenticationType.USER_PWD, AuthenticationType.CREDENTIALS, AuthenticationType.NONE);
		pane.addDialogComponent(auth);

		final DialogComponentButtonLabel testButton = new DialogComponentButtonLabel("Test Connection", "");
		// Each click starts its own thread, so the dialog stays responsive while the cluster is
		// contacted. The try-with-resources closes the client on both success and failure.
		testButton.addActionListener(event -> {
			testButton.setLabelText("<html>Testing connection...</html>");
			new Thread(() -> {
				try (final ElasticsearchClient client = clientSupplier.get()) {
					// cluster health (to test connection to the Elasticsearch cluster)
					final ClusterHealthResponse clusterHealth = client.getClusterHealth();
					if (clusterHealth.isTimedOut()) {
						// A timed-out health response means no node answered in time, so it is
						// reported like any other connection error.
						throw new Exception("Connection timed out. The cluster doesn't seem to be reachable.");
					}
					// check version
					final String version = client.getVersion();
					// A null version (lookup failed) counts as compatible. Only a version not
					// starting with "6." triggers the warning, e.g. "7.10.2" warns and "6.8.0"
					// does not.
					final boolean isValid = version == null || version.startsWith("6.");
					// Label updates must happen on the display thread, not the worker thread.
					KnimeHelper.runInDisplayThread(() -> {
						String message;
						if (isValid) {
							message = "<html><font color='green'>Connection was successful.</font></html>";
						} else {
							message = "<html><font color='green'>Connection was successful.</font> "
									+ "<font color='orange'>Warning: The Elasticsearch cluster " + version + " and your<br/>"
									+ "Elasticsearch Nodes (ES 6) might not be 100% compatible. We recommend<br/>"
									+ "using the version of the Elasticsearch Nodes that match your cluster version.</font></html>";
						}
						testButton.setLabelText(message);
					});
				} catch (final Exception e) {
					// The detailed cause goes only to the log; the label shows a generic error.
					LOGGER.warnWithFormat("Connection failed: %s", e.getMessage());
					KnimeHelper.runInDisplayThread(() -> testButton.setLabelText("<html><font color='red'>Error connecting to Elasticsearch. Check your configuration.</font></html>"));
				}
			}).start();
		});
		pane.addDialogComponent(testButton);

		// stack auth components vertically
		final Container authParent = auth.getComponentPanel();
		// A vertical box layout stacks the authentication sub-components.
		authParent.setLayout(new BoxLayout(authParent, BoxLayout.Y_AXIS));

		return panel;
	}

}
