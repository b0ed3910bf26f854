/*
 * Builds the Reader node's configuration dialog, with grouped panels for connection, index, type,
 * routing and query that edit the values held in a ReaderSettings instance. Field initializers
 * build every panel in declaration order before the constructor runs, so settings must be created
 * first; the constructor then appends the "no configuration" label last. The test and fetch
 * buttons open a client from the connected Connection port when one is present, or from the
 * dialog's own settings otherwise. When settings are loaded, panels whose values already come from
 * the input ports are hidden.
 */
package me.privenix.knime.elasticsearch.node.read;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentButtonLabel;
import me.privenix.knime.elasticsearch.view.DialogComponentRSyntaxTextArea;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentAuthentication;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "Reader" Node.
 * 
 */
public class ReaderNodeDialog extends CustomDefaultNodeSettingsPane {
	private static final NodeLogger LOGGER = NodeLogger.getLogger(ReaderNodeDialog.class);
	
	/**
	 * Must stay above the panel fields, because each create method reads its settings models
	 * during field initialization.
	 */
	private ReaderSettings settings = new ReaderSettings();
	private JPanel connectionPanel = createConnectionPanel();
	private JPanel indexPanel = createIndexPanel();
	private JPanel typePanel = createTypePanel();
	private JPanel routePanel = createRoutePanel();
	private JPanel queryPanel = createQueryPanel();
	/**
	 * Assigned inside createConnectionPanel during field initialization; having no initializer of
	 * its own, it keeps that value rather than being reset to null.
	 */
	private DialogComponentAuthentication auth;
	private DialogComponentLabel emptyDialog = new DialogComponentLabel("No configuration necessary.");
	private Connection connection;

	/**
	 * New pane for configuring the node dialog.
	 */
	protected ReaderNodeDialog() {
		// Runs after all field initializers, so this label is placed below every panel.
		addDialogComponent(emptyDialog);
	}
	
