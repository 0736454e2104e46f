// Shared HTTP plumbing of the stand-ins Backend and Provider (not a stand-in itself): a JDK HttpServer
// bound to 127.0.0.1 only, a request view and JSON/text answers.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StandInServer {
    private final int port;
    private HttpServer server;
    private ExecutorService pool;
    private final List<String> received = new ArrayList<>();

    /** @param port the port to bind on 127.0.0.1; 0 picks a free one (see {@link #baseUrl()}). */
    protected StandInServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            // An IOException (client gone, or a stream cut on purpose) leaves the handler, and the server
            // then closes the connection.
            try {
                handle(new Call(exchange));
            } catch (RuntimeException e) {
                new Call(exchange).json(500, detail("Greška servera: " + e));
            } finally {
                synchronized (received) {
                    received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getResponseCode());
                }
                exchange.close();
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    /** The address actually bound, for example http://127.0.0.1:8780 (no trailing slash). */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Read-back: every request answered so far, as "GET /path?query STATUS", oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    protected abstract void handle(Call call) throws IOException;

    protected static JsonObject detail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return o;
    }

    protected static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            map.putIfAbsent(decode(key), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return map;
    }

    protected static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** One request and its answer. */
    protected static final class Call {
        final HttpExchange ex;
        final String method;
        /** Path segments, each percent-decoded ("/live/a%20b/x/1.ts" gives live, "a b", x, 1.ts). */
        final List<String> path = new ArrayList<>();
        final Map<String, String> query;

        Call(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) path.add(decode(s.replace("+", "%2B")));
            }
            query = parseQuery(ex.getRequestURI().getRawQuery());
        }

        String at(int i) {
            return i < path.size() ? path.get(i) : "";
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String body() throws IOException {
            return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }

        void text(int status, String type, String text) throws IOException {
            send(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void json(int status, JsonElement json) throws IOException {
            text(status, "application/json", json.toString());
        }
    }
}
