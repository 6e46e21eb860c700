// Stands in for the FCM legacy HTTP send endpoint (https://fcm.googleapis.com/fcm/send): a small local
// server on 127.0.0.1 that takes send requests, answers as FCM does, and keeps them for reading.
// Runs point FCMRequest at it with the system property fcm.url = url().
package fcmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FcmServer {
    private HttpServer server;
    private final List<JsonObject> received = new ArrayList<>();
    private long nextId = 1;

    /** Starts on a free port of 127.0.0.1. */
    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fcm/send", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The send URL, e.g. http://127.0.0.1:PORT/fcm/send. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    /** The accepted requests so far, each {"key": server key, "body": the request's JSON}. */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    /** Waits until at least count requests were accepted or timeoutMs passed; returns the requests. */
    public synchronized List<JsonObject> awaitReceived(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received();
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "Method not allowed");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty key after "key=" is accepted here, while the real FCM endpoint checks the
        // server key and answers 401 to one it does not know.
        if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
            reply(exchange, 401, "Unauthorized");
            return;
        }
        JsonObject body;
        JsonArray ids;
        try {
            JsonElement parsed = JsonParser.parseString(read(exchange.getRequestBody()));
            body = parsed.getAsJsonObject();
            ids = body.getAsJsonArray("registration_ids");
            // A body that names its target with "to" instead of "registration_ids" gets 400 here,
            // while the real legacy endpoint accepts a single "to" target.
            if (ids == null) throw new IllegalStateException("no registration_ids");
        } catch (RuntimeException e) {
            reply(exchange, 400, "JSON_PARSING_ERROR: " + e.getMessage());
            return;
        }
        JsonObject response = new JsonObject();
        JsonArray results = new JsonArray();
        synchronized (this) {
            response.addProperty("multicast_id", nextId++);
            // Every token is counted as a success here, while the real endpoint reports unknown or
            // invalid tokens as failures, each with an error in its result.
            for (int i = 0; i < ids.size(); i++) {
                JsonObject result = new JsonObject();
                result.addProperty("message_id", "0:" + System.currentTimeMillis() + "%" + (nextId++));
                results.add(result);
            }
        }
        response.addProperty("success", ids.size());
        response.addProperty("failure", 0);
        response.addProperty("canonical_ids", 0);
        response.add("results", results);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        reply(exchange, 200, response.toString());
        // kept once answered, so a reader that sees it may stop the server
        JsonObject request = new JsonObject();
        request.addProperty("key", auth.substring(4));
        request.add("body", body);
        synchronized (this) {
            received.add(request);
            notifyAll();
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
