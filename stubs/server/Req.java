// Stand-in API server (see StandInServer): one request, its parameters and its answer.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Req {

    private final HttpExchange exchange;
    private final StandInServer server;
    private final byte[] body;
    private final Map<String, String> query;
    private final Map<String, String> form;

    Req(HttpExchange exchange, StandInServer server) throws IOException {
        this.exchange = exchange;
        this.server = server;
        this.body = exchange.getRequestBody().readAllBytes();
        this.query = parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean json = type != null && type.contains("json");
        this.form = json || type != null && type.contains("multipart") ? new LinkedHashMap<>() : parse(new String(body, "UTF-8"));
    }

    static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // not form data
            }
        }
        return map;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** Path segment i ("/xml/apps_request/apps_id/7": 0 xml, 1 apps_request, 2 apps_id, 3 7). */
    public String segment(int i) {
        String[] parts = path().substring(1).split("/");
        return i < parts.length ? parts[i] : "";
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public boolean hasToken() {
        String token = header("x-omise-app-access-token");
        String user = header("x-omise-app-users-id");
        return token != null && !token.isEmpty() && user != null && !user.isEmpty();
    }

    /** A form parameter, else a query parameter, else null. */
    public String param(String name) {
        return form.containsKey(name) ? form.get(name) : query.get(name);
    }

    public Map<String, String> params() {
        Map<String, String> all = new LinkedHashMap<>(query);
        all.putAll(form);
        return all;
    }

    public String body() throws IOException {
        return new String(body, "UTF-8");
    }

    /** The raw body (a multipart upload). */
    public byte[] bytes() {
        return body;
    }

    /** The app id: parameter apps_id, path ".../apps_id/{id}", or the path's last segment. */
    public String appId() {
        if (param("apps_id") != null) return param("apps_id");
        String[] parts = path().split("/");
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals("apps_id")) return parts[i + 1];
        }
        return parts.length > 3 ? parts[parts.length - 1] : null;
    }

    /** https://localhost:PORT/ of this server. */
    public String serverUrl() {
        return server.url();
    }

    /** A header of the answer (a Digest challenge, a redirect's Location); set before respond. */
    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    public void respondXml(String xml) throws IOException {
        respond(200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
    }

    public void respond(int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
