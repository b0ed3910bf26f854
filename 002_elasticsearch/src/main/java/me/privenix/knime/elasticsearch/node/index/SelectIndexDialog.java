/*
 * Shows a modal chooser listing index names fetched on demand from Elasticsearch. Each Fetch click
 * gets a new client from the supplier, reads the names, closes the client and refills the list. On
 * failure it logs the error and shows a red status, keeping the old list. The list writes its
 * choice into a private model that getValue reads. Select and Cancel both hide the dialog, but
 * only Select reaches listeners added through addConfirmListener.
 */
package me.privenix.knime.elasticsearch.node.index;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.ElasticsearchClient;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SelectIndexDialog extends JDialog {
  private static final long serialVersionUID = -5643801627757597736L;

  public SelectIndexDialog(
      JFrame frame, String title,
      Supplier<ElasticsearchClient> clientSupplier) {
    // true makes the dialog modal, so setVisible(true) blocks its caller until the dialog is
    // hidden.
    super(frame, title, true);
    JPanel panel = new JPanel(new GridBagLayout());

    // suggestionModel and selectButton are declared below but, as instance fields, are initialised
    // before this constructor body runs. The single empty item gives the list something to show
    // before the first fetch.
    DialogComponentStringSelection suggestionList = new DialogComponentStringSelection(suggestionModel, "Indices", new String[] { "" });
    suggestionList.setSizeComponents(300, 25);
    // Row 0 holds the list and Fetch button, row 1 the status label, row 2 the Select and Cancel
    // buttons; rows 1 and 2 span three columns.
    GridBagConstraints gbcSuggestion = new GridBagConstraints();
    gbcSuggestion.fill = GridBagConstraints.HORIZONTAL;
    gbcSuggestion.gridx = 0;
    gbcSuggestion.gridy = 0;
    panel.add(suggestionList.getComponentPanel(), gbcSuggestion);

    DialogComponentButton fetchButton = new DialogComponentButton("Fetch");
    GridBagConstraints gbcFetch = new GridBagConstraints();
    gbcFetch.fill = GridBagConstraints.HORIZONTAL;
    gbcFetch.gridx = 1;
    gbcFetch.gridy = 0;
    panel.add(fetchButton.getComponentPanel(), gbcFetch);

    DialogComponentLabel fetchStatus = new DialogComponentLabel("Status: Click \"Fetch\" to query indices from Elasticsearch.");
    GridBagConstraints gbcStatus = new GridBagConstraints();
    gbcStatus.fill = GridBagConstraints.HORIZONTAL;
    gbcStatus.gridx = 0;
    gbcStatus.gridy = 1;
    gbcStatus.gridwidth = 3;
    panel.add(fetchStatus.getComponentPanel(), gbcStatus);

    JPanel panelButtons = new JPanel(new GridBagLayout());
    GridBagConstraints gbcButtons = new GridBagConstraints();
    gbcButtons.fill = GridBagConstraints.HORIZONTAL;
    gbcButtons.gridx = 0;
    gbcButtons.gridy = 2;
    gbcButtons.gridwidth = 3;
    panel.add(panelButtons, gbcButtons);

    GridBagConstraints gbcSelect = new GridBagConstraints();
    gbcSelect.fill = GridBagConstraints.HORIZONTAL;
    gbcSelect.gridx = 0;
    gbcSelect.gridy = 0;
    panelButtons.add(selectButton, gbcSelect);
    selectButton.addActionListener(evt -> {
      this.setVisible(false);
    });

    JButton cancelButton = new JButton("Cancel");
    GridBagConstraints gbcCancel = new GridBagConstraints();
    gbcCancel.fill = GridBagConstraints.HORIZONTAL;
    gbcCancel.gridx = 1;
    gbcCancel.gridy = 0;
    panelButtons.add(cancelButton, gbcCancel);
    cancelButton.addActionListener(evt -> {
      this.setVisible(false);
    });

    fetchButton.addActionListener(evt -> {
      // The supplier is called on each click, so the client uses the Search its caller holds at
      // that moment. An exception from creating the client is caught by the catch below too. The
      // client is closed whether or not the fetch succeeds.
      try (ElasticsearchClient client = clientSupplier.get())
      {
        List<String> indices = client.getIndices();
        // An empty result gets one empty entry so the list is never refilled with nothing: no
        // indices gives a list holding just "".
        if (indices.size() == 0) {
          indices.add(0, "");
        }
        fetchStatus.setText("<html>Status: <font color='green'>Available indices updated!</font></html>");
        suggestionList.replaceListItems(indices, null);
      }
      catch (Exception e) {
        LOGGER.warnWithFormat("Connection failed: %s", e.getMessage());
        fetchStatus.setText("<html>Status: <font color='red'>Error fetching available indices! Please check your connection.</font></html>");
      }
    });

    add(panel);
    pack();
    // Fixes the packed size as the minimum so the dialog cannot shrink below its contents.
    setMinimumSize(getPreferredSize());
    setLocationRelativeTo(frame);
  }
  
  private static final NodeLogger LOGGER = NodeLogger.getLogger(SelectIndexDialog.class);

  public String getValue() {
    // Returns the item currently held by the list's model, which starts as the empty string.
    return suggestionModel.getStringValue();
  }

  public void addConfirmListener(ActionListener listener) {
    selectButton.addActionListener(listener);
  }

  private SettingsModelString suggestionModel = new SettingsModelString("suggestion", "");

  private JButton selectButton = new JButton("Select");
}
