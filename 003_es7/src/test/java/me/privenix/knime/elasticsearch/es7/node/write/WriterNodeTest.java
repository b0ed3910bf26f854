/*
 * Exercises the es7 Writer node, which indexes one document per input row, against the shared test
 * server. Tables are built from string triples by table(), node settings come from settings(), and
 * stored documents are read back through a fresh client with get(). The tests cover appended
 * result columns and skipped rows, and JSON cells of a different DataCell class. They also cover
 * index and route taken from an incoming search, and failing versus skipping when the server
 * rejects a row. The last test checks configure errors for a missing index and a missing document
 * column.
 */
package me.privenix.knime.elasticsearch.es7.node.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.es7.Es7TestBase;
import me.privenix.knime.elasticsearch.es7.node.index.SearchIndexNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.index.SearchIndexSettings;
import me.privenix.knime.elasticsearch.es7.node.route.SearchRouteNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.route.SearchRouteSettings;
import me.privenix.knime.elasticsearch.es7.node.search.SearchBuilderNodeFactory;

import org.elasticsearch.ElasticsearchException;
import org.junit.jupiter.api.Test;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.json.JSONCell;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.data.json.JSONValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.port.PortObject;

/**
 * Issue 5: the Writer. Its input table has the columns _id (id, so the result column becomes _id_dup), idx
 * (index) and doc (JSON), all optional per row.
 */
class WriterNodeTest extends Es7TestBase {

    /**
     * The first column is named _id, so the Writer's own _id result column must be renamed.
     */
    private static final DataTableSpec SPEC = new DataTableSpec(new DataColumnSpecCreator("_id", StringCell.TYPE)
        .createSpec(), new DataColumnSpecCreator("idx", StringCell.TYPE).createSpec(),
        new DataColumnSpecCreator("doc", JSONCell.TYPE).createSpec());

    /** A table of rows {_id, idx, doc}; null for a missing cell. */
    private static BufferedDataTable table(final String[]... rows) throws Exception {
        // Row keys are Row0, Row1 and so on, taken from the list size before each add; a null
        // string becomes a missing cell.
        List<DataRow> out = new ArrayList<>();
        for (String[] r : rows) {
            out.add(new DefaultRow(new RowKey("Row" + out.size()), r[0] == null ? DataType.getMissingCell()
                : new StringCell(r[0]), r[1] == null ? DataType.getMissingCell() : new StringCell(r[1]),
                r[2] == null ? DataType.getMissingCell() : JSONCellFactory.create(r[2], false)));
        }
        return Node.createTable(SPEC, out);
    }

    private static WriterSettings settings(final int port, final String index) {
        WriterSettings s = at(new WriterSettings(), port);
        s.getIndex().setStringValue(index);
        s.getIdColumn().setStringValue("_id");
        s.getIndexColumn().setStringValue("idx");
        s.getDocumentColumn().setStringValue("doc");
        return s;
    }

    /**
     * A raw GET of one document, parsed as JSON; the client is closed after each read.
     */
    private static JsonObject get(final String index, final String id) throws Exception {
        try (ElasticsearchClient c = client()) {
            return JsonParser.parseString(c.performRequest("GET", "/" + index + "/_doc/" + id)).getAsJsonObject();
        }
    }

    @Test
    void writerIndexesRowsAppendsResultsAndSkipsRowsWithoutDocumentOrId() throws Exception {
        // w-default is used for any row whose idx cell is missing.
        Node node = node(new WriterNodeFactory(), settings(ES.getPort(), "w-default"));
        // Four rows: complete, no index, no document, no id.
        BufferedDataTable in = table(new String[] { "1", "w-books", "{\"title\":\"a\"}" },
            new String[] { "2", null, "{\"title\":\"b\"}" }, new String[] { "3", "w-books", null },
            new String[] { null, "w-books", "{\"title\":\"c\"}" });

        // The connection input is null, so the node connects through its settings to the shared
        // server.
        PortObject out = licensed(() -> node.execute(null, in))[0];

        // Four result columns are appended, and the clashing _id becomes _id_dup.
        assertEquals(List.of("_id", "idx", "doc", "_index", "_id_dup", "_version", "_result"),
            List.of(((BufferedDataTable) out).getSpec().getColumnNames()));
        // Row 1 goes to its own idx w-books and row 2 to w-default, both created at version 1;
        // rows 3 and 4 lack a document or an id, so their result cells are missing and the status
        // is skipped.
        assertEquals(List.of(List.of("1", "w-books", "{\"title\":\"a\"}", "w-books", "1", "1", "created"),
            List.of("2", "?", "{\"title\":\"b\"}", "w-default", "2", "1", "created"),
            List.of("3", "w-books", "?", "?", "?", "?", "skipped"),
            List.of("?", "w-books", "{\"title\":\"c\"}", "?", "?", "?", "skipped")), texts(out));
        // The two skipped rows are counted in the node warning.
        assertEquals("2 documents could not be written. Please check the logs.", node.getWarningMessage());
        // Row 2 really was stored under the fallback index.
        assertEquals("b", get("w-default", "2").getAsJsonObject("_source").get("title").getAsString());
    }

    /** A JSON cell of another implementation than JSONCell, such as one the host keeps large documents in. */
    private static final class OtherJsonCell extends DataCell implements JSONValue, StringValue {

        /**
         * The JSON text serves as both the string value and toString, so texts() shows it.
         */
        private final String m_json;

        OtherJsonCell(final String json) {
            m_json = json;
        }

