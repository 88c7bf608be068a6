package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the tracking service's server, which can't be had here: HTTPS on 127.0.0.2:443 for
 * the host name that stubs/hosts points there. It prints and keeps each request it gets, as
 * {"path", "token", "timestamp", "signature", "body"}, and answers 200; while a test has set
 * {@link #refusing}, it answers 503 and keeps nothing.
 */
public final class TrackingServer {
    public static final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static volatile boolean refusing;
    private static HttpsServer server;

    private TrackingServer() {}

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = GameServer.serve("127.0.0.2", TrackingServer::handle);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (refusing) {
                GameServer.respond(exchange, 503, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject request = new JSONObject()
                    .put("path", exchange.getRequestURI().getPath())
                    .put("token", exchange.getRequestHeaders().getFirst("X-Signature-Token"))
                    .put("timestamp", exchange.getRequestHeaders().getFirst("X-Signature-Timestamp"))
                    .put("signature", exchange.getRequestHeaders().getFirst("X-Signature"))
                    .put("body", new JSONObject(body));
            received.add(request);
            System.out.println("tracking server received: " + request);
            GameServer.respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            GameServer.respond(exchange, 400, JSONObject.quote(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        }
    }
}
