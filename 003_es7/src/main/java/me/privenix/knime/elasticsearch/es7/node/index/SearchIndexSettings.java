/*
 * Holds the node's single setting, the index name, stored under the key "index" with an empty
 * default. The constructor registers it with the base class, and getIndex hands the same model to
 * the node model and the dialog.
 */
package me.privenix.knime.elasticsearch.es7.node.index;

import me.privenix.knime.elasticsearch.node.AbstractSettings;

import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * Node settings for Elasticsearch Search node.
 */
public class SearchIndexSettings extends AbstractSettings {

	private static final String INDEX_CFG_KEY = "index";
	private static final String INDEX_CFG_DEFAULT = "";

	private final SettingsModelString index = new SettingsModelString(INDEX_CFG_KEY, INDEX_CFG_DEFAULT);

	public SearchIndexSettings() {
		addSettingsModel(index);
	}

	public SettingsModelString getIndex() {
		return index;
	}
}
