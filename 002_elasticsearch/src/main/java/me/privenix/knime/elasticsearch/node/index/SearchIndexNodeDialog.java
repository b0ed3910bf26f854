/*
 * Builds the index node's dialog: an index field with a chooser that fetches index names. The
 * chooser's client is created only on request, using the Search taken from the input spec when the
 * dialog last loaded.
 */
package me.privenix.knime.elasticsearch.node.index;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public class SearchIndexNodeDialog extends CustomDefaultNodeSettingsPane {

  private SearchIndexSettings settings = new SearchIndexSettings();

  private Search search;

  protected SearchIndexNodeDialog() {
    SearchIndexPanel.add(this, settings.getIndex(), () -> {
      return new ElasticsearchClient(search, getCredentialsProvider());
    });
  }

  @Override
  public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
      throws NotConfigurableException {
    // The settings parameter shadows the field and is not read here; with no input Search this
    // stays null.
    this.search = KnimeHelper.getSearch(specs).orElse(null);
  }

}
