/*
 * Runs the four search nodes Builder, Index, Route and Query in a chain that starts from a
 * Connector node's connection. It checks that configure and execute both pass the growing Search
 * forward with every field set. It also checks that Index, Route and Query reject an input that
 * carries only a connection. A final check shows that Query rejects malformed query JSON. Every
 * execute runs behind the per-call licence stub.
 */
package me.privenix.knime.elasticsearch.es7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import me.privenix.knime.elasticsearch.es7.node.index.SearchIndexNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.index.SearchIndexSettings;
import me.privenix.knime.elasticsearch.es7.node.query.SearchQueryNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.query.SearchQuerySettings;
import me.privenix.knime.elasticsearch.es7.node.route.SearchRouteNodeFactory;
import me.privenix.knime.elasticsearch.es7.node.route.SearchRouteSettings;
import me.privenix.knime.elasticsearch.es7.node.search.SearchBuilderNodeFactory;
import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.es7.port.Search;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObject;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObjectSpec;

import org.junit.jupiter.api.Test;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

/** Issue 5: the search chain Builder, Index, Route, Query. */
class SearchChainTest extends Es7TestBase {

    @Test
    void searchChainSetsEachFieldAtConfigureAndExecute() throws Exception {
        // Each node gets one field to set: index books, route r1, then from 2, size 5 and a term
        // query.
        SearchIndexSettings i = new SearchIndexSettings();
        i.getIndex().setStringValue("books");
        SearchRouteSettings r = new SearchRouteSettings();
        r.getRoute().setStringValue("r1");
        SearchQuerySettings q = new SearchQuerySettings();
        q.getFrom().setIntValue(2);
        q.getSize().setIntValue(5);
        q.getQuery().setStringValue("{\"term\":{\"n\":1}}");
        // The chain starts with the Connector's port object and its spec; each loop turn replaces
        // both with the current node's output.
        PortObject[] out = { connect() };
        PortObjectSpec[] spec = { out[0].getSpec() };
        for (Node node : List.of(new Node(new SearchBuilderNodeFactory()), node(new SearchIndexNodeFactory(), i),
            node(new SearchRouteNodeFactory(), r), node(new SearchQueryNodeFactory(), q))) {
            // Configure sees only the previous spec, so the spec path is checked apart from the
            // execute path.
            spec = node.configure(spec);
            // The lambda needs an effectively final copy, because out is reassigned on every turn.
            PortObject[] in = out;
            out = licensed(() -> node.execute(in));
        }

        for (Search s : List.of(((SearchPortObjectSpec) spec[0]).getSearch(), ((SearchPortObject) out[0]).getSearch())) {
            assertEquals(Arrays.asList("http", HOST, ES.getPort(), "books", "r1", 2, 5, "{\"term\":{\"n\":1}}"),
                Arrays.asList(s.getProtocol(), s.getHost(), s.getPort(), s.getIndex(), s.getRoute(), s.getFrom(),
                    s.getSize(), s.getQuery()));
        }
    }

    @Test
    void searchNodesRejectMissingSearchAndQueryInvalidQuery() throws Exception {
        Connection connection = connect().getConnection();
        // A spec with a connection but no Search, which is what the three later nodes must refuse.
        PortObjectSpec connectionOnly = new ConnectionPortObjectSpec(connection);
        for (NodeFactory<?> f : List.of(new SearchIndexNodeFactory(), new SearchRouteNodeFactory(),
            new SearchQueryNodeFactory())) {
            InvalidSettingsException e =
                assertThrows(InvalidSettingsException.class, () -> new Node(f).configure(connectionOnly));
            // The factory class name is the assertion message, so a failure names the node.
            assertEquals("No input search given", e.getMessage(), f.getClass().getSimpleName());
        }

        SearchQuerySettings q = new SearchQuerySettings();
        // The closing brace is missing, so the JSON cannot be parsed.
        q.getQuery().setStringValue("{\"match_all\": {}");
        Node query = node(new SearchQueryNodeFactory(), q);
        // A Search built from the connection alone is a valid input, so the failure can only come
        // from the query.
        PortObjectSpec search = new SearchPortObjectSpec(new Search.Builder(connection).build());
        assertEquals("No query given or query invalid",
            assertThrows(InvalidSettingsException.class, () -> query.configure(search)).getMessage());
    }
}
