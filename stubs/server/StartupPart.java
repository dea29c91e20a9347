// Stand-in API server (see StandInServer): the calls of the app's start: app settings,
// templates and languages, versions, users and their tokens, images and the downloads.
package server;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StartupPart implements Part {

    static final String INVALID = Xml.root(Xml.el("error", "invalid parameter"));

    @Override
    public void register(Routes routes) {
        routes.xml("basis_request", (req, st) -> section(st, req, "basis"));
        routes.xml("apps_request", (req, st) -> section(st, req, "apps"));
        routes.xml("config_base", (req, st) -> section(st, req, "omise"));
        routes.xml("get_theme_id", (req, st) -> section(st, req, "themes"));
        routes.xml("get_language", (req, st) -> section(st, req, "languages"));
        routes.xml("get_version_update", (req, st) -> section(st, req, "version"));
        routes.xml("update_language", StartupPart::updateLanguage);
        // the app asks again after a failed download: the downloads are made anew on each request
        routes.xml("get_retry_download", (req, st) -> st.app(req.appId()) == null ? INVALID : Xml.root(Xml.el("result", "ok")));
        routes.xml("user_regist_url", (req, st) -> {
            if (st.app(req.appId()) == null) return INVALID;
            State.User user = st.addUser(req.appId());
            // a registration's shops_id[n] (the sign-up's picked shops) become the new user's favourites (FAVORITE_REQUEST)
            for (java.util.Map.Entry<String, String> e : req.params().entrySet()) {
                if (e.getKey().startsWith("shops_id[") && e.getValue().matches("\\d+")) st.favorite(user.appId + "/" + user.id, Integer.parseInt(e.getValue()), true);
            }
            return Xml.root(Xml.el("result", "ok") + Xml.el("users_id", user.id)
                    + Xml.el("transfer_code", user.transferCode) + Xml.el("onetimetoken", user.token));
        });
        routes.xml("token_new", StartupPart::tokenNew);
        routes.raw("/v2023/file/detail/", (req, st) -> {
            String id = req.param("id");
            if (!st.checkBasic(req.header("Authorization"))) {
                req.respond(401, "text/plain", new byte[0]);
            } else if (id == null || colour(st, id) < 0) {
                req.respondXml(INVALID);
            } else {
                req.respondXml(Xml.root(Xml.el("id", id) + Xml.el("path", req.serverUrl() + "files/" + id + ".png")));
            }
        });
        routes.raw("/files/", (req, st) -> {
            String name = req.segment(1).replace(".png", "");
            int rgb = colour(st, name);
            if (!st.checkBasic(req.header("Authorization"))) {
                req.respond(401, "text/plain", new byte[0]);
            } else if (rgb < 0) {
                req.respond(404, "text/plain", new byte[0]);
            } else {
                String[] line = imageLine(st, name);
                req.respond(200, "image/png", line != null && line.length > 2 ? placeholder(name + ".png", line) : Png.solid(64, 64, rgb));
            }
        });
        routes.raw("/dl/", StartupPart::download);
    }

    /** A section of the app named by apps_id, or "invalid parameter" for an unknown app. */
    static String section(State st, Req req, String name) {
        State.App app = st.app(req.appId());
        return app == null ? INVALID : Xml.root(app.section(name));
    }

    /** Stores the language the logged-in user chose (parameter language). */
    static String updateLanguage(Req req, State st) {
        State.User user = st.user(req.header("x-omise-app-users-id"));
        String language = req.param("language");
        if (user == null || language == null || language.isEmpty()) return INVALID;
        user.language = language;
        return Xml.root(Xml.el("result", "ok") + Xml.el("language", language));
    }

    /**
     * A new token for apps_id/users_id (the current one while it is still valid) when the request carries the pair
     * sha256(appId:usersId:transferCode)=sha256(transferCode:usersId:appId) (RequestLoader.buildAuthQuery).
     */
    static String tokenNew(Req req, State st) throws IOException {
        String appId = req.param("apps_id");
        State.User user = st.user(req.param("users_id"));
        if (user == null || !user.appId.equals(appId)) return INVALID;
        String key = sha256(appId + ":" + user.id + ":" + user.transferCode);
        String value = sha256(user.transferCode + ":" + user.id + ":" + appId);
        if (!value.equals(req.params().get(key))) return INVALID;
        // the requests of a start that met the ended token each renew it: while the renewed token is still
        // valid it is the answer, so that the renewals don't end the token that the others were given
        String token = st.tokenValid(String.valueOf(user.id), user.token) ? user.token : st.issueToken(user);
        return Xml.root(Xml.el("result", 1) + Xml.el("onetimetoken", token));
    }

    static String sha256(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The colour of an image id listed in an app's images.txt ("id RRGGBB"), or -1. */
    static int colour(State st, String id) throws IOException {
        if (ShopTimelinePart.photo(id) != null) return ShopTimelinePart.photo(id); // an uploaded photo
        String[] f = imageLine(st, id);
        return f == null ? -1 : Integer.parseInt(f[1], 16);
    }

    /**
     * The fields of an image id's line in an app's images.txt, or null: "id RRGGBB", drawn 64x64 in its colour, or
     * going on "[WIDTHxHEIGHT] [=WORD]" (a logo, drawn as a placeholder).
     */
    static String[] imageLine(State st, String id) throws IOException {
        for (State.App app : st.apps()) {
            for (String line : app.lines("images.txt")) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 2 && f[0].equals(id)) return f;
            }
        }
        return null;
    }

    /**
     * GET /dl/{kind}/{appId}: a zip of the files listed in the app's {kind}.txt; a listed .png is
     * a placeholder (see placeholder), any other file is copied from the app's folder.
     */
    static void download(Req req, State st) throws IOException {
        State.App app = st.app(req.segment(2));
        if (!st.checkBasic(req.header("Authorization"))) {
            req.respond(401, "text/plain", new byte[0]);
            return;
        }
        if (app == null || app.lines(req.segment(1) + ".txt").isEmpty()) {
            req.respond(404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String line : app.lines(req.segment(1) + ".txt")) {
                String[] f = line.trim().split("\\s+");
                String name = f[0];
                if (name.isEmpty() || !name.endsWith(".png") && !Files.exists(app.dir.resolve(name))) continue; // e.g. no layout.json: the default home
                zip.putNextEntry(new ZipEntry(name));
                if (name.endsWith(".png")) {
                    zip.write(placeholder(name, f));
                } else {
                    Path file = app.dir.resolve(name);
                    zip.write(Files.readAllBytes(file));
                }
                zip.closeEntry();
            }
        }
        req.respond(200, "application/zip", bytes.toByteArray());
    }

    /** The end of a file name that names a state of a control: the pressed/selected one, the one that is off. */
    static final Pattern ON = Pattern.compile("[_-](selected|selectes|select|on|active|over|pressed)$"),
            OFF = Pattern.compile("[_-](off|gray|grey|disabled|nonactive|inactive)$");

    /**
     * The placeholder of a listed picture: a line "name [WIDTHxHEIGHT] [RRGGBB] [-|=WORD]" gives its size (pixels
     * of the 640 px wide artwork), colour and, with "-", no word or, with "=WORD", its word (_ for a space;
     * "=<WORD" a label, several of them labels of rows from the top, see Png.placeholder);
     * what the line leaves out follows from the name. A button's picture carries its word (the name less its folder, kind and state); its
     * pressed/selected twin is a light tint of the same hue, its off/gray twin gray; a background that text
     * is drawn on is pale.
     */
    static byte[] placeholder(String path, String[] line) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.png$", "").toLowerCase();
        String base = OFF.matcher(ON.matcher(name).replaceAll("")).replaceAll("");
        Matcher kind = Pattern.compile("^(top_btn|tab_bar_icon|drawer_menu|nav_icon)_(.*)$|(?:btn|button|controll|sns|tab(?![a-z])|list(?=_add$))[_-]?(.*)$").matcher(base);
        String word = "";
        if (kind.find()) {
            word = kind.group(2) != null ? kind.group(2) : kind.group(3);
            if (word.isEmpty()) word = base.substring(0, kind.start()).replaceAll("^.*[_-](?=.)|[_-]$", "");
        }
        // the hash spread over the hues, so that names that differ in one letter (page_1, page_2) differ in colour
        float hue = ((base.hashCode() * 0x9E3779B9) >>> 16) / 65536f;
        int rgb = ON.matcher(name).find() ? Color.HSBtoRGB(hue, 0.3f, 1f)
                : OFF.matcher(name).find() ? 0xbdbdbd
                : word.isEmpty() && BACKGROUND.matcher(base).find() ? Color.HSBtoRGB(hue, 0.1f, 0.97f)
                : Color.HSBtoRGB(hue, 0.6f, 0.6f);
        String size = size(base);
        for (int i = 1; i < line.length; i++) {
            if (line[i].equals("-")) {
                word = "";
            } else if (line[i].startsWith("=<") && word.startsWith("<")) {
                word += "\n" + line[i].substring(2); // a label of the next row
            } else if (line[i].startsWith("=")) {
                word = line[i].substring(1);
            } else if (line[i].contains("x")) {
                size = line[i];
            } else {
                rgb = Integer.parseInt(line[i], 16);
            }
        }
        String[] wh = size.split("x");
        return Png.placeholder(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), rgb & 0xffffff, word.replace('_', ' '));
    }

    /** Names of the pictures that text is drawn on: boxes, bars, cards, fields, cells, popups. */
    static final Pattern BACKGROUND = Pattern.compile("bg|background|base|box|bar|card|field|input|cell|frame|popup|area|table|sheet");

    /** The size of a picture in the 640 px wide artwork, from the kind of picture that its name tells. */
    static String size(String base) {
        String[][] rules = {
            {"^top_btn_", "200x200"}, {"^tab_bar_icon_", "128x98"}, {"^drawer_menu_", "480x88"}, {"^nav_icon_", "88x88"},
            {"tab_bar_bg", "640x98"}, {"close|arrow|icon|(^|[_-])(pin|star)($|[_-])|mark|check|dot$", "56x56"}, {"controll", "64x64"}, {"line", "640x4"},
            {"btn|button", "300x88"}, {"tab", "320x80"}, {"input", "560x80"}, {"banner", "640x200"}, {"nav_bar|header|title|ttl|_bar|footer", "640x88"},
            {"tutorial|guide|howto|page", "640x880"}, {"card|base", "600x380"}, {"bg|background|box|popup|frame|panel|area", "640x300"},
        };
        for (String[] rule : rules) {
            if (Pattern.compile(rule[0]).matcher(base).find()) return rule[1];
        }
        return "160x160";
    }
}
