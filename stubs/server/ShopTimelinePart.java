// Stand-in API server (see StandInServer): the favourite shops and the timeline.
// FAVORITE_REQUEST (favorite_request) lists the user's (users_id) favourite shops in the order they
// were added (here, or as a registration's shops_id[n]: AccountPart; kept in State), one
// <favorite><shops_id> each (read by app.model.FavoriteIdList);
// FAVORITE_REGIST_REQUEST / FAVORITE_DELETE_REQUEST (favorite_regist_request / favorite_delete_request)
// add or remove one shop (shops_id) of the app's shops.tsv.
// TIMELINE_REQUEST (timeline_request) lists the user's timeline entries, one <root> each under <list>
// (id, content, author, reserve_date yyyy-MM-dd, image1_id..image4_id; read by app.model.TimelineParser);
// TIMELINE_ADD_REQUEST (timeline_add_request/apps_id/{id}) adds an entry (no id, or id 0) or replaces the
// user's entry of that id, from year/month/date, content and imageN_id (an entry sent with image1_id -1
// is the app's way to remove it, and is kept as such). IMAGE_REGIST (image_regist, multipart with the
// fields type and image) keeps an uploaded photo under a new id: its colour (the photo's centre pixel)
// is then served for that id as the seed images are (StartupPart: /v2023/file/detail/, /files/).
// IMAGE_REQUEST (image_request: users_id, image_id) makes an uploaded photo the member's picture (the
// legacy settings screen), which is then served under the member's id as well.
// Everything is kept in memory and recorded in State.events().
package server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopTimelinePart implements Part {

    /** The colours of the uploaded photos by image id. */
    private static final Map<String, Integer> PHOTOS = new HashMap<>();
    private static int nextPhoto = 90001;
    /** The member's picture: the image id of an uploaded photo by user id. */
    private static final Map<Integer, String> PICTURES = new HashMap<>();

    private final Map<String, Map<Integer, Map<String, Object>>> timelines = new HashMap<>();
    private int nextEntry = 1;

    @Override
    public void register(Routes routes) {
        routes.xml("favorite_request", this::favorites);
        routes.xml("favorite_regist_request", (req, st) -> changeFavorite(req, st, true));
        routes.xml("favorite_delete_request", (req, st) -> changeFavorite(req, st, false));
        routes.xml("timeline_request", this::timeline);
        routes.xml("timeline_add_request", this::addEntry);
        routes.xml("image_regist", ShopTimelinePart::addPhoto);
        routes.xml("image_request", ShopTimelinePart::setPicture);
    }

    /** The colour of an uploaded photo, or of the picture of the member of that id; else null. */
    static synchronized Integer photo(String id) {
        if (PHOTOS.containsKey(id)) return PHOTOS.get(id);
        return id.matches("\\d{1,9}") ? PHOTOS.get(PICTURES.get(Integer.parseInt(id))) : null;
    }

    /** Makes the uploaded photo image_id the picture of the known user users_id. */
    private static String setPicture(Req req, State st) {
        State.User user = st.user(req.param("users_id"));
        String image = req.param("image_id");
        synchronized (ShopTimelinePart.class) {
            if (user == null || image == null || !PHOTOS.containsKey(image)) return StartupPart.INVALID;
            PICTURES.put(user.id, image);
        }
        st.record("image_request " + user.id + " " + image);
        return Xml.root(Xml.el("result", "ok") + Xml.el("id", image) + Xml.el("path", req.serverUrl() + "files/" + image + ".png"));
    }

    /** "appId/usersId" of a known user of a known app, else null. */
    private static String owner(Req req, State st) {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        return app == null || user == null || !user.appId.equals(app.id) ? null : app.id + "/" + user.id;
    }

    private synchronized String favorites(Req req, State st) {
        String owner = owner(req, st);
        if (owner == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder();
        for (int id : st.favorites(owner)) {
            xml.append("<favorite>").append(Xml.el("shops_id", id)).append("</favorite>");
        }
        return Xml.root(xml.toString());
    }

    private synchronized String changeFavorite(Req req, State st, boolean add) throws IOException {
        String owner = owner(req, st);
        String shop = req.param("shops_id");
        if (owner == null || shop == null) return StartupPart.INVALID;
        boolean known = false;
        for (Map<String, Object> row : NoticePart.table(st.app(req.appId()), "shops.tsv")) {
            known |= String.valueOf(row.get("id")).equals(shop);
        }
        if (!known) return StartupPart.INVALID;
        st.favorite(owner, Integer.parseInt(shop), add);
        st.record("favorite_" + (add ? "regist " : "delete ") + owner + " " + shop);
        return Xml.root(Xml.el("result", "ok"));
    }

    private synchronized String timeline(Req req, State st) {
        String owner = owner(req, st);
        if (owner == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list>");
        for (Map<String, Object> entry : timelines.getOrDefault(owner, new LinkedHashMap<Integer, Map<String, Object>>()).values()) {
            xml.append(ContentPart.element("root", entry));
        }
        return xml.append("</list>").toString();
    }

    private synchronized String addEntry(Req req, State st) {
        String owner = owner(req, st);
        String content = req.param("content");
        if (owner == null || content == null || content.isEmpty()) return StartupPart.INVALID;
        String date;
        try {
            date = String.format("%04d-%02d-%02d", Integer.parseInt(req.param("year")), Integer.parseInt(req.param("month")), Integer.parseInt(req.param("date")));
        } catch (NumberFormatException e) {
            return StartupPart.INVALID;
        }
        Map<Integer, Map<String, Object>> entries = timelines.computeIfAbsent(owner, k -> new LinkedHashMap<Integer, Map<String, Object>>());
        int id = req.param("id") == null || req.param("id").isEmpty() ? 0 : Integer.parseInt(req.param("id"));
        if (id != 0 && !entries.containsKey(id)) return StartupPart.INVALID;
        if (id == 0) id = nextEntry++;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", id);
        entry.put("content", content);
        entry.put("author", "user");
        entry.put("reserve_date", date);
        for (int n = 1; n <= 4; n++) {
            String image = req.param("image" + n + "_id");
            entry.put("image" + n + "_id", image == null || image.isEmpty() ? "0" : image);
        }
        entries.put(id, entry);
        st.record("timeline_add " + owner + " " + id + " " + entry.get("image1_id"));
        return Xml.root(Xml.el("result", "ok") + Xml.el("id", id));
    }

    /** Keeps the "image" file of a multipart upload of a known user (header x-omise-app-users-id). */
    private static String addPhoto(Req req, State st) throws IOException {
        if (st.user(req.header("x-omise-app-users-id")) == null) return StartupPart.INVALID;
        byte[] image = filePart(req.bytes(), req.header("Content-Type"), "image");
        java.awt.image.BufferedImage picture = image == null ? null : javax.imageio.ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) return StartupPart.INVALID;
        String id;
        synchronized (ShopTimelinePart.class) {
            id = String.valueOf(nextPhoto++);
            PHOTOS.put(id, picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2) & 0xffffff);
        }
        st.record("image_regist " + req.header("x-omise-app-users-id") + " " + id);
        return Xml.root(Xml.el("result", "ok") + Xml.el("id", id));
    }

    /** The bytes of the multipart part named name, or null. */
    static byte[] filePart(byte[] body, String type, String name) {
        if (type == null || !type.contains("boundary=")) return null;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String mark = new String(boundary, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(mark); start >= 0; ) {
            int next = text.indexOf(mark, start + mark.length());
            if (next < 0) break;
            String part = text.substring(start + mark.length(), next);
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                String data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                return data.getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }
}
