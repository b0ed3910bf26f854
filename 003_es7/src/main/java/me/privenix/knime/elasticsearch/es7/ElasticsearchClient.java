/*
 * Wraps one Elasticsearch 7 RestHighLevelClient that is built once, when the object is
 * constructed, and released by close(). Every constructor ends in createClient, which sets basic
 * credentials, an optional trust-all TLS setup and connection timeouts. Raw REST calls go through
 * the low-level client and return the response body as text. Typed helpers cover cluster health,
 * from/size search, scroll paging, indexing and index listing. The scroll methods must be called
 * in order: first the search variant that opens the scroll, then the scroll-id variant for each
 * page, then cancelScrollRequest to free the context.
 */
package me.privenix.knime.elasticsearch.es7;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.privenix.knime.elasticsearch.es7.port.Connection;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.MainResponse;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.CredentialsProvider;

public class ElasticsearchClient implements AutoCloseable {

    /**
     * Equals the default Elasticsearch index.max_result_window, the largest from + size that a
     * plain search accepts. performSearchRequest does not check it, so callers that read past it
     * need the scroll methods instead.
     */
    public static final int ELASTICSEARCH_MAX_RESULT_WINDOW = 10000;

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ElasticsearchClient.class);

    /**
     * Assigned once in the constructors and never replaced; every request method and close() share
     * it.
     */
    private RestHighLevelClient client;

    /**
     * Passes null user and password; createClient turns them into empty strings, and certificates
     * are checked in the normal way.
     */
    public ElasticsearchClient(String protocol, String host, int port) {
        this(protocol, host, port, null, null, false);
    }

    public ElasticsearchClient(String protocol, String host, int port, boolean acceptAllCerts) {
        this(protocol, host, port, null, null, acceptAllCerts);
    }

    /**
     * Reads protocol, host, port and the certificate flag from the Connection, and gets the user
     * name and password through the given CredentialsProvider.
     */
    public ElasticsearchClient(Connection connection, CredentialsProvider cp) {
        this(connection.getProtocol(), connection.getHost(), connection.getPort(),
                connection.getUsername(cp), connection.getPassword(cp), connection.getAcceptAllCerts());
    }

    /**
     * Same as the six-argument form with acceptAllCerts false, but it calls createClient directly
     * instead of chaining.
     */
    public ElasticsearchClient(String protocol, String host, int port, String username, String password) {
        client = createClient(protocol, host, port, username, password, false);
    }

    public ElasticsearchClient(String protocol, String host, int port, String username, String password, boolean acceptAllCerts) {
        client = createClient(protocol, host, port, username, password, acceptAllCerts);
    }

    public RestHighLevelClient getRestHighLevelClient() {
        return client;
    }

    public RestClient getRestClient() {
        return client.getLowLevelClient();
    }

    /**
     * Closing the high-level client also closes its low-level client, so a RestClient obtained
     * from getRestClient stops working too.
     */
    @Override
    public void close() throws Exception {
        LOGGER.debug("Close Elasticsearch client");
        client.close();
    }

    public String performRequest(String method, String endpoint) throws IOException {
        return performRequest(method, endpoint, null);
    }

    /**
     * A missing leading slash is added, so "_cat/indices" becomes "/_cat/indices". The body is
     * sent as a JSON entity only when it is non-null. The response entity is decoded with
     * EntityUtils. The body is also written to the debug log.
     */
    public String performRequest(String method, String endpoint, String body) throws IOException {
        LOGGER.debugWithFormat("Perform API request: method=%s, endpoint=%s, body=%s", method, endpoint, body);

        String extendedEndpoint = endpoint.startsWith("/") ? endpoint : "/" + endpoint;
        Request request = new Request(method, extendedEndpoint);
        if (body != null) {
            request.setJsonEntity(body);
        }

        return EntityUtils.toString(client.getLowLevelClient().performRequest(request).getEntity());
    }

    /**
     * Returns the server's version number string, or null after any failure; the failure is only
     * logged. ConnectorPanel treats null as compatible.
     */
    public String getVersion() {
         try {
            MainResponse response = client.info(RequestOptions.DEFAULT);
            return response.getVersion().getNumber();
        } catch (Exception e) {
             LOGGER.warn("Could not get the Elasticsearch version: " + e.getMessage());
             return null;
        }
    }

    /**
     * The 5-second timeout applies on the server side. If the cluster does not answer in time, the
     * response reports isTimedOut() instead of throwing, and ConnectorPanel checks for that.
     */
    public ClusterHealthResponse getClusterHealth() throws IOException {
        ClusterHealthRequest request = new ClusterHealthRequest();
        request.timeout(TimeValue.timeValueSeconds(5));
        return client.cluster().health(request, RequestOptions.DEFAULT);
    }
    
    /**
     * query must be the JSON of a single query clause, such as {"match_all":{}}, because it is
     * wrapped in a wrapperQuery. A null or empty index searches all indices, and a null or empty
     * route adds no routing. With from=20 and size=10 the request returns hits 21 to 30.
     */
    public SearchResponse performSearchRequest(String index, String route, String query, int from, int size) throws IOException {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.wrapperQuery(query));
        searchSourceBuilder.from(from);
        searchSourceBuilder.size(size);
        searchRequest.source(searchSourceBuilder);
        if (index != null && !index.isEmpty()) {
            searchRequest.indices(index);
        }
        if (route != null && !route.isEmpty()) {
            searchRequest.routing(route);
        }

        return client.search(searchRequest, RequestOptions.DEFAULT);
    }

    /**
     * Opens a scroll with a 2-minute keep-alive and no from offset. The response's scroll id feeds
     * performScrollRequest(String) to get later pages of size hits each.
     */
    public SearchResponse performScrollRequest(String index, String route, String query, int size) throws IOException {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.wrapperQuery(query));
        searchSourceBuilder.size(size);
        if (index != null && !index.isEmpty()) {
            searchRequest.indices(index);
        }
        if (route != null && !route.isEmpty()) {
            searchRequest.routing(route);
        }
        searchRequest.source(searchSourceBuilder);
        searchRequest.scroll(TimeValue.timeValueMinutes(2L));

        return client.search(searchRequest, RequestOptions.DEFAULT);
    }

    /**
     * Each call renews the scroll's keep-alive for only 30 seconds, so the next page must be
     * requested within that time or the context expires.
     */
    public SearchResponse performScrollRequest(String scrollId) throws IOException {
        SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
        scrollRequest.scroll(TimeValue.timeValueSeconds(30));

        return client.scroll(scrollRequest, RequestOptions.DEFAULT);
    }

    /**
     * Frees the server-side scroll context now instead of waiting for its keep-alive to run out.
     */
    public ClearScrollResponse cancelScrollRequest(String scrollId) throws IOException {
        ClearScrollRequest request = new ClearScrollRequest();
        request.addScrollId(scrollId);

        return client.clearScroll(request, RequestOptions.DEFAULT);
    }

    /**
     * A null id lets Elasticsearch generate one; an existing document with the same id is
     * replaced. The body must be a JSON document.
     */
    public IndexResponse performIndexRequest(String index, String route, String id, String body) throws IOException {
        IndexRequest request = new IndexRequest(index)
                .id(id)
                .source(body, XContentType.JSON);
        if (route != null && !route.isEmpty()) {
            request.routing(route);
        }

        return client.index(request, RequestOptions.DEFAULT);
    }

    public List<String> getIndices() throws IOException {
        return getIndices(true);
    }

    /**
     * The alias response holds one entry per index, keyed by index name, so an index with no
     * aliases is still listed. Sorting before distinct removes shared aliases: logs-1 and logs-2,
     * both aliased logs, give [logs, logs-1, logs-2], or [logs-1, logs-2] without aliases.
     */
    public List<String> getIndices(boolean includeAliases) throws IOException {
        return client.indices().getAlias(new GetAliasesRequest(), RequestOptions.DEFAULT).getAliases().entrySet().stream()
                .map(entry -> {
                    List<String> indices = new ArrayList<>();
                    indices.add(entry.getKey());
                    if (includeAliases) {
                        indices.addAll(entry.getValue().stream()
                                .map(AliasMetadata::getAlias)
                                .collect(Collectors.toList()));
                    }
                    return indices;
                })
                .flatMap(List::stream)
                .sorted()
                .distinct()
                .collect(Collectors.toList());
    }

    private RestHighLevelClient createClient(final String protocol, final String host, final int port, final String username, final String password, boolean acceptAllCerts) {
        LOGGER.debugWithFormat("Create Elasticsearch client: protocol=%s, host=%s, port=%d, acceptAllCerts=%b", protocol, host, port, acceptAllCerts);

        // Points the calling thread's context class loader at this plugin's loader, so lookups
        // made through it while the client is built resolve here. The old loader is not restored.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        return new RestHighLevelClient(
         RestClient.builder(
            new HttpHost(host, port, protocol))
            .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                    HttpAsyncClientBuilder builder = httpClientBuilder;

                    final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    // Credentials are always installed, with AuthScope.ANY matching any host and
                    // realm. With no user set they are an empty name and password.
                    credentialsProvider.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(username != null ? username : "", password != null ? password : ""));

                    builder = builder.setDefaultCredentialsProvider(credentialsProvider);

                    // If building the SSL context fails, only a warning is logged and the builder
                    // keeps default certificate and host name checks.
                    if (acceptAllCerts) {
                        try {
                            // Every certificate chain is trusted and no host name is checked.
                            builder = builder.setSSLContext(
                                    SSLContexts.custom().loadTrustMaterial((chain, authType) -> true).build()
                            ).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                            LOGGER.warn("Setting SSLContext failed. \"Accept all certificates\" option could not be enabled.");
                        }
                    }

                    return builder;
                }
            })
            .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                // Values are in milliseconds: 10 seconds to connect, and 30 seconds of socket
                // inactivity before a request fails.
                public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                    return requestConfigBuilder
                        .setConnectTimeout(10000)
                        .setSocketTimeout(30000);
                }
           })
        );
    }

}
