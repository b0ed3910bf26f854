/*
 * Builds the encoder node's configuration dialog: a column selector, format, size and color
 * controls bound to a ZXingEncoderSettings, and a live barcode preview. Each settings change, and
 * each load of settings, starts a background encoding. That encoding uses the first non-missing
 * value of the chosen column, or a fixed sample text when no table data is loaded. The result is
 * painted on the Swing event thread only if no newer request has started since. Settings enter
 * through either loadSettingsFrom overload and leave through saveSettingsTo, both of which
 * delegate to the dialog components. The preview reads the same models that those components edit.
 */
package me.privenix.knime.barcode.encoder.zxing;

import com.google.zxing.BarcodeFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.DataAwareNodeDialogPane;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColorChooser;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

public class ZXingEncoderNodeDialog extends DataAwareNodeDialogPane {

	/**
	 * Class-loader resource path of the image shown when the barcode cannot be encoded.
	 */
	private static final String PREVIEW_IMAGE = "src/resources/preview.png";
	/**
	 * Size of the preview panel; every preview image is scaled to it, whatever barcode width and
	 * height are set.
	 */
	private static final int PREVIEW_HEIGHT = 200;
	private static final int PREVIEW_WIDTH = 200;

	/**
	 * Field initializers run in textual order, so this must stay above the component fields that
	 * take their models from it. The components and createBarcode therefore share the same models.
	 */
	private ZXingEncoderSettings m_settings = new ZXingEncoderSettings();
	/**
	 * Set by both load overloads; updatePreview uses it to turn the selected column name into an
	 * index.
	 */
	private DataTableSpec m_spec;
	/**
	 * Null when the dialog was opened with specs only; the preview then encodes the sample text.
	 */
	private BufferedDataTable m_dataTable;

	/* View */

	private ImagePanel m_previewPanel;

	/** Counts the preview requests; a finished one paints its image only if it is the latest. */
	private final AtomicInteger m_previewRequests = new AtomicInteger();

	/* Input components */

	private DialogComponentColumnNameSelection m_inputColumn = new DialogComponentColumnNameSelection(
			m_settings.getInputColumn(), "Column with contents", 0, StringValue.class);

	/* Basic components */

	private DialogComponentStringSelection m_format = new DialogComponentStringSelection(m_settings.getFormat(),
			"Barcode format",
			Arrays.asList(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
					BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.CODABAR,
					BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC,
					BarcodeFormat.PDF_417).stream().map(t -> t.toString()).toArray(String[]::new));

	/**
	 * The component does not bound the value; widths of zero or below are rejected only later, by
	 * ZXingEncoderSettings.checkSettings.
	 */
	private DialogComponentNumber m_width = new DialogComponentNumber(m_settings.getWidth(), "Width in pixels",
			1 /* step size */, 5 /* component size */);

	private DialogComponentNumber m_height = new DialogComponentNumber(m_settings.getHeight(), "Height in pixels",
			1 /* step size */, 5 /* component size */);

	private DialogComponentColorChooser m_onPixelColor = new DialogComponentColorChooser(
			m_settings.getForgroundColor(), "Foreground", true);

	private DialogComponentColorChooser m_offPixelColor = new DialogComponentColorChooser(
			m_settings.getBackgroundColor(), "Background", true);

