/* Stand-in for an Elasticsearch server (REST flavours 6.x, 7.x, 8.x), written for this project's plug-ins; not Elastic's code.
 * It keeps everything in memory and serves the calls listed in shared/reference/rest-calls-es*.txt. */
package me.privenix.knime.elasticsearch.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small in-memory Elasticsearch server on 127.0.0.1 that answers in the flavour of the version it was started with.
 * Start it with {@link #start(int, String, String, String)} or from the command line:
 * {@code --port 9200 --version 7.17.29 [--user U --password P]}.
 */
public final class ElasticsearchStub {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String WINDOW = "index.max_result_window";
    private static final Pattern TIME = Pattern.compile("(\\d+)(nanos|micros|ms|s|m|h|d)");
    private static final Pattern COMPATIBLE = Pattern.compile("compatible-with=(\\d+)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final String version;
    private final int major;
    private final String authorization;
    private final String clusterUuid = randomId(16);
    private final String buildHash = String.format("%040x", new java.math.BigInteger(160, RANDOM));
    private final String buildDate = Instant.now().toString();
    private final Map<String, Index> indices = new LinkedHashMap<>();
    private final Map<String, Scroll> scrolls = new HashMap<>();

    private static final class Index {
        final String name;
        final Map<String, String> settings = new LinkedHashMap<>();
        final Set<String> aliases = new TreeSet<>();
        final Map<String, Doc> docs = new LinkedHashMap<>();
        String type; // 6.x mapping type, fixed by the first document
        long seqNo;

        Index(final String name) {
            this.name = name;
        }

        int setting(final String key, final int dflt) {
            return settings.containsKey(key) ? Integer.parseInt(settings.get(key)) : dflt;
        }
    }

    private static final class Doc {
        JsonObject source;
        String routing;
        long version;
        long seqNo;
    }

    private static final class Scroll {
        List<JsonObject> hits;
        int position;
        int size;
        int shards;
        long expires;
    }

    private static final class Call {
        String method;
        String uri;
        List<String> path = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        String body;
        long start = System.nanoTime();
        int status = 200;

        JsonObject json() {
            if (body.isBlank()) {
                return new JsonObject();
            }
            JsonElement e = JsonParser.parseString(body);
            if (!e.isJsonObject()) {
                throw new EsError(400, "parsing_exception", "request body must be a JSON object");
            }
            return e.getAsJsonObject();
        }

        long took() {
            return (System.nanoTime() - start) / 1_000_000;
        }
    }

    private static final class EsError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject cause = new JsonObject();

        EsError(final int status, final String type, final String reason) {
            super(reason);
            this.status = status;
            cause.addProperty("type", type);
            cause.addProperty("reason", reason);
        }

        EsError with(final String key, final String value) {
            cause.addProperty(key, value);
            return this;
        }

        JsonObject toJson() {
            JsonObject error = new JsonObject();
            JsonArray rootCause = new JsonArray();
            rootCause.add(cause.deepCopy());
            error.add("root_cause", rootCause);
            cause.entrySet().forEach(e -> error.add(e.getKey(), e.getValue()));
            JsonObject r = new JsonObject();
            r.add("error", error);
            r.addProperty("status", status);
            return r;
        }
    }

    private ElasticsearchStub(final int port, final String version, final String user, final String password)
            throws IOException {
        if (!version.matches("[678]\\.\\d+\\.\\d+")) {
            throw new IllegalArgumentException("version must be 6.x.y, 7.x.y or 8.x.y: " + version);
        }
        this.version = version;
        this.major = version.charAt(0) - '0';
        this.authorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "elasticsearch-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port. With a user, every request must carry its Basic credentials.
     */
    public static ElasticsearchStub start(final int port, final String version, final String user, final String password)
            throws IOException {
        return new ElasticsearchStub(port, version, user, password);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(final String[] args) throws IOException {
        int port = 9200;
        String version = "7.17.29";
        String user = null;
        String password = null;
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (value == null ? "" : args[i]) {
            case "--port": port = Integer.parseInt(value); break;
            case "--version": version = value; break;
            case "--user": user = value; break;
            case "--password": password = value; break;
            default:
                System.err.println("usage: --port 9200 --version 7.17.29 [--user U --password P]");
                System.exit(2);
            }
        }
        ElasticsearchStub stub = start(port, version, user, password);
        System.out.println("Elasticsearch stand-in " + version + " listening on http://127.0.0.1:" + stub.getPort());
    }

    // ---- HTTP

    private void handle(final HttpExchange ex) throws IOException {
        Call c = new Call();
        JsonElement out;
        try {
            c.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            c.uri = ex.getRequestURI().getRawPath();
            for (String seg : c.uri.split("/")) {
                if (!seg.isEmpty()) {
                    c.path.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String p : query.split("&")) {
                    int eq = p.indexOf('=');
                    c.params.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            c.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
                String given = ex.getRequestHeaders().getFirst("Authorization");
                throw new EsError(401, "security_exception", given == null
                        ? "missing authentication credentials for REST request [" + c.uri + "]"
                        : "unable to authenticate user for REST request [" + c.uri + "]");
            }
            synchronized (this) {
                out = route(c);
            }
        } catch (RuntimeException e) {
            // malformed input (bad JSON, a number where none is, a field of the wrong kind) is the caller's fault
            boolean malformed = e instanceof JsonParseException || e instanceof IllegalStateException
                    || e instanceof ClassCastException || e instanceof IllegalArgumentException
                    || e instanceof UnsupportedOperationException;
            EsError err = e instanceof EsError ? (EsError) e
                    : new EsError(malformed ? 400 : 500, malformed ? "parsing_exception" : "exception",
                            String.valueOf(malformed ? e.getMessage() : e));
            c.status = err.status;
            out = err.toJson();
        }
        String accept = ex.getRequestHeaders().getFirst("Accept");
        Matcher compatible = COMPATIBLE.matcher(accept == null ? "" : accept);
        ex.getResponseHeaders().set("Content-Type", compatible.find()
                ? "application/vnd.elasticsearch+json;compatible-with=" + compatible.group(1)
                : "application/json; charset=UTF-8");
        ex.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(c.method);
        ex.sendResponseHeaders(c.status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private JsonElement route(final Call c) {
        List<String> s = c.path;
        int n = s.size();
        String m = "HEAD".equals(c.method) ? "GET" : c.method;
        boolean read = m.equals("GET") || m.equals("POST");
        String first = n > 0 ? s.get(0) : "";
        String second = n > 1 ? s.get(1) : "";
        if (n == 0 && m.equals("GET")) {
            return info();
        }
        if (n == 2 && first.equals("_cluster") && second.equals("health") && m.equals("GET")) {
            return health();
        }
        if (n == 1 && first.equals("_alias") && m.equals("GET")) {
            return aliases();
        }
        if (n == 1 && (first.equals("_mapping") || first.equals("_mappings")) && m.equals("GET")) {
            return mappings();
        }
        if (n == 1 && first.equals("_search") && read) {
            return search(c, "_all", null);
        }
        if (n == 2 && first.equals("_search") && second.equals("scroll")) {
            if (read) {
                return scroll(c);
            }
            if (m.equals("DELETE")) {
                return clearScroll(c);
            }
        }
        if (n > 0 && (!first.startsWith("_") || first.equals("_all"))) {
            if (n == 1 && m.equals("PUT")) {
                return createIndex(c, first);
            }
            if (n == 1 && m.equals("DELETE")) {
                return deleteIndex(first);
            }
            if (n == 2 && second.equals("_search") && read) {
                return search(c, first, null);
            }
            if (second.equals("_settings") && n <= 3 && m.equals("GET")) {
                return getSettings(c, first, n == 3 ? s.get(2) : null);
            }
            if (second.equals("_settings") && n == 2 && m.equals("PUT")) {
                return putSettings(c, first);
            }
            if (n >= 2 && (major == 6 ? second.equals("_doc") || !second.startsWith("_") : second.equals("_doc"))) {
                if (n == 3 && major == 6 && s.get(2).equals("_search") && read) {
                    return search(c, first, Set.of(second.split(",")));
                }
                if (n == 2 && m.equals("POST")) {
                    return indexDoc(c, first, second, null);
                }
                if (n == 3 && (m.equals("PUT") || m.equals("POST"))) {
                    return indexDoc(c, first, second, s.get(2));
                }
                if (n == 3 && m.equals("GET")) {
                    return getDoc(c, first, second, s.get(2));
                }
            }
        }
        throw new EsError(400, "illegal_argument_exception",
                "no handler found for uri [" + c.uri + "] and method [" + c.method + "]");
    }

    // ---- cluster

    private JsonObject info() {
        JsonObject v = new JsonObject();
        v.addProperty("number", version);
        v.addProperty("build_flavor", "default");
        v.addProperty("build_type", "tar");
        v.addProperty("build_hash", buildHash);
        v.addProperty("build_date", buildDate);
        v.addProperty("build_snapshot", false);
        v.addProperty("lucene_version", major == 6 ? "7.7.3" : major == 7 ? "8.11.3" : "9.12.2");
        v.addProperty("minimum_wire_compatibility_version", major == 6 ? "5.6.0" : major == 7 ? "6.8.0" : "7.17.0");
        v.addProperty("minimum_index_compatibility_version", major == 6 ? "5.0.0" : major == 7 ? "6.0.0-beta1" : "7.0.0");
        JsonObject r = new JsonObject();
        r.addProperty("name", "elasticsearch-stub");
        r.addProperty("cluster_name", "elasticsearch");
        r.addProperty("cluster_uuid", clusterUuid);
        r.add("version", v);
        r.addProperty("tagline", "You Know, for Search");
        return r;
    }

    private JsonObject health() {
        int primaries = 0;
        int replicas = 0;
        for (Index i : indices.values()) {
            primaries += i.setting("index.number_of_shards", 1);
            replicas += i.setting("index.number_of_shards", 1) * i.setting("index.number_of_replicas", 1);
        }
        JsonObject r = new JsonObject();
        r.addProperty("cluster_name", "elasticsearch");
        r.addProperty("status", replicas > 0 ? "yellow" : "green");
        r.addProperty("timed_out", false);
        r.addProperty("number_of_nodes", 1);
        r.addProperty("number_of_data_nodes", 1);
        r.addProperty("active_primary_shards", primaries);
        r.addProperty("active_shards", primaries);
        r.addProperty("relocating_shards", 0);
        r.addProperty("initializing_shards", 0);
        r.addProperty("unassigned_shards", replicas);
        if (major >= 8) {
            r.addProperty("unassigned_primary_shards", 0);
        }
        r.addProperty("delayed_unassigned_shards", 0);
        r.addProperty("number_of_pending_tasks", 0);
        r.addProperty("number_of_in_flight_fetch", 0);
        r.addProperty("task_max_waiting_in_queue_millis", 0);
        r.addProperty("active_shards_percent_as_number",
                primaries + replicas == 0 ? 100.0 : 100.0 * primaries / (primaries + replicas));
        return r;
    }

    // ---- indices

    private static EsError indexNotFound(final String name, final int major) {
        return new EsError(404, "index_not_found_exception", major == 6 ? "no such index" : "no such index [" + name + "]")
                .with("resource.type", "index_or_alias").with("resource.id", name)
                .with("index_uuid", "_na_").with("index", name);
    }

    /** Index names, aliases, comma lists and _all, as a search or a settings read names them. */
    private List<Index> resolve(final String expression) {
        Set<Index> out = new LinkedHashSet<>();
        for (String name : expression.split(",")) {
            if (name.equals("_all") || name.equals("*")) {
                out.addAll(indices.values());
            } else if (indices.containsKey(name)) {
                out.add(indices.get(name));
            } else {
                List<Index> aliased = indices.values().stream().filter(i -> i.aliases.contains(name)).toList();
                if (aliased.isEmpty()) {
                    throw indexNotFound(name, major);
                }
                out.addAll(aliased);
            }
        }
        return new ArrayList<>(out);
    }

    private Index newIndex(final String name) {
        String problem = !name.equals(name.toLowerCase(Locale.ROOT)) ? "must be lowercase"
                : name.isEmpty() || "_-+".indexOf(name.charAt(0)) >= 0 ? "must not start with '_', '-', or '+'"
                : name.matches(".*[\\\\/*?\"<>| ,#:].*") ? "must not contain the following characters [ , \", *, \\, <, |, ,, >, /, ?]"
                : name.equals(".") || name.equals("..") ? "must not be '.' or '..'"
                : indices.values().stream().anyMatch(i -> i.aliases.contains(name)) ? "already exists as alias" : null;
        if (problem != null) {
            throw new EsError(400, "invalid_index_name_exception", "Invalid index name [" + name + "], " + problem)
                    .with("index_uuid", "_na_").with("index", name);
        }
        Index index = new Index(name);
        index.settings.put("index.creation_date", Long.toString(System.currentTimeMillis()));
        index.settings.put("index.number_of_shards", "1");
        index.settings.put("index.number_of_replicas", "1");
        index.settings.put("index.uuid", randomId(16));
        String[] v = version.split("\\.");
        index.settings.put("index.version.created", Integer.toString(Integer.parseInt(v[0]) * 1_000_000
                + Integer.parseInt(v[1]) * 10_000 + Integer.parseInt(v[2]) * 100 + 99));
        index.settings.put("index.provided_name", name);
        return index;
    }

    private JsonObject createIndex(final Call c, final String name) {
        if (indices.containsKey(name)) {
            throw new EsError(400, "resource_already_exists_exception", "index [" + name + "/"
                    + indices.get(name).settings.get("index.uuid") + "] already exists")
                    .with("index_uuid", indices.get(name).settings.get("index.uuid")).with("index", name);
        }
        JsonObject body = c.json();
        Index index = newIndex(name);
        if (body.has("settings")) {
            applySettings(index, body.getAsJsonObject("settings"), false);
        }
        if (body.has("aliases")) {
            index.aliases.addAll(body.getAsJsonObject("aliases").keySet());
        }
        indices.put(name, index);
        JsonObject r = new JsonObject();
        r.addProperty("acknowledged", true);
        r.addProperty("shards_acknowledged", true);
        r.addProperty("index", name);
        return r;
    }

    private JsonObject deleteIndex(final String expression) {
        List<String> names = List.of(expression.split(","));
        for (String name : names) {
            if (!indices.containsKey(name)) {
                throw indexNotFound(name, major);
            }
        }
        indices.keySet().removeAll(names);
        return acknowledged();
    }

    private JsonObject aliases() {
        JsonObject r = new JsonObject();
        for (Index i : indices.values()) {
            JsonObject aliases = new JsonObject();
            i.aliases.forEach(a -> aliases.add(a, new JsonObject()));
            JsonObject entry = new JsonObject();
            entry.add("aliases", aliases);
            r.add(i.name, entry);
        }
        return r;
    }

    /**
     * Mappings are rebuilt from all stored documents at each request. Strings always map to text
     * with a keyword subfield, whereas Elasticsearch by default maps date-like strings as date.
     */
    private JsonObject mappings() {
        JsonObject r = new JsonObject();
        for (Index i : indices.values()) {
            JsonObject mapping = new JsonObject();
            if (!i.docs.isEmpty()) {
                JsonObject properties = new JsonObject();
                i.docs.values().forEach(d -> addProperties(properties, d.source));
                mapping.add("properties", properties);
            }
            JsonObject entry = new JsonObject();
            if (major == 6 && i.type != null) {
                JsonObject perType = new JsonObject();
                perType.add(i.type, mapping);
                entry.add("mappings", perType);
            } else {
                entry.add("mappings", mapping);
            }
            r.add(i.name, entry);
        }
        return r;
    }

    /** Dynamic mapping as Elasticsearch makes it from a document's fields. */
    private static void addProperties(final JsonObject properties, final JsonObject source) {
        source.entrySet().forEach(e -> addField(properties, e.getKey(), e.getValue()));
    }

    private static void addField(final JsonObject properties, final String name, final JsonElement value) {
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(v -> addField(properties, name, v));
        } else if (value.isJsonObject()) {
            if (!properties.has(name)) {
                JsonObject object = new JsonObject();
                object.add("properties", new JsonObject());
                properties.add(name, object);
            }
            JsonObject object = properties.getAsJsonObject(name);
            if (object.has("properties")) {
                addProperties(object.getAsJsonObject("properties"), value.getAsJsonObject());
            }
        } else if (value.isJsonPrimitive() && !properties.has(name)) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            JsonObject field = new JsonObject();
            if (p.isString()) {
                field.addProperty("type", "text");
                JsonObject keyword = new JsonObject();
                keyword.addProperty("type", "keyword");
                keyword.addProperty("ignore_above", 256);
                JsonObject fields = new JsonObject();
                fields.add("keyword", keyword);
                field.add("fields", fields);
            } else {
                field.addProperty("type", p.isBoolean() ? "boolean" : p.getAsString().matches("-?\\d+") ? "long" : "float");
            }
            properties.add(name, field);
        }
    }

    private JsonObject getSettings(final Call c, final String expression, final String names) {
        boolean flat = "true".equals(c.params.get("flat_settings"));
        boolean defaults = "true".equals(c.params.get("include_defaults"));
        JsonObject r = new JsonObject();
        for (Index i : resolve(expression)) {
            JsonObject entry = new JsonObject();
            entry.add("settings", renderSettings(i.settings, names, flat));
            if (defaults) {
                Map<String, String> known = new TreeMap<>();
                if (!i.settings.containsKey(WINDOW)) {
                    known.put(WINDOW, "10000");
                }
                entry.add("defaults", renderSettings(known, names, flat));
            }
            r.add(i.name, entry);
        }
        return r;
    }

    private static JsonObject renderSettings(final Map<String, String> settings, final String names, final boolean flat) {
        JsonObject r = new JsonObject();
        settings.forEach((key, value) -> {
            if (names != null && java.util.Arrays.stream(names.split(",")).noneMatch(
                    n -> key.matches(("\\Q" + n + "\\E").replace("*", "\\E.*\\Q")))) {
                return;
            }
            if (flat) {
                r.addProperty(key, value);
                return;
            }
            JsonObject o = r;
            String[] parts = key.split("\\.");
            for (int p = 0; p < parts.length - 1; p++) {
                if (!o.has(parts[p])) {
                    o.add(parts[p], new JsonObject());
                }
                o = o.getAsJsonObject(parts[p]);
            }
            o.addProperty(parts[parts.length - 1], value);
        });
        return r;
    }

    private JsonObject putSettings(final Call c, final String expression) {
        JsonObject body = c.json();
        if (body.has("settings")) {
            body = body.getAsJsonObject("settings");
        }
        List<Index> targets = resolve(expression);
        for (Index i : targets) {
            applySettings(i, body, true);
        }
        return acknowledged();
    }

    private static void applySettings(final Index index, final JsonObject body, final boolean update) {
        Map<String, String> flat = new LinkedHashMap<>();
        flatten(body, "", flat);
        Map<String, String> checked = new LinkedHashMap<>();
        flat.forEach((k, value) -> {
            String key = k.startsWith("index.") ? k : "index." + k;
            if (update && key.equals("index.number_of_shards")) {
                throw new EsError(400, "illegal_argument_exception", "Can't update non dynamic settings [[" + key
                        + "]] for open indices [[" + index.name + "]]");
            }
            int min = key.equals(WINDOW) || key.equals("index.number_of_shards") ? 1
                    : key.equals("index.number_of_replicas") ? 0 : Integer.MIN_VALUE;
            if (value != null && min != Integer.MIN_VALUE) {
                int parsed;
                try {
                    parsed = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    parsed = Integer.MIN_VALUE;
                }
                if (parsed < min) {
                    throw new EsError(400, "illegal_argument_exception",
                            "Failed to parse value [" + value + "] for setting [" + key + "] must be >= " + min);
                }
            }
            checked.put(key, value);
        });
        checked.forEach((key, value) -> {
            if (value == null) {
                index.settings.remove(key);
            } else {
                index.settings.put(key, value);
            }
        });
    }

    private static void flatten(final JsonObject o, final String prefix, final Map<String, String> out) {
        o.entrySet().forEach(e -> {
            if (e.getValue().isJsonObject()) {
                flatten(e.getValue().getAsJsonObject(), prefix + e.getKey() + ".", out);
            } else {
                out.put(prefix + e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        });
    }

    // ---- documents

    private JsonObject docHeader(final Index index, final String id) {
        JsonObject r = new JsonObject();
        r.addProperty("_index", index.name);
        if (major < 8) {
            r.addProperty("_type", major == 6 ? index.type : "_doc");
        }
        r.addProperty("_id", id);
        return r;
    }

    private Index resolveOne(final String name) {
        if (indices.containsKey(name)) {
            return indices.get(name);
        }
        List<Index> aliased = indices.values().stream().filter(i -> i.aliases.contains(name)).toList();
        if (aliased.size() > 1) {
            throw new EsError(400, "illegal_argument_exception", "no write index is defined for alias [" + name
                    + "]. The write index may be explicitly disabled using is_write_index=false or the alias points to"
                    + " multiple indices without one being designated as a write index");
        }
        return aliased.isEmpty() ? null : aliased.get(0);
    }

    private JsonObject indexDoc(final Call c, final String name, final String type, final String givenId) {
        if (c.body.isBlank()) {
            throw new EsError(400, "parse_exception", "request body is required");
        }
        JsonObject source = c.json();
        Index index = resolveOne(name);
        if (index == null) {
            index = newIndex(name);
        }
        if (major == 6 && index.type != null && !index.type.equals(type)) {
            throw new EsError(400, "illegal_argument_exception", "Rejecting mapping update to [" + index.name
                    + "] as the final mapping would have more than 1 type: [" + index.type + ", " + type + "]");
        }
        indices.putIfAbsent(index.name, index);
        if (major == 6) {
            index.type = type;
        }
        String id = givenId != null ? givenId : randomId(15);
        Doc doc = index.docs.get(id);
        boolean created = doc == null;
        if (created) {
            doc = new Doc();
            index.docs.put(id, doc);
        }
        doc.source = source;
        doc.routing = c.params.get("routing");
        doc.version++;
        doc.seqNo = index.seqNo++;
        c.status = created ? 201 : 200;
        JsonObject r = docHeader(index, id);
        r.addProperty("_version", doc.version);
        r.addProperty("result", created ? "created" : "updated");
        JsonObject shards = new JsonObject();
        shards.addProperty("total", 1 + index.setting("index.number_of_replicas", 1));
        shards.addProperty("successful", 1);
        shards.addProperty("failed", 0);
        r.add("_shards", shards);
        r.addProperty("_seq_no", doc.seqNo);
        r.addProperty("_primary_term", 1);
        return r;
    }

    private JsonObject getDoc(final Call c, final String name, final String type, final String id) {
        Index index = resolveOne(name);
        if (index == null) {
            throw indexNotFound(name, major);
        }
        Doc doc = major == 6 && !type.equals(index.type) ? null : index.docs.get(id);
        JsonObject r = docHeader(index, id);
        if (major == 6) {
            r.addProperty("_type", type);
        }
        if (doc == null) {
            c.status = 404;
            r.addProperty("found", false);
            return r;
        }
        r.addProperty("_version", doc.version);
        r.addProperty("_seq_no", doc.seqNo);
        r.addProperty("_primary_term", 1);
        if (doc.routing != null) {
            r.addProperty("_routing", doc.routing);
        }
        r.addProperty("found", true);
        r.add("_source", doc.source);
        return r;
    }

    // ---- search

    private JsonObject search(final Call c, final String expression, final Set<String> types) {
        JsonObject body = c.json();
        Predicate<JsonObject> query = body.has("query") ? compile(body.get("query")) : d -> true;
        int from = c.params.containsKey("from") ? Integer.parseInt(c.params.get("from"))
                : body.has("from") ? body.get("from").getAsInt() : 0;
        int size = c.params.containsKey("size") ? Integer.parseInt(c.params.get("size"))
                : body.has("size") ? body.get("size").getAsInt() : 10;
        String keepAlive = c.params.get("scroll");
        if (from < 0) {
            throw new EsError(400, "illegal_argument_exception", "[from] parameter cannot be negative");
        }
        if (size < 0) {
            throw new EsError(400, "illegal_argument_exception", "[size] parameter cannot be negative, found [" + size + "]");
        }
        if (keepAlive != null && from > 0) {
            throw new EsError(400, "action_request_validation_exception",
                    "Validation Failed: 1: using [from] is not allowed in a scroll context;");
        }
        List<Index> targets = resolve(expression);
        int shards = 0;
        for (Index i : targets) {
            int window = i.setting(WINDOW, 10000);
            if (keepAlive == null && (long) from + size > window) {
                throw new EsError(400, "illegal_argument_exception", "Result window is too large, from + size must be"
                        + " less than or equal to: [" + window + "] but was [" + ((long) from + size) + "]. See the scroll"
                        + " api for a more efficient way to request large data sets. This limit can be set by changing"
                        + " the [" + WINDOW + "] index level setting.");
            }
            if (keepAlive != null && size > window) {
                throw new EsError(400, "illegal_argument_exception", "Batch size is too large, size must be less than"
                        + " or equal to: [" + window + "] but was [" + size + "]. Scroll batch sizes cost as much memory"
                        + " as result windows so they are controlled by the [" + WINDOW + "] index level setting.");
            }
            shards += i.setting("index.number_of_shards", 1);
        }
        String routing = c.params.get("routing");
        Set<String> routes = routing == null || routing.isEmpty() ? null : Set.of(routing.split(","));
        List<JsonObject> hits = new ArrayList<>();
        for (Index i : targets) {
            if (types != null && (i.type == null || !types.contains(i.type))) {
                continue;
            }
            i.docs.forEach((id, d) -> {
                // Documents are filtered by their own stored routing value here. In Elasticsearch,
                // routing only chooses the shards to search, and every document in those shards
                // can match.
                if ((routes == null || d.routing != null && routes.contains(d.routing)) && query.test(d.source)) {
                    JsonObject hit = docHeader(i, id);
                    // Every hit scores a fixed 1.0, and unsorted hits keep index-then-insertion
                    // order. Elasticsearch computes relevance scores and orders hits by score
                    // descending.
                    hit.addProperty("_score", 1.0);
                    if (d.routing != null) {
                        hit.addProperty("_routing", d.routing);
                    }
                    hit.add("_source", d.source);
                    hits.add(hit);
                }
            });
        }
        if (body.has("sort")) {
            sort(hits, body.get("sort"), body.has("track_scores") && body.get("track_scores").getAsBoolean());
        }
        if (keepAlive == null) {
            return searchResponse(c, null, shards, hits,
                    hits.subList(Math.min(from, hits.size()), (int) Math.min((long) from + size, hits.size())));
        }
        Scroll scroll = new Scroll();
        scroll.hits = hits;
        scroll.size = size;
        scroll.shards = shards;
        scroll.expires = System.currentTimeMillis() + millis(keepAlive);
        String id = randomId(30);
        scrolls.put(id, scroll);
        return nextPage(c, id, scroll);
    }

    private JsonObject nextPage(final Call c, final String id, final Scroll s) {
        List<JsonObject> page = s.hits.subList(Math.min(s.position, s.hits.size()),
                Math.min(s.position + s.size, s.hits.size()));
        s.position += page.size();
        return searchResponse(c, id, s.shards, s.hits, page);
    }

    private JsonObject searchResponse(final Call c, final String scrollId, final int shards, final List<JsonObject> all,
            final List<JsonObject> page) {
        int total = all.size();
        JsonObject r = new JsonObject();
        if (scrollId != null) {
            r.addProperty("_scroll_id", scrollId);
        }
        r.addProperty("took", c.took());
        r.addProperty("timed_out", false);
        JsonObject sh = new JsonObject();
        sh.addProperty("total", shards);
        sh.addProperty("successful", shards);
        sh.addProperty("skipped", 0);
        sh.addProperty("failed", 0);
        r.add("_shards", sh);
        JsonObject hits = new JsonObject();
        if (major == 6) {
            hits.addProperty("total", total);
        } else {
            JsonObject t = new JsonObject();
            t.addProperty("value", total);
            t.addProperty("relation", "eq");
            hits.add("total", t);
        }
        hits.add("max_score", total > 0 && !all.get(0).get("_score").isJsonNull() ? new JsonPrimitive(1.0) : JsonNull.INSTANCE);
        JsonArray list = new JsonArray();
        page.forEach(list::add);
        hits.add("hits", list);
        r.add("hits", hits);
        return r;
    }

    /**
     * Orders the hits by the sort clauses ("field", {"field":"desc"} or {"field":{"order":"desc"}}, alone or in an
     * array) on their source values, numbers before text, a missing value last. A sort that is not on _score
     * leaves the scores null unless track_scores is set.
     */
    private static void sort(final List<JsonObject> hits, final JsonElement sort, final boolean trackScores) {
        // Sort values are read from _source, so text fields can be sorted, which Elasticsearch
        // refuses by default. A _score clause compares a source field named _score, so it does not
        // order hits by score.
        Comparator<JsonObject> order = (a, b) -> 0;
        boolean scored = trackScores;
        for (JsonElement clause : sort.isJsonArray() ? sort.getAsJsonArray() : List.of(sort)) {
            String field = clause.isJsonObject() ? clause.getAsJsonObject().keySet().iterator().next() : clause.getAsString();
            JsonElement how = clause.isJsonObject() ? clause.getAsJsonObject().get(field) : null;
            JsonElement dir = how != null && how.isJsonObject() ? how.getAsJsonObject().get("order") : how;
            boolean desc = dir != null ? dir.getAsString().equals("desc") : field.equals("_score");
            scored |= field.equals("_score");
            order = order.thenComparing((a, b) -> {
                JsonElement x = a.getAsJsonObject("_source").get(field);
                JsonElement y = b.getAsJsonObject("_source").get(field);
                if (x == null || y == null || x.isJsonNull() || y.isJsonNull()) {
                    return (x == null || x.isJsonNull() ? 1 : 0) - (y == null || y.isJsonNull() ? 1 : 0);
                }
                int r = x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()
                        ? Double.compare(x.getAsDouble(), y.getAsDouble())
                        : x.getAsJsonPrimitive().isNumber() ? -1 : y.getAsJsonPrimitive().isNumber() ? 1
                        : x.getAsString().compareTo(y.getAsString());
                return desc ? -r : r;
            });
        }
        hits.sort(order);
        if (!scored) {
            hits.forEach(h -> h.add("_score", JsonNull.INSTANCE));
        }
    }

    private JsonObject scroll(final Call c) {
        JsonObject body = c.json();
        String id = body.has("scroll_id") ? body.get("scroll_id").getAsString() : c.params.get("scroll_id");
        if (id == null) {
            throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: scrollId is missing;");
        }
        String keepAlive = body.has("scroll") ? body.get("scroll").getAsString() : c.params.get("scroll");
        long now = System.currentTimeMillis();
        scrolls.values().removeIf(s -> s.expires < now);
        Scroll s = scrolls.get(id);
        if (s == null) {
            throw new EsError(404, "search_context_missing_exception", "No search context found for id [" + id + "]");
        }
        if (keepAlive != null) {
            s.expires = now + millis(keepAlive);
        }
        return nextPage(c, id, s);
    }

    private JsonObject clearScroll(final Call c) {
        JsonObject body = c.json();
        List<String> ids = new ArrayList<>();
        JsonElement given = body.get("scroll_id");
        if (given != null && given.isJsonArray()) {
            given.getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
        } else if (given != null || c.params.containsKey("scroll_id")) {
            ids.addAll(List.of((given != null ? given.getAsString() : c.params.get("scroll_id")).split(",")));
        }
        if (ids.isEmpty()) {
            throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: no scroll ids specified;");
        }
        long now = System.currentTimeMillis();
        scrolls.values().removeIf(s -> s.expires < now);
        int freed = 0;
        if (ids.contains("_all")) {
            freed = scrolls.size();
            scrolls.clear();
        } else {
            for (String id : ids) {
                freed += scrolls.remove(id) != null ? 1 : 0;
            }
        }
        c.status = freed == 0 ? 404 : 200;
        JsonObject r = new JsonObject();
        r.addProperty("succeeded", true);
        r.addProperty("num_freed", freed);
        return r;
    }

    // ---- queries: match_all, match, term, bool, wrapper

    private EsError parsing(final String reason) {
        return new EsError(400, "parsing_exception", reason);
    }

    private Predicate<JsonObject> compile(final JsonElement q) {
        if (!q.isJsonObject() || q.getAsJsonObject().size() != 1) {
            throw parsing("query malformed, must contain exactly one query clause");
        }
        Map.Entry<String, JsonElement> clause = q.getAsJsonObject().entrySet().iterator().next();
        String kind = clause.getKey();
        JsonElement arg = clause.getValue();
        // Only match_all, match, term, bool and wrapper are understood. Any other query type gets
        // a parsing error, where Elasticsearch supports many more.
        switch (kind) {
        case "match_all":
            return d -> true;
        case "match":
        case "term": {
            if (!arg.isJsonObject() || arg.getAsJsonObject().size() != 1) {
                throw parsing("[" + kind + "] query malformed, expects exactly one field");
            }
            Map.Entry<String, JsonElement> f = arg.getAsJsonObject().entrySet().iterator().next();
            JsonElement value = f.getValue();
            boolean and = false;
            if (value.isJsonObject()) {
                JsonObject options = value.getAsJsonObject();
                and = options.has("operator") && options.get("operator").getAsString().equalsIgnoreCase("and");
                value = options.get(kind.equals("match") ? "query" : "value");
            }
            if (value == null || !value.isJsonPrimitive()) {
                throw parsing("[" + kind + "] query does not support a value of this kind for [" + f.getKey() + "]");
            }
            boolean keyword = f.getKey().endsWith(".keyword");
            String[] path = (keyword ? f.getKey().substring(0, f.getKey().length() - 8) : f.getKey()).split("\\.");
            String wanted = value.getAsString();
            boolean analyze = kind.equals("match");
            boolean all = and;
            return d -> {
                List<JsonPrimitive> values = new ArrayList<>();
                collect(d, path, 0, values);
                return values.stream().anyMatch(v -> valueMatches(v, wanted, keyword, analyze, all));
            };
        }
        case "bool": {
            if (!arg.isJsonObject()) {
                throw parsing("[bool] query malformed");
            }
            JsonObject b = arg.getAsJsonObject();
            List<Predicate<JsonObject>> must = clauses(b, "must");
            must.addAll(clauses(b, "filter"));
            List<Predicate<JsonObject>> should = clauses(b, "should");
            List<Predicate<JsonObject>> mustNot = clauses(b, "must_not");
            boolean shouldRequired = must.isEmpty() && !should.isEmpty();
            return d -> must.stream().allMatch(p -> p.test(d)) && mustNot.stream().noneMatch(p -> p.test(d))
                    && (!shouldRequired || should.stream().anyMatch(p -> p.test(d)));
        }
        case "wrapper": {
            JsonElement encoded = arg.isJsonObject() ? arg.getAsJsonObject().get("query") : null;
            if (encoded == null) {
                throw parsing("[wrapper] query malformed, no query given");
            }
            return compile(JsonParser.parseString(
                    new String(Base64.getDecoder().decode(encoded.getAsString()), StandardCharsets.UTF_8)));
        }
        default:
            throw parsing(major == 6 ? "no [query] registered for [" + kind + "]" : "unknown query [" + kind + "]");
        }
    }

    private List<Predicate<JsonObject>> clauses(final JsonObject bool, final String occur) {
        List<Predicate<JsonObject>> out = new ArrayList<>();
        JsonElement e = bool.get(occur);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(q -> out.add(compile(q)));
        } else if (e != null) {
            out.add(compile(e));
        }
        return out;
    }

    /** The leaf values at a dotted field path; arrays are walked through. */
    private static void collect(final JsonElement e, final String[] path, final int at, final List<JsonPrimitive> out) {
        if (e == null || e.isJsonNull()) {
            return;
        }
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> collect(x, path, at, out));
        } else if (at == path.length) {
            if (e.isJsonPrimitive()) {
                out.add(e.getAsJsonPrimitive());
            }
        } else if (e.isJsonObject()) {
            String key = path[at];
            for (int k = at; k < path.length; k++) {
                key = k == at ? key : key + "." + path[k];
                collect(e.getAsJsonObject().get(key), path, k + 1, out);
            }
        }
    }

    private static boolean valueMatches(final JsonPrimitive v, final String wanted, final boolean keyword,
            final boolean analyze, final boolean and) {
        if (v.isNumber()) {
            try {
                return new BigDecimal(v.getAsString()).compareTo(new BigDecimal(wanted.trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (v.isBoolean() || keyword) {
            return v.getAsString().equals(wanted);
        }
        List<String> have = tokens(v.getAsString());
        List<String> want = analyze ? tokens(wanted) : List.of(wanted);
        return !want.isEmpty() && (and ? have.containsAll(want) : want.stream().anyMatch(have::contains));
    }

    private static List<String> tokens(final String text) {
        return java.util.Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(t -> !t.isEmpty()).toList();
    }

    // ---- helpers

    private static long millis(final String value) {
        Matcher m = TIME.matcher(value);
        if (!m.matches()) {
            throw new EsError(400, "illegal_argument_exception", "failed to parse setting [scroll] with value ["
                    + value + "] as a time value: unit is missing or unrecognized");
        }
        long n = Long.parseLong(m.group(1));
        switch (m.group(2)) {
        case "nanos": return n / 1_000_000;
        case "micros": return n / 1_000;
        case "ms": return n;
        case "s": return n * 1_000;
        case "m": return n * 60_000;
        case "h": return n * 3_600_000;
        default: return n * 86_400_000;
        }
    }

    private static JsonObject acknowledged() {
        JsonObject r = new JsonObject();
        r.addProperty("acknowledged", true);
        return r;
    }

    private static String randomId(final int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
