/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

/** Write access to a settings tree; adding a key again replaces its value. */
public interface NodeSettingsWO {

    void addString(String key, String value);

    void addInt(String key, int value);

    void addBoolean(String key, boolean value);

    NodeSettingsWO addNodeSettings(String key);
}