	/**
	 * Create new dialog pane for configuring the barcode encoder node.
	 */
	@SuppressWarnings("unchecked")
	protected ZXingEncoderNodeDialog() {
		// Column 0 holds Input in row 0 and Body in row 1, and column 1 holds Preview spanning
		// both rows. The constraint object is reused and mutated, so the order of the assignments
		// below matters.
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		// Equal weights let the panels share any extra space when the dialog is resized.
		gbc.weighty = 1;

		// Input

		JPanel panelInput = new JPanel(new GridBagLayout());
		panelInput.setBorder(BorderFactory.createTitledBorder("Input:"));
		GridBagConstraints gbcInput = new GridBagConstraints();

		gbcInput.fill = GridBagConstraints.BOTH;
		gbcInput.gridx = 0;
		gbcInput.gridy = 0;
		panelInput.add(m_inputColumn.getComponentPanel(), gbcInput);

		panel.add(panelInput, gbc);

		// Body

		JPanel panelBody = new JPanel(new GridBagLayout());
		panelBody.setBorder(BorderFactory.createTitledBorder("Body:"));
		GridBagConstraints gbcBody = new GridBagConstraints();

		gbcBody.fill = GridBagConstraints.BOTH;
		gbcBody.gridx = 0;
		gbcBody.gridy = 0;
		// The format selector spans both columns of row 0; width and height share row 1, and the
		// two colors share row 2.
		gbcBody.gridwidth = 2;
		panelBody.add(m_format.getComponentPanel(), gbcBody);

		gbcBody.gridx = 0;
		gbcBody.gridy = 1;
		// Reset to one column, otherwise every later component would also span two columns.
		gbcBody.gridwidth = 1;
		panelBody.add(m_width.getComponentPanel(), gbcBody);

		gbcBody.gridx = 1;
		gbcBody.gridy = 1;
		panelBody.add(m_height.getComponentPanel(), gbcBody);

		gbcBody.gridx = 0;
		gbcBody.gridy = 2;
		panelBody.add(m_onPixelColor.getComponentPanel(), gbcBody);

		gbcBody.gridx = 1;
		gbcBody.gridy = 2;
		panelBody.add(m_offPixelColor.getComponentPanel(), gbcBody);

		gbc.gridx = 0;
		gbc.gridy = 1;
		panel.add(panelBody, gbc);

		// Preview

		JPanel panelPreview = new JPanel(new GridBagLayout());
		panelPreview.setBorder(BorderFactory.createTitledBorder("Preview:"));
		GridBagConstraints gbcPreview = new GridBagConstraints();

		gbcPreview.fill = GridBagConstraints.BOTH;
		gbcPreview.gridx = 0;
		gbcPreview.gridy = 0;

		m_previewPanel = new ImagePanel();
		m_previewPanel.setPreferredSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
		panelPreview.add(m_previewPanel, gbcPreview);

		gbc.gridx = 1;
		gbc.gridy = 0;
		// Set last because gbc is reused; the preview spans the Input and Body rows.
		gbc.gridheight = 2;
		panel.add(panelPreview, gbc);

		addTab("Options", panel);

		// add listener

		m_inputColumn.getModel().addChangeListener(e -> updatePreview(m_inputColumn.getModel()));
		// Every listener passes the column model, because each preview needs the current column
		// name whatever setting changed.
		m_format.getModel().addChangeListener(e -> updatePreview(m_inputColumn.getModel()));
		m_width.getModel().addChangeListener(e -> updatePreview(m_inputColumn.getModel()));
		m_height.getModel().addChangeListener(e -> updatePreview(m_inputColumn.getModel()));
		m_onPixelColor.getModel().addChangeListener(e -> updatePreview(m_inputColumn.getModel()));
		m_offPixelColor.getModel().addChangeListener(e -> updatePreview(m_inputColumn.getModel()));
	}

