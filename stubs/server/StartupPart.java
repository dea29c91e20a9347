// Stand-in API server (see StandInServer): the calls of the app's start (issue 3): app settings,
// templates and languages, versions, users and their tokens, images and the downloads.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
                req.respond(200, "image/png", Png.solid(64, 64, rgb));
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
     * A new token for apps_id/users_id when the request carries the pair
     * sha256(appId:usersId:transferCode)=sha256(transferCode:usersId:appId) (RequestLoader.buildAuthQuery).
     */
    static String tokenNew(Req req, State st) throws IOException {
        String appId = req.param("apps_id");
        State.User user = st.user(req.param("users_id"));
        if (user == null || !user.appId.equals(appId)) return INVALID;
        String key = sha256(appId + ":" + user.id + ":" + user.transferCode);
        String value = sha256(user.transferCode + ":" + user.id + ":" + appId);
        if (!value.equals(req.params().get(key))) return INVALID;
        return Xml.root(Xml.el("result", 1) + Xml.el("onetimetoken", st.issueToken(user)));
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
        if (ShopTimelinePart.photo(id) != null) return ShopTimelinePart.photo(id); // issue 5: an uploaded photo
        for (State.App app : st.apps()) {
            for (String line : app.lines("images.txt")) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 2 && f[0].equals(id)) return Integer.parseInt(f[1], 16);
            }
        }
        return -1;
    }

    /**
     * GET /dl/{kind}/{appId}: a zip of the files listed in the app's {kind}.txt; a listed .png is
     * a placeholder in a colour of its own, any other file is copied from the app's folder.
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
            for (String name : app.lines(req.segment(1) + ".txt")) {
                name = name.trim();
                if (name.isEmpty()) continue;
                zip.putNextEntry(new ZipEntry(name));
                if (name.endsWith(".png")) {
                    zip.write(Png.solid(96, 96, 0x404040 | (name.hashCode() & 0xbfbfbf)));
                } else {
                    Path file = app.dir.resolve(name);
                    zip.write(Files.readAllBytes(file));
                }
                zip.closeEntry();
            }
        }
        req.respond(200, "application/zip", bytes.toByteArray());
    }
}
