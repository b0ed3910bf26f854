/*
 * Tests ElasticsearchClient against the local ElasticsearchStub server that Es8TestBase starts
 * once as a static field. That server is shared by every test class built on the base, so the
 * tests here use their own index prefixes (c-, d-, p-) and filter by prefix where they list
 * indices. A @BeforeAll step seeds index s-docs once for the whole class. The search and scroll
 * tests read those same five documents and expect hits in insertion order. Each client comes from
 * a Connector node executed with the licence check mocked.
 */
package me.privenix.knime.elasticsearch.es8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.Result;
import co.elastic.clients.elasticsearch.cluster.HealthResponse;
import co.elastic.clients.elasticsearch.core.ClearScrollResponse;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;

import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;

import org.elasticsearch.client.ResponseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.data.json.JSONCell;
import org.knime.core.data.json.JSONCellFactory;

/**
 * Issue 5: the ES 8 client, built from the Connector's connection. Index s-docs holds {"k":"s1".."s5"} with ids
 * 1..5; documents 4 and 5 are routed with "r", document 3 has "city":"Köln".
 */
class ElasticsearchClientTest extends Es8TestBase {

    /**
     * A match_all query passed as query text, so every document in the searched indices matches.
     */
    private static final String ALL = "{\"match_all\":{}}";

    /**
     * Runs once before all tests. For i = 1..5 it indexes id "i" with {"k":"si"}. The routing is
     * "r" only when i > 3, so ids 4 and 5 carry it. Only i == 3 adds "city":"Köln", giving
     * {"k":"s3","city":"Köln"}.
     */
    @BeforeAll
    static void documents() throws Exception {
        ElasticsearchClient c = client();
        for (int i = 1; i <= 5; i++) {
            c.performIndexRequest("s-docs", i > 3 ? "r" : null, "" + i, ElasticsearchDocument.create(
                "{\"k\":\"s" + i + "\"" + (i == 3 ? ",\"city\":\"Köln\"" : "") + "}"));
        }
    }

    /**
     * Collects the ids of the returned page in response order, so assertions also check the order
     * of the hits.
     */
    private static List<String> ids(final HitsMetadata<ElasticsearchDocument> hits) {
        return hits.hits().stream().map(Hit::id).toList();
    }

    /**
     * getVersion gives null for a server that cannot be reached, while getClusterHealth lets the
     * IOException through. After close, even a raw request fails.
     */
    @Test
    void healthAndVersionOfClusterNullVersionWhenUnreachableAndNoRequestAfterClose() throws Exception {
        ElasticsearchClient c = client();
        HealthResponse health = c.getClusterHealth();
        assertFalse(health.timedOut());
        assertEquals(1, health.numberOfNodes());
        assertEquals("8.19.11", c.getVersion());
        c.close();
        assertThrows(RuntimeException.class, () -> c.performRequest("GET", "/"));

        // Starting and then stopping a server yields a port that nothing listens on.
        ElasticsearchStub dead = start(null, null);
        dead.stop();
        ElasticsearchClient unreachable = client(connector(at(dead.getPort())));
        assertNull(unreachable.getVersion());
        assertThrows(IOException.class, () -> unreachable.getClusterHealth());
    }

    /**
     * getIndices lists aliases next to index names, sorted, and lists once an alias shared by c-a
     * and c-b. getIndices(false) leaves the aliases out.
     */
    @Test
    void createIndexWithAliasAndGetIndicesWithAndWithoutAliases() throws Exception {
        ElasticsearchClient c = client();
        CreateIndexResponse created = c.createIndex("c-b", "c-alias");
        assertTrue(created.acknowledged());
        assertEquals("c-b", created.index());
        c.createIndex("c-a", "c-alias");
        c.createIndex("c-c");

        // sorted, and an alias of two indices listed once
        assertEquals(List.of("c-a", "c-alias", "c-b", "c-c"),
            c.getIndices().stream().filter(n -> n.startsWith("c-")).toList());
        assertEquals(List.of("c-a", "c-b", "c-c"), c.getIndices(false).stream().filter(n -> n.startsWith("c-")).toList());
    }

