/*
 * Decodes barcodes from an image column and appends the decoded text as a new column while keeping
 * every input column. configure and execute both build the same ColumnRearranger from the current
 * settings, so the spec announced before execution matches the table produced. The multiple-codes
 * setting chooses between a string column holding one code and a list-of-strings column holding
 * every code found. Non-PNG images and images without a readable code become missing cells and are
 * counted in m_nrInvalids. execute resets that counter before processing and reads it afterwards
 * to set a warning.
 */
package me.privenix.knime.barcode.decoder.zxing;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.collection.CollectionCellFactory;
import org.knime.core.data.collection.ListCell;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.ImageValue;
import org.knime.core.data.image.png.PNGImageContent;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * <code>NodeModel</code> for the "barcode" Node. Reads text from an image
 * containing a barcode and returns a String.
 */
public class ZXingDecoderNodeModel extends NodeModel {

	/** The logger instance. */
	private static final NodeLogger logger = NodeLogger.getLogger(ZXingDecoderNodeModel.class);

	/**
	 * Filled by loadValidatedSettingsFrom and read again on every configure and execute.
	 */
	private ZXingDecoderSettings m_settings = new ZXingDecoderSettings();
	/**
	 * Rows of the latest execute whose image could not be decoded; incremented inside the cell
	 * factories' getCell. Missing input cells are not counted.
	 */
	private int m_nrInvalids = 0;

