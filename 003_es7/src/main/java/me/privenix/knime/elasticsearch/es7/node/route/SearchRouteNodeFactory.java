/*
 * Creates the route node's model and dialog. hasDialog returns true so the framework offers the
 * dialog that createNodeDialogPane builds.
 */
package me.privenix.knime.elasticsearch.es7.node.route;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

 @SuppressWarnings("restriction")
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
