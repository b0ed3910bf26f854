/*
 * Builds the decoder node's settings dialog from two components bound to a new decoder settings
 * object. One is a column picker limited to image columns and the other is a checkbox for reading
 * several codes per image, both placed in one "Input:" group.
 */
package me.privenix.knime.barcode.decoder.zxing;

import org.knime.core.data.image.ImageValue;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "barcode" Node. Reads text from an image containing a barcode and returns a String.
 */
public class ZXingDecoderNodeDialog extends DefaultNodeSettingsPane {

	private ZXingDecoderSettings m_settings = new ZXingDecoderSettings();
	/**
	 * The 0 selects input port 0, whose table spec supplies the selectable columns;
	 * ImageValue.class limits the choices to image columns.
	 */
	private DialogComponentColumnNameSelection m_inputColumn = new DialogComponentColumnNameSelection(m_settings.getInputColumn(), "Column with barcodes", 0, ImageValue.class);
	private DialogComponentBoolean m_multipleCodes = new DialogComponentBoolean(m_settings.getMultipleCodes(), "Read multiple codes from image as list");

	protected ZXingDecoderNodeDialog() {
		super();
		createNewGroup("Input:");
		addDialogComponent(m_inputColumn);
		addDialogComponent(m_multipleCodes);
	}

}