	/**
	 * Constructor for the node model.
	 */
	protected ZXingDecoderNodeModel() {
		// One input table port and one output table port.
		super(1, 1);
	}

	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// The rearranger is built here only for its spec. checkSettings inside it throws
		// InvalidSettingsException, so a wrong column is reported before execution.
		ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);
		return new DataTableSpec[] { rearranger.createSpec() };
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		ColumnRearranger rearranger = createColumnRearranger(inData[0].getDataTableSpec());

		// Reset before the table is built because getCell increments the counter while
		// createColumnRearrangeTable computes each row. Without the reset, failures from an
		// earlier run would raise the warning again.
		m_nrInvalids = 0;
		BufferedDataTable outTable = exec.createColumnRearrangeTable(inData[0], rearranger, exec);
		if (m_nrInvalids > 0) {
			this.setWarningMessage("Some barcodes could not be decoded. The output contains missing values.");
		}

		return new BufferedDataTable[] { outTable };
	}

	private ColumnRearranger createColumnRearranger(DataTableSpec inSpec) throws InvalidSettingsException {
		this.m_settings.checkSettings(inSpec);

		// get the column index of the input column
		String columnName = m_settings.getInputColumn().getStringValue();
		// Non-negative here, since checkSettings already confirmed that the column exists.
		final int columnIndex = inSpec.findColumnIndex(columnName);

		// name of the output column
		String newColumnName = DataTableSpec.getUniqueColumnName(inSpec, columnName + " (decoded)");

		// For a column "Image" the new column is "Image (decoded)", altered by getUniqueColumnName
		// if that name is already taken. Both branches append exactly one column with this name.
		if (m_settings.getMultipleCodes().getBooleanValue()) {
			return createMultiCodeColumnRearranger(inSpec, columnIndex, newColumnName);
		} else {
			return createSingleCodeColumnRearranger(inSpec, columnIndex, newColumnName);
		}
	}

	/**
	 * Appends a string column holding the text of one decoded code per row.
	 */
	private ColumnRearranger createSingleCodeColumnRearranger(DataTableSpec inSpec, int barcodeColumnIndex, String newColumnName) throws InvalidSettingsException {
		ColumnRearranger rearranger = new ColumnRearranger(inSpec);
		DataColumnSpec newColSpec = new DataColumnSpecCreator(newColumnName, StringCell.TYPE).createSpec();

		// The false argument asks KNIME not to compute rows concurrently, so getCell runs for one
		// row at a time and the m_nrInvalids increments do not overlap.
		rearranger.append(new SingleCellFactory(false, newColSpec) {

			@Override
			public DataCell getCell(DataRow row) {
				try {
					DataCell inputCell = row.getCell(barcodeColumnIndex);
					// A missing image yields a missing result without counting as a decoding
					// failure.
					if (inputCell.isMissing()) {
						return DataType.getMissingCell();
					}
					// The cast holds because the settings check requires a column compatible with
					// ImageValue.
					ImageValue imageValue = (ImageValue) inputCell;
					// Only PNG images are decoded; other image types, such as SVG, give a missing cell.
					if (!(imageValue.getImageContent() instanceof PNGImageContent)) {
						m_nrInvalids++;
						return DataType.getMissingCell();
					}
					PNGImageContent imageContents = (PNGImageContent) imageValue.getImageContent();
					BufferedImage image = (BufferedImage) imageContents.getImage();
					// The luminance source turns the image into grey levels, and HybridBinarizer
					// turns those into the black-and-white bitmap that ZXing readers work on.
					BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
					// MultiFormatReader tries the formats it supports and returns the first code
					// it finds. If none is found it throws NotFoundException, which is handled
					// below.
					Result barcodeResult = new MultiFormatReader().decode(bmp);
					return new StringCell(barcodeResult.getText());
				} catch (NotFoundException e) {
					// ignore and leave cell missing
					logger.debug("could not decode barcode", e);
					// Counted so that execute sets its warning once all rows are done.
					m_nrInvalids++;
					return DataType.getMissingCell();
				}
			}
		});

		return rearranger;
	}

	/**
	 * Same checks as the single-code factory, but the result is a list cell holding every code
	 * found in the image.
	 */
	private ColumnRearranger createMultiCodeColumnRearranger(final DataTableSpec inSpec, final int barcodeColumnIndex, final String newColumnName) throws InvalidSettingsException {

		ColumnRearranger rearranger = new ColumnRearranger(inSpec);
		// The column type is a list collection of string cells, not a plain string.
		DataColumnSpec newColSpec = new DataColumnSpecCreator(newColumnName, ListCell.getCollectionType(StringCell.TYPE)).createSpec();

		rearranger.append(new SingleCellFactory(false, newColSpec) {

			@Override
			public DataCell getCell(DataRow row) {
				try {
					DataCell inputCell = row.getCell(barcodeColumnIndex);
					if (inputCell.isMissing()) {
						return DataType.getMissingCell();
					}
					ImageValue imageValue = (ImageValue) inputCell;
					if (!(imageValue.getImageContent() instanceof PNGImageContent)) {
						m_nrInvalids++;
						return DataType.getMissingCell();
					}
					PNGImageContent imageContents = (PNGImageContent) imageValue.getImageContent();
					BufferedImage image = (BufferedImage) imageContents.getImage();
					BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
					// Wraps the single-code reader so that it collects every code it can find in
					// the bitmap. When it finds none at all it throws NotFoundException, which is
					// handled like the single-code case.
					GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
					Result[] barcodeResults = reader.decodeMultiple(bmp);
					// Two codes reading "A" and "B" become a list cell [A, B], in the order the
					// reader returned them.
					List<StringCell> cellList = Arrays.stream(barcodeResults).map(Result::getText).map(StringCell::new).collect(Collectors.toList());

					return CollectionCellFactory.createListCell(cellList);
				} catch (NotFoundException e) {
					// ignore and leave cell missing
					logger.debug("could not decode barcode", e);
					m_nrInvalids++;
					return DataType.getMissingCell();
				}
			}
		});

		return rearranger;
	}

	/**
	 * There is nothing to clear here, since m_nrInvalids is reset at the start of execute instead.
	 */
	@Override
	protected void reset() {
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		m_settings.saveSettingsTo(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// KNIME calls validateSettings before this method, so the keys read here are already known
		// to be present.
		m_settings.loadSettingsFrom(settings);
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_settings.validateSettings(settings);
	}

	/**
	 * The node keeps no state beyond its settings, so there is nothing to restore.
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}
}
