/*
 * Wraps one Elasticsearch high-level REST client, built once by the constructors through
 * createClient and released by close, so callers can use it in try-with-resources. Typed
 * operations such as search, scroll, index, cluster health and aliases go through the high-level
 * API and return library response objects. Raw operations go through performRequest on the wrapped
 * low-level client and return the response body as text. getMaxResultWindow and getTypes parse
 * that text with Gson. Every call shares the same connection, credentials, SSL setup and timeouts,
 * all fixed when the client is created.
 */
package me.privenix.knime.elasticsearch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.privenix.knime.elasticsearch.port.Connection;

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
import org.elasticsearch.action.main.MainResponse;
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
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * Helper class to perform low-level operations
 * in an Elasticsearch cluster.
 */
public class ElasticsearchClient implements AutoCloseable {

	/**
	 * Fallback for getMaxResultWindow when no matched index sets index.max_result_window.
	 */
	public static final int ELASTICSEARCH_MAX_RESULT_WINDOW = 10000;
	private static final NodeLogger LOGGER = NodeLogger.getLogger(ElasticsearchClient.class);

	/**
	 * Assigned only in the constructors and closed by close, so no method may be used after close.
	 */
	private RestHighLevelClient client;

	/**
	 * Passing null credentials makes createClient register empty user name and password strings.
	 */
	public ElasticsearchClient(final String protocol, final String host, final int port) {
		this(protocol, host, port, null, null, false);
	}

	public ElasticsearchClient(final String protocol, final String host, final int port, final boolean acceptAllCerts) {
		this(protocol, host, port, null, null, acceptAllCerts);
	}

	/**
	 * User name and password are resolved through the credentials provider once, at construction
	 * time.
	 */
	public ElasticsearchClient(final Connection connection, final CredentialsProvider cp) {
		this(connection.getProtocol(), connection.getHost(), connection.getPort(), connection.getUsername(cp),
				connection.getPassword(cp), connection.getAcceptAllCerts());
	}
	
	public ElasticsearchClient(final String protocol, final String host, final int port, final String username, final String password) {
		client = createClient(protocol, host, port, username, password, false);
	}

	public ElasticsearchClient(final String protocol, final String host, final int port, final String username, final String password, final boolean acceptAllCerts) {
		client = createClient(protocol, host, port, username, password, acceptAllCerts);
	}

	public RestHighLevelClient getRestHighLevelClient() {
		return client;
	}

	/**
	 * Returns the low-level client wrapped by the high-level one, so it shares its connection and
	 * settings.
	 */
	public RestClient getRestClient() {
		return client.getLowLevelClient();
	}

	@Override
	public void close() throws Exception {
		LOGGER.debug("Close Elasticsearch client");
		client.close();
	}

	/**
	 * Performs an API request without a JSON body.
	 */
	public String performRequest(final String method, final String endpoint) throws IOException {
		return performRequest(method, endpoint, null);
	}

	/**
	 * Performs an API request with a JSON body (optional).
	 */
	public String performRequest(final String method, final String endpoint, final String body) throws IOException {
		LOGGER.debugWithFormat("Perform API request: method=%s, endpoint=%s, body=%s", method, endpoint, body);
		// A missing leading slash is added, so "_cat/indices" becomes "/_cat/indices".
		final String extendedEndpoint = endpoint.startsWith("/") ? endpoint : "/" + endpoint;
		final Request request = new Request(method, extendedEndpoint);
		if (body != null) {
			request.setJsonEntity(body);
		}
		// The low-level client throws on an error status, so only a successful response's body is
		// converted to a string here.
		return EntityUtils.toString(client.getLowLevelClient().performRequest(request).getEntity());
	}

	/**
	 * Gets the Elasticsearch version or <code>null</code> if it could not be retrieved.
	 */
	public String getVersion() throws IOException {
		// Any failure, including I/O errors, is logged and turned into null. Callers must
		// therefore handle a null version.
		try {
			final MainResponse response = client.info(RequestOptions.DEFAULT);
			return response.getVersion().toString();
		} catch (final Exception e) {
			LOGGER.warn("Could not get the Elasticsearch version: " + e.getMessage());
			return null;
		}
	}

	public ClusterHealthResponse getClusterHealth() throws IOException {
		final ClusterHealthRequest request = new ClusterHealthRequest();
		// The server answers within five seconds with a response flagged as timed out instead of
		// waiting. ConnectorPanel checks that flag.
		request.timeout(TimeValue.timeValueSeconds(5));
		return client.cluster().health(request, RequestOptions.DEFAULT);
	}

