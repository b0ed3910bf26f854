/*
 * Builds the query node's dialog from a fresh settings object, placing its from, size and query
 * models in one "Query" group.
 */
package me.privenix.knime.elasticsearch.node.query;

import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

public class SearchQueryNodeDialog extends CustomDefaultNodeSettingsPane {

  private SearchQuerySettings settings = new SearchQuerySettings();

  protected SearchQueryNodeDialog() {
      super();
      SearchQueryPanel.add(this, settings.getFrom(), settings.getSize(), settings.getQuery());
  }

}
