/*
 * Modal dialog for picking an existing index. It has a drop-down of suggestions, a Fetch button
 * that asks a client from the supplier for the index names, a status label, and Select and Cancel
 * buttons. The chosen name lives in suggestionModel and is read through getValue, and callers
 * react to a confirmation through addConfirmListener. Both buttons only hide the dialog, so the
 * dialog and its fetched list survive to be shown again.
 */
package me.privenix.knime.elasticsearch.es7.node.index;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * A JDialog showing a JComboBox with existing indices fetched from
 * Elasticsearch.
 * 
 *
 */
public class SelectIndexDialog extends JDialog {

	private static final long serialVersionUID = -5643801627757597736L;

	private static final NodeLogger LOGGER = NodeLogger.getLogger(SelectIndexDialog.class);

	/**
	 * Backs the drop-down and starts as an empty string, so getValue returns "" until indices are
	 * fetched and one is chosen.
	 */
	private SettingsModelString suggestionModel = new SettingsModelString("suggestion", "");

	private JButton selectButton;

	public SelectIndexDialog(JFrame frame, String title, Supplier<ElasticsearchClient> clientSupplier) {
		// The true flag makes the dialog modal, so setVisible(true) blocks its caller until the
		// dialog is hidden.
		super(frame, title, true);

		JPanel panel = new JPanel(new GridBagLayout());

		// Combobox with index suggestions
		DialogComponentStringSelection suggestionList = new DialogComponentStringSelection(suggestionModel, "Indices",
				"");

		suggestionList.setSizeComponents(300, 25);
		GridBagConstraints gbcSuggestion = new GridBagConstraints();
		gbcSuggestion.fill = GridBagConstraints.HORIZONTAL;
		gbcSuggestion.gridx = 0;
		gbcSuggestion.gridy = 0;
		panel.add(suggestionList.getComponentPanel(), gbcSuggestion);

		// Button to fetch indices
		DialogComponentButton fetchButton = new DialogComponentButton("Fetch");
		GridBagConstraints gbcFetch = new GridBagConstraints();
		gbcFetch.fill = GridBagConstraints.HORIZONTAL;
		gbcFetch.gridx = 1;
		gbcFetch.gridy = 0;
		panel.add(fetchButton.getComponentPanel(), gbcFetch);

		// Label showing the fetch status
		DialogComponentLabel fetchStatus = new DialogComponentLabel("Status: Click \"Fetch\" to query indices from Elasticsearch.");
		GridBagConstraints gbcStatus = new GridBagConstraints();
		gbcStatus.fill = GridBagConstraints.HORIZONTAL;
		gbcStatus.gridx = 0;
		gbcStatus.gridy = 1;
		// Spanning three columns lets the status label stretch under both the list and the Fetch
		// button.
		gbcStatus.gridwidth = 3;
		panel.add(fetchStatus.getComponentPanel(), gbcStatus);

		// Buttons for Select and Cancel
		JPanel panelButtons = new JPanel(new GridBagLayout());
		GridBagConstraints gbcButtons = new GridBagConstraints();
		gbcButtons.fill = GridBagConstraints.HORIZONTAL;
		gbcButtons.gridx = 0;
		gbcButtons.gridy = 2;
		gbcButtons.gridwidth = 3;
		// Row 2 of the outer grid, so the Select and Cancel buttons sit below the status label.
		panel.add(panelButtons, gbcButtons);

		GridBagConstraints gbcSelect = new GridBagConstraints();
		gbcSelect.fill = GridBagConstraints.HORIZONTAL;
		gbcSelect.gridx = 0;
		gbcSelect.gridy = 0;
		selectButton = new JButton("Select");
		panelButtons.add(selectButton, gbcSelect);
		selectButton.addActionListener(_event -> {
			// Hides rather than disposes, and any listeners added through addConfirmListener also
			// fire on this click.
			setVisible(false);
		});

		JButton cancelButton = new JButton("Cancel");
		GridBagConstraints gbcCancel = new GridBagConstraints();
		gbcCancel.fill = GridBagConstraints.HORIZONTAL;
		gbcCancel.gridx = 1;
		gbcCancel.gridy = 0;
		panelButtons.add(cancelButton, gbcCancel);
		cancelButton.addActionListener(_event -> {
			setVisible(false);
		});

		/* Query index suggestions from Elasticsearch cluster */
		fetchButton.addActionListener(_event -> {
			// A new client is made on each click and closed by try-with-resources, also when
			// getIndices throws.
			try (ElasticsearchClient client = clientSupplier.get()) {
				List<String> indices = client.getIndices();
				// An empty result gets one empty entry, so the list handed to the drop-down is
				// never empty and getValue then yields "".
				if (indices.size() == 0) {
					indices.add(0, "");
				}
				fetchStatus.setText("<html>Status: <font color='green'>Available indices updated!</font></html>");
				suggestionList.replaceListItems(indices, null);
			} catch (Exception e) {
				// Any failure, whether from the supplier, the fetch or close, is logged with its
				// message and shown as a red status, and the previous list stays in place.
				LOGGER.warnWithFormat("Connection failed: %s", e.getMessage());
				fetchStatus.setText("<html>Status: <font color='red'>Error fetching available indices! Please check your connection.</font></html>");
			}
		});

		add(panel);
		// pack sizes the dialog to its content, and the minimum size set from that keeps the user
		// from shrinking it further.
		pack();
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(frame);
	}

	/**
	 * @return The selected value
	 */
	public String getValue() {
		return suggestionModel.getStringValue();
	}

	/**
	 * Adds a listener to the confirm-button.
	 */
	public void addConfirmListener(ActionListener listener) {
		// The listener runs on every Select click, alongside the one that hides the dialog.
		selectButton.addActionListener(listener);
	}
}
