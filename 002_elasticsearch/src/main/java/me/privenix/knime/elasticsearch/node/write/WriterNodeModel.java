/*
 * Writes each row of the input table as one document into Elasticsearch and outputs the input
 * rows, optionally with five result columns appended. Index, type and route come from an upstream
 * search spec when it sets them, otherwise from the settings. Per-row columns may override index
 * and type, and the connection comes from the optional port or from the settings. configure and
 * execute both derive the output spec through createDataTableSpec, and both createRow variants
 * must fill cells in that same column order. Rows that cannot be written stay in the output marked
 * as skipped, unless fail on error aborts the run.
 */
package me.privenix.knime.elasticsearch.node.write;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.node.IConnectionSettings;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.util.LicenseChecker;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.index.IndexResponse;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.append.AppendedColumnRow;
import org.knime.core.data.def.LongCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of Writer. Writes data into an Elasticsearch
 * Index.
 *
 */
public class WriterNodeModel extends AbstractNodeModel<WriterSettings> {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(WriterNodeModel.class);

    /**
     * Names of the appended result columns, in the order createDataTableSpec adds them and
     * createRow fills them.
     */
    private static final String ES_FIELD_INDEX = "_index";
    private static final String ES_FIELD_TYPE = "_type";
    private static final String ES_FIELD_ID = "_id";
    private static final String ES_FIELD_VERSION = "_version";
    private static final String ES_FIELD_RESULT = "_result";

