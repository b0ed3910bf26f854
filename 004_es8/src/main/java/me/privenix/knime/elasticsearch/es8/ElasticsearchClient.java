package me.privenix.knime.elasticsearch.es8;

import co.elastic.clients.elasticsearch.cluster.HealthResponse;
import co.elastic.clients.elasticsearch.core.ClearScrollResponse;
import co.elastic.clients.elasticsearch.core.IndexRequest;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.elasticsearch.core.ScrollResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.indices.CreateIndexRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import me.privenix.knime.elasticsearch.es8.port.Connection;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * High-level wrapper around the Elasticsearch Java API client.
 */
public class ElasticsearchClient implements AutoCloseable {

    /**
     * Default upper bound on from + size for a plain search; deeper result sets need the scroll
     * variant below.
     */
    public static final int ELASTICSEARCH_MAX_RESULT_WINDOW = 10000;

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ElasticsearchClient.class);

    /**
     * The low-level client backs both performRequest and the typed client built from it, so the
     * two always share one connection pool and its credentials.
     */
    private RestClient restClient;
    private co.elastic.clients.elasticsearch.ElasticsearchClient client;

    /**
     * Create a new Elasticsearch client without authentication. 
     *
     * @param protocol   Protocol (http or https)
     * @param host       Host (IP or hostname)
     * @param port       Port number (e.g. 9200)
     */
    public ElasticsearchClient(String protocol, String host, int port) {
        // Null username and password become empty basic-auth credentials in createRestClient, not
        // a missing credentials provider.
        this(protocol, host, port, null, null, false);
    }

    /**
     * Create a new Elasticsearch client without authentication. 
     *
     * @param protocol       Protocol (http or https)
     * @param host           Host (IP or hostname)
     * @param port           Port number (e.g. 9200)
     * @param acceptAllCerts If set to true, all SSL certificates are trusted and unknown 
     *                       certificate errors are ignored. This should only be used if really necessary.
     *                       In all other cases, ensure that connections use valid certificates or
     *                       import the necessary certificates into the KNIME keystore.
     */
    public ElasticsearchClient(String protocol, String host, int port, boolean acceptAllCerts) {
        this(protocol, host, port, null, null, acceptAllCerts);
    }

    /**
     * Create a new Elasticsearch client from the given connection object. 
     * 
     * @param connection Connection to an Elasticsearch cluster
     * @param cp         CredentialsProvider used to retrieve credentials for accessing the 
     *                   Elasticsearch cluster.
     */
    public ElasticsearchClient(Connection connection, CredentialsProvider cp) {
        // Credentials are resolved from the provider once, when the client is built, so later
        // changes in the provider are not seen by this instance.
        this(connection.getProtocol(), connection.getHost(), connection.getPort(),
                connection.getUsername(cp), connection.getPassword(cp),
                connection.getAcceptAllCerts());
    }

    /**
     * Create a new Elasticsearch client with optional basic authentication.
     *
     * @param protocol   Protocol (http or https)
     * @param host       Host (IP or hostname)
     * @param port       Port number (e.g. 9200)
     * @param username   Username (optional)
     * @param password   Password (optional)
     */
    public ElasticsearchClient(String protocol, String host, int port, String username,
                               String password)  {
        restClient = createRestClient(protocol, host, port, username, password, false);
        client = createClient(restClient);
    }

    /**
     * Create a new Elasticsearch client with optional basic authentication.
     *
     * @param protocol       Protocol (http or https)
     * @param host           Host (IP or hostname)
     * @param port           Port number (e.g. 9200)
     * @param username       Username (optional)
     * @param password       Password (optional)
     * @param acceptAllCerts If set to true, all SSL certificates are trusted and unknown 
     *                       certificate errors are ignored. This should only be used if really necessary.
     *                       In all other cases, ensure that connections use valid certificates or
     *                       import the necessary certificates into the KNIME keystore.
     */
    public ElasticsearchClient(String protocol, String host, int port, String username,
                               String password, boolean acceptAllCerts)  {
        restClient = createRestClient(protocol, host, port, username, password, acceptAllCerts);
        client = createClient(restClient);
    }

    /**
     * Close the low-level client with its I/O threads and connection pool.
     */
    @Override
    public void close() throws IOException {
        restClient.close();
    }

    /**
     * Perform a low-level API request using the REST client.
     * 
     * @param method   HTTP request method
     * @param endpoint API endpoint path (e.g. _xpack)
     * @return         Response body as String
     * @throws IOException
     */
    public String performRequest(String method, String endpoint) throws IOException {
        return performRequest(method, endpoint, null);
    }

    /**
     * Perform a low-level API request using the REST client.
     * 
     * @param method   HTTP request method
     * @param endpoint API endpoint path (e.g. _xpack)
     * @param body     HTTP request body
     * @return         Response body as String
     * @throws IOException
     */
    public String performRequest(String method, String endpoint, String body) throws IOException {
        // The low-level client expects an absolute path, so "_xpack" becomes "/_xpack"; a leading
        // slash already present is kept as is.
        String extendedEndpoint = endpoint.startsWith("/") ? endpoint : "/" + endpoint;

        // The body is logged verbatim at debug level, so anything it contains ends up in the log.
        LOGGER.debugWithFormat("Perform API request: method=%s, endpoint=%s, body=%s", method,
                extendedEndpoint, body);

        Request request = new Request(method, extendedEndpoint);

        // A null body sends the request without an entity; a non-null one is sent with a JSON
        // content type.
        if (body != null) {
            request.setJsonEntity(body);
        }
        // The response is read fully into a String, so large responses are held in memory at once.
        return EntityUtils.toString(restClient.performRequest(request).getEntity());
    }

    /**
     * Returns null on any failure, including connection errors, so callers cannot tell an
     * unreachable cluster from a missing version.
     */
    public String getVersion() {
        try {
            return client.info().version().number();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Create an index with the given name.
     * Creating an index can be necessary, for example, to change default settings before
     * inserting the first document of a new index.
     * 
     * @param indexName
     * @return The API response as a POJO.
     * @throws IOException
     */
    public CreateIndexResponse createIndex(String indexName) throws IOException {
        return createIndex(indexName, null);
    }

    public CreateIndexResponse createIndex(String indexName, String alias) throws IOException {
        CreateIndexRequest.Builder builder = new CreateIndexRequest.Builder().index(indexName);
        if (alias != null) {
            // The alias is added with no filter or routing; a null alias creates the index without
            // any alias.
            builder.aliases(alias, a -> a);
        }
        return client.indices().create(builder.build());
    }

    /**
     * Retrieve health information of the cluster.
     * 
     * @return The API response as a POJO.
     * @throws IOException
     */
    public HealthResponse getClusterHealth() throws IOException {
        // The server waits up to 5s for the health status; when it gives up, timedOut() is true
        // instead of an exception being thrown.
        return client.cluster().health(h -> h.timeout(t -> t.time("5s")));
    }

    /**
     * Perform a high-level API search request.
     * 
     * @param index The index to search in.
     * @param route The routing key to query a specific shard.
     * @param query The query string in Elasticsearch Query DSL format.
     * @param from  Set the offset of the first hit to retrieve.
     * @param size  Set the number of hits to retrieve.
     * @return The API response as a POJO.
     * @throws IOException
     */
    public SearchResponse<ElasticsearchDocument> performSearchRequest(String index, String route, String query,
            int from, int size) throws IOException {
        // Returns size hits starting at the from offset, and never opens a scroll.
        return performSearchRequest(index, route, query, from, size, false);
    }

    /**
     * Perform a high-level API search request.
     * 
     * @param index  The index to search in.
     * @param route  The routing key to query a specific shard.
     * @param query  The query string in Elasticsearch Query DSL format.
     * @param size   Set the number of hits to retrieve.
     * @param scroll If set to true, the search will be initialized as a scroll search.
     * @return The API response as a POJO.
     * @throws IOException
     */
    public SearchResponse<ElasticsearchDocument> performSearchRequest(String index, String route, String query,
            int size, boolean scroll) throws IOException {
        // A scroll search always starts at the first hit, so no offset is sent.
        return performSearchRequest(index, route, query, null, size, scroll);
    }

    private SearchResponse<ElasticsearchDocument> performSearchRequest(String index, String route, String query,
            Integer from, int size, boolean scroll) throws IOException {
        // The query DSL is sent Base64-encoded inside a wrapper query, so any raw JSON query
        // string can be passed without being parsed on the client side. The text is
        // encoded as UTF-8, as the server decodes it.
        SearchRequest.Builder builder = new SearchRequest.Builder()
                .from(from)
                .size(size)
                .query(q -> q.wrapper(w -> w
                        .query(Base64.getEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8)))));

        // A null or empty index searches all indices, and a null or empty route searches all
        // shards.
        if (index != null && !index.isEmpty()) {
            builder.index(index);
        }
        if (route != null && !route.isEmpty()) {
            builder.routing(route);
        }
        if (scroll) {
            // Keeps the search context alive for 2 minutes between pages; each follow-up scroll
            // call below renews that window.
            builder.scroll(t -> t.time("2m"));
        }

        return client.search(builder.build(), ElasticsearchDocument.class);
    }

    /**
     * Perform a high-level scroll search request.
     * 
     * @param scrollId The scroll id provided by a previous search response.
     * @return The API response as a POJO.
     * @throws IOException
     */
    public ScrollResponse<ElasticsearchDocument> performSearchRequest(String scrollId) throws IOException {
        // Each call extends the scroll context by another 2 minutes, so the gap between pages must
        // stay under that.
        return client.scroll(s -> s.scrollId(scrollId).scroll(t -> t.time("2m")), 
                ElasticsearchDocument.class);
    }

    /**
     * Cancel a scroll search.
     * 
     * @param scrollId The scroll id provided by a previous search response.
     * @return The API response as a POJO.
     * @throws IOException
     */
    public ClearScrollResponse cancelSearchRequest(String scrollId) throws IOException {
        // Frees the server-side scroll context before it expires on its own.
        return client.clearScroll(c -> c.scrollId(scrollId));
    }

    /**
     * Perform a high-level API index request.
     * 
     * @param index    The index to index the document in. Can be an existing index or a new one.
     * @param route    The routing key to index the document into a specific shard.
     * @param id       The id of the document.
     * @param document The document to be indexed.
     * @return The API response as a POJO.
     * @throws IOException
     */
    public IndexResponse performIndexRequest(String index, String route, String id,
            ElasticsearchDocument document) throws IOException {

        IndexRequest.Builder<ElasticsearchDocument> builder = new IndexRequest.Builder<ElasticsearchDocument>()
                .index(index)
                .id(id)
                .document(document);
        
        // Empty routing is treated like no routing, so Elasticsearch falls back to routing by
        // document id.
        if (route != null && !route.isEmpty()) {
            builder.routing(route);
        }
        
        return client.index(builder.build());
    }

    /**
     * Get all existing indices as a list including the aliases.
     * 
     * @return Existing indices as a list
     * @throws IOException
     */
    public List<String> getIndices() throws IOException {
        return getIndices(true);
    }

    /**
     * Get all existing indices as a list.
     * 
     * @param includeAliases Define if aliases should be included.
     * @return Existing indices as a list
     * @throws IOException
     */
    public List<String> getIndices(boolean includeAliases) throws IOException {
        // getAlias returns every index mapped to its aliases. Aliases shared by several indices
        // are removed by distinct(), and the combined list is sorted by name.
        return client.indices()
                .getAlias()
                .result()
                .entrySet()
                .stream()
                .map(entry -> {
                    List<String> indices = new ArrayList<>();
                    indices.add(entry.getKey());
                    if (includeAliases) {
                        indices.addAll(entry.getValue().aliases().keySet());
                    }
                    return indices;
                })
                .flatMap(List::stream)
                .sorted()
                .distinct()
                .collect(Collectors.toList());
    }

    private RestClient createRestClient(String protocol, String host, int port, String username,
                                        String password, boolean acceptAllCerts) {

        LOGGER.debugWithFormat(
                "Create Elasticsearch rest client: protocol=%s, host=%s, port=%d, acceptAllCerts=%b", 
                protocol, host, port, acceptAllCerts);

        // The thread context class loader is replaced so that libraries which load classes through
        // it can find classes from this plugin's bundle. It is not restored afterwards.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        return RestClient.builder(new HttpHost(host, port, protocol))
                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                        @Override
                        public HttpAsyncClientBuilder customizeHttpClient(
                                                          HttpAsyncClientBuilder httpClientBuilder) {
                            HttpAsyncClientBuilder builder = httpClientBuilder;
                            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                            // Credentials are always set, and empty strings are used when none are
                            // given. AuthScope.ANY sends them to any host and realm that asks.
                            credentialsProvider.setCredentials(AuthScope.ANY, 
                                    new UsernamePasswordCredentials(username != null ? username : "", 
                                    password != null ? password : ""));
                            builder = builder.setDefaultCredentialsProvider(credentialsProvider);

                            // TrustSelfSignedStrategy only adds trust for self-signed chains.
                            // Hostname verification is left unchanged.
                            if (acceptAllCerts) {
                                try {
                                    builder = builder.setSSLContext(SSLContexts.custom()
                                            .loadTrustMaterial(new TrustSelfSignedStrategy())
                                            .build());
                                } catch (KeyManagementException |
                                         NoSuchAlgorithmException |
                                         KeyStoreException e) {
                                    // When the context cannot be built, the client is still
                                    // created with default SSL, and the failure appears only in
                                    // the log.
                                    LOGGER.warn("Setting SSLContext failed. "
                                            + "\"Accept all certificates\" option could not be enabled.");
                                }
                            }

                            return builder;
                        }
                    })
                .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                        @Override
                        public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                            // 10s to open a connection and 30s of socket inactivity before a
                            // request fails.
                            return requestConfigBuilder.setConnectTimeout(10_000)
                                    .setSocketTimeout(30_000);
                        }
                    })
                .build();
    }

    private co.elastic.clients.elasticsearch.ElasticsearchClient createClient(RestClient restClient) {
        // Jackson maps search hits into ElasticsearchDocument, which is a HashMap, so fields
        // become plain maps, lists and primitives.
        ElasticsearchTransport transport = new RestClientTransport(
                restClient, new JacksonJsonpMapper());
        return new co.elastic.clients.elasticsearch.ElasticsearchClient(transport);
    }
}
