/*
 * Factory that wires the type node together: it creates a SearchTypeNodeModel for execution and,
 * because hasDialog returns true, a SearchTypeNodeDialog for editing the type.
 */
package me.privenix.knime.elasticsearch.node.type;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

public class SearchTypeNodeFactory extends AbstractNodeFactory<SearchTypeNodeModel> {

    @Override
    public SearchTypeNodeModel createNodeModel() {
        return new SearchTypeNodeModel();
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new SearchTypeNodeDialog();
    }

}
