/*
 * Runs the encoder node. It appends one PNG image column to the input table, holding for each row
 * the barcode of the selected string column's value. configure and execute share
 * createColumnRearranger, so the spec reported at configuration time matches the executed output,
 * and settings are checked against the input spec in both. Rows with a missing value get a missing
 * cell. A failed encoding also yields a missing cell and sets a warning. The settings persist
 * through ZXingEncoderSettings, and the node keeps no internal state.
 */
package me.privenix.knime.barcode.encoder.zxing;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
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
 * Node model of the ZXing barcode encoder node.
 * Appends a column with the encoded barcode image of the selected input column.
 */
public class ZXingEncoderNodeModel extends NodeModel {

	/**
	 * Receives per-row encoding failures at debug level.
	 */
	private static final NodeLogger logger = NodeLogger.getLogger(ZXingEncoderNodeModel.class);

	/**
	 * Filled by loadValidatedSettingsFrom and read for every row while encoding.
	 */
	private ZXingEncoderSettings m_settings = new ZXingEncoderSettings();

    /**
     * Constructor for the node model.
     */
    protected ZXingEncoderNodeModel() {
        // One input table and one output table.
        super(1 /* nr inports */, 1 /* nr outports */);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
    		// Builds the same rearranger as execute but uses only its spec; invalid settings throw
    		// here and stop configuration.
    		ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);
    		return new DataTableSpec[] { rearranger.createSpec() };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
    		ColumnRearranger rearranger = createColumnRearranger(inData[0].getDataTableSpec());
        // Keeps the input columns as they are and computes only the appended column. exec lets the
        // framework report progress and cancel.
        BufferedDataTable outTable = exec.createColumnRearrangeTable(inData[0], rearranger, exec);
        return new BufferedDataTable[]{outTable};
    }
    
    /**
     * Creates the rearranger that appends the encoded barcode column.
     */
	private ColumnRearranger createColumnRearranger(DataTableSpec inSpec) throws InvalidSettingsException {

		// Runs the superclass checks first, then rejects an empty format and non-positive sizes,
		// all before the column is looked up.
		m_settings.checkSettings(inSpec);
		
		String columnName = m_settings.getInputColumn().getStringValue();
		// Looked up once and captured by the cell factory for every row.
		final int columnIndex = inSpec.findColumnIndex(columnName);

		// Column "id" yields "id (encoded)"; if that name is already taken, getUniqueColumnName
		// adds a suffix so names stay distinct.
		String newColumnName = DataTableSpec.getUniqueColumnName(inSpec, columnName + " (encoded)");
		DataColumnSpec newColumnSpec = new DataColumnSpecCreator(newColumnName, PNGImageContent.TYPE).createSpec();

		ColumnRearranger rearranger = new ColumnRearranger(inSpec);
		// The false flag turns off concurrent processing, so rows are encoded one after another.
		rearranger.append(new SingleCellFactory(false, newColumnSpec) {
			@Override
			public DataCell getCell(DataRow row) {
				DataCell inputCell = row.getCell(columnIndex);
				// A missing input gives a missing output without attempting to encode or setting a
				// warning.
				if (inputCell.isMissing()) {
					return DataType.getMissingCell();
				}
				return getEncodedCell(inputCell);
			}
		});
		return rearranger;
	}

	/**
	 * Encodes the string value of the cell as PNG barcode image; returns a missing cell on failure.
	 */
	private DataCell getEncodedCell(DataCell inputCell) {
		try {
			// A cell that is not a StringValue throws ClassCastException, which the catch below
			// handles like any encoding error.
			String data = ((StringValue) inputCell).getStringValue();
			InputStream codeStream = new ZXingCode(data)
					.withFormat(BarcodeFormat.valueOf(m_settings.getFormat().getStringValue()))
					.withWidth(m_settings.getWidth().getIntValue()).withHeight(m_settings.getHeight().getIntValue())
					.withForegroundColor(m_settings.getForgroundColor().getColorValue())
					.withBackgroundColor(m_settings.getBackgroundColor().getColorValue()).fetchAsInputStream();
			// PNGImageContent reads the whole PNG stream before the cell is created.
			return new PNGImageContent(codeStream).toImageCell();
		} catch (Exception e) {
			logger.debug("error while encoding barcode", e);
			// Set for every failing row with the same text, so the node shows a single warning.
			setWarningMessage("Whoops. An error has occurred. The output contains missing cells.");
			return DataType.getMissingCell();
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Writes the column, color, format and size keys through the settings object.
    	m_settings.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
    	// By the NodeModel contract this runs only after validateSettings has accepted the same
    	// settings.
    	m_settings.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    	// Checks that every key can be read without changing the current m_settings.
    	m_settings.validateSettings(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }
}
