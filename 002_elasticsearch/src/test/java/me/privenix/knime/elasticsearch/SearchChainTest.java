/*
 * Runs the search-building chain against the 6.8 replacement server: the Connector's connection
 * feeds the Builder, Index, Type, Route and Query nodes, and every Search field must match both in
 * the configured spec and in the executed port object. It also checks that the four search nodes
 * refuse an input that holds only a connection, and that Query refuses malformed JSON. The client
 * is checked for listing indices with aliases and for listing types. Finally, both port spec
 * serializers must restore what they saved through an in-memory zip stream.
 */
package me.privenix.knime.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import me.privenix.knime.elasticsearch.node.index.SearchIndexNodeFactory;
import me.privenix.knime.elasticsearch.node.query.SearchQueryNodeFactory;
import me.privenix.knime.elasticsearch.node.query.SearchQuerySettings;
import me.privenix.knime.elasticsearch.node.route.SearchRouteNodeFactory;
import me.privenix.knime.elasticsearch.node.type.SearchTypeNodeFactory;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.port.ConnectionPortObjectSpecSerializer;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.port.SearchPortObject;
import me.privenix.knime.elasticsearch.port.SearchPortObjectSpec;
import me.privenix.knime.elasticsearch.port.SearchPortObjectSpecSerializer;
import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;

import org.junit.jupiter.api.Test;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;

/** Issue 4: the search chain, the client's index and type lists, and the port spec serializers. */
class SearchChainTest extends EsTestBase {

    @Test
    void searchChainSetsEachFieldAtConfigureAndExecute() throws Exception {
        // From 2, size 5 and a term query are distinct values, so each one can be recognised in
        // the field list asserted below.
        SearchQuerySettings q = new SearchQuerySettings();
        q.getFrom().setIntValue(2);
        q.getSize().setIntValue(5);
        q.getQuery().setStringValue("{\"term\":{\"n\":1}}");
        // out and spec start as the connection and its spec, and each loop pass replaces them with
        // the next node's outputs, so configure and execute always see the same step of the chain.
        PortObject[] out = { connect() };
        PortObjectSpec[] spec = { out[0].getSpec() };
        for (Node node : chain("books", "doc", "r1", q)) {
            spec = node.configure(spec);
            // A fresh final local is needed because the lambda cannot capture out, which the loop
            // reassigns.
            PortObject[] in = out;
            // licensed stubs LicenseChecker statically for this one call only, so each node's
            // execute runs behind its own stub.
            out = licensed(() -> node.execute(in));
        }

        // After the five passes, spec[0] and out[0] come from the Query node, and both Search
        // objects are compared as one list so that a failure shows all nine fields at once.
        for (Search s : List.of(((SearchPortObjectSpec) spec[0]).getSearch(), ((SearchPortObject) out[0]).getSearch())) {
            assertEquals(Arrays.asList("http", HOST, ES.getPort(), "books", "doc", "r1", 2, 5, "{\"term\":{\"n\":1}}"),
                Arrays.asList(s.getProtocol(), s.getHost(), s.getPort(), s.getIndex(), s.getType(), s.getRoute(),
                    s.getFrom(), s.getSize(), s.getQuery()));
        }
    }

    @Test
    void searchNodesRejectMissingSearchAndQueryInvalidQuery() throws Exception {
        // A real connection from the Connector makes these specs differ from valid input only in
        // lacking a search.
        Connection connection = connect().getConnection();
        PortObjectSpec connectionOnly = new ConnectionPortObjectSpec(connection);
        for (NodeFactory<?> f : List.of(new SearchIndexNodeFactory(), new SearchTypeNodeFactory(),
            new SearchRouteNodeFactory(), new SearchQueryNodeFactory())) {
            // The factory's simple name is the assertion message, so a failure names the node that
            // accepted the connection-only spec.
            InvalidSettingsException e =
                assertThrows(InvalidSettingsException.class, () -> new Node(f).configure(connectionOnly));
            assertEquals("No input search given", e.getMessage(), f.getClass().getSimpleName());
        }

        SearchQuerySettings q = new SearchQuerySettings();
        // The query lacks its closing brace. Query gets a valid search spec built from the
        // connection alone, so the query is the only fault left.
        q.getQuery().setStringValue("{\"match_all\": {}");
        Node query = node(new SearchQueryNodeFactory(), q);
        PortObjectSpec search = new SearchPortObjectSpec(new Search.Builder(connection).build());
        assertEquals("No query given or query invalid",
            assertThrows(InvalidSettingsException.class, () -> query.configure(search)).getMessage());
    }

