/*
 * Builds the "Query" group of a node dialog: from and size spinners side by side, then a
 * syntax-highlighting editor for the query on its own row. Horizontal placement is switched off
 * again after the spinners, so the editor sits below them.
 */
package me.privenix.knime.elasticsearch.es7.node.query;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;
import me.privenix.knime.elasticsearch.view.DialogComponentRSyntaxTextArea;

import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchQueryPanel {

	private SearchQueryPanel() {
		/* Prevents instantiation */
	}

	/**
	 * Generating a pane 'Query' with from, size and a query editor
	 */
	public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelInteger from, SettingsModelInteger size,
			SettingsModelString query) {
		JPanel panel = pane.createGroup("Query");

		// From and size
		pane.setHorizontalPlacement(true);
		pane.addDialogComponent(new DialogComponentNumber(from, "From", 1, 5));
		// Size 0 is labelled as meaning no limit, and the step of 1 and width of 5 match From.
		pane.addDialogComponent(new DialogComponentNumber(size, "Size (0=no limit)", 1, 5));
		pane.setHorizontalPlacement(false);

		// Query editor
		pane.addDialogComponent(new DialogComponentRSyntaxTextArea(query, "Query (Elasticsearch Query DSL in JSON)"));

		return panel;
	}
}
