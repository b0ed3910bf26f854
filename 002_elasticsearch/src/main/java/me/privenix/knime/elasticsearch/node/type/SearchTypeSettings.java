/*
 * Holds the type node's single setting, a string stored under the key type with an empty default,
 * registered with the base settings in the constructor.
 */
package me.privenix.knime.elasticsearch.node.type;

import me.privenix.knime.elasticsearch.node.AbstractSettings;

import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchTypeSettings extends AbstractSettings {
    
    private static final String TYPE_CFG_KEY = "type";

    private static final String TYPE_CFG_DEFAULT = "";
    
    private final SettingsModelString type = new SettingsModelString(TYPE_CFG_KEY, TYPE_CFG_DEFAULT);
    
    public SearchTypeSettings() {
        addSettingsModel(this.type);
    }

    public SettingsModelString getType() {
        return this.type;
    }

}
