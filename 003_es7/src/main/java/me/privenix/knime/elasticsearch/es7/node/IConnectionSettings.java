/*
 * Lists the five connection settings models that ConnectorPanel binds to dialog fields, so any
 * settings class that offers them can reuse that panel.
 */
package me.privenix.knime.elasticsearch.es7.node;

import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public interface IConnectionSettings {

    SettingsModelAuthentication getAuth();

    SettingsModelString getProtocol();

    SettingsModelString getHost();

    SettingsModelInteger getPort();

    SettingsModelBoolean getAcceptAllCerts();

}
