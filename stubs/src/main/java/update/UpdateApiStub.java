// Stand-in for the public mod version API (not reachable here): a tiny HTTP server answering
// /v2/project/SLUG/version?loaders=[...]&game_versions=[...] from a JSON file of versions.
package update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Usage: java -cp ... update.UpdateApiStub PORT VERSIONS.json. The file is a JSON array of versions
 * (version_number, version_type, loaders[], game_versions[]); it is read on each request, and only
 * versions sharing a loader and a game version with the query are returned.
 */
public final class UpdateApiStub {
    private UpdateApiStub() {}

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("[update-api] listening on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/project/", exchange -> answer(exchange, file));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path file) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (!path.matches("/v2/project/[^/]+/version")) {
            code = 404;
            body = "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            Map<String, JsonArray> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = part.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (value.startsWith("[")) query.put(kv[0], JsonParser.parseString(value).getAsJsonArray());
            }
            JsonArray out = new JsonArray();
            for (JsonElement v : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                if (matches(v, query, "loaders") && matches(v, query, "game_versions")) out.add(v);
            }
            body = out.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static boolean matches(JsonElement version, Map<String, JsonArray> query, String field) {
        JsonArray wanted = query.get(field);
        if (wanted == null) return true;
        JsonArray have = version.getAsJsonObject().getAsJsonArray(field);
        for (JsonElement w : wanted) if (have != null && have.contains(w)) return true;
        return false;
    }
}
