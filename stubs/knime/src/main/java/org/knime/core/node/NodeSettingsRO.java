/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import java.util.Set;

/** Read access to a settings tree; a missing key (or a value of another type) throws. */
public interface NodeSettingsRO {

    /**
     * Unlike KNIME's, there are no double, long or array getters.
     */
    String getString(String key) throws InvalidSettingsException;

    String getString(String key, String def);

    int getInt(String key) throws InvalidSettingsException;

    int getInt(String key, int def);

    boolean getBoolean(String key) throws InvalidSettingsException;

    boolean getBoolean(String key, boolean def);

    NodeSettingsRO getNodeSettings(String key) throws InvalidSettingsException;

    boolean containsKey(String key);

    Set<String> keySet();
}
