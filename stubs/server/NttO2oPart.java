// Stand-in API server (see StandInServer): the Wi-Fi SDK's servers (jp.co.ralnolor.NttO2oSdk,
// hosts from its native library, whose stand-in points them here under /ntto2o/): the access
// point list with its changes and deletions since a date, connect messages per shop, ID
// registration, KPI log upload, user attributes, and the FLET'S Hikari Station calls (AP query,
// login, connect and connect check, answered in XML). Every call checks the daily authKey
// (MD5 of ORGID + yyyyMMdd) the SDK sends. State is kept in memory. The same calls are also
// served over plain HTTP on localhost:18080 (or a free port, see startHttpHost), the hosts the
// SDK's runs and tests use: the SDK makes its FLET'S calls with Apache's DefaultHttpClient, whose
// HTTPS can't run under Robolectric (android-all's copy of org.apache.http.conn.ssl.SSLSocketFactory
// wins over httpclient's).
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class NttO2oPart implements Part {

    /** The part of the server started last (tests reach the state through it). */
    public static volatile NttO2oPart current;

    /** The port of the plain HTTP host. */
    public static final int HTTP_PORT = 18080;
    private static HttpServer httpHost;

    private final Map<Integer, Map<String, Object>> shops = new LinkedHashMap<>();
    private final Map<Integer, String> shopUpdated = new LinkedHashMap<>();
    private final Map<Integer, String> deleted = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, String> registered = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> userInfo = new LinkedHashMap<>();
    private final List<String> logRows = new ArrayList<>();
    private final Map<String, String> tasks = new LinkedHashMap<>();
    private String authenticated;
    private boolean internetOpen;
    private String stationApId = "";

    public NttO2oPart() {
        addShop(1, "ST0001", "HIKARI-STATION", "aa:bb:cc:00:00:01", 2, "hikaripass", 1, 1, 35.6812, 139.7671);
        addShop(2, "", "YUZEN-FREE", "aa:bb:cc:00:00:02", 0, "", 2, 0, 35.6586, 139.7454);
        addShop(3, "", "YUZEN-SHOP", "aa:bb:cc:00:00:03", 2, "shoppass", 1, 0, 35.7101, 139.8107);
        addMessage(2, 1, "本日のおすすめがあります", "https://localhost/news/2", 0, 0);
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public synchronized void addShop(int id, String nttShopId, String ssid, String bssid, int sec, String pass,
            int priority, int fletsPortal, double lat, double lon) {
        Map<String, Object> shop = new LinkedHashMap<>();
        shop.put("ID", id);
        shop.put("NTTShopID", nttShopId);
        shop.put("Latitude", lat);
        shop.put("Longitude", lon);
        shop.put("SSID", ssid);
        shop.put("WifiSec", sec);
        shop.put("WifiPass", pass);
        shop.put("BSSID", bssid);
        shop.put("Priority", priority);
        shop.put("isFletsPortal", fletsPortal);
        shops.put(id, shop);
        shopUpdated.put(id, now());
        deleted.remove(id);
    }

    public synchronized void deleteShop(int id) {
        if (shops.remove(id) != null) {
            shopUpdated.remove(id);
            deleted.put(id, now());
        }
    }

    public synchronized void addMessage(int shopId, int type, String text, String url, int webView, int delay) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ID", messages.size() + 1);
        m.put("shop", shopId);
        m.put("created", now());
        m.put("MsgType", type);
        m.put("MsgText", text);
        m.put("MsgUrl", url);
        m.put("isWebView", webView);
        m.put("DelayTime", delay);
        messages.add(m);
    }

    /** The ap_id that the Hikari Station the device is joined to answers. */
    public synchronized void setStationApId(String apId) {
        stationApId = apId;
    }

    public synchronized boolean isInternetOpen() {
        return internetOpen;
    }

    public synchronized List<String> logRows() {
        return new ArrayList<>(logRows);
    }

    public synchronized Map<String, String> registered() {
        return new LinkedHashMap<>(registered);
    }

    public synchronized Map<String, String> userInfo(String uuid) {
        return userInfo.get(uuid);
    }

    /**
     * Serves the calls over HTTP for the part started last, once per class loader: on port 18080,
     * or a free one when that is taken (another run on this machine). The system properties
     * "ntto2o.server" and "ntto2o.flets" then name it, for the SDK's host settings in this JVM.
     */
    private static synchronized void startHttpHost() throws IOException {
        if (httpHost != null) return;
        try {
            httpHost = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        } catch (BindException e) {
            httpHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        httpHost.createContext("/ntto2o/", exchange -> current.answer(new Req(exchange, null), null));
        httpHost.setExecutor(Executors.newCachedThreadPool());
        httpHost.start();
        System.setProperty("ntto2o.server", "http://localhost:" + httpHost.getAddress().getPort());
        System.setProperty("ntto2o.flets", "http://localhost:" + httpHost.getAddress().getPort());
    }

    @Override
    public void register(Routes routes) {
        current = this;
        try {
            startHttpHost();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        routes.raw("/ntto2o/", this::answer);
    }

    private void answer(Req req, State st) throws IOException {
        String answer;
        synchronized (this) {
            answer = handle(req, st);
        }
        if (answer == null) {
            req.respond(404, "text/plain", ("no endpoint " + req.path()).getBytes("UTF-8"));
        } else {
            boolean xml = answer.startsWith("<");
            req.respond(200, xml ? "text/xml; charset=utf-8" : "application/json; charset=utf-8", answer.getBytes("UTF-8"));
        }
    }

    private String handle(Req req, State st) throws IOException {
        String path = req.path();
        if (path.startsWith("/ntto2o/flets/")) {
            return flets(path.substring("/ntto2o/flets/".length()), req);
        }
        String uuid = req.param("UUID");
        if (uuid == null || uuid.isEmpty() || !authKey(req.param("ORGID")).equals(req.param("authKey"))) {
            return ng("E001", "UUID or authKey is not valid");
        }
        String upd = req.param("upd") == null ? "" : req.param("upd");
        switch (path) {
            case "/ntto2o/registid":
                registered.put(uuid, req.param("ORGID"));
                if (st != null) st.record("ntto2o registid " + uuid);
                return ok(null);
            case "/ntto2o/apid/deleted": {
                List<Object> data = new ArrayList<>();
                for (Map.Entry<Integer, String> e : deleted.entrySet()) {
                    if (e.getValue().compareTo(upd) >= 0) data.add(single("ID", e.getKey()));
                }
                return ok(data);
            }
            case "/ntto2o/apid/data": {
                List<Object> data = new ArrayList<>();
                for (Map.Entry<Integer, Map<String, Object>> e : shops.entrySet()) {
                    if (shopUpdated.get(e.getKey()).compareTo(upd) >= 0) data.add(e.getValue());
                }
                return ok(data);
            }
            case "/ntto2o/message": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> m : messages) {
                    if (String.valueOf(m.get("shop")).equals(req.param("shopID"))
                            && ((String) m.get("created")).compareTo(upd) > 0) {
                        Map<String, Object> out = new LinkedHashMap<>(m);
                        out.remove("shop");
                        out.remove("created");
                        data.add(out);
                    }
                }
                return ok(data);
            }
            case "/ntto2o/putlog": {
                String logData = req.param("LogData");
                if (logData == null || !logData.startsWith("[") || !logData.endsWith("]")) {
                    return ng("E002", "LogData is not a list");
                }
                for (String row : logData.substring(1, logData.length() - 1).split("\",\"")) {
                    logRows.add(row.replace("\"", ""));
                }
                if (st != null) st.record("ntto2o putlog " + uuid);
                return ok(null);
            }
            case "/ntto2o/userinfo": {
                if (!registered.containsKey(uuid)) {
                    return ng("E003", "UUID is not registered");
                }
                Map<String, String> info = userInfo.get(uuid);
                if (info == null || info.get("DateTime").compareTo(upd) <= 0) {
                    return ok(null);
                }
                List<Object> data = new ArrayList<>();
                data.add(info);
                return ok(data);
            }
            case "/ntto2o/userinfo/put": {
                if (!registered.containsKey(uuid)) {
                    return ng("E003", "UUID is not registered");
                }
                Map<String, String> info = userInfo.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
                for (String key : new String[] {"Gender", "Yob", "Mob", "Dob", "Area", "Temp1", "Temp2", "Temp3", "Temp4", "Temp5"}) {
                    if (req.param(key) != null) info.put(key, req.param(key));
                }
                info.put("DateTime", req.param("upd") == null ? now() : req.param("upd"));
                return ok(null);
            }
            default:
                return null;
        }
    }

    /** The FLET'S Hikari Station calls: XML answers with a result code. */
    private String flets(String call, Req req) {
        switch (call) {
            case "connection_status":
                return internetOpen ? "<status>online</status>" : "";
            case "ap":
                return stationApId.isEmpty() ? fletsXml("0001", "")
                        : fletsXml("0000", "<ap_id>" + Xml.escape(stationApId) + "</ap_id>");
            case "auth": {
                String identity = req.param("login_identity");
                String password = req.param("auth_password");
                if (identity == null || identity.isEmpty() || password == null || password.isEmpty()) {
                    return fletsXml("0002", "");
                }
                authenticated = identity;
                return fletsXml("0000", "");
            }
            case "connect": {
                if (internetOpen) return fletsXml("0010", "");
                if (authenticated == null || !authenticated.equals(req.param("login_identity"))) {
                    return fletsXml("0003", "");
                }
                String taskId = "T" + (tasks.size() + 1);
                tasks.put(taskId, authenticated);
                return fletsXml("0000", "<task_id>" + taskId + "</task_id>");
            }
            case "check":
                if (!tasks.containsKey(req.param("task_id"))) return fletsXml("0004", "");
                internetOpen = true;
                return fletsXml("0000", "");
            default:
                return null;
        }
    }

    private static String fletsXml(String code, String rest) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>" + code + "</code>" + rest + "</result>";
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static String ok(Object data) {
        Map<String, Object> m = single("result", "ok");
        m.put("data", data);
        return Json.write(m);
    }

    private static String ng(String code, String message) {
        Map<String, Object> m = single("result", "ng");
        m.put("errCode", code);
        m.put("errMessage", message);
        return Json.write(m);
    }

    static String authKey(String orgId) {
        try {
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            byte[] digest = MessageDigest.getInstance("MD5").digest(((orgId == null ? "" : orgId) + day).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
