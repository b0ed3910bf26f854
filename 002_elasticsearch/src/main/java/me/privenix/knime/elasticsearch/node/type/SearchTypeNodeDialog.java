/*
 * Dialog for the type node: a Type group with a text field and a button that fetches types. The
 * fetch goes through a client built on demand from the current input search.
 * loadAdditionalSettingsFrom stores that search, or null when the specs hold none, so the client
 * supplier always uses the spec last loaded.
 */
package me.privenix.knime.elasticsearch.node.type;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public class SearchTypeNodeDialog extends CustomDefaultNodeSettingsPane {
    
    private SearchTypeSettings settings = new SearchTypeSettings();
    
    private Search search;
    
    protected SearchTypeNodeDialog() {
        SearchTypePanel.add(this, settings.getType(), () -> new ElasticsearchClient(search, getCredentialsProvider()));
    }
    
    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
        search = KnimeHelper.getSearch(specs).orElse(null);
    }

}
