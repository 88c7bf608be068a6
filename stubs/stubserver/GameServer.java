package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the game service's server, which can't be had here. It serves HTTPS on
 * 127.0.0.1:443 for the host names that stubs/hosts points here, with the certificate that the
 * build makes (target/stub-server.p12, also the JVM's trust store). It knows one app, the example's
 * (the meta-data of src/main/AndroidManifest.xml); the cache, storage and postbox keep what they
 * are given for the life of the process, and each request received is kept in {@link #received}.
 */
public final class GameServer {
    public static final String APP_ID = "example-app";
    public static final String SERVICE_KEY = "example-service-key";
    public static final String SECRET_KEY = "example-secret-key";

    /** Each request as "METHOD path body", in the order received. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, String> cache = new HashMap<>();
    private static final Map<String, String> storage = new HashMap<>();
    private static final Map<String, JSONArray> postbox = new HashMap<>();
    private static int postboxUid;
    private static HttpsServer server;

    private GameServer() {}

    /** Starts the server once for this process; a port already served is left as it is. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            server = serve("127.0.0.1", GameServer::handle);
        }
    }

    /**
     * HTTPS on port 443 of the address with the build's certificate, handled by the handler; null
     * where the port is already served.
     */
    static HttpsServer serve(String address, HttpHandler handler) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        } catch (BindException e) {
            System.out.println("stand-in server: " + address + ":443 is already served");
            return null;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        return https;
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + path + " " + body);
            if (exchange.getRequestMethod().equals("GET")) {
                if (path.endsWith(".png")) {
                    respond(exchange, 200, png());
                } else {
                    respond(exchange, 404, "{\"message\": \"not found\"}".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            if (!APP_ID.equals(exchange.getRequestHeaders().getFirst("X-Dorlavia-Id"))
                    || !SERVICE_KEY.equals(exchange.getRequestHeaders().getFirst("X-Dorlavia-Key"))) {
                respond(exchange, 401, new JSONObject().put("message", "unknown app id or service key").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object value = answer(path, form(body));
            respond(exchange, 200, new JSONObject().put("value", value).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            respond(exchange, 500, JSONObject.quote(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized Object answer(String path, Map<String, String> form) throws Exception {
        String uuid = form.get("uuid");
        String key = form.get("cache_key");
        switch (path) {
            case "/v4/cache/set":
                cache.put(key, form.get("cache_value"));
                break;
            case "/v4/cache/get":
                return cache.containsKey(key) ? cache.get(key) : JSONObject.NULL;
            case "/v4/cache/exists":
                return cache.containsKey(key) ? 1 : 0;
            case "/v4/cache/del":
                return cache.remove(key) != null ? 1 : 0;
            case "/v4/cache/incrby":
            case "/v4/cache/decrby":
                long by = Long.parseLong(form.get("cache_value")) * (path.endsWith("incrby") ? 1 : -1);
                long counted = Long.parseLong(cache.getOrDefault(key, "0")) + by;
                cache.put(key, String.valueOf(counted));
                return counted;
            case "/v4/cache/mget":
                JSONObject values = new JSONObject();
                for (String each : key.split(",")) {
                    values.put(each, cache.containsKey(each) ? cache.get(each) : JSONObject.NULL);
                }
                return values;
            case "/v3/storage/save":
                storage.put(uuid + "/" + form.get("skey"), form.get("svalue"));
                break;
            case "/v3/storage/load":
                return new JSONObject().put("skey", form.get("skey"))
                        .put("svalue", storage.getOrDefault(uuid + "/" + form.get("skey"), ""))
                        .put("hash", hash(APP_ID + SERVICE_KEY + uuid));
            case "/v3/coupon/use":
                return new JSONObject().put("code", form.get("code"))
                        .put("hash", hash(APP_ID + SERVICE_KEY + uuid + form.get("code")));
            case "/v3/purchase/receipt_aos":
            case "/v3/purchase/kr_validation_onestore_purchase_details_by_product_id":
                return new JSONObject().put("product_id", form.get("product_id"))
                        .put("hash", hash(APP_ID + SERVICE_KEY + uuid + form.get("product_id")));
            case "/v4/postbox/item_send":
            case "/v4/postbox/item_send_friend":
                String owner = form.containsKey("friend_uuid") ? form.get("friend_uuid") : uuid;
                postbox.computeIfAbsent(owner, k -> new JSONArray())
                        .put(new JSONObject().put("uid", String.valueOf(++postboxUid)).put("item_code", form.get("item_code")));
                break;
            case "/v4/postbox/item":
                return postbox.getOrDefault(uuid, new JSONArray());
            case "/v4/postbox/clear":
                postbox.remove(uuid);
                break;
            case "/v4/postbox/item_use":
                String itemCode = "";
                JSONArray items = postbox.getOrDefault(uuid, new JSONArray());
                for (int i = 0; i < items.length(); i++) {
                    if (items.getJSONObject(i).getString("uid").equals(form.get("uid"))) {
                        itemCode = items.getJSONObject(i).getString("item_code");
                    }
                }
                return new JSONObject().put("uid", form.get("uid")).put("item_code", itemCode)
                        .put("hash", hash(APP_ID + SERVICE_KEY + uuid + form.get("uid") + itemCode));
            case "/v4/postbox/multi_item_use":
                return new JSONObject().put("uids", form.get("uids")).put("hash", hash(APP_ID + SERVICE_KEY + uuid));
        }
        return new JSONObject(form);
    }

    /** The hash the plugin recomputes: HMAC-SHA256 keyed with the app's secret key, in Base64. */
    static String hash(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