    /**
     * Constructor for the node model.
     */
    protected WriterNodeModel() {
        // Port 0 is the optional connection and port 1 the data table; execute and
        // WriterSettings.validate both take the table from position 1.
        super(
        		new PortType[]{ConnectionPortObject.TYPE_OPTIONAL, BufferedDataTable.TYPE},
        		new PortType[]{BufferedDataTable.TYPE},
        		new WriterSettings());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final PortObject[] inData,
            final ExecutionContext exec) throws Exception {

        LicenseChecker.getLicense();

        final BufferedDataTable inRows = (BufferedDataTable) inData[1];

        exec.setProgress("Preparing write operation\u2026");

        final DataTableSpec inTableSpec = inRows.getSpec();
        // findColumnIndex gives -1 for a name not in the table, including the empty default, so -1
        // below means no per-row column and the defaults apply.
        String idColumn = getSettings().getIdColumn().getStringValue();
        final int idIdx = inTableSpec.findColumnIndex(idColumn);

        String indexColumn = getSettings().getIndexColumn().getStringValue();
        final int indexIdx = inTableSpec.findColumnIndex(indexColumn);

        String typeColumn = getSettings().getTypeColumn().getStringValue();
        final int typeIdx = inTableSpec.findColumnIndex(typeColumn);

        String documentColumn = getSettings().getDocumentColumn().getStringValue();
        final int documentIdx = inTableSpec.findColumnIndex(documentColumn);

        // When the upstream search leaves a value null, the setting is used. For example, a search
        // that sets only the index keeps the configured type and route.
        Search search = KnimeHelper.getSearch(inData).orElse(new Search.Builder().build());
        final String defaultIndex = search.getIndex() != null ? search.getIndex() : getSettings().getIndex().getStringValue();
        final String defaultType = search.getType() != null ? search.getType() : getSettings().getType().getStringValue();
        final String route = search.getRoute() != null ? search.getRoute() : getSettings().getRoute().getStringValue();

        // The connection follows the same order: a connection port object wins over the protocol,
        // host and port settings.
        final Connection connection =
                KnimeHelper.getConnection(inData)
                        .orElse(new Connection
                                .Builder(getSettings())
                                .build());

        long countSkipped = 0;

        // the single output table: the input rows, optionally with result columns appended
        final BufferedDataContainer container = exec.createDataContainer(createDataTableSpec(inRows.getSpec()));
        // try-with-resources closes the client both when the loop finishes and when it throws.
        try (ElasticsearchClient client = connection.createClient(getCredentialsProvider())) {
            // write each input row as a document; rows that cannot be written are marked as skipped
            final long numInRows = inRows.size();
            long currentRow = 0;
            for (final DataRow inRow : inRows) {
                DataCell documentCell = inRow.getCell(documentIdx);
                // Skipped rows are still copied to the output, so each input row is added exactly
                // once unless execution aborts.
                if(documentCell.isMissing()) {
                    LOGGER.warnWithFormat("Skipping %s: Row does not provide valid content.", inRow.getKey());
                    container.addRowToTable(createRow(inRow));
                    countSkipped++;
                    continue;
                }

                // set id
                String id = null;
                // With no id column, id stays null and is passed that way to performIndexRequest.
                // If an id column is selected, a missing id always skips the row; there is no
                // fallback.
                if(idIdx > -1) {
                    DataCell idCell = inRow.getCell(idIdx);
                    if(idCell.isMissing()) {
                        LOGGER.warnWithFormat("Skipping %s: Row does not provide an id.", inRow.getKey());
                        container.addRowToTable(createRow(inRow));
                        countSkipped++;
                        continue;
                    }
                    // The dialog filters on StringValue, so any StringValue implementation is read.
                    id = ((StringValue) idCell).getStringValue();
                }


                // set index
                String index = defaultIndex;
                if(indexIdx > -1) {
                    DataCell indexCell = inRow.getCell(indexIdx);
                    if(indexCell.isMissing()) {
                        // A missing index cell falls back to the default index. The row is skipped
                        // only when that default is blank, for example "  ", which trims to empty.
                        // When no index column is chosen, a blank default is not checked here
                        // because validate already rejects it at configure time.
                        if(StringUtils.nullOrEmpty(index.trim())) {
                            LOGGER.warnWithFormat("Skipping %s: Row does not provide an index and no default index set.", inRow.getKey());
                            container.addRowToTable(createRow(inRow));
                            countSkipped++;
                            continue;
                        } else {
                            LOGGER.infoWithFormat("Processing %s: Row does not provide an index. Using default index %s instead.", inRow.getKey(), index);
                        }
                    } else {
                        index = ((StringValue) indexCell).getStringValue();
                    }
                }

                // set type
                String type = defaultType;
                if(typeIdx > -1) {
                    DataCell typeCell = inRow.getCell(typeIdx);
                    if(typeCell.isMissing()) {
                        // The same fallback applies to type: a missing type cell uses the default
                        // type and skips the row only if that default is blank.
                        if(StringUtils.nullOrEmpty(type.trim())) {
                            LOGGER.warnWithFormat("Skipping %s: Row does not provide a type.", inRow.getKey());
                            container.addRowToTable(createRow(inRow));
                            countSkipped++;
                            continue;
                        } else {
                            LOGGER.infoWithFormat("Processing %s: Row does not provide a type. Using default type %s instead.", inRow.getKey(), type);
                        }
                    } else {
                        type = ((StringValue) typeCell).getStringValue();
                    }
                }

                // write document
                try {
                    String document = ((StringValue) documentCell).getStringValue();
                    // One index request is sent per row, with the resolved index, type, shared
                    // route and id.
                    IndexResponse response = client.performIndexRequest(index, type, route, id, document);
                    container.addRowToTable(createRow(inRow, response));
                } catch(ElasticsearchException esException) {
                    // Elasticsearch errors are logged with their detailed message and other
                    // failures with their plain message; both then go through passOrThrow.
                    LOGGER.errorWithFormat("Skipping %s: Received an error: %s", inRow.getKey(), esException.getDetailedMessage());
                    passOrThrow(esException);
                    container.addRowToTable(createRow(inRow));
                    countSkipped++;
                } catch(Exception exception) {
                    LOGGER.errorWithFormat("Skipping %s: Received an error: %s", inRow.getKey(), exception.getMessage());
                    passOrThrow(exception);
                    container.addRowToTable(createRow(inRow));
                    countSkipped++;
                }

                // Rows skipped via continue never reach this point, so they neither check for
                // cancellation nor advance currentRow. With 4 rows all written, progress runs from
                // 0/4 with "Writing document #1" to 3/4 with "#4": the post-increment uses the old
                // value for the fraction and the new value for the label.
                exec.checkCanceled();
                exec.setProgress(
                        (double) currentRow++ / (double) numInRows,
                        "Writing document #" + currentRow);
            }

            if (countSkipped > 0) {
                // Counts every skipped row, whether it was skipped for missing content, id, index
                // or type, or for a write error tolerated by passOrThrow.
                setWarningMessage(countSkipped + " documents could not be written. Please check the logs.");
            }

            // The container is closed only on the success path, and the table is read from it
            // after closing.
            container.close();

            return new BufferedDataTable[]{container.getTable()};
        } catch (Exception ex) {
            // Reached by fail-on-error aborts, by cancellation and by client creation failures;
            // the exception is logged and rethrown unchanged.
            LOGGER.errorWithFormat("Error writing documents: %s", ex.getMessage());
            throw ex;
        }
    }