	private JPanel createConnectionPanel() {
		JPanel panel = createGroup("Connection");

		setHorizontalPlacement(true);
		addDialogComponent(new DialogComponentStringSelection(settings.getProtocol(), "Protocol:", new String[] { "http", "https" }));
		addDialogComponent(new DialogComponentString(settings.getHost(), "Host:", false, 30));
		addDialogComponent(new DialogComponentNumber(settings.getPort(), "Port:", 1, 5));
		setHorizontalPlacement(false);
		addDialogComponent(new DialogComponentBoolean(settings.getAcceptAllCerts(), "Accept all SSL certificates (only enable this if you understand the implications!)"));
		setHorizontalPlacement(false);
		// Only username/password, stored credentials or no authentication can be chosen here.
		auth = new DialogComponentAuthentication(settings.getAuth(), "Authentication", new SettingsModelAuthentication.AuthenticationType[] { SettingsModelAuthentication.AuthenticationType.USER_PWD, SettingsModelAuthentication.AuthenticationType.CREDENTIALS, SettingsModelAuthentication.AuthenticationType.NONE });
		addDialogComponent(auth);
		final DialogComponentButtonLabel testButton = new DialogComponentButtonLabel("Test Connection", "");
		testButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Updated on the event thread before the background thread starts, so the user
				// sees progress while the request is pending.
				testButton.setLabelText("<html>Testing connection...</html>");
				// The health request runs off the UI thread; its "timeout=3s" parameter bounds how
				// long the cluster waits before answering.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Reads the connection field when the click happens, so a Connection from
						// the input port takes precedence over the host, port and auth fields in
						// this panel.
						try (ElasticsearchClient client = connection != null ? connection.createClient(getCredentialsProvider()) : settings.createClient(getCredentialsProvider())) {
							client.performRequest("GET", "/_cluster/health?timeout=3s");
							// Label changes are pushed back to the display thread because this
							// code runs on the worker thread.
							KnimeHelper.runInDisplayThread(() -> testButton.setLabelText("<html><font color='green'>Connection was successful.</font></html>"));
						} catch (Exception ex) {
							LOGGER.debug("Connection test failed", ex);
							KnimeHelper.runInDisplayThread(() -> testButton.setLabelText("<html><font color='red'>Error connecting to Elasticsearch. Check your configuration.</font></html>"));
						}
					}
				}).start();
			}
		});
		addDialogComponent(testButton);
		
		// Stacks the authentication component's parts vertically inside its panel.
		auth.getComponentPanel().setLayout(new BoxLayout(auth.getComponentPanel(), BoxLayout.Y_AXIS));

		return panel;
	}

	private JPanel createIndexPanel() {
		JPanel panel = createGroup("Index");

		setHorizontalPlacement(true); 
		// Starts with only the currently stored index as a choice, so a saved value remains
		// selectable until the list is fetched.
		final DialogComponentStringSelection index = new DialogComponentStringSelection(settings.getIndex(), "Index", new String[] { settings.getIndex().getStringValue() });
		index.setSizeComponents(400, 25);
		addDialogComponent(index);
		final DialogComponentButton fetchButton = new DialogComponentButton("Fetch from ES");
		addDialogComponent(fetchButton);
		setHorizontalPlacement(false);
		final DialogComponentLabel fetchStatus = new DialogComponentLabel("Status: Click \"Fetch\" to query indexes from Elasticsearch.");
		addDialogComponent(fetchStatus);
		
		/* BUTTONS */
		fetchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A single-space entry is always first, giving a blank choice; if fetching fails,
				// it is the only remaining item.
				List<String> indices = new ArrayList<>(Arrays.asList(new String[] { " " }));
				// Unlike the connection test, this runs on the event thread, so the dialog is
				// blocked until the client call returns or fails.
				try (ElasticsearchClient client = connection != null ? connection.createClient(getCredentialsProvider()) : settings.createClient(getCredentialsProvider())) {
					indices.addAll(client.getIndices());
					fetchStatus.setText("<html>Status: <font color='black'>Indices updated!</font></html>");
				} catch (Exception ex) {
					ex.printStackTrace();
					fetchStatus.setText("<html>Status: <font color='red'>Error updating indices! Please check your connection parameters.</font></html>");
				}
				// Runs after both success and failure, so a failed fetch replaces the list with
				// just the blank entry.
				index.replaceListItems(indices, null);
			}
		});
		
		return panel;
	}

	private JPanel createTypePanel() {
		JPanel panel = createGroup("Type");

		setHorizontalPlacement(true); 
		// Seeded with the stored type so the saved value is offered before any fetch.
		final DialogComponentStringSelection type = new DialogComponentStringSelection(settings.getType(), "Type", new String[] { settings.getType().getStringValue() });
		type.setSizeComponents(400, 25);
		addDialogComponent(type);
		final DialogComponentButton fetchButton = new DialogComponentButton("Fetch from ES");
		addDialogComponent(fetchButton);
		setHorizontalPlacement(false);
		final DialogComponentLabel fetchStatus = new DialogComponentLabel("Status: Click \"Fetch\" to query types from Elasticsearch.");
		addDialogComponent(fetchStatus);
		
		/* BUTTONS */
		fetchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same pattern as the index list: blank entry first, fetched types appended after
				// it.
				List<String> types = new ArrayList<>(Arrays.asList(new String[] { " " }));
				try (ElasticsearchClient client = connection != null ? connection.createClient(getCredentialsProvider()) : settings.createClient(getCredentialsProvider())) {
					types.addAll(client.getTypes());
					fetchStatus.setText("<html>Status: <font color='black'>Types updated!</font></html>");
				} catch (Exception ex) {
					fetchStatus.setText("<html>Status: <font color='red'>Error updating types! Please check your connection parameters.</font></html>");
				}
				// Replaces the choices whether or not the fetch succeeded.
				type.replaceListItems(types, null);
			}
		});
		
		return panel;
	}
	
	private JPanel createRoutePanel() {
		JPanel panel = createGroup("Routing");

		addDialogComponent(new DialogComponentString(settings.getRoute(), "Routes", false,  40));
		
		return panel;
	}

	private JPanel createQueryPanel() {
		JPanel panel = createGroup("Query");

		setHorizontalPlacement(true);
		// Both From and Size step by 1 and are shown five characters wide.
		addDialogComponent(new DialogComponentNumber(settings.getFrom(), "From", 1, 5));
		addDialogComponent(new DialogComponentNumber(settings.getSize(), "Size (0=no limit)", 1, 5));
		setHorizontalPlacement(false);
		addDialogComponent(new DialogComponentRSyntaxTextArea(settings.getQuery(), "Query (Elasticsearch Query DSL in JSON)"));

		return panel;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) throws NotConfigurableException {
		// A Connection on the input port replaces the connection fields, so that panel is shown
		// only when no port connection exists.
		connection = KnimeHelper.getConnection(specs).orElse(null);
		connectionPanel.setVisible(connection == null);
		Optional<Search> search = KnimeHelper.getSearch(specs);
		// Each of the following panels is hidden only when a Search spec is present and already
		// supplies that value; for example, a Search with an index and a type but no route or
		// query leaves only the Routing and Query panels visible.
		indexPanel.setVisible(!search.isPresent() || search.get().getIndex() == null);
		typePanel.setVisible(!search.isPresent() || search.get().getType() == null);
		routePanel.setVisible(!search.isPresent() || search.get().getRoute() == null);
		queryPanel.setVisible(!search.isPresent() || search.get().getQuery() == null);
		// The "No configuration necessary." label appears only when all five panels are hidden.
		emptyDialog.getComponentPanel().setVisible(!(connectionPanel.isVisible() || indexPanel.isVisible() || typePanel.isVisible() || routePanel.isVisible() || queryPanel.isVisible()));
		// Loaded separately because the authentication component needs the credentials provider to
		// list stored credentials.
		auth.loadSettingsFrom(settings, specs, getCredentialsProvider());
    }
}