	/**
	 * Encodes off the calling thread, then hands the image to the Swing event thread for painting.
	 * Overlapping calls may finish in any order, so only the image of the latest call is painted.
	 */
	private void updatePreview(SettingsModel inputColumnModel) {
		// Numbers this request; later calls raise the counter. For example, if calls 1 and 2
		// overlap and call 1 finishes last, it sees 2 and returns without painting.
		final int request = m_previewRequests.incrementAndGet();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Used when no table is loaded or every value in the column is missing.
				String data = "exampleText";

				if (m_dataTable != null) {
					for (DataRow row : m_dataTable) {
						// The index is looked up from the current selection for each row. The loop
						// stops at the first non-missing cell, so it scans the whole table only
						// when every value is missing.
						DataCell cell = row.getCell(
								m_spec.findColumnIndex(((SettingsModelString) inputColumnModel).getStringValue()));

						if (!cell.isMissing()) {
							// This cast relies on the column selector offering only StringValue
							// columns.
							data = ((StringValue) cell).getStringValue();
							break;
						}
					}
				}

				// Encoding happens on this worker thread so the Swing thread stays responsive.
				final BufferedImage image = createBarcode(data);
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Drops the result if a newer request has started, so a slow earlier
						// encoding cannot overwrite a newer preview.
						if (request != m_previewRequests.get()) {
							return;
						}
						m_previewPanel.setImage(image);
						// setImage does not repaint anything, so the surrounding preview area is
						// repainted here.
						m_previewPanel.getParent().repaint();
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the current setting models for each call. Any exception from the encoding, such as
	 * data invalid for the format, a non-positive size or an unknown format name, switches to the
	 * bundled preview image. If reading that image throws IOException, a plain white image of
	 * preview size is returned instead.
	 */
	private BufferedImage createBarcode(String data) {
		try {
			// BarcodeFormat.valueOf throws IllegalArgumentException for an unknown name, which the
			// catch below handles.
			return new ZXingCode(data)
					.withFormat(BarcodeFormat.valueOf(m_settings.getFormat().getStringValue()))
					.withWidth(m_settings.getWidth().getIntValue()).withHeight(m_settings.getHeight().getIntValue())
					.withForegroundColor(m_settings.getForgroundColor().getColorValue())
					.withBackgroundColor(m_settings.getBackgroundColor().getColorValue()).fetchAsBufferedImage();
		} catch (Exception e) {
			try {
				return ImageIO
						.read(ZXingEncoderNodeDialog.class.getClassLoader().getResource(PREVIEW_IMAGE));
			} catch (IOException e1) {
				// fall back to a plain white image
				BufferedImage image = new BufferedImage(PREVIEW_WIDTH, PREVIEW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
				// A TYPE_INT_ARGB image is backed by a DataBufferInt, so this cast holds and
				// filling the array writes the ARGB pixels directly.
				int[] content = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
				Arrays.fill(content, Color.WHITE.getRGB());
				return image;
			}
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Each component writes its own model under that model's key.
		m_inputColumn.saveSettingsTo(settings);
		m_format.saveSettingsTo(settings);
		m_width.saveSettingsTo(settings);
		m_height.saveSettingsTo(settings);
		m_onPixelColor.saveSettingsTo(settings);
		m_offPixelColor.saveSettingsTo(settings);
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
		// Cleared so the preview does not read rows from a table of an earlier opening, since only
		// specs are available here.
		m_dataTable = null;

		// The first port's spec, which updatePreview uses to find the selected column.
		m_spec = (DataTableSpec) specs[0];
		m_inputColumn.loadSettingsFrom(settings, specs);
		m_format.loadSettingsFrom(settings, specs);
		m_width.loadSettingsFrom(settings, specs);
		m_height.loadSettingsFrom(settings, specs);
		m_onPixelColor.loadSettingsFrom(settings, specs);
		m_offPixelColor.loadSettingsFrom(settings, specs);

		// Draws an initial preview so one appears before the user changes anything.
		updatePreview(m_inputColumn.getModel());
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObject[] input) throws NotConfigurableException {
		// The data-aware overload receives the input table, so the preview can encode its first
		// value. A spec array is built from it for the components.
		m_dataTable = (BufferedDataTable) input[0];
		m_spec = m_dataTable.getDataTableSpec();
		DataTableSpec[] specs = new DataTableSpec[] { m_spec };

		m_inputColumn.loadSettingsFrom(settings, specs);
		m_format.loadSettingsFrom(settings, specs);
		m_width.loadSettingsFrom(settings, specs);
		m_height.loadSettingsFrom(settings, specs);
		m_onPixelColor.loadSettingsFrom(settings, specs);
		m_offPixelColor.loadSettingsFrom(settings, specs);

		updatePreview(m_inputColumn.getModel());
	}

	/**
	 * Holds a scaled copy of the latest preview and draws it at the top-left corner; it draws
	 * nothing until the first image arrives.
	 */
	public class ImagePanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private Image image;

		public void setImage(Image image) {
			// Both target sizes are positive, so the aspect ratio is not kept. A 400 by 100
			// barcode is drawn stretched to 200 by 200.
			this.image = image.getScaledInstance(PREVIEW_WIDTH, PREVIEW_HEIGHT, Image.SCALE_FAST);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// The image stays null until the first preview request completes.
			if (image != null) {
				g.drawImage(image, 0, 0, this);
			}
		}
	}
}
