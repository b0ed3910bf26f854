/*
 * Extends the shared encoder settings with barcode format, width and height models, each stored
 * under its own key, with a 200 by 200 QR code as the default. Save, load and validate each run
 * the superclass step first and then handle the three added models. checkSettings adds the range
 * checks that the node model applies on configure and execute.
 */
package me.privenix.knime.barcode.encoder.zxing;

import com.google.zxing.BarcodeFormat;

import me.privenix.knime.barcode.encoder.BarcodeEncoderSettings;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class ZXingEncoderSettings extends BarcodeEncoderSettings {

	/**
	 * These keys name the values in saved node settings. Loading throws InvalidSettingsException
	 * when a key is absent, so renaming one breaks settings saved earlier.
	 */
	private static final String BARCODE_FORMAT_CFG_KEY = "barcodeFormat";
	private static final String BARCODE_WIDTH_CFG_KEY = "barcodeWidth";
	private static final String BARCODE_HEIGHT_CFG_KEY = "barcodeHeight";

	/**
	 * The format is stored as the enum constant's name, because the model and dialog convert it
	 * back with BarcodeFormat.valueOf.
	 */
	private static final String BARCODE_FORMAT_CFG_DEFAULT = BarcodeFormat.QR_CODE.toString();
	private static final int BARCODE_WIDTH_CFG_DEFAULT = 200;
	private static final int BARCODE_HEIGHT_CFG_DEFAULT = 200;

	/**
	 * The getters hand out these same instances, and the dialog binds its components to them, so
	 * edits change these models directly.
	 */
	private final SettingsModelString m_format = new SettingsModelString(BARCODE_FORMAT_CFG_KEY,
			BARCODE_FORMAT_CFG_DEFAULT);
	private final SettingsModelInteger m_width = new SettingsModelInteger(BARCODE_WIDTH_CFG_KEY,
			BARCODE_WIDTH_CFG_DEFAULT);
	private final SettingsModelInteger m_height = new SettingsModelInteger(BARCODE_HEIGHT_CFG_KEY,
			BARCODE_HEIGHT_CFG_DEFAULT);

	/**
	 * @return format
	 */
	public SettingsModelString getFormat() {
		return m_format;
	}

	/**
	 * @return the width
	 */
	public SettingsModelInteger getWidth() {
		return m_width;
	}

	/**
	 * @return the height
	 */
	public SettingsModelInteger getHeight() {
		return m_height;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {
		super.saveSettingsTo(settings);

		m_format.saveSettingsTo(settings);
		m_width.saveSettingsTo(settings);
		m_height.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Loading stops at the first unreadable key; models loaded before it keep their new
		// values.
		super.loadSettingsFrom(settings);

		m_format.loadSettingsFrom(settings);
		m_width.loadSettingsFrom(settings);
		m_height.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		super.validateSettings(settings);

		// Checks only that each value can be read; the range rules live in checkSettings.
		m_format.validateSettings(settings);
		m_width.validateSettings(settings);
		m_height.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkSettings(DataTableSpec inSpec) throws InvalidSettingsException {
		super.checkSettings(inSpec);

		// Only presence is checked here; the name is converted to a BarcodeFormat for each row in
		// the node model.
		if (getFormat().getStringValue() == null || getFormat().getStringValue().length() == 0) {
			throw new InvalidSettingsException("Barcode type is not specified.");
		}

		// Zero or negative sizes are rejected; a width of 0 throws before any row is encoded.
		if (getWidth().getIntValue() <= 0) {
			throw new InvalidSettingsException("Width has to be greater 0.");
		}

		if (getHeight().getIntValue() <= 0) {
			throw new InvalidSettingsException("Height has to be greater 0.");
		}
	}
}
