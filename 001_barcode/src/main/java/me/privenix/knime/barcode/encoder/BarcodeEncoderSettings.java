/*
 * Extends the shared barcode node settings with a foreground and a background color, each stored
 * under its own key next to the base settings. Every save, load and validate call runs the
 * parent's version first and then handles the two color models, so both layers read and write one
 * settings object. checkSettings adds a configure-time rule that the chosen input column holds
 * strings.
 */
package me.privenix.knime.barcode.encoder;

import java.awt.Color;

import me.privenix.knime.barcode.BarcodeSettings;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelColor;

public class BarcodeEncoderSettings extends BarcodeSettings {
    private static final String BARCODE_FOREGROUND_COLOR_CFG_KEY = "barcodeForegroundColor";
    private static final String BARCODE_BACKGROUND_COLOR_CFG_KEY = "barcodeBackgroundColor";
    private static final Color BARCODE_FOREGROUND_COLOR_CFG_DEFAULT = Color.BLACK;
    private static final Color BARCODE_BACKGROUND_COLOR_CFG_DEFAULT = Color.WHITE;

    /**
     * Defaults are black on white; a new instance keeps these until loadSettingsFrom replaces
     * them.
     */
    private final SettingsModelColor m_foregroundColor = new SettingsModelColor(BARCODE_FOREGROUND_COLOR_CFG_KEY,
            BARCODE_FOREGROUND_COLOR_CFG_DEFAULT);
    private final SettingsModelColor m_backgroundColor = new SettingsModelColor(BARCODE_BACKGROUND_COLOR_CFG_KEY,
            BARCODE_BACKGROUND_COLOR_CFG_DEFAULT);

    /**
     * Returns the live model itself, so a dialog component bound to it changes the value that
     * saveSettingsTo later writes.
     */
    public SettingsModelColor getForgroundColor() {
        return m_foregroundColor;
    }

    public SettingsModelColor getBackgroundColor() {
        return m_backgroundColor;
    }

    @Override
    public void saveSettingsTo(NodeSettingsWO settings) {
        super.saveSettingsTo(settings);
        m_foregroundColor.saveSettingsTo(settings);
        m_backgroundColor.saveSettingsTo(settings);
    }

    @Override
    public void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
        super.loadSettingsFrom(settings);
        m_foregroundColor.loadSettingsFrom(settings);
        m_backgroundColor.loadSettingsFrom(settings);
    }

    @Override
    public void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
        super.validateSettings(settings);
        m_foregroundColor.validateSettings(settings);
        m_backgroundColor.validateSettings(settings);
    }

    @Override
    public void checkSettings(DataTableSpec inSpec) throws InvalidSettingsException {
        super.checkSettings(inSpec);

        // The column name comes from the inherited input-column model; its type must accept
        // StringValue, so an integer column, for example, is rejected when the node is configured
        // rather than during execution.
        int columnIndex = inSpec.findColumnIndex(getInputColumn().getStringValue());
        if (!inSpec.getColumnSpec(columnIndex).getType().isCompatible(StringValue.class)) {
            throw new InvalidSettingsException("Input column type must be String.");
        }
    }

}
