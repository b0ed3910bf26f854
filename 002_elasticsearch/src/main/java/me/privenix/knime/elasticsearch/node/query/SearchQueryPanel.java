/*
 * Adds a "Query" group to a node dialog with from and size spinners side by side. A text area
 * component for the JSON query follows on its own row. Returns the group's panel.
 */
package me.privenix.knime.elasticsearch.node.query;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentRSyntaxTextArea;

import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchQueryPanel {

  private SearchQueryPanel() {
    // Static helper class, not meant to be instantiated.
  }

  public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelInteger from, SettingsModelInteger size,
      SettingsModelString query) {
    JPanel panel = pane.createGroup("Query");
    pane.setHorizontalPlacement(true);

    // Step 1 and width 5 apply to both spinners; with the models from SearchQuerySettings, values
    // stay between 0 and Integer.MAX_VALUE.
    pane.addDialogComponent(new DialogComponentNumber(from, "From", 1, 5));
    pane.addDialogComponent(new DialogComponentNumber(size, "Size (0=no limit)", 1, 5));

    pane.setHorizontalPlacement(false);
    pane.addDialogComponent(new DialogComponentRSyntaxTextArea(query, "Query (Elasticsearch Query DSL in JSON)"));
    
    return panel;
  }

}
