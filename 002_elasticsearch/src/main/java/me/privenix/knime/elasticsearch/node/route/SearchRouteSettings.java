/*
 * Holds the route node's single setting, a string stored under the key route with an empty
 * default.
 */
package me.privenix.knime.elasticsearch.node.route;

import me.privenix.knime.elasticsearch.node.AbstractSettings;

import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchRouteSettings extends AbstractSettings {
    
    private static final String ROUTE_CFG_KEY = "route";

    private static final String ROUTE_CFG_DEFAULT = "";
    
    private final SettingsModelString route = new SettingsModelString(ROUTE_CFG_KEY, ROUTE_CFG_DEFAULT);
    
    public SearchRouteSettings() {
        // Registers the model with the base settings class.
        addSettingsModel(this.route);
    }

    public SettingsModelString getRoute() {
        return this.route;
    }

}
