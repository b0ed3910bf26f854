package me.privenix.knime.elasticsearch.node.console;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

/**
 * <code>NodeFactory</code> for the "ElasticsearchConsole" Node.
 * This node provides an easy way to run any query against elasticsearch.
 *
 */
public class ConsoleNodeFactory extends AbstractNodeFactory<ConsoleNodeModel> {
    /**
     * Each call returns a fresh model; the framework owns its lifecycle.
     */
    @Override
    public ConsoleNodeModel createNodeModel() {
        return new ConsoleNodeModel();
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    /**
     * Always a new dialog instance, so dialog state is not shared between node instances.
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new ConsoleNodeDialog();
    }
}
