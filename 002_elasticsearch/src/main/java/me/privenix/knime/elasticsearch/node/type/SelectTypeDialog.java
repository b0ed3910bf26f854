/*
 * Modal dialog that lists types fetched from Elasticsearch in a drop-down and lets the user pick
 * one. Fetch asks a freshly supplied client for the types and replaces the list items, and a
 * status label shows the outcome. Select and Cancel both only hide the dialog. Callers tell them
 * apart through a confirm listener, which is attached to Select alone, and read the choice through
 * getValue.
 */
package me.privenix.knime.elasticsearch.node.type;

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

public class SelectTypeDialog extends JDialog {

    private static final long serialVersionUID = -2666566983481696936L;
    
    private static final NodeLogger LOGGER = NodeLogger.getLogger(SelectTypeDialog.class);
    
    /**
     * Backs the drop-down; getValue reads it, so it holds the current selection whether or not
     * Select was pressed.
     */
    private SettingsModelString suggestionModel = new SettingsModelString("suggestion", "");

    /**
     * A field rather than a local so addConfirmListener can attach listeners to it after
     * construction.
     */
    private JButton selectButton = new JButton("Select");
    
    public SelectTypeDialog(JFrame frame, String title, Supplier<ElasticsearchClient> clientSupplier) {
        super(frame, title, true);
    
        JPanel panel = new JPanel(new GridBagLayout());
        
        // Starts with a single empty entry, the same placeholder used when a fetch returns no
        // types.
        DialogComponentStringSelection suggestionList = new DialogComponentStringSelection(suggestionModel, "Types", new String[] { "" });
        suggestionList.setSizeComponents(400, 25);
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
        
        DialogComponentLabel fetchStatus = new DialogComponentLabel("Status: Click \"Fetch\" to query types from Elasticsearch.");
        GridBagConstraints gbcStatus = new GridBagConstraints();
        gbcStatus.fill = GridBagConstraints.HORIZONTAL;
        gbcStatus.gridx = 0;
        gbcStatus.gridy = 1;
        // Spans three columns so the status text runs under both the drop-down and the Fetch
        // button.
        gbcStatus.gridwidth = 3;
        panel.add(fetchStatus.getComponentPanel(), gbcStatus);

        // create the panel for buttons
        JPanel panelButtons = new JPanel(new GridBagLayout());
        GridBagConstraints gbcButtons = new GridBagConstraints();
        gbcButtons.fill = GridBagConstraints.HORIZONTAL;
        gbcButtons.gridx = 0;
        gbcButtons.gridy = 2;
        gbcButtons.gridwidth = 3;
        panel.add(panelButtons, gbcButtons);
        
        // the select button
        GridBagConstraints gbcSelect = new GridBagConstraints();
        gbcSelect.fill = GridBagConstraints.HORIZONTAL;
        gbcSelect.gridx = 0;
        gbcSelect.gridy = 0;
        panelButtons.add(selectButton, gbcSelect);
        // Select only hides the dialog; the chosen value is passed on by listeners registered
        // through addConfirmListener.
        selectButton.addActionListener(e -> setVisible(false));
        
        // the cancel button
        JButton cancelButton = new JButton("Cancel");
        GridBagConstraints gbcCancel = new GridBagConstraints();
        gbcCancel.fill = GridBagConstraints.HORIZONTAL;
        gbcCancel.gridx = 1;
        gbcCancel.gridy = 0;
        panelButtons.add(cancelButton, gbcCancel);
        cancelButton.addActionListener(e -> setVisible(false));
        
        // the fetch button
        fetchButton.addActionListener(e -> {
            // A new client is taken from the supplier on each click and closed by
            // try-with-resources, even when fetching fails.
            try (ElasticsearchClient client = clientSupplier.get()) {
                List<String> types = client.getTypes();
                // An empty result gets one empty entry, so the list handed to replaceListItems is
                // never empty.
                if (types.size() == 0) types.add(0, "");
                fetchStatus.setText("<html>Status: <font color='green'>Available types updated!</font></html>");
                suggestionList.replaceListItems(types, null);
            } catch (Exception ex) {
                // Any exception, from creating the client through replacing the items, is logged
                // as a warning and shown as a red status.
                LOGGER.warnWithFormat("Connection failed: %s", ex.getMessage());
                fetchStatus.setText("<html>Status: <font color='red'>Error fetching available types! Please check your connection.</font></html>");
            }
        });

        add(panel);
        // pack sizes the dialog to its contents, and that size then becomes the minimum, so the
        // user cannot shrink the dialog below its layout.
        pack();
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(frame);
    }
    
    public String getValue() {
        return this.suggestionModel.getStringValue();
    }
    
    public void addConfirmListener(ActionListener listener) {
        this.selectButton.addActionListener(listener);
    }

}
