/*
 * Dialog for the route node: it puts the shared routing panel, bound to its own settings' route
 * model, onto the pane.
 */
package me.privenix.knime.elasticsearch.es7.node.route;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

public class SearchRouteNodeDialog extends CustomDefaultNodeSettingsPane {
	
	private SearchRouteSettings settings = new SearchRouteSettings();

	protected SearchRouteNodeDialog() {
		SearchRoutePanel.add(this, settings.getRoute());
	}

}
