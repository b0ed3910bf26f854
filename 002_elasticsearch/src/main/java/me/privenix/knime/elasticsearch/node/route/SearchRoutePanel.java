/*
 * Static helper that adds a Routing group to a settings pane, with a 40-column text field bound to
 * the given route model, and returns the group panel.
 */
package me.privenix.knime.elasticsearch.node.route;

import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchRoutePanel {

    private SearchRoutePanel() {
        // hidden constructor
    }
    
    public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model) {
        JPanel panel = pane.createGroup("Routing");
        pane.addDialogComponent(new DialogComponentString(model, "Routes", false, 40));
        return panel;
    }

}
