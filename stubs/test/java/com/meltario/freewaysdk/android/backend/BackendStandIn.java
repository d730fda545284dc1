/*
 * Stand-in for the SDK's backend API server (the endpoints FreewayApi calls), which is not available here.
 * A small HTTPS server on 127.0.0.1 with an ephemeral port. Its key is made at build time by keytool
 * (pom.xml, execution "backend-key": target/backend.p12); start() also makes that key the one the process trusts.
 * Point the SDK at it with EndpointConfig.setHostOverride(server.hostAndPort()).
 *
 * It reads requests as the SDK's client writes them (absolute URL as request target, form fields whose names are
 * not encoded, the token under the empty-named field, JSON bodies) and answers as the client reads them (status
 * line, JSON body, connection closed). Every answer is computed from the request and the server's own state:
 * developer keys it knows get a token (others 403), calls bearing a token it did not issue get 401, eligibility
 * comes from the reported network (WWAN on an MCC/MNC it sponsors, not roaming). Whatever it receives is kept in
 * the public lists below so that a run can read it back.
 */
package com.meltario.freewaysdk.android.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    /** The eligibility logic type it assigns: the generic one (CarrierType.OTHERS's code). */
    public static final int LOGIC_TYPE_OTHERS = 3;
    static final String KEYSTORE = System.getProperty("backend.keystore", "target/backend.p12");
    static final char[] PASSWORD = "backend".toCharArray();

    private final Map<String, Integer> developerKeys = new ConcurrentHashMap<>();   // key -> appId
    private final Map<String, Integer> sponsoredOperators = new ConcurrentHashMap<>(); // "mcc/mnc" -> operatorId
    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();     // token -> developer key
    private final Map<String, Map<String, String>> networkByToken = new ConcurrentHashMap<>();

    /** Sent as clientConfig with every token; a run may change it before initializing. */
    public final JSONObject clientConfig = new JSONObject();
    /** Per sponsored operator id: sent inside operatorConfig. */
    public final Map<Integer, JSONObject> operatorConfig = new ConcurrentHashMap<>();
    public volatile String mode = "sandbox";
    public volatile int updateFrequencySeconds = 1800;

    // What it received, in order.
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> accessTokenRequests = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> networkReports = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> sessionStates = new CopyOnWriteArrayList<>();
    public final List<JSONObject> eventBatches = new CopyOnWriteArrayList<>();
    public final List<JSONObject> userData = new CopyOnWriteArrayList<>();
    public final List<JSONObject> usageUploads = new CopyOnWriteArrayList<>();
    public final List<String> customAttributes = new CopyOnWriteArrayList<>();

    private HttpsServer server;
    private ExecutorService executor;

    public BackendStandIn addDeveloperKey(String key) {
        developerKeys.putIfAbsent(key, developerKeys.size() + 1);
        return this;
    }

    public BackendStandIn addSponsoredOperator(String mcc, String mnc, int operatorId) {
        sponsoredOperators.put(mcc + "/" + mnc, operatorId);
        operatorConfig.putIfAbsent(operatorId, new JSONObject());
        return this;
    }

    /** The form fields of the last getAccessToken request (e.g. "phone"), or null. */
    public Map<String, String> lastAccessTokenRequest() {
        return accessTokenRequests.isEmpty() ? null : accessTokenRequests.get(accessTokenRequests.size() - 1);
    }

    /** Forgets every token it issued, as when they expire: calls bearing them get 401 from then on. */
    public void revokeTokens() {
        issuedTokens.clear();
        networkByToken.clear();
    }

    public boolean isIssued(String token) {
        return token != null && issuedTokens.containsKey(token);
    }

    public String hostAndPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized BackendStandIn start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        // The SDK's client makes its sockets with javax.net.ssl.SSLSocketFactory.getDefault().
        SSLContext.setDefault(clientContext);
        // It checks host names with HttpsURLConnection's default verifier, which on Android is the platform's and on
        // the JVM refuses every name: use the host-name check of Android's bundled Apache client instead.
        HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean json = contentType != null && contentType.startsWith("application/json");
            Map<String, String> form = parseForm("GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery() : json ? null : body);
            requests.add(exchange.getRequestMethod() + " " + endpoint);
            String attribute = exchange.getRequestHeaders().getFirst("custom-attribute");
            if (attribute != null) customAttributes.add(attribute);
            switch (endpoint) {
                case "getAccessToken":
                    status = getAccessToken(form, answer);
                    break;
                case "setNetworkInfo":
                    status = setNetworkInfo(form, answer);
                    break;
                case "checkEligibility":
                    status = checkEligibility(form, answer);
                    break;
                case "setSessionState":
                    status = tokenOr401(form.get(""), answer);
                    if (status == 200) {
                        sessionStates.add(form);
                        answer.put("state", form.get("state"));
                    }
                    break;
                case "setEventData":
                    status = setEventData(new JSONObject(body), answer);
                    break;
                case "setUserData":
                    JSONObject data = new JSONObject(body);
                    status = tokenOr401(data.optString("accessToken", null), answer);
                    if (status == 200) {
                        userData.add(data);
                        answer.put("userData", data.opt("userData"));
                    }
                    break;
                case "setNativeUsage":
                    JSONObject usage = new JSONObject(body);
                    JSONObject usageData = usage.optJSONObject("usage");
                    status = tokenOr401(usageData == null ? null : usageData.optString("accessToken", null), answer);
                    if (status == 200) {
                        usageUploads.add(usage);
                        answer.put("received", usageData.length() - 1); // usage groups besides the token
                    }
                    break;
                default:
                    status = 404;
                    answer.put("error", new JSONObject().put("message", "no such endpoint: " + endpoint));
            }
            answer.put("serverTime", System.currentTimeMillis());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("error", new JSONObject().put("message", String.valueOf(e)));
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private int getAccessToken(Map<String, String> form, JSONObject answer) throws JSONException {
        accessTokenRequests.add(form);
        Integer appId = developerKeys.get(String.valueOf(form.get("devKey")));
        if (appId == null) {
            answer.put("error", new JSONObject().put("message", "unknown developer key"));
            return 403;
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.put(token, form.get("devKey"));
        JSONArray operatorIds = new JSONArray();
        JSONObject operators = new JSONObject();
        for (Integer id : operatorConfig.keySet()) {
            operatorIds.put(id);
            operators.put(String.valueOf(id), operatorConfig.get(id));
        }
        // The client reads the logic type under an empty member name.
        JSONObject logicType = new JSONObject().put("", LOGIC_TYPE_OTHERS).put("operatorId", operatorIds);
        answer.put("accessToken", token)
                .put("appId", appId)
                .put("updateFrequency", updateFrequencySeconds)
                .put("trackNonSponsoredStats", false)
                .put("eligibilityLogicType", new JSONArray().put(logicType))
                .put("clientConfig", clientConfig)
                .put("operatorConfig", operators);
        return 200;
    }

    private int setNetworkInfo(Map<String, String> form, JSONObject answer) throws JSONException {
        int status = tokenOr401(form.get(""), answer);
        if (status != 200) return status;
        networkReports.add(form);
        boolean pushMode = form.containsKey("isEligible");
        if (!pushMode) networkByToken.put(form.get(""), form);
        Integer operatorId = sponsoredOperator(form);
        // Push mode: the client checked eligibility with the carrier itself; the report is kept and its verdict
        // stands. Pull mode: the server decides from the reported network.
        boolean eligible = pushMode ? Boolean.parseBoolean(form.get("isEligible")) : operatorId != null;
        answer.put("isEligible", eligible).put("mode", mode);
        if (eligible && operatorId != null) {
            answer.put("operatorId", operatorId)
                    .put("operatorConfig", new JSONObject().put(String.valueOf(operatorId), operatorConfig.get(operatorId)));
        }
        return 200;
    }

    private int checkEligibility(Map<String, String> form, JSONObject answer) throws JSONException {
        int status = tokenOr401(form.get(""), answer);
        if (status != 200) return status;
        Map<String, String> network = networkByToken.get(form.get(""));
        answer.put("isEligible", network != null && sponsoredOperator(network) != null).put("mode", mode);
        return 200;
    }

    private int setEventData(JSONObject batch, JSONObject answer) throws JSONException {
        JSONArray entries = batch.optJSONArray("eventData");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            int status = tokenOr401(entries.getJSONObject(i).optString("accessToken", null), answer);
            if (status != 200) return status;
        }
        eventBatches.add(batch);
        answer.put("received", entries == null ? 0 : entries.length());
        return 200;
    }

    /** The operator id when the form reports WWAN, not roaming, on a sponsored network MCC/MNC; else null. */
    private Integer sponsoredOperator(Map<String, String> form) {
        if (!"WWAN".equals(form.get("connectionType")) || Boolean.parseBoolean(form.get("roamingState"))) return null;
        return sponsoredOperators.get(form.get("networkMCC") + "/" + form.get("networkMNC"));
    }

    private int tokenOr401(String token, JSONObject answer) throws JSONException {
        if (isIssued(token)) return 200;
        answer.put("error", new JSONObject().put("message", "access token not issued by this server"));
        return 401;
    }

    /** Form fields as the client writes them: names as they are (possibly empty), values URL-encoded. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.put(name, value);
        }
        return fields;
    }
}
