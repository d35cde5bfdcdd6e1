// Stand-in for the library catalog servers (not the real ones): serves the catalog list and,
// per catalog, discover, login, logout and app.htm pages, from stubs/catalogs.json.
package hu.weltarex.textlibapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogServer {
    private HttpServer server;
    private JSONArray catalogs;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CatalogServer() {
    }

    public static CatalogServer start() throws IOException {
        CatalogServer stub = new CatalogServer();
        try {
            stub.catalogs = new JSONArray(Files.readString(Path.of("stubs/catalogs.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad stubs/catalogs.json", e);
        }
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.setExecutor(stub.pool);
        stub.server.start();
        return stub;
    }

    public String listUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/kvtlist.php";
    }

    public boolean hasSession(String session) {
        return session != null && sessions.contains(session);
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/kvtlist.php")) {
                boolean test = "1".equals(parse(ex.getRequestURI().getRawQuery()).get("test"));
                JSONArray list = new JSONArray();
                for (int i = 0; i < catalogs.length(); i++) {
                    JSONObject c = catalogs.getJSONObject(i);
                    if (c.optBoolean("test") && !test) continue;
                    String base = host + "/" + c.getString("id");
                    list.put(new JSONObject().put("nev", c.getString("nev")).put("cgi", base + "/tl.cgi")
                            .put("tlwww", base + "/www").put("submit", c.getJSONObject("submit")));
                }
                send(ex, 200, "application/json", list.toString());
                return;
            }
            String[] parts = path.split("/", 3); // "", id, rest
            JSONObject c = parts.length == 3 ? find(parts[1]) : null;
            String rest = parts.length == 3 ? parts[2] : "";
            String lang = rest.matches("www/(eng|ger)/app\\.htm") ? rest.substring(4, 7) : "hun";
            if (c == null) {
                send(ex, 404, "text/plain", "not found");
            } else if (rest.equals("tl.cgi") && method.equals("GET")) {
                send(ex, 200, "application/json", new JSONObject().put("version", c.getInt("version")).toString());
            } else if (rest.equals("tl.cgi") && method.equals("POST")) {
                cgi(ex, c, parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (method.equals("GET") && rest.equals("www/app_info.htm")) {
                send(ex, 200, "text/html", "<html><body><h1>" + c.getString("nev") + "</h1></body></html>");
            } else if (method.equals("GET") && rest.matches("www/((eng|ger)/)?app\\.htm")
                    // optString of the "langs" array is its JSON text, e.g. ["eng","ger"]; "" when absent
                    && (lang.equals("hun") || c.optString("langs").contains("\"" + lang + "\""))) {
                send(ex, 200, "text/html", appPage(c, lang));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void cgi(HttpExchange ex, JSONObject c, Map<String, String> f) throws IOException, JSONException {
        if (!"2".equals(f.get("tlhand"))) {
            send(ex, 400, "text/plain", "bad request");
        } else if ("1".equals(f.get("login"))) {
            JSONObject submit = c.getJSONObject("submit");
            for (Iterator<String> keys = submit.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!submit.getString(key).equals(f.get(key))) {
                    send(ex, 400, "text/plain", "missing or wrong " + key);
                    return;
                }
            }
            String user = f.getOrDefault("user", "");
            JSONObject users = c.getJSONObject("users");
            if (user.isEmpty()) {
                send(ex, 200, "application/json", new JSONObject().put("tlusession", newSession()).toString());
            } else if (users.has(user) && md5(users.getString(user)).equals(f.get("pass"))) {
                send(ex, 200, "application/json", new JSONObject().put("tlusession", newSession())
                        .put("tlsession", newSession()).put("user", user).toString());
            } else {
                send(ex, 403, "text/plain", "wrong user or password");
            }
        } else if ("1".equals(f.get("logout"))) {
            sessions.remove(f.getOrDefault("tlusession", ""));
            sessions.remove(f.getOrDefault("tlsession", ""));
            send(ex, 200, "application/json", "{}");
        } else {
            send(ex, 400, "text/plain", "bad request");
        }
    }

    private String appPage(JSONObject c, String lang) throws JSONException {
        String word = lang.equals("eng") ? "Catalog" : lang.equals("ger") ? "Katalog" : "Katalógus";
        String code = lang.equals("eng") ? "en" : lang.equals("ger") ? "de" : "hu";
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html lang=\"" + code + "\"><head><meta charset=\"utf-8\">"
                + "<title>" + c.getString("nev") + "</title></head><body><h1>" + word + ": " + c.getString("nev") + "</h1>\n");
        JSONArray tabs = c.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) sb.append("<div id=\"").append(tabs.getString(i)).append("\"></div>\n");
        return sb.append("<script>function switchToTab(t){}</script></body></html>").toString();
    }

    private JSONObject find(String id) throws JSONException {
        for (int i = 0; i < catalogs.length(); i++) {
            if (catalogs.getJSONObject(i).getString("id").equals(id)) return catalogs.getJSONObject(i);
        }
        return null;
    }

    private String newSession() {
        String id = new BigInteger(64, RANDOM).toString(16);
        sessions.add(id);
        return id;
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (s == null ? "" : s).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
