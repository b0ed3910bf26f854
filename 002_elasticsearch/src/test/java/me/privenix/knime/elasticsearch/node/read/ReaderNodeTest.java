/*
 * Tests the Reader node, which executes here without the licence stub and turns hits into rows of
 * index, type, _id, score and source. Two indices are filled once before all tests. The tests vary
 * where the node gets its target (its own settings, a connection port or a search port), the
 * from/size window, reads beyond the index's max_result_window, and missing cells for sorted hits
 * and for hits that have no type.
 */
package me.privenix.knime.elasticsearch.node.read;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.EsTestBase;
import me.privenix.knime.elasticsearch.node.query.SearchQuerySettings;
import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.node.Node;
import org.knime.core.node.port.PortObject;

/** Issue 4: the Reader (no licence check). Index r-books holds {"n":1..5}, r-window {"n":1..7} with a window of 2. */
class ReaderNodeTest extends EsTestBase {

    @BeforeAll
    static void documents() throws Exception {
        // put assigns ids 1..n in order, so id k holds {"n":k}. r-books is created without a body.
        put("r-books", null, "{\"n\":1}", "{\"n\":2}", "{\"n\":3}", "{\"n\":4}", "{\"n\":5}");
        // A max_result_window of 2 makes any read that needs more than two hits go past the
        // window.
        put("r-window", "{\"settings\":{\"index\":{\"max_result_window\":2}}}", "{\"n\":1}", "{\"n\":2}",
            "{\"n\":3}", "{\"n\":4}", "{\"n\":5}", "{\"n\":6}", "{\"n\":7}");
    }

    /**
     * Only host, port, index, from and size are set; the query keeps its default.
     */
    private static ReaderSettings settings(final int port, final String index, final int from, final int size) {
        ReaderSettings s = new ReaderSettings();
        s.getHost().setStringValue(HOST);
        s.getPort().setIntValue(port);
        s.getIndex().setStringValue(index);
        s.getFrom().setIntValue(from);
        s.getSize().setIntValue(size);
        return s;
    }

    /** The _id column of the table. */
    private static List<String> ids(final PortObject table) {
        // Column 2 is _id, because each row is index, type, _id, score and source, as the expected
        // rows below show.
        return texts(table).stream().map(r -> r.get(2)).toList();
    }

    @Test
    void readerReadsWithOwnSettingsFromSizeAndFlowVariables() throws Exception {
        // From 1 and size 3 over ids 1..5 skip id 1 and take ids 2, 3 and 4.
        Node node = node(new ReaderNodeFactory(), settings(ES.getPort(), "r-books", 1, 3));

        // A null connection port leaves the node on its own settings.
        PortObject out = node.execute((PortObject) null)[0];

        assertEquals(List.of(List.of("r-books", "doc", "2", "1.0", "{\"n\":2}"),
            List.of("r-books", "doc", "3", "1.0", "{\"n\":3}"), List.of("r-books", "doc", "4", "1.0", "{\"n\":4}")),
            texts(out));
        Map<String, Object> vars = node.getFlowVariables();
        // The node sets exactly these eight flow variables; es_took is checked only for presence,
        // not value.
        assertEquals(Set.of("es_took", "es_timed_out", "es_hits_total", "es_hits_max_score", "es_shards_total",
            "es_shards_successful", "es_shards_skipped", "es_shards_failed"), vars.keySet());
        // es_timed_out is a string, while counts are integers and the max score is a double.
        // es_hits_total is 5, all matching hits, not the three rows returned.
        assertEquals(List.of("false", 5, 1.0, 1, 1, 0, 0), List.of(vars.get("es_timed_out"), vars.get("es_hits_total"),
            vars.get("es_hits_max_score"), vars.get("es_shards_total"), vars.get("es_shards_successful"),
            vars.get("es_shards_skipped"), vars.get("es_shards_failed")));
    }