	public SearchResponse performSearchRequest(final String index, final String type, final String route, final String query, final int from, final int size) throws IOException {
		final SearchRequest searchRequest = new SearchRequest();
		final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		// The query text is a JSON query object, passed through as a wrapper query and parsed by
		// the server. from and size page the hits, and a from+size above the index's
		// max_result_window is rejected by Elasticsearch.
		searchSourceBuilder.query(QueryBuilders.wrapperQuery(query));
		searchSourceBuilder.from(from);
		searchSourceBuilder.size(size);
		searchRequest.source(searchSourceBuilder);
		// A null or empty index, type or route is simply not set, so the search covers all
		// indices, all types and default routing.
		if (index != null && !index.isEmpty()) {
			searchRequest.indices(index);
		}
		if (type != null && !type.isEmpty()) {
			searchRequest.types(type);
		}
		if (route != null && !route.isEmpty()) {
			searchRequest.routing(route);
		}
		return client.search(searchRequest, RequestOptions.DEFAULT);
	}

	/**
	 * Unlike the paged search it sets no offset. It keeps the scroll context for two minutes, and
	 * the response's scroll id feeds performScrollRequest(scrollId).
	 */
	public SearchResponse performScrollRequest(final String index, final String type, final String route, final String query, final int size) throws IOException {
        final SearchRequest searchRequest = new SearchRequest();
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(QueryBuilders.wrapperQuery(query));
		searchSourceBuilder.size(size);
		if (index != null && !index.isEmpty()) {
			searchRequest.indices(index);
		}
		if (type != null && !type.isEmpty()) {
			searchRequest.types(type);
		}
		if (route != null && !route.isEmpty()) {
			searchRequest.routing(route);
		}
        searchRequest.source(searchSourceBuilder);
        searchRequest.scroll(TimeValue.timeValueMinutes(2L));
        return client.search(searchRequest, RequestOptions.DEFAULT);
	}
	
	/**
	 * Performs a search with a JSON request body and returns the response text.
	 */
	public String performSearchRequest(final String index, final String type, final String route, final String body) throws IOException {
		// Example: index "logs", no type, route "a" gives POST "/logs/_search?routing=a".
		return performRequest("POST", searchEndpoint(index, type) + (route != null && !route.isEmpty() ? "?routing=" + route : ""), body);
	}

	/**
	 * Starts a scroll (kept for 2 minutes) with a JSON request body and returns the response text.
	 */
	public String performScrollRequest(final String index, final String type, final String route, final String body) throws IOException {
		// Example: no index, no type, route "r" gives POST "/_search?scroll=2m&routing=r".
		return performRequest("POST", searchEndpoint(index, type) + "?scroll=2m" + (route != null && !route.isEmpty() ? "&routing=" + route : ""), body);
	}

	/**
	 * A type without an index needs a path segment, so "_all" fills in: type "t" gives
	 * "/_all/t/_search". Index "i" alone gives "/i/_search", and neither gives "/_search".
	 */
	private static String searchEndpoint(final String index, final String type) {
		final boolean hasIndex = index != null && !index.isEmpty();
		if (type != null && !type.isEmpty()) {
			return "/" + (hasIndex ? index : "_all") + "/" + type + "/_search";
		}
		return hasIndex ? "/" + index + "/_search" : "/_search";
	}

	/**
	 * Continues a scroll with the id from the previous response and extends the context by 30
	 * seconds per call.
	 */
	public SearchResponse performScrollRequest(final String scrollId) throws IOException {
		final SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
		scrollRequest.scroll(TimeValue.timeValueSeconds(30));
		return client.scroll(scrollRequest, RequestOptions.DEFAULT);
	}
	
	/**
	 * Frees the server-side scroll context without waiting for it to expire.
	 */
	public ClearScrollResponse cancelScrollRequest(final String scrollId) throws IOException {
		final ClearScrollRequest request = new ClearScrollRequest();
		request.addScrollId(scrollId);
		return client.clearScroll(request, RequestOptions.DEFAULT);
	}
	
	public IndexResponse performIndexRequest(final String index, final String type, final String route, final String id, final String body) throws IOException {
		// An empty type falls back to "_doc". The body must be a JSON document, and a null id lets
		// Elasticsearch assign one.
		final String esType = (type != null && !type.isEmpty()) ? type : "_doc";
		final IndexRequest request = new IndexRequest(index).type(esType)
				.id(id)
				.source(body, XContentType.JSON);
		if (route != null && !route.isEmpty()) {
			request.routing(route);
		}
		return client.index(request, RequestOptions.DEFAULT);
	}
	
	/**
	 * Gets the available indices and aliases in the Elasticsearch cluster.
	 */
	public List<String> getIndices() throws IOException {
		return getIndices(true);
	}
	
