/*
 * Builds the 'Routing' section shared by node dialogs and returns its group panel so callers can
 * hide the whole section.
 */
package me.privenix.knime.elasticsearch.es7.node.route;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchRoutePanel {
	
	private SearchRoutePanel() {
		/* utility class */
	}
	
	public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model) {
		JPanel panel = pane.createGroup("Routing");
		// false makes the entry optional, so an empty route is accepted; 40 sets the field width.
		pane.addDialogComponent(new DialogComponentString(model, "Routes", false, 40));
		return panel;
	}
	
}
