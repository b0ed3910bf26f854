/*
 * Appends to each input row a PNG image column holding a QR code that is fetched from a remote
 * service for the text in one chosen string column. configure and execute build the same
 * ColumnRearranger from the shared settings object, so the declared output spec matches the
 * produced table. execute also refuses to run unless an API key is stored in the plug-in
 * preferences. Each non-missing cell becomes one request styled by the current settings, and a
 * failing row yields a missing cell plus a node warning instead of stopping the run.
 */
package me.privenix.knime.barcode.encoder.codemonkey;

import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import me.privenix.knime.barcode.Activator;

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

public class QRCodeMonkeyEncoderNodeModel extends NodeModel {

    /** the logger instance. */
    private static final NodeLogger logger =
            NodeLogger.getLogger(QRCodeMonkeyEncoderNodeModel.class);

    /**
     * Single settings instance used by every step: load and save go through it, and
     * createColumnRearranger and getEncodedCell read its current values. Settings loaded by
     * loadValidatedSettingsFrom therefore take effect on the next configure or execute.
     */
    private QRCodeMonkeyEncoderSettings m_settings = new QRCodeMonkeyEncoderSettings();

    /**
     * Constructor for the node model.
     */
    protected QRCodeMonkeyEncoderNodeModel() {
        // One input table and one output table, which is the input with the image column appended.
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // The rearranger is built here only to derive the output spec. Its settings check throws
        // InvalidSettingsException, so bad settings are reported before execution, and no request
        // is sent during configure.
        ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);
        return new DataTableSpec[] {rearranger.createSpec()};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        // The key is checked only here and not in configure, so a node without a key configures
        // fine and fails only when executed. getEncodedCell reads the key again for each row.
        if (Activator.getDefault().getPreferenceStore().getString("qrcodeMonkeyApiKey").isEmpty()) {
            logger.debug("api key is not specified");
            throw new InvalidSettingsException("No API key specified. Please obtain an API key and enter it on the Barcode Nodes preference page.");
        }
        // The rearranger is rebuilt from the actual input spec. It keeps all input columns and
        // appends one, and its cell factory is called row by row while the table is created.
        ColumnRearranger rearranger = createColumnRearranger(inData[0].getDataTableSpec());
        BufferedDataTable outTable = exec.createColumnRearrangeTable(inData[0], rearranger, exec);
        return new BufferedDataTable[]{outTable};
    }



    /**
     * Implements the {@link SingleCellFactory} to create and append the new column to the input table.
     *
     * @param inSpec - the {@link DataTableSpec} of the input {@link BufferedDataTable}
     */
    private ColumnRearranger createColumnRearranger(DataTableSpec inSpec) throws InvalidSettingsException {
        m_settings.checkSettings(inSpec);
        String columnName = m_settings.getInputColumn().getStringValue();
        final int columnIndex = inSpec.findColumnIndex(columnName);
        // Example: for input column "text" the new column is "text (encoded)". If the input
        // already has that name, getUniqueColumnName picks a different, unused name.
        String newColumnName = DataTableSpec.getUniqueColumnName(inSpec, columnName + " (encoded)");
        DataColumnSpec newColumnSpec = new DataColumnSpecCreator(newColumnName, PNGImageContent.TYPE).createSpec();
        ColumnRearranger rearranger = new ColumnRearranger(inSpec);
        @SuppressWarnings("serial")
        SingleCellFactory factory = new SingleCellFactory(false, newColumnSpec) {
            @Override
            public DataCell getCell(DataRow row) {
                DataCell inputCell = row.getCell(columnIndex);
                // A missing input gives a missing output cell without contacting the service.
                if (inputCell.isMissing())
                    return DataType.getMissingCell();
                else
                    return getEncodedCell(inputCell);
            }
        };
        rearranger.append(factory);
        return rearranger;
    }

    /**
     * Builds one styled request from the current settings and returns the response as a PNG image
     * cell. asEnumValue maps the type labels from the settings back to enum values. No exception
     * escapes: each handler logs at debug level, sets a warning and returns a missing cell. Each
     * later failure replaces the warning, so only the last message stays visible.
     */
    private DataCell getEncodedCell(DataCell inputCell) {
        try {
            String apiKey = Activator.getDefault().getPreferenceStore().getString("qrcodeMonkeyApiKey");
            // The cast assumes the cell implements StringValue. If it does not, the
            // ClassCastException ends in the last handler.
            String data = ((StringValue)inputCell).getStringValue();
            QRCodeMonkeyCode code = new QRCodeMonkeyCode(apiKey, data)
                .withBodyType(QRCodeMonkeyCode.BodyType.asEnumValue(m_settings.getBodyType().getStringValue()))
                .withForegroundColor(m_settings.getForgroundColor().getColorValue())
                .withBackgroundColor(m_settings.getBackgroundColor().getColorValue())
                .withEyeFrameType(QRCodeMonkeyCode.EyeFrameType.asEnumValue(m_settings.getEyeFrameType().getStringValue()))
                .withEye1Color(m_settings.getEyeFrame1Color().getColorValue())
                .withEye2Color(m_settings.getEyeFrame2Color().getColorValue())
                .withEye3Color(m_settings.getEyeFrame3Color().getColorValue())
                .withEyeBallType(QRCodeMonkeyCode.EyeBallType.asEnumValue(m_settings.getEyeBallType().getStringValue()))
                .withEyeBall1Color(m_settings.getEyeBall1Color().getColorValue())
                .withEyeBall2Color(m_settings.getEyeBall2Color().getColorValue())
                .withEyeBall3Color(m_settings.getEyeBall3Color().getColorValue())
                .withLogoType(QRCodeMonkeyCode.LogoType.asEnumValue(m_settings.getLogoType().getStringValue()))
                .withLogoPath(m_settings.getLogoPath().getStringValue())
                .withSize(m_settings.getSize().getIntValue());
            return new PNGImageContent(code.fetchAsInputStream()).toImageCell();
        } catch (IllegalStateException e) {
            // An IllegalStateException is treated as an error reply from the service, and its
            // message is passed on to the user.
            logger.debug("error while requesting QR code", e);
            setWarningMessage("QRCode Monkey responded with an error: " + e.getMessage());
            return DataType.getMissingCell();
        } catch (UnirestException e) {
            // A UnirestException is treated as a connection problem, so the warning gives no
            // details.
            logger.debug("error while communicating with the remote server", e);
            setWarningMessage("QRCode Monkey doesn't seem to be reachable at the moment. Please try again later.");
            return DataType.getMissingCell();
        } catch (Exception e) {
            logger.debug("error while requesting QR code", e);
            setWarningMessage("Whoops. An error has occurred. The output contains missing cells.");
            return DataType.getMissingCell();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        m_settings.saveSettingsTo(settings);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        m_settings.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        m_settings.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

}
