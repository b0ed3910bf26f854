/*
 * Holds the input column choice shared by the barcode node settings and moves it to and from a
 * node's settings store. checkSettings then tests the stored name against a concrete input table
 * spec. Subclasses add their own models and extend each of these calls.
 */
package me.privenix.knime.barcode;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * Common settings of the barcode nodes, holding the selected input column.
 */
public class BarcodeSettings {

	public static final String INPUT_COLUMN_CFG_KEY = "inputColumn";
	/**
	 * An empty default means no column is chosen yet, and checkSettings rejects it until the user
	 * picks one.
	 */
	public static final String INPUT_COLUMN_CFG_DEFAULT = "";

	/**
	 * Handed out by getInputColumn so dialog components can bind to this same model object.
	 */
	private final SettingsModelString m_inputColumn = new SettingsModelString(INPUT_COLUMN_CFG_KEY, INPUT_COLUMN_CFG_DEFAULT);

	public BarcodeSettings() {
	}

	public SettingsModelString getInputColumn() {
		return m_inputColumn;
	}

	public void saveSettingsTo(NodeSettingsWO settings) {
		m_inputColumn.saveSettingsTo(settings);
	}

	public void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		m_inputColumn.loadSettingsFrom(settings);
	}

	public void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
		m_inputColumn.validateSettings(settings);
	}

	/**
	 * Throws first when the name is null or empty, then when inSpec has no column of that name
	 * (findColumnIndex returns a negative index). Callers that run this first can rely on the
	 * column existing afterwards.
	 */
	public void checkSettings(DataTableSpec inSpec) throws InvalidSettingsException {
		if (this.getInputColumn().getStringValue() == null || this.getInputColumn().getStringValue().length() == 0) {
			throw new InvalidSettingsException("Input column is not specified.");
		}
		if (inSpec.findColumnIndex(this.getInputColumn().getStringValue()) < 0) {
			throw new InvalidSettingsException("The table contains no such column '" + this.getInputColumn().getStringValue() + "'.");
		}
	}

}
