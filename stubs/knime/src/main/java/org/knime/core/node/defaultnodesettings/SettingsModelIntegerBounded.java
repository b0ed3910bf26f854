/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

/** An integer setting that must lie within [lower bound, upper bound]. */
public class SettingsModelIntegerBounded extends SettingsModelInteger {

    private final int m_min;

    private final int m_max;

    public SettingsModelIntegerBounded(final String key, final int defaultValue, final int min, final int max) {
        super(key, defaultValue);
        if (min > max || defaultValue < min || defaultValue > max) {
            throw new IllegalArgumentException("Default " + defaultValue + " not within [" + min + ", " + max + "]");
        }
        m_min = min;
        m_max = max;
    }

    public int getLowerBound() {
        return m_min;
    }

    public int getUpperBound() {
        return m_max;
    }

    @Override
    public void setIntValue(final int value) {
        if (value < m_min || value > m_max) {
            throw new IllegalArgumentException(outOfRange(value));
        }
        super.setIntValue(value);
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        validateSettings(settings);
        super.loadSettingsFrom(settings);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        int value = settings.getInt(m_key);
        if (value < m_min || value > m_max) {
            throw new InvalidSettingsException(outOfRange(value));
        }
    }

    private String outOfRange(final int value) {
        return "Value of \"" + m_key + "\" (" + value + ") is not within [" + m_min + ", " + m_max + "]";
    }
}