	/**
	 * Gets the available indices in the Elasticsearch cluster, optionally including their aliases.
	 */
	public List<String> getIndices(final boolean includeAliases) throws IOException {
		// An empty aliases request lists every index with its aliases. Each index name is emitted
		// with its alias names, and the list is sorted and then deduplicated. Example: indices "b"
		// and "a" both aliased "x" give [a, b, x].
		return client.indices()
				.getAlias(new GetAliasesRequest(), RequestOptions.DEFAULT)
				.getAliases()
				.entrySet()
				.stream()
				.map(entry -> {
					final List<String> indices = new ArrayList<>();
					indices.add(entry.getKey());
					if (includeAliases) {
						indices.addAll(entry.getValue().stream().map(alias -> alias.getAlias()).collect(Collectors.toList()));
					}
					return indices;
				})
				.flatMap(List::stream)
				.sorted()
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Gets the index's <code>index.max_result_window</code> setting (the smallest, when several indices match),
	 * or {@link #ELASTICSEARCH_MAX_RESULT_WINDOW} when it is not set.
	 */
	public int getMaxResultWindow(final String index) throws IOException {
		// Example: indices with windows 500 and 20000 give 500. If neither sets it, the result is
		// 10000. A null or empty index reads the "_all" settings.
		final String endpoint = "/" + (index != null && !index.isEmpty() ? index : "_all") + "/_settings";
		// The response maps each index name to an object holding "settings", with per-index values
		// under "index". A missing "index" object yields null and is filtered out below.
		final JsonObject indices = JsonParser.parseString(performRequest("GET", endpoint)).getAsJsonObject();
		return indices
				.keySet()
				.stream()
				.map(k -> indices.getAsJsonObject(k).getAsJsonObject("settings").getAsJsonObject("index"))
				.filter(s -> s != null && s.has("max_result_window"))
				.mapToInt(s -> s.get("max_result_window").getAsInt())
				.min()
				.orElse(ELASTICSEARCH_MAX_RESULT_WINDOW);
	}

	/**
	 * Gets the available types in the Elasticsearch cluster.
	 */
	public List<String> getTypes() throws IOException {
		// The response maps each index to its "mappings", whose keys are the type names. Indices
		// without mappings are skipped. No deduplication is done, so a type defined in several
		// indices is listed once per index.
		final String result = performRequest("GET", "/_mappings");
		final JsonObject mappings = JsonParser.parseString(result).getAsJsonObject();
		return mappings
				.keySet()
				.stream()
				.map(k -> mappings.getAsJsonObject(k))
				.filter(index -> index.has("mappings"))
				.map(index -> index.getAsJsonObject("mappings").keySet())
				.flatMap(types -> types.stream())
				.sorted()
				.collect(Collectors.toList());
	}

	private RestHighLevelClient createClient(final String protocol, final String host, final int port, final String username, final String password, final boolean acceptAllCerts) {
		// Only the endpoint and certificate flag are logged, never the credentials.
		LOGGER.debugWithFormat("Create Elasticsearch client: protocol=%s, host=%s, port=%d, acceptAllCerts=%b", protocol, host, port, acceptAllCerts);
		// use this plugin's class loader as context class loader for the client libraries
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		final RestClientBuilder builder = RestClient.builder(new HttpHost(host, port, protocol)).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
            @Override
            public HttpAsyncClientBuilder customizeHttpClient(final HttpAsyncClientBuilder httpClientBuilder) {
            	HttpAsyncClientBuilder builder = httpClientBuilder;
            	// add user/password credentials
            	final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            	// Credentials are always registered for any host and realm, with empty strings
            	// standing in for null values.
            	credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
            			username != null ? username : "",
            			password != null ? password : ""));
                builder = builder.setDefaultCredentialsProvider(credentialsProvider);
                if (acceptAllCerts) {
                	try {
                        // Every certificate chain is trusted and no host name is checked.
                        builder = builder.setSSLContext(SSLContexts.custom().loadTrustMaterial((chain, authType) -> true).build())
                                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                    } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                    	// On failure the builder is returned without the custom SSL context, so
                    	// the library's default certificate and host name checks stay in effect.
                    	LOGGER.warn("Setting SSLContext failed. \"Accept all certificates\" option could not be enabled.");
                    }
                }
                return builder;
            }
        }).setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
			@Override
			public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
				// Milliseconds: 10 seconds to connect and 30 seconds of socket inactivity before a
				// request fails.
				return requestConfigBuilder
						.setConnectTimeout(10000)
						.setSocketTimeout(30000);
			}
        });
		// The high-level client builds and owns the low-level client from this builder.
		return new RestHighLevelClient(builder);
	}

}
