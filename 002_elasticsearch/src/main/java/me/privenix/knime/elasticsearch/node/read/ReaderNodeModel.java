/*
 * Reads Elasticsearch search hits into a five-column KNIME table and exposes response metadata as
 * flow variables. execute picks the server and request parameters from a search on the optional
 * input port first, then a connection on that port, then the node's own settings, and hands them
 * to query. query opens a client and asks for the index's max result window. It uses singleQuery
 * when from plus size fits in that window and scrollQuery otherwise. Both build the request body
 * by stripping the outer braces from the query text, turn each hit into a row through createRow,
 * and push flow variables from the last response they received.
 */
package me.privenix.knime.elasticsearch.node.read;

import com.google.gson.Gson;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.privenix.knime.elasticsearch.ElasticsearchClient;
import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.port.Search;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.json.JSONCell;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

public class ReaderNodeModel extends AbstractNodeModel<ReaderSettings> {

    /**
     * Request templates, where the final %s takes the stripped query body with a leading comma, or
     * nothing when the body is empty. The scroll template has no from, because a scroll starts at
     * the first hit and the offset is skipped while rows are read.
     */
    private static final String CFG_QUERY = "{\"from\":%d,\"size\":%d%s}";
    private static final String CFG_QUERY_SCROLL = "{\"size\":%d%s}";
    /**
     * Follow-up scroll body: it passes the scroll ID from the previous page and keeps the scroll
     * context alive for two more minutes on each page request.
     */
    private static final String CFG_QUERY_SCROLL_CONT = "{\"scroll\":\"2m\",\"scroll_id\":\"%s\"}";
    /**
     * JSON paths read from a search or scroll response; the hits path drives the rows and the
     * others feed optional flow variables.
     */
    private static final String CFG_JSON_PATH_TOOK                 = "$.took";
    private static final String CFG_JSON_PATH_TIMED_OUT            = "$.timed_out";
    private static final String CFG_JSON_PATH_SHARDS_TOTAL         = "$._shards.total";
    private static final String CFG_JSON_PATH_SHARDS_SUCCESSFUL    = "$._shards.successful";
    private static final String CFG_JSON_PATH_SHARDS_SKIPPED       = "$._shards.skipped";
    private static final String CFG_JSON_PATH_SHARDS_FAILED        = "$._shards.failed";
    private static final String CFG_JSON_PATH_HITS_TOTAL           = "$.hits.total";
    private static final String CFG_JSON_PATH_HITS_TOTAL_VALUE     = "$.hits.total.value";
    private static final String CFG_JSON_PATH_HITS_TOTAL_RELATION  = "$.hits.total.relation";
    private static final String CFG_JSON_PATH_HITS_MAX_SCORE       = "$.hits.max_score";
    private static final String CFG_JSON_PATH_HITS_HITS            = "$.hits.hits";
    private static final String CFG_JSON_PATH_SCROLL_ID            = "$._scroll_id";
    /**
     * Hit fields, used both as keys into each hit map and as the output column names.
     */
    private static final String ES_FIELD_INDEX  = "_index";
    private static final String ES_FIELD_TYPE   = "_type";
    private static final String ES_FIELD_ID     = "_id";
    private static final String ES_FIELD_SCORE  = "_score";
    private static final String ES_FIELD_SOURCE = "_source";

