/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.awt.Color;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A colour setting, stored as its ARGB int. */
public class SettingsModelColor extends SettingsModel {

    private final String m_key;

    private Color m_value;

    public SettingsModelColor(final String key, final Color defaultValue) {
        m_key = key;
        m_value = defaultValue;
    }

    public Color getColorValue() {
        return m_value;
    }

    public void setColorValue(final Color value) {
        if (!value.equals(m_value)) {
            m_value = value;
            notifyChangeListeners();
        }
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addInt(m_key, m_value.getRGB());
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        setColorValue(new Color(settings.getInt(m_key), true));
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getInt(m_key);
    }
}
