/*
 * Holds the index node's single setting, a string keyed "index" with an empty default, registered
 * with the base class alongside any other registered models.
 */
package me.privenix.knime.elasticsearch.node.index;

import me.privenix.knime.elasticsearch.node.AbstractSettings;

import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchIndexSettings extends AbstractSettings {

  private static final String INDEX_CFG_KEY = "index";

  private static final String INDEX_CFG_DEFAULT = "";

  private final SettingsModelString index = new SettingsModelString(INDEX_CFG_KEY, INDEX_CFG_DEFAULT);
  
  public SearchIndexSettings() {
    addSettingsModel(index);
  }

  /**
   * @return the index
   */
  public SettingsModelString getIndex() {
    return index;
  }

}