    /**
     * One optional connection port in, one data table out.
     */
    public ReaderNodeModel() {
        super(new PortType[]{ConnectionPortObject.TYPE_OPTIONAL},
                new PortType[]{BufferedDataTable.TYPE},
                new ReaderSettings());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // With a connection or a search on the port the settings are not validated here, since
        // validate checks only the node's own protocol, host and query. In every case the output
        // spec is the same fixed five columns.
        if (!KnimeHelper.getConnection(inSpecs).isPresent() && !KnimeHelper.getSearch(inSpecs).isPresent()) {
            getSettings().validate();
        }
        return new DataTableSpec[]{createDataTableSpec()};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {
        // A search on the port takes precedence over a connection. Each search field overrides the
        // node setting; the search's query is a query clause, so it is wrapped into a request body.
        Optional<Search> searchOptional = KnimeHelper.getSearch(inData);
        if (searchOptional.isPresent()) {
            Search search = searchOptional.get();
            String index = search.getIndex() != null ? search.getIndex() : getSettings().getIndex().getStringValue();
            String type  = search.getType() != null ? search.getType() : getSettings().getType().getStringValue();
            String route = search.getRoute() != null ? search.getRoute() : getSettings().getRoute().getStringValue();
            int from = search.getFrom() != null ? search.getFrom() : getSettings().getFrom().getIntValue();
            int size = search.getSize() != null ? search.getSize() : getSettings().getSize().getIntValue();
            // Without a search query the settings query is used as it is, because it is already a
            // full request body such as {"query":{...}}.
            String query = search.getQuery() != null ? "{\"query\":" + search.getQuery() + "}" : getSettings().getQuery().getStringValue();
            return query(exec
                    , search.getProtocol(), search.getHost(), search.getPort()
                    , search.getUsername(getCredentialsProvider()), search.getPassword(getCredentialsProvider())
                    , search.getAcceptAllCerts(), index, type, route, from, size, query);
        }

        // A connection supplies only the server and credentials; index, type, route, from, size
        // and query all come from the settings.
        Optional<Connection> connectionOptional = KnimeHelper.getConnection(inData);
        if (connectionOptional.isPresent()) {
            Connection connection = connectionOptional.get();
            return query(exec
                    , connection.getProtocol(), connection.getHost(), connection.getPort()
                    , connection.getUsername(getCredentialsProvider()), connection.getPassword(getCredentialsProvider())
                    , connection.getAcceptAllCerts()
                    , getSettings().getIndex().getStringValue(), getSettings().getType().getStringValue(), getSettings().getRoute().getStringValue(), getSettings().getFrom().getIntValue(), getSettings().getSize().getIntValue(), getSettings().getQuery().getStringValue());
        }

        // Without any port input the node's own settings give both the server and the request.
        return query(exec
                , getSettings().getProtocol().getStringValue(), getSettings().getHost().getStringValue(), getSettings().getPort().getIntValue()
                , getSettings().getAuth().getUserName(getCredentialsProvider()), getSettings().getAuth().getPassword(getCredentialsProvider())
                , getSettings().getAcceptAllCerts().getBooleanValue()
                , getSettings().getIndex().getStringValue(), getSettings().getType().getStringValue(), getSettings().getRoute().getStringValue(), getSettings().getFrom().getIntValue(), getSettings().getSize().getIntValue(), getSettings().getQuery().getStringValue());
    }

    /**
     * User name and password arrive already resolved through the credentials provider. The client
     * is closed by try-with-resources whether the table is built or the read fails.
     */
    private BufferedDataTable[] query(final ExecutionContext exec, final String protocol, final String host, final int port, final String username, final String password, final boolean acceptAllCerts
            ,  final String index, final String type, final String route, int from, int userSize, final String query) throws Exception {
        try (ElasticsearchClient client = new ElasticsearchClient(protocol, host, port, username, password, acceptAllCerts)) {
            // A size of 0 means no limit, so it becomes Integer.MAX_VALUE.
            int size = userSize == 0 ? Integer.MAX_VALUE : userSize;
            // This is the per-index limit on from plus size for a plain search, and it decides the
            // path below.
            int maxResultWindow = client.getMaxResultWindow(index);
            BufferedDataContainer container;

            // The sum is taken as long so that a size of Integer.MAX_VALUE, which a size of 0
            // becomes, cannot overflow. For example from 100 and size 50 with a window of 10000
            // gives 150, so one request is enough.
            if ((long) from + size <= maxResultWindow) { // Simple query, request range at once
                container = singleQuery(exec, client, index, type, route, from, size, query);
            } else { // Paginated request
                container = scrollQuery(exec, client, index, type, route, from, size, maxResultWindow, query);
            }
            // The container must be closed before getTable can return its table.
            container.close();

            return new BufferedDataTable[]{container.getTable()};
        } catch (Exception e) {
            // The exception is printed and then rethrown unchanged, so KNIME still sees the
            // failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Requests the whole range in one search with from and size in the body. The query text must
     * contain an opening and a closing brace, because the text between the first { and the last }
     * becomes the body.
     */
    private BufferedDataContainer singleQuery(final ExecutionContext exec, final ElasticsearchClient client, final String index,
            final String type, final String route, int from, int size, final String query) throws Exception {
        int rows = 0;
        BufferedDataContainer container = exec.createDataContainer(createDataTableSpec());

        // Extract the query body from the settings query
        String queryBody = query.substring(query.indexOf("{") + 1, query.lastIndexOf("}")).trim();
        // For example, a body of "query":{...} with from 5 and size 10 gives
        // {"from":5,"size":10,"query":{...}}; an empty body ({} matches all) adds nothing.
        queryBody = String.format(CFG_QUERY, from, size, queryBody.isEmpty() ? "" : "," + queryBody);

        String response = client.performSearchRequest(index, type, route, queryBody);

        DocumentContext result = JsonPath.parse(response);

        // Hits are read as a list of maps, one per hit; an empty list gives an empty table.
        List<Map<String, Object>> hits = (List<Map<String, Object>>) result.read(CFG_JSON_PATH_HITS_HITS, List.class);

        for (Map<String, Object> row : hits) {
            container.addRowToTable(createRow(row, rows));
            exec.checkCanceled();
            // Progress uses the count before the increment and the label the count after it, so
            // the first row shows progress 0 with "Adding row 1". Fewer hits than size leave the
            // progress below 1.
            exec.setProgress((double) rows++ / (double) size, "Adding row " + rows);
        }

        // Flow variables come from this single response, so es_took is the server time of this one
        // request.
        setFlowVariables(response);

        return container;
    }

    /**
     * Reads pages of bucketSize hits through the scroll API until size rows have been added or the
     * server returns an empty page. current counts every hit received, rows counts hits added, and
     * took sums the server time of all pages.
     */
    private BufferedDataContainer scrollQuery(final ExecutionContext exec, final ElasticsearchClient client, final String index, final String type, final String route,
            int from, int size, int maxResultWindow, final String query) throws Exception {
        int rows = 0;
        int took = 0;
        int current = 0;

        // Maximum size plus offset in the final result
        long targetSize = (long) from + size;

        // Create a data container to write the result into
        BufferedDataContainer container = exec.createDataContainer(createDataTableSpec());

        // Compute number of buckets to create and bucket size
        int numberOfBuckets = (int) Math.ceil((double) targetSize / maxResultWindow);
        // The buckets split targetSize into equal pages no larger than the window. For example
        // from 9000, size 5000 and a window of 10000 give a targetSize of 14000, 2 buckets and a
        // bucket size of 7000.
        int bucketSize = (int) Math.ceil((double) targetSize / numberOfBuckets);

        // Extract the query body from the settings query, add the size parameter to request
        String queryBody = query.substring(query.indexOf("{") + 1, query.lastIndexOf("}")).trim();
        queryBody = String.format(CFG_QUERY_SCROLL, bucketSize, queryBody.isEmpty() ? "" : "," + queryBody);

        // Perform the search and extract the scroll ID of the result
        String response = client.performScrollRequest(index, type, route, queryBody);
        // took and the scroll ID are read from the first page before its hits are used.
        took += JsonPath.parse(response).read(CFG_JSON_PATH_TOOK, Integer.class);
        String scrollId = JsonPath.parse(response).read(CFG_JSON_PATH_SCROLL_ID, String.class);

        // The scroll context is cleared on the server when the read ends, also on cancel or error.
        try {
            // Extract returned rows and skip rows to match the offset
            List<Map<String, Object>> hits = (List<Map<String, Object>>) JsonPath.parse(response).read(CFG_JSON_PATH_HITS_HITS, List.class);
            // No rows < size check is needed on the first page: bucketSize is at most from plus
            // size, so at most size of its hits lie at or after from. In the example all 7000
            // first-page hits have current below 9000 and are skipped.
            for (Map<String, Object> row : hits) {
                if (current >= from) {
                    container.addRowToTable(createRow(row, rows));
                    exec.setProgress((double) rows++ / (double) size, "Adding row " + rows);
                }
                exec.checkCanceled();
                current++;
            }

            // Each pass asks for the next page with the latest scroll ID. In the example the
            // second page brings current 7000 to 13999, and hits from 9000 on are added until rows
            // reaches 5000, which ends the loop.
            do { // As long as there remain result
                queryBody = String.format(CFG_QUERY_SCROLL_CONT, scrollId);

                // Perform scroll search with new scroll ID and query
                response = client.performRequest("POST", "/_search/scroll", queryBody);
                took += JsonPath.parse(response).read(CFG_JSON_PATH_TOOK, Integer.class);
                scrollId = JsonPath.parse(response).read(CFG_JSON_PATH_SCROLL_ID, String.class);

                // Extract returned rows and skip rows to match the offset
                hits = (List<Map<String, Object>>) JsonPath.parse(response).read(CFG_JSON_PATH_HITS_HITS, List.class);
                // Rows are counted across all pages in current, so the from offset is skipped only
                // once across the whole scroll. Rows beyond size are not added.
                for (Map<String, Object> row : hits) {
                    if (current >= from && rows < size) {
                        container.addRowToTable(createRow(row, rows));
                        exec.setProgress((double) rows++ / (double) size, "Adding row " + rows);
                    }
                    exec.checkCanceled();
                    current++;
                }

            } while (hits.size() > 0 && rows < size);
        } finally {
            // The most recent scroll ID is the one cancelled, since each response can return a new
            // one.
            client.cancelScrollRequest(scrollId);
        }

        // Metadata comes from the last scroll response, which can be an empty page. es_took is
        // pushed afterwards so that the sum over all pages replaces that response's own took.
        setFlowVariables(response);
        pushFlowVariableInt("es_took", took);

        return container;
    }

    /**
     * Column order here must match the order of cells built in createRow.
     */
    private DataTableSpec createDataTableSpec() {
        return new DataTableSpec(new DataColumnSpec[] {
                new DataColumnSpecCreator(ES_FIELD_INDEX, StringCell.TYPE).createSpec(), new DataColumnSpecCreator(ES_FIELD_TYPE, StringCell.TYPE).createSpec()
                , new DataColumnSpecCreator(ES_FIELD_ID, StringCell.TYPE).createSpec(), new DataColumnSpecCreator(ES_FIELD_SCORE, DoubleCell.TYPE).createSpec()
                , new DataColumnSpecCreator(ES_FIELD_SOURCE, JSONCell.TYPE).createSpec() });
    }

    /**
     * rowId is the running count of added rows, so keys Row0, Row1 and so on stay unique within
     * the table. The _source map is serialized to JSON text with Gson and wrapped in a JSON cell.
     */
    private DataRow createRow(Map<String, Object> row, int rowId) throws Exception {
        // Each hit must contain _index and _id. A hit without _type (servers from 8.0 on) or with a
        // null _score (a sorted search) gives a missing cell there.
        return new DefaultRow(new RowKey("Row" + rowId), new DataCell[] { new StringCell(row.get(ES_FIELD_INDEX).toString())
                , row.get(ES_FIELD_TYPE) != null ? new StringCell(row.get(ES_FIELD_TYPE).toString()) : DataType.getMissingCell()
                , new StringCell(row.get(ES_FIELD_ID).toString())
                , row.get(ES_FIELD_SCORE) != null ? new DoubleCell((Double)row.get(ES_FIELD_SCORE)) : DataType.getMissingCell()
                , JSONCellFactory.create(new Gson().toJson(row.get(ES_FIELD_SOURCE), Map.class), false)});
    }

    /**
     * Each read is tried on its own, so a missing key drops only its own variable.
     */
    private void setFlowVariables(String response) {
        DocumentContext responseContext = JsonPath.parse(response);
        // Set flow variables, if keys exist
        setFlowVariable("es_took",                 responseContext, CFG_JSON_PATH_TOOK,                Integer.class);
        setFlowVariable("es_timed_out",            responseContext, CFG_JSON_PATH_TIMED_OUT,           String.class);
        // hits.total is read in two forms: when it is an object the Integer read fails and only
        // value and relation are pushed, and when it is a plain number only es_hits_total is
        // pushed.
        setFlowVariable("es_hits_total",           responseContext, CFG_JSON_PATH_HITS_TOTAL,          Integer.class);
        setFlowVariable("es_hits_total_value",     responseContext, CFG_JSON_PATH_HITS_TOTAL_VALUE,    Integer.class);
        setFlowVariable("es_hits_total_relation",  responseContext, CFG_JSON_PATH_HITS_TOTAL_RELATION, String.class);
        // max_score is a fraction; when it is null (a sorted search), the variable is skipped.
        setFlowVariable("es_hits_max_score",       responseContext, CFG_JSON_PATH_HITS_MAX_SCORE,      Double.class);
        setFlowVariable("es_shards_total",         responseContext, CFG_JSON_PATH_SHARDS_TOTAL,        Integer.class);
        setFlowVariable("es_shards_successful",    responseContext, CFG_JSON_PATH_SHARDS_SUCCESSFUL,   Integer.class);
        setFlowVariable("es_shards_skipped",       responseContext, CFG_JSON_PATH_SHARDS_SKIPPED,      Integer.class);
        setFlowVariable("es_shards_failed",        responseContext, CFG_JSON_PATH_SHARDS_FAILED,       Integer.class);
    }

    /**
     * Any failure during the read is swallowed, including a missing key or a type mismatch, so the
     * variable is simply not pushed. Only String, Integer and Double classes are handled, and other
     * classes push nothing.
     */
    private void setFlowVariable(String key, DocumentContext responseContext,  String jsonPath, Class<?> c) {
        try {
            if (c == String.class) {
                pushFlowVariableString(key, (String) responseContext.read(jsonPath, c));

            } else if (c == Integer.class) {
                pushFlowVariableInt(key, (Integer) responseContext.read(jsonPath, c));

            } else if (c == Double.class) {
                pushFlowVariableDouble(key, (Double) responseContext.read(jsonPath, c));
            }
        } catch (Throwable t) {}
    }
}
