/*
 * Checks the es7 ElasticsearchClient against its own ElasticsearchStub server reporting 7.17.29.
 * The server is seeded once before all tests with five c-books documents and one c-films document.
 * The tests share that server and client, and each assertion is worked out from the seeded data.
 * They cover paging with from and size, routing, reading a scroll and clearing it, and listing
 * indices with and without aliases.
 */
package me.privenix.knime.elasticsearch.es7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 5: the client's search (from, size, route), scroll and clear scroll, and index list with aliases. */
class ElasticsearchClientTest extends Es7TestBase {

    /**
     * Query body that matches every document; it is used for paging and scrolling.
     */
    private static final String ALL = "{\"match_all\":{}}";

    /** A server of its own, so the index list is known: c-books {"n":1..5}, 4 and 5 routed "r1"; c-films. */
    private static ElasticsearchStub es;

    private static ElasticsearchClient client;

    @BeforeAll
    static void documents() throws Exception {
        // A separate server instead of the shared ES, so indices created by other test classes
        // cannot appear in the getIndices lists.
        es = start("7.17.29");
        client = new ElasticsearchClient("http", HOST, es.getPort());
        // The index is created with both aliases before any document goes in, so the alias listing
        // later sees library and shelf.
        client.performRequest("PUT", "/c-books", "{\"aliases\":{\"library\":{},\"shelf\":{}}}");
        for (int n = 1; n <= 5; n++) {
            // Ids 1 to 5 with body {"n":n}; n > 3 gives ids 4 and 5 the routing "r1", and ids 1 to
            // 3 get none.
            client.performIndexRequest("c-books", n > 3 ? "r1" : null, "" + n, "{\"n\":" + n + "}");
        }
        client.performIndexRequest("c-films", null, "1", "{\"t\":\"y\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        // The client is closed before the server it talks to is stopped.
        client.close();
        es.stop();
    }

    /**
     * Hit ids in the order the response returns them.
     */
    private static List<String> ids(final SearchResponse r) {
        return Arrays.stream(r.getHits().getHits()).map(SearchHit::getId).toList();
    }

    @Test
    void searchPagesWithFromAndSizeAndFollowsRoute() throws Exception {
        // With from 1 and size 2 over ids 1 to 5, id 1 is skipped and 2 and 3 come back, yet the
        // total still counts all 5 matches.
        SearchResponse page = client.performSearchRequest("c-books", "", ALL, 1, 2);
        assertEquals(List.of("2", "3"), ids(page));
        assertEquals(5, page.getHits().getTotalHits().value);

        // Route r1 restricts the search to the two documents indexed with that routing.
        assertEquals(List.of("4", "5"), ids(client.performSearchRequest("c-books", "r1", ALL, 0, 10)));
        // Null index and route search every index; only c-books document 3 has n equal to 3.
        assertEquals(List.of("3"), ids(client.performSearchRequest(null, null, "{\"term\":{\"n\":3}}", 0, 10)));
    }

    @Test
    void scrollReadsPageByPageUntilCleared() throws Exception {
        // Page size 2: the first page holds 1 and 2, and the next call with the scroll id
        // continues with 3 and 4.
        SearchResponse first = client.performScrollRequest("c-books", null, ALL, 2);
        String scrollId = first.getScrollId();
        assertEquals(List.of("1", "2"), ids(first));
        assertEquals(List.of("3", "4"), ids(client.performScrollRequest(scrollId)));

        // Clearing frees exactly the one open context, after which the same scroll id is rejected
        // with a status exception.
        ClearScrollResponse cleared = client.cancelScrollRequest(scrollId);
        assertTrue(cleared.isSucceeded());
        assertEquals(1, cleared.getNumFreed());
        assertThrows(ElasticsearchStatusException.class, () -> client.performScrollRequest(scrollId));
    }

    @Test
    void indicesListedWithAndWithoutAliases() throws Exception {
        // Without an argument the alias names follow the index names; with false only the two
        // indices remain.
        assertEquals(List.of("c-books", "c-films", "library", "shelf"), client.getIndices());
        assertEquals(List.of("c-books", "c-films"), client.getIndices(false));
    }
}
