/*
 * Stand-in backend (not the real servers): one small HTTP server on 127.0.0.1 that answers what
 * the app asks of its servers. Files under stubs/www are served as they are; a file NAME.headers
 * beside NAME adds its "Key: value" lines as response headers, and a "Status: N" line sets the
 * status. "/" is served from www/_root. /speed streams bytes for the speed test, and /news pages
 * through the channel's www/news/CHANNEL.json (query: channel; page, from 1; size, 10 by default).
 * Run: java stubs/backend/stubbackend/StubBackend.java [wwwDir] [port ...]   (ports 9999 and 80 by default)
 */
package stubbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubBackend {
    private final Path www;
    private final List<HttpServer> servers = new ArrayList<>();

    public StubBackend(Path www) {
        this.www = www;
    }

    /** Binds each port it can on 127.0.0.1; a port already taken is skipped. */
    public StubBackend start(int... ports) throws IOException {
        for (int port : ports) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
                server.createContext("/", this::handle);
                server.start();
                servers.add(server);
            } catch (IOException e) {
                System.err.println("StubBackend: port " + port + " not bound: " + e.getMessage());
            }
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/speed")) {
                streamBytes(ex, Long.parseLong(query.getOrDefault("bytes", "4000000")));
            } else {
                boolean news = path.equals("/news");
                Path file = www.resolve(news ? "news/" + query.get("channel") + ".json"
                        : path.equals("/") ? "_root" : path.substring(1)).normalize();
                if (!file.startsWith(www) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
                } else if (news) {
                    send(ex, 200, "application/json", newsPage(file, query), null);
                } else {
                    send(ex, 200, contentType(file), Files.readAllBytes(file),
                            file.resolveSibling(file.getFileName() + ".headers"));
                }
            }
        } finally {
            ex.close();
        }
    }

    private byte[] newsPage(Path channel, Map<String, String> query) throws IOException {
        String all = new String(Files.readAllBytes(channel), StandardCharsets.UTF_8).trim();
        List<String> items = splitTopLevel(all.substring(1, all.length() - 1));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("size", "10"));
        int from = Math.min((page - 1) * size, items.size());
        int to = Math.min(from + size, items.size());
        return ("[" + String.join(",", items.subList(from, to)) + "]").getBytes(StandardCharsets.UTF_8);
    }

    /** Splits a JSON array body into its top-level elements. */
    private static List<String> splitTopLevel(String body) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        boolean inString = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                out.add(body.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (!body.substring(start).trim().isEmpty()) out.add(body.substring(start).trim());
        return out;
    }

    private static void streamBytes(HttpExchange ex, long count) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, count);
        byte[] chunk = new byte[16 * 1024];
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < count; sent += chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, count - sent));
            }
        } catch (IOException clientGone) {
            // the speed test stops reading when its time is up
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, Path headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null && Files.isRegularFile(headers)) {
            for (String line : Files.readAllLines(headers, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("Status")) status = Integer.parseInt(value);
                else ex.getResponseHeaders().add(key, value);
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".htm") || name.endsWith(".html") || name.equals("_root")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        Path www = Paths.get(args.length > 0 ? args[0] : "stubs/www").toAbsolutePath().normalize();
        int[] ports = args.length > 1 ? new int[args.length - 1] : new int[] {9999, 80};
        for (int i = 1; i < args.length; i++) ports[i - 1] = Integer.parseInt(args[i]);
        new StubBackend(www).start(ports);
        System.out.println("StubBackend serving " + www);
    }
}
