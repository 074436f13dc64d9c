// Stands in for the app's own server (api.notice-service.example/v1 and the statistics host
// stats.contracts.example), which no machine here reaches. Own code; data in stubserver/*.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the app's API on 127.0.0.1, both directly (http://127.0.0.1:port/v1/...) and as an HTTP
 * proxy (absolute-form requests such as "GET http://api.notice-service.example/v1/categories").
 * Requests are routed by path only; the host is ignored. Everything that stands for a payment
 * answers unpaid/refused unless a test switched it on through this class's own methods.
 */
public class StubServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** One recorded request: method, decoded URI path (host dropped), raw query ("" if none), body. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query);
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final JSONArray categories = load("categories.json");
    private final JSONArray providers = load("providers.json");
    private final JSONArray paymentOptions = load("payment_options.json");
    private final JSONArray shippingOptions = load("shipping_options.json");

    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
    private final Set<String> coupons = ConcurrentHashMap.newKeySet();
    private final Set<String> cbCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> acceptedPayments = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextDocumentId = new AtomicInteger(1001);
    private volatile boolean pdfDownloadEnabled;

    private HttpServer server;
    private ExecutorService executor;

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) return getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** Makes the coupon code valid for one use. */
    public void addCoupon(String code) {
        coupons.add(code);
    }

    /** Makes coupon/cb/{code} answer "valid". */
    public void addCbCode(String code) {
        cbCodes.add(code);
    }

    public void setPdfDownloadEnabled(boolean enabled) {
        pdfDownloadEnabled = enabled;
    }

    /** Lets confirm/{kind} succeed; kind is paypal, stripe or inapp. */
    public void acceptPayments(String kind) {
        acceptedPayments.add(kind);
    }

    /**
     * Recorded requests matching the path. Matching rule: a leading "/" is added to the argument if
     * missing; a request matches when its path equals it or ends with it. So "categories" matches
     * "/v1/categories", "providers" does not match "/v1/providers/search", and "order.php" matches
     * "/script/order.php". Requests are kept in arrival order.
     */
    public List<Received> received(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        List<Received> out = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(p) || r.path.endsWith(p)) out.add(r);
        }
        return out;
    }

    /** A copy of the stored document (the posted one plus "document_id"), or null. */
    public JSONObject document(String id) {
        JSONObject doc = documents.get(id);
        if (doc == null) return null;
        synchronized (doc) {
            try {
                return new JSONObject(doc.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer stub = new StubServer();
        stub.start(port);
        System.out.println("StubServer listening on 127.0.0.1:" + stub.getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // In proxy use getRequestURI() is the absolute URI; getPath() drops scheme and host.
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            received.add(new Received(ex.getRequestMethod(), path, query, body));
            Reply reply;
            try {
                reply = route(ex.getRequestMethod().toUpperCase(Locale.ROOT), path, query, body);
            } catch (JSONException e) {
                reply = json(400, new JSONObject().put("message", "Ungültige Anfrage: " + e.getMessage()));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(reply.body);
                }
            }
        } catch (Exception e) {
            byte[] msg = ("{\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, String query, String body) throws Exception {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (path.equals("/script/order.php") || path.equals("/script/orderError.php")) {
            return post ? text(200, "ok") : notFound();
        }
        String p = path.startsWith("/v1/") ? path.substring(4) : path.replaceFirst("^/+", "");
        String[] seg = p.split("/");

        if (get && (p.equals("init") || p.equals("install"))) return success();
        if (post && p.equals("push-token")) return success();
        if (get && p.equals("categories")) return json(200, categories);
        if (get && p.equals("providers")) return json(200, providerList(""));
        if (get && p.equals("providers/search")) return json(200, providerList(param(query, "q")));
        if (get && seg.length == 2 && seg[0].equals("providers")) return providerDetails(seg[1]);
        if (post && p.equals("documents")) return createDocument(body);
        if (get && seg.length == 3 && p.startsWith("documents/preview/")) return preview(seg[2]);
        if (get && seg.length == 3 && p.startsWith("documents/pdf/")) return pdf(seg[2]);
        if (post && p.equals("payment")) return payment(body);
        if (get && p.equals("payment-options")) return json(200, paymentOptions);
        if (get && p.equals("shipping-options")) return json(200, shippingOptions);
        if (post && p.equals("coupon")) return coupon(body);
        if (get && seg.length == 3 && p.startsWith("coupon/cb/")) {
            return text(200, cbCodes.contains(seg[2]) ? "valid" : "invalid");
        }
        if (get && p.equals("pdf-download")) {
            return json(200, new JSONObject().put("pdf_download_enabled", pdfDownloadEnabled ? 1 : 0));
        }
        if (post && seg.length == 2 && seg[0].equals("confirm")) return confirm(seg[1], body);
        return notFound();
    }

    private static final String[] LIST_KEYS = {"id", "country_id", "category_id", "id_string", "name",
            "contract_name", "cancellation_term", "cancellation_form_company", "cancel_contract_sentence",
            "send_button_enabled", "order_id"};
    private static final String[] DETAIL_KEYS = {"id", "id_string", "name", "contract_name", "address", "fax",
            "text", "cancel_contract_sentence", "custom_fields"};

    /** Providers whose name contains the query (case-insensitive), list fields only. */
    private JSONArray providerList(String q) throws JSONException {
        String needle = q.toLowerCase(Locale.GERMAN);
        JSONArray out = new JSONArray();
        for (int i = 0; i < providers.length(); i++) {
            JSONObject pr = providers.getJSONObject(i);
            if (pr.getString("name").toLowerCase(Locale.GERMAN).contains(needle)) out.put(pick(pr, LIST_KEYS));
        }
        return out;
    }

    private Reply providerDetails(String idString) throws JSONException {
        for (int i = 0; i < providers.length(); i++) {
            JSONObject pr = providers.getJSONObject(i);
            if (pr.getString("id_string").equals(idString)) return json(200, pick(pr, DETAIL_KEYS));
        }
        return json(404, new JSONObject().put("message", "Anbieter nicht gefunden"));
    }

    private Reply createDocument(String body) throws JSONException {
        JSONObject doc = new JSONObject(body).getJSONObject("document");
        if (doc.optString("provider_id_string", "").isEmpty()) {
            return json(200, new JSONObject().put("success", false).put("reason", "Kein Anbieter angegeben"));
        }
        String id = String.valueOf(nextDocumentId.getAndIncrement());
        doc.put("document_id", id);
        documents.put(id, doc);
        return json(200, new JSONObject().put("success", true).put("document_id", id));
    }

    private Reply preview(String id) throws IOException, JSONException {
        JSONObject doc = document(id);
        if (doc == null) return documentNotFound();
        return new Reply(200, "image/png", DocumentRenderer.png(doc));
    }

    private Reply pdf(String id) throws JSONException {
        if (!pdfDownloadEnabled) {
            return json(403, new JSONObject().put("message", "Der PDF-Download ist nicht freigeschaltet."));
        }
        JSONObject doc = document(id);
        if (doc == null) return documentNotFound();
        return new Reply(200, "application/pdf", DocumentRenderer.pdf(doc));
    }

    /** Keeps email and name on the stored document; the id is read inside "document" or at top level. */
    private Reply payment(String body) throws JSONException {
        JSONObject in = new JSONObject(body);
        JSONObject posted = in.optJSONObject("document") != null ? in.getJSONObject("document") : in;
        JSONObject doc = documents.get(posted.optString("document_id", in.optString("document_id", "")));
        if (doc == null) return documentNotFound();
        synchronized (doc) {
            for (String key : new String[]{"email", "name"}) {
                if (posted.has(key)) doc.put(key, posted.get(key));
            }
        }
        return success();
    }

    /** A coupon added by the test is accepted once, then used up. */
    private Reply coupon(String body) throws JSONException {
        JSONObject in = new JSONObject(body);
        String code = in.optString("code", "");
        if (!coupons.remove(code)) {
            return json(400, new JSONObject().put("status", "error").put("message", "Der Gutschein ist ungültig."));
        }
        markPaid(in.optString("document_id", ""), "coupon");
        return json(200, new JSONObject().put("status", "success"));
    }

    private Reply confirm(String kind, String body) throws JSONException {
        JSONObject in = new JSONObject(body);
        if (!acceptedPayments.contains(kind)) {
            return json(402, new JSONObject().put("message", "Die Zahlung wurde nicht bestätigt."));
        }
        markPaid(in.optString("document_id", ""), kind);
        return success();
    }

    private void markPaid(String id, String how) throws JSONException {
        JSONObject doc = documents.get(id);
        if (doc == null) return;
        synchronized (doc) {
            doc.put("paid_with", how);
        }
    }

    // ---- helpers ----

    private static JSONObject pick(JSONObject src, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, src.opt(k));
        return out;
    }

    private static String param(String rawQuery, String name) throws IOException {
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, "UTF-8").equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply success() throws JSONException {
        return json(200, new JSONObject().put("success", true));
    }

    private static Reply notFound() throws JSONException {
        return json(404, new JSONObject().put("message", "Nicht gefunden"));
    }

    private static Reply documentNotFound() throws JSONException {
        return json(404, new JSONObject().put("message", "Dokument nicht gefunden"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JSONArray load(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) throw new IllegalStateException("missing class path resource /stubserver/" + name);
            return new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read /stubserver/" + name, e);
        }
    }
}
