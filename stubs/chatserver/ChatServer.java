/*
 * Stand-in for the app's chat server, which can't be had here: the three routes that the app
 * calls, on the JDK's own HTTP server, bound to 127.0.0.1. Messages and registrations live in
 * memory while it runs.
 *   POST /ntfy/<topic>                        publishes a message: title from the Title header, the body as message
 *   GET  /ntfy/<topic>/json?since=<N>s        the topic's messages of the last N seconds, after an "open" event, as a JSON array
 *   POST /api/notifications/register-fcm      records the posted {userId, token, apiKey}
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer {

    private static final Pattern SINCE = Pattern.compile("since=(\\d+)s");

    private final HttpServer server;
    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<String, List<JSONObject>> topics = new ConcurrentHashMap<>();
    /** The bodies posted to register-fcm, oldest first. */
    public final List<JSONObject> registrations = new CopyOnWriteArrayList<>();

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ntfy/", this::ntfy);
        server.createContext("/api/notifications/register-fcm", this::registerFcm);
        server.start();
    }

    /** The value for the app's server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void ntfy(HttpExchange exchange) throws IOException {
        String topic = exchange.getRequestURI().getPath().split("/")[2];
        List<JSONObject> messages = topics.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject message = event("message", topic);
                String title = exchange.getRequestHeaders().getFirst("Title");
                if (title != null) message.put("title", title);
                message.put("message", body(exchange));
                messages.add(message);
                respond(exchange, 200, message.toString());
                return;
            }
            Matcher since = SINCE.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            long from = since.find() ? now() - Long.parseLong(since.group(1)) : 0;
            JSONArray answer = new JSONArray().put(event("open", topic));
            for (JSONObject message : messages) {
                if (message.getLong("time") >= from) answer.put(message);
            }
            respond(exchange, 200, answer.toString());
        } catch (JSONException e) {
            respond(exchange, 500, e.getMessage());
        }
    }

    private void registerFcm(HttpExchange exchange) throws IOException {
        try {
            registrations.add(new JSONObject(body(exchange)));
            respond(exchange, 200, "{}");
        } catch (JSONException e) {
            respond(exchange, 400, e.getMessage());
        }
    }

    private JSONObject event(String event, String topic) throws JSONException {
        return new JSONObject()
            .put("id", Long.toString(nextId.getAndIncrement()))
            .put("time", now())
            .put("event", event)
            .put("topic", topic);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
