/*
 * Adds an index field and a chooser button side by side in an "Index" group of a node dialog, with
 * an optional component on the row below. One chooser dialog is built per call and reused on every
 * button click. Picking an index in it writes the name into the string model, so the field and the
 * saved setting both change. Cancelling leaves the model untouched.
 */
package me.privenix.knime.elasticsearch.node.index;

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

public class SearchIndexPanel {

  private SearchIndexPanel() {
    // Static helper class, not meant to be instantiated.
  }

  public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model,
      Supplier<ElasticsearchClient> clientSupplier) {
    // Same as the four-argument form with no extra component.
    return add(pane, model, clientSupplier, null);
  }

  public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model,
      Supplier<ElasticsearchClient> clientSupplier, DialogComponent additionalComponent) {
    JPanel panel = pane.createGroup("Index");
    pane.setHorizontalPlacement(true);
    // false allows an empty value; 30 is the field width in columns.
    pane.addDialogComponent(new DialogComponentString(model, "Index", false, 30));

    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    SelectIndexDialog selectDialog = new SelectIndexDialog(frame, "Fetch Indices from Elasticsearch", clientSupplier);
    // The chooser's pack made it and the frame displayable; disposing the frame releases both
    // until the chooser is shown again.
    frame.dispose();
    selectDialog.addConfirmListener((ActionEvent evt) -> {
      String text = selectDialog.getValue();
      model.setStringValue(text);
    });

    DialogComponentButton selectButton = new DialogComponentButton("Select an index…");
    pane.addDialogComponent(selectButton);
    selectButton.addActionListener((ActionEvent e) -> {
      // The chooser is modal, so setVisible returns only after Select or Cancel hides it; the
      // frame is then disposed as it was after construction.
      if (!selectDialog.isVisible()) {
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
