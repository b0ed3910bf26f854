/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

/** Base of the numeric settings models. */
public abstract class SettingsModelNumber extends SettingsModel {
}