    @Test
    void clientListsIndicesWithAliasesAndTypes() throws Exception {
        // A separate server keeps the shared server's indices from other tests out of these exact
        // list comparisons.
        ElasticsearchStub es = start("6.8.23");
        try (ElasticsearchClient c = new ElasticsearchClient("http", HOST, es.getPort())) {
            // films is never created explicitly; its first document brings it into the listings
            // below.
            c.performRequest("PUT", "/books", "{\"aliases\":{\"library\":{},\"shelf\":{}}}");
            c.performRequest("PUT", "/books/novel/1", "{\"t\":\"x\"}");
            c.performRequest("PUT", "/films/movie/1", "{\"t\":\"y\"}");

            // getIndices() returns the index names and alias names together in sorted order,
            // getIndices(false) leaves the aliases out, and getTypes() gathers the types of both
            // indices, sorted.
            assertEquals(List.of("books", "films", "library", "shelf"), c.getIndices());
            assertEquals(List.of("books", "films"), c.getIndices(false));
            assertEquals(List.of("movie", "novel"), c.getTypes());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            es.stop();
        }
    }

    @Test
    void portSpecSerializersSaveAndLoad() throws Exception {
        // Every connection field gets a value, including user-password authentication and
        // acceptAllCerts, so each restored field can be checked.
        Connection connection = new Connection.Builder().authenticationType(AuthenticationType.USER_PWD)
            .username("elastic").password("secret").protocol("https").host("es.example.org").port(9243)
            .acceptAllCerts(true).build();
        Search search = new Search.Builder(connection).index("books").type("doc").route("r1").from(3).size(7)
            .query("{\"match_all\":{}}").build();

        // One buffer serves both round trips, and reset() empties it in between so that the search
        // spec is read only from its own bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PortObjectSpecZipOutputStream out = new PortObjectSpecZipOutputStream(bytes)) {
            new ConnectionPortObjectSpecSerializer().savePortObjectSpec(new ConnectionPortObjectSpec(connection), out);
        }
        // Loading from a new input stream over the written bytes proves the serializer reads back
        // what it wrote.
        Connection c = new ConnectionPortObjectSpecSerializer().loadPortObjectSpec(
            new PortObjectSpecZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))).getConnection();
        bytes.reset();
        try (PortObjectSpecZipOutputStream out = new PortObjectSpecZipOutputStream(bytes)) {
            new SearchPortObjectSpecSerializer().savePortObjectSpec(new SearchPortObjectSpec(search), out);
        }
        Search s = new SearchPortObjectSpecSerializer().loadPortObjectSpec(
            new PortObjectSpecZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))).getSearch();

        // The password is not written into the saved spec.
        List<Object> expected = Arrays.asList(AuthenticationType.USER_PWD, "elastic", null, "https",
            "es.example.org", 9243, true);
        // The loop variable is a Connection, so a Search is also a Connection. The search spec
        // must therefore restore the connection fields as well, with the password null in both.
        for (Connection loaded : List.of(c, s)) {
            assertEquals(expected, Arrays.asList(loaded.getAuthenticationType(), loaded.getUsername(),
                loaded.getPassword(), loaded.getProtocol(), loaded.getHost(), loaded.getPort(),
                loaded.getAcceptAllCerts()));
        }
        // These are the fields only a Search has: index, type, route, from, size and query.
        assertEquals(Arrays.asList("books", "doc", "r1", 3, 7, "{\"match_all\":{}}"), Arrays.asList(s.getIndex(),
            s.getType(), s.getRoute(), s.getFrom(), s.getSize(), s.getQuery()));
    }
}