        @Override
        public String getStringValue() {
            return m_json;
        }

        @Override
        public String toString() {
            return m_json;
        }
    }

    @Test
    void writerIndexesJsonCellsOfAnotherImplementation() throws Exception {
        // The document column's type is derived from OtherJsonCell rather than JSONCell.TYPE, and
        // there is no idx column.
        DataTableSpec spec = new DataTableSpec(new DataColumnSpecCreator("_id", StringCell.TYPE).createSpec(),
            new DataColumnSpecCreator("doc", DataType.getType(OtherJsonCell.class)).createSpec());
        BufferedDataTable in = Node.createTable(spec,
            List.of(new DefaultRow(new RowKey("Row0"), new StringCell("1"), new OtherJsonCell("{\"title\":\"big\"}"))));
        WriterSettings s = settings(ES.getPort(), "w-other");
        // With no index column named, every row goes to the settings index w-other.
        s.getIndexColumn().setStringValue("");

        PortObject out = licensed(() -> node(new WriterNodeFactory(), s).execute(null, in))[0];

        // Columns are _id, doc, _index, _id_dup, _version and _result, so position 5 holds the
        // status.
        assertEquals("created", texts(out).get(0).get(5));
        assertEquals("big", get("w-other", "1").getAsJsonObject("_source").get("title").getAsString());
    }

    @Test
    void writerTakesIndexAndRouteFromSearchAndCanLeaveRowsAsTheyAre() throws Exception {
        SearchIndexSettings i = new SearchIndexSettings();
        i.getIndex().setStringValue("w-search");
        SearchRouteSettings r = new SearchRouteSettings();
        r.getRoute().setStringValue("r9");
        // The Writer's first input becomes a search built from the Connector through Builder,
        // Index (w-search) and Route (r9).
        PortObject[] search = { connect() };
        for (Node n : List.of(new Node(new SearchBuilderNodeFactory()), node(new SearchIndexNodeFactory(), i),
            node(new SearchRouteNodeFactory(), r))) {
            // Effectively final copy for the lambda, since search is reassigned on every turn.
            PortObject[] prev = search;
            search = licensed(() -> n.execute(prev));
        }
        // The settings point where no server listens and name neither index nor index column; the search wins.
        WriterSettings s = settings(DEAD_PORT, "");
        s.getIndexColumn().setStringValue("");
        // A route in the settings that must lose to the search's r9.
        s.getRoute().setStringValue("r-settings");
        // With result columns off, the output must equal the input table.
        s.getAppendResultColumns().setBooleanValue(false);
        // The row names w-ignored, but no index column is set, so that value is not read.
        BufferedDataTable in = table(new String[] { "7", "w-ignored", "{\"t\":1}" });
        PortObject connection = search[0];

        // The search port object goes into the connection slot.
        PortObject out = licensed(() -> node(new WriterNodeFactory(), s).execute(connection, in))[0];

        assertEquals(texts(in), texts(out));
        // No columns were added, so no _id_dup appears either.
        assertEquals(List.of(SPEC.getColumnNames()), List.of(((BufferedDataTable) out).getSpec().getColumnNames()));
        // The document landed in the search's index with routing r9, not r-settings.
        assertEquals("r9", get("w-search", "7").get("_routing").getAsString());
    }

    @Test
    void writerFailsOnErrorOrSkipsTheRow() throws Exception {
        // The connection port wins over the settings, which point where no server listens.
        PortObject connection = connect();
        // The server refuses Upper-Case because Elasticsearch index names must be lower case; the
        // third row has neither an idx value nor a settings index.
        BufferedDataTable in = table(new String[] { "1", "Upper-Case", "{}" }, new String[] { "1", "w-ok", "{}" },
            new String[] { "2", null, "{}" });

        Node failing = node(new WriterNodeFactory(), settings(DEAD_PORT, ""));
        // With the default fail-on-error, the first rejected row aborts execution with an
        // ElasticsearchException.
        assertThrows(ElasticsearchException.class, () -> licensed(() -> failing.execute(connection, in)));

        WriterSettings s = settings(DEAD_PORT, "");
        // With fail-on-error off, the rejected row and the row without an index are both skipped,
        // and only the middle row is created.
        s.getFailOnError().setBooleanValue(false);
        Node skipping = node(new WriterNodeFactory(), s);
        List<List<String>> rows = texts(licensed(() -> skipping.execute(connection, in))[0]);
        // Position 6 is _result in the seven-column output.
        assertEquals(List.of("skipped", "created", "skipped"), rows.stream().map(row -> row.get(6)).toList());
        assertEquals("2 documents could not be written. Please check the logs.", skipping.getWarningMessage());
    }

    @Test
    void writerConfigureRejectsMissingIndexAndDocumentColumn() throws Exception {
        // Neither an index nor an index column is set.
        WriterSettings noIndex = settings(ES.getPort(), "");
        noIndex.getIndexColumn().setStringValue("");
        WriterSettings noDocs = settings(ES.getPort(), "w-x");
        // SPEC has no column named body.
        noDocs.getDocumentColumn().setStringValue("body");
        for (WriterSettings s : List.of(noIndex, noDocs)) {
            Node node = node(new WriterNodeFactory(), s);
            // Configure gets no connection spec, only the table spec.
            InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> node.configure(null, SPEC));
            assertEquals(s == noIndex ? "No index given \u2013 either provide an index or an index column"
                : "No documents given \u2013 table does not contain a column 'body'.", e.getMessage());
        }
    }
}