    @Test
    void readerReadsThroughConnectionAndThroughSearch() throws Exception {
        // The settings point where no server listens and at no index; the port's connection or search wins.
        ReaderSettings viaConnection = settings(DEAD_PORT, "r-books", 0, 10);
        // The term n=4 matches only id 4, and DEAD_PORT has no server, so a result proves the
        // request went to the connection port's server.
        viaConnection.getQuery().setStringValue("{\"query\":{\"term\":{\"n\":4}}}");
        assertEquals(List.of("4"), ids(node(new ReaderNodeFactory(), viaConnection).execute(connect())[0]));

        // The chain carries r-books, type doc, an empty route, from 1 and size 2, which gives ids
        // 2 and 3 even though the Reader's own settings name no-such-index with from 0 and size
        // 10.
        SearchQuerySettings q = new SearchQuerySettings();
        q.getFrom().setIntValue(1);
        q.getSize().setIntValue(2);
        PortObject[] search = { connect() };
        for (Node n : chain("r-books", "doc", "", q)) {
            PortObject[] in = search;
            // Each chain node runs under its own licence stub, while the Reader below runs without
            // one.
            search = licensed(() -> n.execute(in));
        }
        ReaderSettings viaSearch = settings(DEAD_PORT, "no-such-index", 0, 10);
        assertEquals(List.of("2", "3"), ids(node(new ReaderNodeFactory(), viaSearch).execute(search)[0]));
    }

    @Test
    void readerScrollsPastMaxResultWindow() throws Exception {
        // From 3 and size 2 ask for ids 4 and 5; from + size is 5, more than the window of 2.
        assertEquals(List.of("4", "5"),
            ids(node(new ReaderNodeFactory(), settings(ES.getPort(), "r-window", 3, 2)).execute((PortObject) null)[0]));

        // size 0 reads all documents
        Node all = node(new ReaderNodeFactory(), settings(ES.getPort(), "r-window", 0, 0));
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), ids(all.execute((PortObject) null)[0]));
        // es_hits_total counts all seven hits, the same as the number of rows read.
        assertEquals(7, all.getFlowVariables().get("es_hits_total"));
        // size 0 with an offset reads the rest
        assertEquals(List.of("3", "4", "5", "6", "7"),
            ids(node(new ReaderNodeFactory(), settings(ES.getPort(), "r-window", 2, 0)).execute((PortObject) null)[0]));
    }

    @Test
    void readerTakesEmptyQueryAndGivesMissingCellsForSortedHitsAndHitsWithoutType() throws Exception {
        ReaderSettings empty = settings(ES.getPort(), "r-books", 0, 10);
        // An empty JSON object is accepted as a query and reads all five documents.
        empty.getQuery().setStringValue("{}");
        assertEquals(List.of("1", "2", "3", "4", "5"), ids(node(new ReaderNodeFactory(), empty).execute((PortObject) null)[0]));

        ReaderSettings sorted = settings(ES.getPort(), "r-books", 0, 2);
        // Sorting by n makes hits come back without a score, so the score cell is missing ("?")
        // and es_hits_max_score is not set at all.
        sorted.getQuery().setStringValue("{\"query\":{\"match_all\":{}},\"sort\":[{\"n\":\"desc\"}]}");
        Node node = node(new ReaderNodeFactory(), sorted);
        assertEquals(List.of(List.of("r-books", "doc", "5", "?", "{\"n\":5}"), List.of("r-books", "doc", "4", "?", "{\"n\":4}")),
            texts(node.execute((PortObject) null)[0]));
        assertFalse(node.getFlowVariables().containsKey("es_hits_max_score"));

        // A server from 8.0 on gives hits without _type.
        ElasticsearchStub es8 = start("8.19.11");
        try (ElasticsearchClient c = new ElasticsearchClient("http", HOST, es8.getPort())) {
            // Without _type in the hit, the type cell is missing while the index, id, score and
            // source stay filled.
            c.performRequest("PUT", "/r-current/_doc/1", "{\"n\":1}");
            assertEquals(List.of(List.of("r-current", "?", "1", "1.0", "{\"n\":1}")), texts(
                node(new ReaderNodeFactory(), settings(es8.getPort(), "r-current", 0, 10)).execute((PortObject) null)[0]));
        } finally {
            // The 8.x server is stopped in finally, even when the read fails.
            es8.stop();
        }
    }
}
