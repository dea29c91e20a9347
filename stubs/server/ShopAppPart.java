// Stand-in API server (see StandInServer): the shop-app container. search_app_omise
// pages through the catalogue of shop apps (seed app_{id}/shop_apps.csv) by word, industry or all,
// nearest first (each row's distance in metres, as the rows read it); /shops/{appId}.csv hands out the shop table that the app keeps in its shop_db
// (seed app_{id}/shops.csv, first line its version); /shopimg/ draws the shop photos.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ShopAppPart implements Part {

    static final int PAGE_SIZE = 10;
    /** Where the app searches from when it has no location (the fallback the app sends too). */
    static final double DEFAULT_LAT = 35.65654754638672, DEFAULT_LON = 139.6995849609375;

    @Override
    public void register(Routes routes) {
        routes.xml("search_app_omise", ShopAppPart::search);
        routes.raw("/shops/", ShopAppPart::shopTable);
        routes.raw("/shopimg/", (req, st) -> {
            if (!st.checkBasic(req.header("Authorization"))) {
                req.respond(401, "text/plain", new byte[0]);
            } else {
                req.respond(200, "image/png", Png.solid(320, 200, 0x406080 | (req.segment(1).hashCode() & 0x3f3f3f)));
            }
        });
    }

    /** One row of shop_apps.csv: id,app_name,industry_type,icon_files_id,app_detail,introduction_url,shops_id,shop_name,shop_code,latitude,longitude */
    static final class ShopApp {
        String[] f;
        double km;
    }

    static String search(Req req, State st) throws IOException {
        State.App app = st.app(req.appId());
        String type = req.param("search_type");
        String value = req.param("search_value") == null ? "" : req.param("search_value").trim();
        int page;
        try {
            page = Integer.parseInt(req.param("page") == null ? "1" : req.param("page"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (app == null || page < 1 || type == null
                || !type.equals("all") && value.isEmpty()
                || !type.equals("all") && !type.equals("word") && !type.equals("industry")) {
            return StartupPart.INVALID;
        }
        double lat = number(req.param("latitude"), DEFAULT_LAT), lon = number(req.param("longitude"), DEFAULT_LON);
        List<ShopApp> found = new ArrayList<>();
        String word = value.toLowerCase(Locale.ROOT);
        for (String line : app.lines("shop_apps.csv")) {
            String[] f = line.split(",", -1);
            if (f.length < 11 || f[0].equals("id")) continue;
            boolean hit = type.equals("all")
                    || type.equals("industry") && f[2].equals(value)
                    || type.equals("word") && (f[1] + " " + f[4] + " " + f[7] + " " + f[8]).toLowerCase(Locale.ROOT).contains(word);
            if (!hit) continue;
            ShopApp s = new ShopApp();
            s.f = f;
            s.km = km(lat, lon, Double.parseDouble(f[9]), Double.parseDouble(f[10]));
            found.add(s);
        }
        found.sort(Comparator.comparingDouble(s -> s.km));
        st.record("search_app_omise " + type + " " + value + " page " + page + " -> " + found.size());
        StringBuilder xml = new StringBuilder();
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
            String[] f = found.get(i).f;
            xml.append("<list>").append(Xml.el("id", f[0])).append(Xml.el("app_name", f[1]))
                    .append(Xml.el("industry_type", f[2])).append(Xml.el("icon_files_id", f[3]))
                    .append(Xml.el("app_detail", f[4])).append(Xml.el("introduction_url", f[5].replace("{server}", req.serverUrl())))
                    .append(Xml.el("shops_id", f[6])).append(Xml.el("shop_name", f[7])).append(Xml.el("shop_code", f[8]))
                    .append(Xml.el("latitude", f[9])).append(Xml.el("longitude", f[10]))
                    .append(Xml.el("distance", String.format(Locale.ROOT, "%.0f", found.get(i).km * 1000))).append("</list>");
        }
        int next = found.size() > from + PAGE_SIZE ? page + 1 : 0;
        xml.append("<paginator>").append(Xml.el("current", page)).append(Xml.el("next", next)).append("</paginator>");
        return Xml.root(xml.toString());
    }

    /** GET /shops/{appId}.csv: the version line, then one line per shop, photo URLs on this server. */
    static void shopTable(Req req, State st) throws IOException {
        State.App app = st.app(req.segment(1).replace(".csv", ""));
        if (!st.checkBasic(req.header("Authorization"))) {
            req.respond(401, "text/plain", new byte[0]);
        } else if (app == null || app.lines("shops.csv").isEmpty()) {
            req.respond(404, "text/plain", new byte[0]);
        } else {
            StringBuilder csv = new StringBuilder();
            for (String line : app.lines("shops.csv")) {
                csv.append(line.replace("{server}", req.serverUrl())).append('\n');
            }
            req.respond(200, "text/csv; charset=utf-8", csv.toString().getBytes("UTF-8"));
        }
    }

    static double number(String text, double fallback) {
        try {
            return text == null || text.isEmpty() ? fallback : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
