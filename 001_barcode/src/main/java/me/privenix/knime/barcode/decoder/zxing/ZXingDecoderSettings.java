/*
 * Extends the shared column setting with a boolean that tells the decoder whether to return every
 * code in an image as a list or a single code as a string. Each save, load and validate call
 * handles the parent's column model first and the boolean under its own key second. checkSettings
 * adds a column type check after the parent's name check.
 */
package me.privenix.knime.barcode.decoder.zxing;

import me.privenix.knime.barcode.BarcodeSettings;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.image.ImageValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;

public class ZXingDecoderSettings extends BarcodeSettings {

	public static final String MULTIPLE_CODES_CFG_KEY = "readMultipleCodes";
	/**
	 * With false the node runs in single-code mode and produces a plain string column.
	 */
	private static final boolean MULTIPLE_CODES_CFG_DEFAULT = false;

	/**
	 * Bound to the dialog's checkbox and read by the node model to choose the cell factory.
	 */
	private final SettingsModelBoolean m_multipleCodes = new SettingsModelBoolean(MULTIPLE_CODES_CFG_KEY, MULTIPLE_CODES_CFG_DEFAULT);

	public ZXingDecoderSettings() {
		super();
	}

	public SettingsModelBoolean getMultipleCodes() {
		return m_multipleCodes;
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {
		super.saveSettingsTo(settings);
		this.m_multipleCodes.saveSettingsTo(settings);
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		super.loadSettingsFrom(settings);
		this.m_multipleCodes.loadSettingsFrom(settings);
	}

	@Override
	public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		super.validateSettings(settings);
		this.m_multipleCodes.validateSettings(settings);
	}

	@Override
	public void checkSettings(DataTableSpec inSpec) throws InvalidSettingsException {
		// After this returns, the name is non-empty and present in inSpec, so the index found
		// below is non-negative.
		super.checkSettings(inSpec);

		// check type of input column
		int columnIndex = inSpec.findColumnIndex(this.getInputColumn().getStringValue());
		// isCompatible accepts any column type whose values implement ImageValue, and every other
		// type is rejected here. This is what lets the node model cast input cells to ImageValue.
		if (!inSpec.getColumnSpec(columnIndex).getType().isCompatible(ImageValue.class)) {
			throw new InvalidSettingsException("Input column type must be Image.");
		}
	}
}
