/*
 * Declares the settings models a connection dialog reads: authentication, protocol, host, port and
 * the accept-all-certificates flag, so ConnectorPanel can bind its components to any implementing
 * class.
 */
package me.privenix.knime.elasticsearch.es8.node;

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
