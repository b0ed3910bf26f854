/*
 * Node that indexes one JSON document per table row and outputs the input rows, optionally with
 * four result columns. execute resolves column positions and defaults once, opens one client, then
 * sends each row's document with its own or the default index, the route and an optional id. Rows
 * lacking content, id or a usable index, and rows whose request fails while fail on error is off,
 * are written out marked as skipped. configure and execute share createDataTableSpec, and both
 * createRow forms follow the same setting, so every output row fits the output spec.
 */
package me.privenix.knime.elasticsearch.es7.node.write;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.es7.port.Search;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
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

@SuppressWarnings("restriction")
public class WriterNodeModel extends AbstractNodeModel<WriterSettings> {

	/** the logger instance */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(WriterNodeModel.class);

	/**
	 * Names of the four appended result columns, in output order.
	 */
	private static final String ES_FIELD_INDEX = "_index";
	private static final String ES_FIELD_ID = "_id";
	private static final String ES_FIELD_VERSION = "_version";
	private static final String ES_FIELD_RESULT = "_result";

	protected WriterNodeModel() {
		// Port 0 takes an optional connection, port 1 the table to write.
		super(new PortType[] { ConnectionPortObject.TYPE_OPTIONAL, BufferedDataTable.TYPE }, new PortType[] { BufferedDataTable.TYPE }, new WriterSettings());
	}

	@Override
	protected BufferedDataTable[] execute(PortObject[] inData, ExecutionContext exec) throws Exception {
		LicenseChecker.getLicense();

		exec.setProgress("Preparing write operation…");
		BufferedDataTable inRows = (BufferedDataTable)inData[1];
		DataTableSpec inTableSpec = inRows.getSpec();

		String idColumn = getSettings().getIdColumn().getStringValue();
		// findColumnIndex gives -1 for a name not in the table; the id and index cells are only
		// read when their position is not -1.
		int idIdx = inTableSpec.findColumnIndex(idColumn);
		String indexColumn = getSettings().getIndexColumn().getStringValue();
		int indexIdx = inTableSpec.findColumnIndex(indexColumn);
		String documentColumn = getSettings().getDocumentColumn().getStringValue();
		int documentIdx = inTableSpec.findColumnIndex(documentColumn);
		// An upstream search's index and route take precedence, and the settings are used only
		// where the search leaves them null; with no search an empty built search is used, so both
		// come from settings.
		Search search = PortHelper.getSearch(inData).orElse(new Search.Builder().build());
		String defaultIndex = search.getIndex() != null ? search.getIndex() : getSettings().getIndex().getStringValue();
		String route = search.getRoute() != null ? search.getRoute() : getSettings().getRoute().getStringValue();

		// An input connection takes precedence over the connection fields in the settings.
		Connection connection = PortHelper.getConnection(inData).orElse(new Connection.Builder(getSettings()).build());

		long countSkipped = 0;
		// Each input row yields exactly one output row, whether written or skipped, unless the run
		// aborts.
		BufferedDataContainer container = exec.createDataContainer(createDataTableSpec(inRows.getSpec()));

		// try-with-resources closes the client whether the loop finishes, is cancelled or throws.
		try (ElasticsearchClient client = connection.createClient(getCredentialsProvider())) {
			long numInRows = inRows.size();
			long currentRow = 0;

			for (DataRow inRow: inRows) {
				DataCell documentCell = inRow.getCell(documentIdx);
				if (documentCell.isMissing()) {
					LOGGER.warnWithFormat("Skipping %s: Row does not provide valid content.", inRow.getKey());
					container.addRowToTable(createRow(inRow));
					countSkipped++;
					continue;
				}
				String id = null;
				if (idIdx > -1) {
					DataCell idCell = inRow.getCell(idIdx);
					if (idCell.isMissing()) {
						LOGGER.warnWithFormat("Skipping %s: Row does not provide an id.", inRow.getKey());
						container.addRowToTable(createRow(inRow));
						countSkipped++;
						continue;
					}
					// The dialog filter requires string-compatible cells, all of them StringValue.
					id = ((StringValue)idCell).getStringValue();
				}

				// Start from the default index and use the row's own value only when the index
				// column is set and its cell is present; a missing cell together with a blank
				// default skips the row.
				String index = defaultIndex;
				if (indexIdx > -1) {
					DataCell indexCell = inRow.getCell(indexIdx);
					if (indexCell.isMissing()) {
						if (StringUtils.nullOrEmpty(index.trim())) {
							LOGGER.warnWithFormat("Skipping %s: Row does not provide an index and no default index set.", inRow.getKey());
							container.addRowToTable(createRow(inRow));
							countSkipped++;
							continue;
						} else {
							LOGGER.infoWithFormat("Processing %s: Row does not provide an index. Using default index %s instead.", inRow.getKey(), index);
						}
					} else {
						index = ((StringValue)indexCell).getStringValue();
					}
				}

				try {
					String document = ((StringValue)documentCell).getStringValue();
					// Index, route and id are passed as resolved above; id stays null when no id
					// column is set.
					IndexResponse response = client.performIndexRequest(index, route, id, document);
					container.addRowToTable(createRow(inRow, response));
				} catch (ElasticsearchException esException) {
					LOGGER.errorWithFormat("Skipping %s: Received an error: %s", inRow.getKey(), esException.getDetailedMessage());
					passOrThrow(esException);
					container.addRowToTable(createRow(inRow));
					countSkipped++;
				} catch (Exception exception) {
					LOGGER.errorWithFormat("Skipping %s: Received an error: %s", inRow.getKey(), exception.getMessage());
					passOrThrow(exception);
					container.addRowToTable(createRow(inRow));
					countSkipped++;
				}

				// Progress uses the count before incrementing: with 4 rows the first report is 0/4
				// = 0.0 labelled #1 and the last is 3/4 = 0.75 labelled #4.
				exec.checkCanceled();
				exec.setProgress((double)currentRow++/numInRows, "Writing document #"+currentRow);
			}

			// The count covers every skipped row, from missing cells and from swallowed request
			// errors alike.
			if (countSkipped > 0) {
				setWarningMessage(countSkipped + " documents could not be written. Please check the logs.");
			}

			container.close();
			return new BufferedDataTable[] { container.getTable() };
		} catch (Exception e) {
			LOGGER.errorWithFormat("Error writing documents: %s", e.getMessage());
			throw e;
		}
	}

