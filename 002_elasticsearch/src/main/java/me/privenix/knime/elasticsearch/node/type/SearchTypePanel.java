/*
 * Adds a Type group to a settings pane: a type text field and, beside it, a button that opens a
 * modal dialog for picking a type fetched from Elasticsearch. Confirming in that dialog writes the
 * picked value into the same string model the text field edits. The dialog is created once per add
 * call and reused on every button press.
 */
package me.privenix.knime.elasticsearch.node.type;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchTypePanel {

    private SearchTypePanel() {
        // hidden constructor
    }

    public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model, Supplier<ElasticsearchClient> clientSupplier) {
        return add(pane, model, clientSupplier, null);
    }
    
    public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model, Supplier<ElasticsearchClient> clientSupplier, DialogComponent additionalComponent) {
        JPanel panel = pane.createGroup("Type");
        
        // Horizontal placement puts the text field and the select button on one row; it is
        // switched back off before any additional component is added.
        pane.setHorizontalPlacement(true);
        pane.addDialogComponent(new DialogComponentString(model, "Type", false, 30));

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        SelectTypeDialog selectDialog = new SelectTypeDialog(frame, "Fetch Types from Elasticsearch", clientSupplier);
        // The dialog's pack made it and the frame displayable; disposing the frame releases both
        // until the dialog is shown again.
        frame.dispose();
        selectDialog.addConfirmListener(e -> {
            String text = selectDialog.getValue();
            model.setStringValue(text);
        });
        
        DialogComponentButton selectButton = new DialogComponentButton("Select a type…");
        pane.addDialogComponent(selectButton);
        selectButton.addActionListener((ActionEvent e) -> {
            if (!selectDialog.isVisible()) {
                // setVisible(true) blocks until the modal dialog is hidden, so the frame is
                // disposed again only after the user closes the dialog.
                selectDialog.setVisible(true);
                frame.dispose();
            }
        });

        pane.setHorizontalPlacement(false);
        
        if (additionalComponent != null) {
            pane.addDialogComponent(additionalComponent);
        }
        
        return panel;
    }
    
}
