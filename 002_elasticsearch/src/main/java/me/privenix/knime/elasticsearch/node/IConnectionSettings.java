package me.privenix.knime.elasticsearch.node;

import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * Models the configuration of a connection
 * (aka. the configuration of the {@link me.privenix.knime.elasticsearch.node.connect.ConnectorNodeDialog}).
 */
public interface IConnectionSettings {

	/**
	 * ConnectorSettings implements this interface, and ConnectorPanel builds its dialog components
	 * from these models.
	 */
	SettingsModelAuthentication getAuth();
	SettingsModelString getProtocol();
	SettingsModelString getHost();
	SettingsModelInteger getPort();
	SettingsModelBoolean getAcceptAllCerts();

}
