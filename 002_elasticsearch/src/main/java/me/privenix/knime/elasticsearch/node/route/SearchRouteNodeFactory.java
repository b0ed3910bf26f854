/*
 * Factory that wires the route node together: it creates a SearchRouteNodeModel for execution and,
 * because hasDialog returns true, a SearchRouteNodeDialog for editing the route.
 */
package me.privenix.knime.elasticsearch.node.route;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

public class SearchRouteNodeFactory extends AbstractNodeFactory<SearchRouteNodeModel> {

    @Override
    public SearchRouteNodeModel createNodeModel() {
        return new SearchRouteNodeModel();
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new SearchRouteNodeDialog();
    }

}
