/*
 * Stand-in for the app maker's backend (the real one is not available). Starts a small local
 * HTTP server on 127.0.0.1, routes each request to the account/subscription API (Premium), the
 * catalog API (Catalog) or the generated media (Media), and logs one line per request to stdout
 * and to <state>/requests.log.
 */
package org.tallatia.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class Main {
    /** A user-facing refusal: the status code and the message the app shows verbatim. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final Store store;
    private final Premium premium;
    private final Catalog catalog;
    private final Media media;
    private final Path requestLog;

    private Main(Store store, JSONObject seed, Properties google) throws Exception {
        this.store = store;
        this.premium = new Premium(store, seed, google);
        this.catalog = new Catalog(store, seed);
        this.media = new Media(store, seed);
        this.requestLog = store.dir.resolve("requests.log");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path home = backendDir();
        int port = 18780;
        Path state = home.resolve("target").resolve("state");
        Path seedFile = home.resolve("seed.json");
        Path googleFile = home.resolveSibling("google-sign-in.properties");
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(need(args[i], value));
                case "--state" -> state = Path.of(need(args[i], value));
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
            i++;
        }
        JSONObject seed = new JSONObject(Files.readString(seedFile));
        Properties google = new Properties();
        if (Files.isRegularFile(googleFile)) {
            try (InputStream in = Files.newInputStream(googleFile)) { google.load(in); }
        } else {
            System.err.println("google settings not found (" + googleFile + "): Google sign-in is refused");
        }
        Store store = new Store(state, seed);
        Main main = new Main(store, seed, google);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", main::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static String need(String option, String value) {
        if (value == null) { System.err.println(option + " needs a value"); System.exit(2); }
        return value;
    }

    /** stubs/backend, found from the jar (stubs/backend/target/backend.jar) or else the cwd. */
    private static Path backendDir() {
        try {
            Path jar = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dir = jar.getParent() == null ? null : jar.getParent().getParent();
            if (dir != null && Files.isRegularFile(dir.resolve("pom.xml"))) return dir;
        } catch (URISyntaxException | RuntimeException ignored) { }
        Path fromRoot = Path.of("stubs/backend");
        return Files.isDirectory(fromRoot) ? fromRoot.toAbsolutePath() : Path.of("").toAbsolutePath();
    }

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String action = null; // only for premium.php, logged
        try {
            boolean get = method.equals("GET");
            if (path.equals("/api/premium.php")) {
                requirePost(method);
                JSONObject body = readJson(ex);
                action = body.optString("action").replaceAll("[^A-Za-z0-9_]", "?");
                if (action.isEmpty()) action = "-";
                JSONObject reply;
                synchronized (store) {
                    store.refresh();
                    reply = premium.handle(ex, body);
                }
                sendJson(ex, 200, reply.put("success", true));
            } else if (path.equals("/api/catalog-token.php")) {
                requirePost(method);
                JSONObject body = readJson(ex);
                synchronized (store) { store.refresh(); sendJson(ex, 200, catalog.enrol(body).put("success", true)); }
            } else if (path.equals("/api/channels.php") && get) {
                synchronized (store) { store.refresh(); sendJson(ex, 200, catalog.channels(ex).put("success", true)); }
            } else if (path.equals("/api/app-links.php") && get) {
                sendJson(ex, 200, catalog.appLinks().put("success", true));
            } else if (path.equals("/api/release.php") && get) {
                sendJson(ex, 200, catalog.release(baseUrl(ex)).put("success", true));
            } else if (get && media.handles(path)) {
                media.serve(ex, path);
            } else {
                throw new Fail(404, "Not found.");
            }
        } catch (Fail f) {
            sendJson(ex, f.status, new JSONObject().put("success", false).put("message", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, new JSONObject().put("success", false).put("message", "Server error. Try again later."));
        } finally {
            log(ex, method, path, path.equals("/api/premium.php") && action == null ? "-" : action);
            ex.close();
        }
    }

    private static void requirePost(String method) {
        if (!method.equals("POST")) throw new Fail(405, "Use POST.");
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readNBytes(65_537);
        if (raw.length > 65_536) throw new Fail(413, "Request too large.");
        try {
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid request.");
        }
    }

    /** http://<Host header> when it looks like a host[:port], else the listening address. */
    static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.\\-]+(:\\d{1,5})?|\\[[0-9a-fA-F:.]+\\](:\\d{1,5})?")) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    static void sendJson(HttpExchange ex, int status, JSONObject body) {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), "no-store");
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String cache) {
        try {
            if (ex.getResponseCode() != -1) return; // already answered
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", cache);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private void log(HttpExchange ex, String method, String path, String action) {
        String query = ex.getRequestURI().getRawQuery();
        List<String> parts = new ArrayList<>(List.of(Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(), method,
                query == null ? path : path + "?" + query));
        if (action != null) parts.add("action=" + action);
        parts.add(String.valueOf(ex.getResponseCode()));
        String line = String.join(" ", parts);
        synchronized (this) {
            System.out.println(line);
            System.out.flush();
            try {
                Files.writeString(requestLog, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("cannot write " + requestLog + ": " + e.getMessage());
            }
        }
    }
}
