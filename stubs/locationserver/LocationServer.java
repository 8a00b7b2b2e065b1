package locationserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the location server that the client library (com.zebra.mpact.mpactclient) logs in
 * to, which these machines lack. An HTTP server on loopback that reads its users, tag config,
 * sites, tags and category values from a JSON file (site.json beside it) and answers every
 * request ServerClient makes from that data: login_submit (404 for a wrong user or password),
 * and under stats/services/rest/v1/feature/list/ DeviceConfig, siteForTagsProc (the sites holding
 * a tag whose taMac ends with one of the IDs given), tagsInSite and cvlInSite, each item holding
 * only the fields asked for in INCLUDE. The POSTs under proc/save/ are kept and printed; a
 * tag's last updateClientStatus time is its TagStatus_ts from then on.
 * Run: java ... locationserver.LocationServer PORT DATA_FILE (see the README).
 */
public class LocationServer {
    private final JsonObject data;
    private final HttpServer http;
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private final Map<String, Long> lastStatus = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        LocationServer server = new LocationServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Location server on 127.0.0.1:" + server.getPort() + " with " + args[1]);
    }

    public LocationServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/stats/dsr/login_submit", this::login);
        http.createContext("/stats/services/rest/v1/feature/list/", this::list);
        http.createContext("/stats/services/rest/v1/proc/save/", this::save);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The POSTs received: "name body". */
    public List<String> getPosts() {
        return posts;
    }

    public void stop() {
        http.stop(0);
    }

    private static Map<String, String> params(String query, String separator) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return result;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getQuery(), "&");
        JsonElement password = data.getAsJsonObject("users").get(String.valueOf(query.get("username")));
        boolean ok = password != null && password.getAsString().equals(query.get("password"));
        send(exchange, ok ? 200 : 404, ok ? "<html>Logged in</html>" : "Not found");
    }

    private void list(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String proc = path.substring(path.lastIndexOf('/') + 1);
        String q = params(exchange.getRequestURI().getQuery(), "&").get("q");
        Map<String, String> args = params(q, ",");
        String[] include = args.containsKey("INCLUDE") ? args.get("INCLUDE").split(";") : new String[0];
        JsonArray items = new JsonArray();
        switch (proc) {
            case "DeviceConfig":
                JsonObject attributes = new JsonObject();
                attributes.add("config", data.get("config"));
                JsonObject config = new JsonObject();
                config.add("attributes", attributes);
                items.add(config);
                break;
            case "siteForTagsProc":
                for (JsonElement site : data.getAsJsonArray("sites")) {
                    for (JsonElement tag : site.getAsJsonObject().getAsJsonArray("tags")) {
                        String taMac = tag.getAsJsonObject().get("taMac").getAsString().toLowerCase();
                        for (String id : args.getOrDefault("taMacs", "").split(";")) {
                            if (!id.isEmpty() && taMac.endsWith(id.toLowerCase())) {
                                JsonObject item = item(tag.getAsJsonObject(), include);
                                JsonObject siteId = new JsonObject();
                                siteId.add("id", site.getAsJsonObject().get("id"));
                                item.add("site", siteId);
                                items.add(item);
                                break;
                            }
                        }
                    }
                }
                break;
            case "tagsInSite":
            case "cvlInSite":
                for (JsonElement site : data.getAsJsonArray("sites")) {
                    if (!site.getAsJsonObject().get("id").getAsString().equals(args.get("siID"))) {
                        continue;
                    }
                    for (JsonElement element : site.getAsJsonObject().getAsJsonArray("tags")) {
                        JsonObject tag = element.getAsJsonObject();
                        if (proc.equals("tagsInSite")) {
                            items.add(item(tag, include));
                        } else if (tag.has("categories")) {
                            for (JsonElement category : tag.getAsJsonArray("categories")) {
                                JsonObject withCategory = tag.deepCopy();
                                for (Map.Entry<String, JsonElement> field : category.getAsJsonObject().entrySet()) {
                                    withCategory.add(field.getKey(), field.getValue());
                                }
                                items.add(item(withCategory, include));
                            }
                        }
                    }
                }
                break;
            default:
                send(exchange, 404, "Not found");
                return;
        }
        JsonObject result = new JsonObject();
        if (items.size() > 0) {
            JsonObject list = new JsonObject();
            list.add("items", items);
            result.add("data", list);
        }
        JsonObject response = new JsonObject();
        response.add("result", result);
        send(exchange, 200, response.toString());
    }

    /** An item holding the tag's fields asked for. */
    private JsonObject item(JsonObject tag, String[] include) {
        JsonObject fields = new JsonObject();
        Long reported = lastStatus.get(tag.get("taMac").getAsString());
        for (String name : include) {
            if (name.equals("TagStatus_ts") && reported != null) {
                fields.addProperty(name, reported.toString());
            } else if (tag.has(name)) {
                fields.add(name, tag.get(name));
            }
        }
        JsonObject item = new JsonObject();
        item.add("tag", fields);
        return item;
    }

    private void save(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/stats/services/rest/v1/proc/save/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (name.equals("ss/updateClientStatus")) {
            JsonElement taMac = JsonParser.parseString(body).getAsJsonObject().get("taMac");
            if (taMac != null) {
                lastStatus.put(taMac.getAsString(), System.currentTimeMillis());
            }
        }
        posts.add(name + " " + body);
        System.out.println("POST " + name + " " + body);
        send(exchange, 200, "{\"result\":\"ok\"}");
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
