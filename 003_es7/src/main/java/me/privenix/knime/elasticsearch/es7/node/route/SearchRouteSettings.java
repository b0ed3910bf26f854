/*
 * Holds the single route setting, saved under the key 'route' with an empty string as default; the
 * constructor registers that model with the base settings object.
 */
package me.privenix.knime.elasticsearch.es7.node.route;

import me.privenix.knime.elasticsearch.node.AbstractSettings;

import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchRouteSettings extends AbstractSettings {
	
	private static final String ROUTE_CFG_KEY = "route";
	private static final String ROUTE_CFG_DEFAULT = "";
	
	private final SettingsModelString route = new SettingsModelString(ROUTE_CFG_KEY, ROUTE_CFG_DEFAULT);
	
	public SearchRouteSettings() {
		super();
		this.addSettingsModel(route);
	}
	
	public SettingsModelString getRoute() {
		return route;
	}

}