    /**
     * With fail on error off, this returns normally and the caller records the row as skipped.
     * With it on, the original exception is rethrown, which ends the loop.
     */
    private void passOrThrow(Exception e) throws Exception {
        if(getSettings().getFailOnError().getBooleanValue()) {
            LOGGER.error("Aborting execution: Fail on error enabled.");
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure( final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // validate throws before any spec is produced. The output spec comes from the same method
        // execute uses, so the configured and actual specs agree.
        getSettings().validate(inSpecs);
        return new PortObjectSpec[]{createDataTableSpec((DataTableSpec)inSpecs[1])};
    }

    /**
     * Example: an input table that already has "_id" gets the columns _index, _type, _id_dup,
     * _version and _result. Only the input names are checked against.
     */
    private DataTableSpec createDataTableSpec(DataTableSpec inSpec) {
        // easy route: do not append result columns.
        if (!getSettings().getAppendResultColumns().getBooleanValue()) {
            // Without result columns, the output spec is the input spec itself.
            return inSpec;
        }

        DataTableSpec resultSpec = new DataTableSpec(
                new DataColumnSpecCreator(ES_FIELD_INDEX, StringCell.TYPE).createSpec(),
                new DataColumnSpecCreator(ES_FIELD_TYPE, StringCell.TYPE).createSpec(),
                new DataColumnSpecCreator(ES_FIELD_ID, StringCell.TYPE).createSpec(),
                new DataColumnSpecCreator(ES_FIELD_VERSION, LongCell.TYPE).createSpec(),
                new DataColumnSpecCreator(ES_FIELD_RESULT, StringCell.TYPE).createSpec());

        DataColumnSpec[] resultCols = new DataColumnSpec[resultSpec.getNumColumns()];
        for (int i = 0; i < resultSpec.getNumColumns(); i++) {
            DataColumnSpec col = resultSpec.getColumnSpec(i);
            String name = inSpec.containsName(col.getName()) ? col.getName() + "_dup" : col.getName();
            DataColumnSpecCreator creator = new DataColumnSpecCreator(col);
            creator.setName(name);
            resultCols[i] = creator.createSpec();
        }

        return new DataTableSpec(inSpec, new DataTableSpec(resultCols));
    }

    /**
     * A skipped row gets four missing cells and "skipped" in the _result column.
     */
    private DataRow createRow(DataRow row) {
        if(!getSettings().getAppendResultColumns().getBooleanValue()) {
            return row;
        }

        return new AppendedColumnRow(row,
            DataType.getMissingCell(),
            DataType.getMissingCell(),
            DataType.getMissingCell(),
            DataType.getMissingCell(),
            new StringCell("skipped")
        );
    }

    /**
     * The last cell is the lowercase form of the response's result, paired with the index, type,
     * id and version the server reported.
     */
    private DataRow createRow(DataRow row, IndexResponse response) {
        if(!getSettings().getAppendResultColumns().getBooleanValue()) {
            return row;
        }

        return new AppendedColumnRow(row,
            new StringCell(response.getIndex()),
            new StringCell(response.getType()),
            new StringCell(response.getId()),
            new LongCell(response.getVersion()),
            new StringCell(response.getResult().getLowercase())
        );
    }
}
