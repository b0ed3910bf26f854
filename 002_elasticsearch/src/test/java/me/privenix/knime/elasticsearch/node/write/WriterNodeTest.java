/*
 * Tests the Writer node, which indexes each row's JSON under the row's id. A row goes into its own
 * index cell, or into the settings' index when that cell is missing, and the server's result is
 * appended as new columns. The input rows follow a three-column spec with optional cells. The
 * tests cover the appended results and skipped rows, failing versus skipping on a server error,
 * the connection port taking precedence over the settings, and configure refusing when no index or
 * no document column is available.
 */
package me.privenix.knime.elasticsearch.node.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.EsTestBase;

import org.elasticsearch.ElasticsearchException;
import org.junit.jupiter.api.Test;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.json.JSONCell;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.port.PortObject;

/** Issue 4: the Writer. Its input table has the columns id, idx (index) and doc (JSON), all optional per row. */
class WriterNodeTest extends EsTestBase {

    /**
     * The column names are the ones settings() assigns, and doc is JSON typed so it can serve as
     * the document column.
     */
    private static final DataTableSpec SPEC = new DataTableSpec(new DataColumnSpecCreator("id", StringCell.TYPE)
        .createSpec(), new DataColumnSpecCreator("idx", StringCell.TYPE).createSpec(),
        new DataColumnSpecCreator("doc", JSONCell.TYPE).createSpec());

    /** A table of rows {id, idx, doc}; null for a missing cell. */
    private static BufferedDataTable table(final String[]... rows) throws Exception {
        List<DataRow> out = new ArrayList<>();
        for (String[] r : rows) {
            // Row keys Row0, Row1 and so on come from the list size before each add, and a null
            // array entry becomes a missing cell.
            out.add(new DefaultRow(new RowKey("Row" + out.size()), r[0] == null ? DataType.getMissingCell()
                : new StringCell(r[0]), r[1] == null ? DataType.getMissingCell() : new StringCell(r[1]),
                r[2] == null ? DataType.getMissingCell() : JSONCellFactory.create(r[2], false)));
        }
        return Node.createTable(SPEC, out);
    }

    private static WriterSettings settings(final int port, final String index) {
        // The settings' index is the fallback for rows whose idx cell is missing, and the type is
        // fixed to doc.
        WriterSettings s = at(new WriterSettings(), port);
        s.getIndex().setStringValue(index);
        s.getType().setStringValue("doc");
        s.getIdColumn().setStringValue("id");
        s.getIndexColumn().setStringValue("idx");
        s.getDocumentColumn().setStringValue("doc");
        return s;
    }

    @Test
    void writerIndexesRowsAppendsResultsAndSkipsMissingDocument() throws Exception {
        Node node = node(new WriterNodeFactory(), settings(ES.getPort(), "w-default"));
        // Row 2 has no index cell, so it should go to w-default; row 3 has no document, so it
        // should be skipped rather than sent.
        BufferedDataTable in = table(new String[] { "1", "w-books", "{\"title\":\"a\"}" },
            new String[] { "2", null, "{\"title\":\"b\"}" }, new String[] { "3", "w-books", null });

        // A null connection port makes the node write to the server named in its settings.
        PortObject out = licensed(() -> node.execute(null, in))[0];

        // The three input columns are kept first, followed by the five result columns.
        assertEquals(List.of("id", "idx", "doc", "_index", "_type", "_id", "_version", "_result"),
            List.of(((BufferedDataTable) out).getSpec().getColumnNames()));
        // The skipped row has a missing cell in every response column except _result.
        assertEquals(List.of(List.of("1", "w-books", "{\"title\":\"a\"}", "w-books", "doc", "1", "1", "created"),
            List.of("2", "?", "{\"title\":\"b\"}", "w-default", "doc", "2", "1", "created"),
            List.of("3", "w-books", "?", "?", "?", "?", "?", "skipped")), texts(out));
        // The warning counts skipped rows, so the one row without a document alone produces this
        // message with a count of 1.
        assertEquals("1 documents could not be written. Please check the logs.", node.getWarningMessage());
        try (ElasticsearchClient c = client()) {
            // Reading id 2 back from w-default confirms the fallback index really holds the JSON,
            // not only the result row.
            JsonObject doc = JsonParser.parseString(c.performRequest("GET", "/w-default/doc/2")).getAsJsonObject();
            assertEquals("b", doc.getAsJsonObject("_source").get("title").getAsString());
        }
    }

    @Test
    void writerFailsOnErrorOrSkipsTheRow() throws Exception {
        // The connection port wins over the settings, which point where no server listens.
        PortObject connection = connect();
        // Both rows use id 1. The first names an index with capital letters, which the server
        // refuses, and the second names a valid index.
        BufferedDataTable in = table(new String[] { "1", "Upper-Case", "{}" }, new String[] { "1", "w-ok", "{}" });

        Node failing = node(new WriterNodeFactory(), settings(DEAD_PORT, "w-x"));
        // With failOnError left at its setting, the first refused row aborts execution with
        // ElasticsearchException.
        assertThrows(ElasticsearchException.class, () -> licensed(() -> failing.execute(connection, in)));

        WriterSettings s = settings(DEAD_PORT, "w-x");
        s.getFailOnError().setBooleanValue(false);
        Node skipping = node(new WriterNodeFactory(), s);
        List<List<String>> rows = texts(licensed(() -> skipping.execute(connection, in))[0]);
        // Column 7 is _result: the refused row is skipped, and the row after it is still written.
        assertEquals(List.of("skipped", "created"), List.of(rows.get(0).get(7), rows.get(1).get(7)));
        assertEquals("1 documents could not be written. Please check the logs.", skipping.getWarningMessage());
    }

    @Test
    void writerConfigureRejectsMissingIndexAndDocumentColumn() throws Exception {
        WriterSettings noIndex = settings(ES.getPort(), "");
        // An empty index together with an empty index column leaves no index source. The second
        // settings name a document column that SPEC does not have.
        noIndex.getIndexColumn().setStringValue("");
        WriterSettings noDocs = settings(ES.getPort(), "w-x");
        noDocs.getDocumentColumn().setStringValue("body");
        for (WriterSettings s : List.of(noIndex, noDocs)) {
            Node node = node(new WriterNodeFactory(), s);
            // configure gets no connection spec and only the table spec, so both messages come
            // from the settings checks.
            InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> node.configure(null, SPEC));
            assertEquals(s == noIndex ? "No index given \u2013 either provide an index or an index column"
                : "No documents given \u2013 table does not contain a column 'body'.", e.getMessage());
        }
    }
}