    /**
     * Covers both ways of building a document, from JSON text and from a JSONCell, and converting
     * a hit's source back to a cell.
     */
    @Test
    void documentFromJsonTextAndCellIsIndexedAndReadBackAsJsonCell() throws Exception {
        ElasticsearchClient c = client();
        String text = "{\"title\":\"Grüße\",\"tags\":[\"a\",\"b\"],\"meta\":{\"ok\":true,\"note\":null}}";
        String cellText = "{\"title\":\"cell\",\"tags\":[]}";
        // An empty routing string is accepted here, just as null is for the second document.
        IndexResponse r = c.performIndexRequest("d-docs", "", "t", ElasticsearchDocument.create(text));
        assertEquals(Result.Created, r.result());
        assertEquals("t", r.id());
        c.performIndexRequest("d-docs", null, "c",
            ElasticsearchDocument.create((JSONCell) JSONCellFactory.create(cellText, false)));

        // With from 0 and size 10 both documents come back, in the order they were indexed.
        SearchResponse<ElasticsearchDocument> read = c.performSearchRequest("d-docs", null, ALL, 0, 10);
        assertEquals(List.of("t", "c"), ids(read.hits()));
        // Gson leaves out the null field when it writes the cell
        assertEquals(JsonParser.parseString(text.replace(",\"note\":null", "")),
            JsonParser.parseString(((JSONCell) read.hits().hits().get(0).source().toDataCell()).getStringValue()));
        // A document with an empty array comes back equal as parsed JSON, since it has no null
        // field to drop.
        assertEquals(JsonParser.parseString(cellText),
            JsonParser.parseString(((JSONCell) read.hits().hits().get(1).source().toDataCell()).getStringValue()));
    }

    /**
     * Searches are checked for paging, routing and all-index scope. With from 1 and size 2 over
     * five documents, the page holds ids 2 and 3, while total still counts all 5 matches.
     */
    @Test
    void searchTakesFromSizeRoutingAndSearchesAllIndicesWithoutIndex() throws Exception {
        ElasticsearchClient c = client();
        SearchResponse<ElasticsearchDocument> page = c.performSearchRequest("s-docs", null, ALL, 1, 2);
        assertEquals(5, page.hits().total().value());
        assertEquals(List.of("2", "3"), ids(page.hits()));
        assertEquals("s2", page.hits().hits().get(0).source().get("k"));

        // Routing "r" restricts the hits to documents 4 and 5, the only ones indexed with that
        // routing.
        assertEquals(List.of("4", "5"), ids(c.performSearchRequest("s-docs", "r", ALL, 0, 10).hits()));
        // An empty index name and empty routing search every index. The match query finds only
        // document 3.
        assertEquals(List.of("3"),
            ids(c.performSearchRequest("", "", "{\"match\":{\"city\":\"Köln\"}}", 0, 10).hits()));
    }

    /**
     * Scrolls with page size 2: the first call returns ids 1 and 2, then the same scroll id yields
     * 3 and 4, then 5.
     */
    @Test
    void scrollPagesThroughHitsUntilCancelled() throws Exception {
        ElasticsearchClient c = client();
        SearchResponse<ElasticsearchDocument> first = c.performSearchRequest("s-docs", null, ALL, 2, true);
        assertEquals(List.of("1", "2"), ids(first.hits()));
        String scrollId = first.scrollId();
        assertEquals(List.of("3", "4"), ids(c.performSearchRequest(scrollId).hits()));
        assertEquals(List.of("5"), ids(c.performSearchRequest(scrollId).hits()));

        // Clearing frees the one open scroll context. Continuing it afterwards fails with status
        // 404.
        ClearScrollResponse cleared = c.cancelSearchRequest(scrollId);
        assertTrue(cleared.succeeded());
        assertEquals(1, cleared.numFreed());
        assertEquals(404, assertThrows(ElasticsearchException.class, () -> c.performSearchRequest(scrollId)).status());
    }

    /**
     * The raw request returns the response body as text, whether or not the path starts with a
     * slash. An error status surfaces as the low-level ResponseException.
     */
    @Test
    void rawRequestReturnsBodyWithOrWithoutSlashAndThrowsOnError() throws Exception {
        ElasticsearchClient c = client();
        assertEquals("{\"acknowledged\":true,\"shards_acknowledged\":true,\"index\":\"p-raw\"}",
            c.performRequest("PUT", "p-raw", "{\"aliases\":{\"p-alias\":{}}}"));
        assertTrue(c.performRequest("GET", "/_alias").contains("\"p-raw\":{\"aliases\":{\"p-alias\":{}}}"));

        ResponseException e = assertThrows(ResponseException.class, () -> c.performRequest("GET", "p-none/_search"));
        assertEquals(404, e.getResponse().getStatusLine().getStatusCode());
    }
}