	/**
	 * Rethrows the given exception when fail on error is set; otherwise returns, and the caller
	 * records the row as skipped.
	 */
	private void passOrThrow(Exception e) throws Exception {
		if (getSettings().getFailOnError().getBooleanValue()) {
			LOGGER.error("Aborting execution: Fail on error enabled.");
			throw e;
		}

	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		// Index 1 is the table port, whose spec is a DataTableSpec.
		getSettings().validate(inSpecs);
		return new PortObjectSpec[] {createDataTableSpec((DataTableSpec)inSpecs[1])};
	}

	/**
	 * Returns the input spec unchanged when result columns are off. Otherwise it appends _index,
	 * _id, _version and _result, adding '_dup' to any name the input already has, so an input
	 * column '_id' yields an appended '_id_dup' while the other three keep their names.
	 */
	private DataTableSpec createDataTableSpec(DataTableSpec inSpec) {
		if (!getSettings().getAppendResultColumns().getBooleanValue()) {
			return inSpec;
		}

		DataTableSpec resultSpec = new DataTableSpec(
				new DataColumnSpecCreator(ES_FIELD_INDEX, StringCell.TYPE).createSpec(),
				new DataColumnSpecCreator(ES_FIELD_ID, StringCell.TYPE).createSpec(),
				new DataColumnSpecCreator(ES_FIELD_VERSION, LongCell.TYPE).createSpec(),
				new DataColumnSpecCreator(ES_FIELD_RESULT, StringCell.TYPE).createSpec()
		);

		DataColumnSpec[] resultCols = new DataColumnSpec[resultSpec.getNumColumns()];
		for (int i=0; i<resultSpec.getNumColumns(); i++) {
			DataColumnSpec col = resultSpec.getColumnSpec(i);
			String name = inSpec.containsName(col.getName()) ? col.getName()+"_dup" : col.getName();

			DataColumnSpecCreator creator = new DataColumnSpecCreator(col);
			creator.setName(name);
			resultCols[i] = creator.createSpec();
		}

		return new DataTableSpec(inSpec, new DataTableSpec(resultCols));
	}

	/**
	 * Skipped row: missing cells for index, id and version, and 'skipped' as the result, so the
	 * row still fits the appended spec.
	 */
	private DataRow createRow(DataRow row) {
		if (!getSettings().getAppendResultColumns().getBooleanValue()) {
			return row;
		}

		return new AppendedColumnRow(row,
				DataType.getMissingCell(),
				DataType.getMissingCell(),
				DataType.getMissingCell(),
				new StringCell("skipped")
		);
	}

	/**
	 * Fills the appended columns from the response, with the result stored in lowercase, such as
	 * 'created'.
	 */
	private DataRow createRow(DataRow row, IndexResponse response) {
		if (!getSettings().getAppendResultColumns().getBooleanValue()) {
			return row;
		}

		return new AppendedColumnRow(row,
				new StringCell(response.getIndex()),
				new StringCell(response.getId()),
				new LongCell(response.getVersion()),
				new StringCell(response.getResult().getLowercase())
		);
	}

}
