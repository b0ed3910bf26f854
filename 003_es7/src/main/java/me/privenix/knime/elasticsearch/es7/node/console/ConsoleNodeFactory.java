package me.privenix.knime.elasticsearch.es7.node.console;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

import org.knime.core.node.NodeDialogPane;

/**
 * <code>NodeFactory</code> for the "Elasticsearch Console" Node.
 * Sends a request to an Elasticsearch cluster.
 */
public class ConsoleNodeFactory extends AbstractNodeFactory<ConsoleNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ConsoleNodeModel createNodeModel() {
        // Each call returns a fresh model with its own settings instance.
        return new ConsoleNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDialog() {
        // Returning true makes the framework call createNodeDialogPane.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new ConsoleNodeDialog();
    }
}
