/*
 * Dialog for the route node: builds a Routing group whose text field edits this dialog's own route
 * settings model.
 */
package me.privenix.knime.elasticsearch.node.route;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

public class SearchRouteNodeDialog extends CustomDefaultNodeSettingsPane {
    
    private SearchRouteSettings settings = new SearchRouteSettings();
    
    protected SearchRouteNodeDialog() {
        SearchRoutePanel.add(this, settings.getRoute());
    }

}
