// Stand-in for the SDK's API server (the real one can't be had here): a small working replacement on
// 127.0.0.1 built on the JDK's com.sun.net.httpserver and Gson. It checks the request signatures the
// SDK makes (ApiRequestUtils), keeps what the SDK posts, serves it back where a GET reads it, and serves
// its catalogue from the data files in stubs/server/data. Paths are /api/2/ + app.api.ApiRoutes.
// Run: java -cp <gson.jar> stubs/server/ApiServer.java PORT USER PASSWORD   (from the repository root)
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer implements HttpHandler {
    /** The credentials the test server accepts (CyrifenConfiguration.withCredentials). */
    public static final String TEST_USER = "test-user";
    public static final String TEST_PASSWORD = "test-password";

    private static final String PREFIX = "/api/2/";
    private static final Path DATA_DIR = Paths.get("stubs", "server", "data");
    // Robolectric may load this class once per sandbox; the one HttpServer of the JVM and the handler
    // it serves with are kept where every class loader sees them.
    private static final String KEY_HTTP = "cyrifen.server.http", KEY_HANDLER = "cyrifen.server.handler";
    private static ApiServer testServer;

    /** One request as received: method, URI path, headers (case-insensitive keys), body, answered status. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> headers;
        public final int status;

        Request(String method, String path, Map<String, String> headers, String body, int status) {
            this.method = method; this.path = path; this.headers = headers; this.body = body; this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + path + " -> " + status + " " + body;
        }
    }

    private final String user, password;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, JsonObject> consumers = new HashMap<>();
    private final Map<String, String> dataOverrides = new HashMap<>();
    private JsonArray locations = new JsonArray();

    public ApiServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Starts a server on 127.0.0.1:port accepting the given credentials. */
    public static ApiServer start(int port, String user, String password) throws IOException {
        ApiServer server = new ApiServer(user, password);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server);
        http.start();
        return server;
    }

    /** Starts (once per JVM) the test server on the port of cyrifen.api.baseUrl with TEST_USER/TEST_PASSWORD. */
    public static synchronized ApiServer startForTests() {
        Map<Object, Object> shared = System.getProperties();
        HttpServer http = (HttpServer) shared.get(KEY_HTTP);
        if (http == null) {
            int port = URI.create(System.getProperty("cyrifen.api.baseUrl")).getPort();
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            http.start();
            shared.put(KEY_HTTP, http);
        }
        if (testServer == null) testServer = new ApiServer(TEST_USER, TEST_PASSWORD);
        if (shared.get(KEY_HANDLER) != testServer) {
            if (shared.get(KEY_HANDLER) != null) http.removeContext("/");
            http.createContext("/", testServer);
            shared.put(KEY_HANDLER, testServer);
        }
        return testServer;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("API server stand-in on http://127.0.0.1:" + args[0] + " (data: " + DATA_DIR.toAbsolutePath() + ")");
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String method, String pathRegex) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) if (r.method.equals(method) && r.path.matches(pathRegex)) found.add(r);
        return found;
    }

    /** What the SDK posted for this ad id: lang, consents, meta, interactions, rights. */
    public synchronized JsonObject consumer(String adId) {
        return consumerState(adId).deepCopy();
    }

    /** Every location posted to track (or another dispatch endpoint). */
    public synchronized JsonArray locations() {
        return locations.deepCopy();
    }

    /** Replaces data/NAME.json until reset(). */
    public synchronized void setData(String name, String json) {
        dataOverrides.put(name, json);
    }

    public synchronized void reset() {
        requests.clear();
        consumers.clear();
        dataOverrides.clear();
        locations = new JsonArray();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));

        int status = HttpURLConnection.HTTP_OK;
        JsonElement answer;
        try {
            if (!signatureMatches(method, path, headers, body)) {
                status = HttpURLConnection.HTTP_UNAUTHORIZED;
                answer = new JsonObject();
            } else {
                answer = route(method, path, body);
                if (answer == null) status = HttpURLConnection.HTTP_NOT_FOUND;
            }
        } catch (RuntimeException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = null;
            System.out.println("API server stand-in: " + e);
        }
        requests.add(new Request(method, path, Collections.unmodifiableMap(headers), body, status));
        System.out.println("API " + method + " " + path + " " + body + " -> " + status);

        byte[] out = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ApiRequestUtils: "APIAuth-HMAC-SHA256 user:" + base64(hex HMAC-SHA256(password,
    // verb + content type + base64(hex md5(body)) + path + X-Date)).
    private boolean signatureMatches(String method, String path, Map<String, String> headers, String body) {
        String date = headers.get("X-Date");
        String auth = headers.get("Authorization");
        if (date == null || auth == null) return false;
        String contentType = headers.getOrDefault("Content-Type", "");
        try {
            String md5 = base64(hex(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8))));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hmac = hex(mac.doFinal((method + contentType + md5 + path + date).getBytes(StandardCharsets.UTF_8)));
            return auth.equals("APIAuth-HMAC-SHA256 " + user + ":" + base64(hmac));
        } catch (Exception e) {
            return false;
        }
    }

    private JsonElement route(String method, String path, String body) {
        String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
        String route = String.join("/", parts);
        boolean get = method.equals("GET"), post = method.equals("POST");
        JsonObject posted = post ? JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject() : null;

        if (get && (route.equals("settings") || (parts.length == 2 && parts[0].equals("settings")))) {
            JsonObject data = new JsonObject();
            data.add("parameters", data("settings"));
            return wrap(data);
        }
        if (get && parts.length == 3 && parts[0].equals("consents") && parts[2].equals("android")) return wrap(data("consents"));
        if (post && route.equals("consent")) {
            JsonArray items = posted.has("data") ? posted.getAsJsonArray("data") : single(posted);
            JsonArray kept = new JsonArray();
            for (JsonElement item : items) {
                JsonObject consent = item.getAsJsonObject();
                kept = consumerState(consent.get("ad_id").getAsString()).getAsJsonArray("consents");
                for (int i = kept.size() - 1; i >= 0; i--) {
                    if (kept.get(i).getAsJsonObject().get("type").equals(consent.get("type"))) kept.remove(i);
                }
                kept.add(consent);
            }
            return wrap(kept);
        }
        if (get && parts.length == 2 && parts[0].equals("consent")) return wrap(consumerState(parts[1]).get("consents"));
        if (parts.length >= 2 && parts[0].equals("consumers")) {
            JsonObject consumer = consumerState(parts[1]);
            if (post && parts.length == 2) {
                consumer.add("lang", posted.get("lang"));
                return wrap(new JsonPrimitive(1));
            }
            if (post && parts.length == 3 && parts[2].equals("interact")) {
                consumer.getAsJsonArray("interactions").addAll(posted.getAsJsonArray("interactions"));
                return wrap(new JsonPrimitive(1));
            }
            if (get && parts.length == 3 && parts[2].equals("segments")) {
                JsonObject segments = data("segments").getAsJsonObject();
                return wrap(segments.has(parts[1]) ? segments.get(parts[1]) : segments.has("*") ? segments.get("*") : new JsonArray());
            }
            if (parts.length == 3 && parts[2].equals("meta")) {
                JsonArray metas = consumer.getAsJsonArray("meta");
                if (post) {
                    for (JsonElement meta : posted.getAsJsonArray("data")) {
                        for (int i = metas.size() - 1; i >= 0; i--) {
                            if (metas.get(i).getAsJsonObject().get("key").equals(meta.getAsJsonObject().get("key"))) metas.remove(i);
                        }
                        metas.add(meta);
                    }
                }
                if (get || post) return wrap(metas);
            }
        }
        if (post && parts.length == 2 && parts[0].equals("rights")) {
            consumerState(parts[1]).getAsJsonArray("rights").add(posted);
            return wrap(new JsonPrimitive(1));
        }
        if (post && route.equals("geofences/status")) {
            String checksum = checksum(data("geofences"));
            JsonObject data = new JsonObject();
            data.addProperty("status", checksum.equals(posted.has("checksum") ? posted.get("checksum").getAsString() : null) ? "unchanged" : "changed");
            data.addProperty("checksum", checksum);
            return wrap(data);
        }
        if (get && route.equals("geofences")) return data("geofences");
        if (get && parts.length == 4 && parts[0].equals("geofences") && parts[2].equals("notifications")) return wrap(data("notifications"));
        if (post && parts.length == 3 && parts[0].equals("geofences") && parts[2].equals("trigger")) {
            Matcher ids = Pattern.compile("\\d+").matcher(posted.has("nids") ? posted.get("nids").getAsString() : "");
            while (ids.find()) {
                for (JsonElement n : data("notifications").getAsJsonArray()) {
                    if (n.getAsJsonObject().get("nid").getAsString().equals(ids.group())) return wrap(n);
                }
            }
            return new JsonObject();
        }
        if (post) {
            // track, or any other dispatch endpoint the settings name
            if (posted.has("locations")) locations.addAll(posted.getAsJsonArray("locations"));
            return wrap(new JsonPrimitive(1));
        }
        return null;
    }

    private JsonObject consumerState(String adId) {
        return consumers.computeIfAbsent(adId, id -> {
            JsonObject c = new JsonObject();
            c.add("lang", JsonNull.INSTANCE);
            for (String list : new String[]{"consents", "meta", "interactions", "rights"}) c.add(list, new JsonArray());
            return c;
        });
    }

    private JsonElement data(String name) {
        try {
            String json = dataOverrides.containsKey(name) ? dataOverrides.get(name)
                    : new String(Files.readAllBytes(DATA_DIR.resolve(name + ".json")), StandardCharsets.UTF_8);
            return JsonParser.parseString(json); // lenient: the files may hold // comments
        } catch (IOException e) {
            throw new IllegalStateException("no data file " + name + ".json in " + DATA_DIR.toAbsolutePath(), e);
        }
    }

    private static String checksum(JsonElement geofences) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(geofences.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonArray single(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
