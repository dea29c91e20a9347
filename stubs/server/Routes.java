// Stand-in API server (see StandInServer): the endpoint table and the checks every call passes.
package server;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Routes {

    /** An XML API call: returns the whole XML document. */
    public interface XmlHandler {
        String handle(Req req, State state) throws IOException;
    }

    /** A JSON API call: returns the "data" of the envelope (a Map, List, String, Number...). */
    public interface JsonHandler {
        Object handle(Req req, State state) throws IOException;
    }

    /** Anything else (files, images): writes its own response. */
    public interface RawHandler {
        void handle(Req req, State state) throws IOException;
    }

    /** A refused JSON API call: answered as {"success":0,"code":code,"message":message}. */
    public static class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, XmlHandler> xml = new HashMap<>();
    private final Map<String, JsonHandler> json = new HashMap<>();
    private final Map<String, RawHandler> raw = new LinkedHashMap<>();

    /** The XML API call at "/xml/{key}/..." (the path value of data.dat API.{key}). */
    public void xml(String key, XmlHandler handler) {
        xml.put(key, handler);
    }

    /** The JSON API call at the path, e.g. "/api/retention/news". */
    public void json(String path, JsonHandler handler) {
        json.put(path, handler);
    }

    /** Any call whose path starts with prefix. */
    public void raw(String prefix, RawHandler handler) {
        raw.put(prefix, handler);
    }

    void dispatch(Req req, State state) throws IOException {
        String path = req.path();
        if (path.startsWith("/xml/")) {
            String key = req.segment(1);
            XmlHandler handler = xml.get(key);
            if (handler == null) {
                req.respond(404, "text/plain", ("no endpoint " + path).getBytes("UTF-8"));
            } else if (!state.checkBasic(req.header("Authorization"))) {
                req.respond(401, "text/plain", "basic auth required".getBytes("UTF-8"));
            } else if (!key.equals("token_new") && req.hasToken()
                    && !state.tokenValid(req.header("x-omise-app-users-id"), req.header("x-omise-app-access-token"))) {
                req.respondXml(Xml.root(Xml.el("error", "token error")));
            } else {
                req.respondXml(handler.handle(req, state));
            }
            return;
        }
        JsonHandler jsonHandler = json.get(path);
        if (jsonHandler != null) {
            Map<String, Object> envelope = new LinkedHashMap<>();
            try {
                String userId = req.header("x-omise-app-user-id") != null ? req.header("x-omise-app-user-id") : req.header("x-omise-app-users-id");
                if (state.app(req.header("x-omise-app-app-id")) == null) {
                    throw new ApiError(401, "unknown app");
                }
                String token = req.header("x-omise-app-access-token");
                if (token != null && !token.isEmpty() && !state.tokenValid(userId, token)) {
                    throw new ApiError(401, "token error");
                }
                Object data = jsonHandler.handle(req, state);
                envelope.put("success", 1);
                envelope.put("code", 200);
                envelope.put("message", "OK");
                envelope.put("data", data == null ? new LinkedHashMap<>() : data);
            } catch (ApiError e) {
                envelope.put("success", 0);
                envelope.put("code", e.code);
                envelope.put("message", e.getMessage());
                envelope.put("data", new LinkedHashMap<>());
            }
            req.respond(200, "application/json; charset=utf-8", Json.write(envelope).getBytes("UTF-8"));
            return;
        }
        for (Map.Entry<String, RawHandler> entry : raw.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                entry.getValue().handle(req, state);
                return;
            }
        }
        req.respond(404, "text/plain", ("no endpoint " + path).getBytes("UTF-8"));
    }
}
