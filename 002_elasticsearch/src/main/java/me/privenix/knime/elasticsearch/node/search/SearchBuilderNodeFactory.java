/*
 * Factory for the search builder node, creating a new SearchBuilderNodeModel each time one is
 * requested.
 */
package me.privenix.knime.elasticsearch.node.search;

import me.privenix.knime.elasticsearch.node.AbstractNodeFactory;

public class SearchBuilderNodeFactory extends AbstractNodeFactory<SearchBuilderNodeModel> {

    @Override
    public SearchBuilderNodeModel createNodeModel() {
        return new SearchBuilderNodeModel();
    }

}
