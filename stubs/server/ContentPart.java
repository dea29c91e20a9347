// Stand-in API server (see StandInServer): the content calls (home, web pages and
// content screens). MENU_REQUEST (menu_request, read by app.model.ShopMenuParser) answers the
// app's menu from menu.xml in its seed folder: one <root> per category (id, name, sort_order,
// image_id) with its <menu> items; items whose delete_flag is not 0 are left out.
// NEWS_REQUEST (news_request, read by app.model.ShopNewsParser) answers the app's news from
// news.tsv (a header line, then tab-separated rows; "-" for none) that are not deleted, one <root>
// each, with the user's users_news_id; NEWS_READ_REQUEST (news_read_request) records that the user
// (users_id) read one item (news_id) or all of them ("all"). Which user read what is kept in memory
// and recorded in State.events() as "news_read {users_id} {news_id}".
// USER_UNREAD (user_unread, read by app.model.ResourceListParser in mode 1, a JSON answer) gives the user's
// badges: {"root":{"resource":{users_id, news, coupon, stamp, timeline, ticket}}}, each section {"resource":[ids]}
// or "" for none; news holds the ids (numbers: the parser keeps the quotes of strings) of the news not
// deleted that the user has not read. This part keeps read marks of news only, so the others are "".
// SHOP_INFO_REQUEST / GET_SHOP (shop_info_request?apps_id=, read by app.model.ShopCategoryData and
// ShopCategoryParser) answers the app's shops from shops.tsv, one <shop> each, and its categories
// from shop_categories.tsv, one <shop_categories> each (id, name); the shops again, one <shops> each,
// for SHOP_INFO_REQUEST's app.model.ShopInfoData.
package server;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentPart implements Part {

    private static final Pattern DELETED = Pattern.compile("<menu>(?:(?!</menu>).)*<delete_flag>(?!0<)[^<]*</delete_flag>(?:(?!</menu>).)*</menu>", Pattern.DOTALL);

    @Override
    public void register(Routes routes) {
        routes.xml("menu_request", ContentPart::menu);
        routes.xml("news_request", this::news);
        routes.xml("news_read_request", this::newsRead);
        routes.xml("shop_info_request", ContentPart::shops);
        routes.xml("user_unread", this::unread);
    }

    /** The ids of the user's unread news, in the JSON form ResourceListParser reads. */
    private synchronized String unread(Req req, State st) throws IOException {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        if (app == null || user == null) return StartupPart.INVALID;
        Set<String> seen = read.getOrDefault(app.id + "/" + user.id, new LinkedHashSet<String>());
        java.util.List<Object> news = new java.util.ArrayList<>();
        for (Map<String, Object> row : NoticePart.table(app, "news.tsv")) {
            if ("0".equals(row.get("delete_flag")) && !seen.contains(String.valueOf(row.get("id")))) news.add(row.get("id"));
        }
        Map<String, Object> res = new java.util.LinkedHashMap<>();
        res.put("users_id", String.valueOf(user.id));
        res.put("news", news.isEmpty() ? "" : java.util.Collections.singletonMap("resource", news));
        for (String section : new String[] {"coupon", "stamp", "timeline", "ticket"}) res.put(section, "");
        return Json.write(java.util.Collections.singletonMap("root", java.util.Collections.singletonMap("resource", res)));
    }

    /** The read news ids per "appId/usersId". */
    private final Map<String, Set<String>> read = new HashMap<>();

    /** The app's news that are not deleted, for a known user. */
    private synchronized String news(Req req, State st) throws IOException {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        if (app == null || user == null) return StartupPart.INVALID;
        Set<String> seen = read.getOrDefault(app.id + "/" + user.id, new LinkedHashSet<String>());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list>");
        for (Map<String, Object> row : NoticePart.table(app, "news.tsv")) {
            if (!"0".equals(row.get("delete_flag"))) continue;
            StringBuilder item = new StringBuilder();
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if (field.getValue() != null) item.append(Xml.el(field.getKey(), field.getValue()));
            }
            item.append(Xml.el("users_news_id", user.id * 10000 + (Integer) row.get("id")));
            item.append(Xml.el("read_flag", seen.contains(String.valueOf(row.get("id"))) ? 1 : 0));
            xml.append("<root>").append(item).append("</root>");
        }
        return xml.append("</list>").toString();
    }

    /** Marks one news item (news_id) or all of them ("all") read for the user. */
    private synchronized String newsRead(Req req, State st) throws IOException {
        State.App app = st.app(req.appId());
        State.User user = st.user(req.param("users_id"));
        String newsId = req.param("news_id");
        if (app == null || user == null || newsId == null) return StartupPart.INVALID;
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : NoticePart.table(app, "news.tsv")) {
            String id = String.valueOf(row.get("id"));
            if (newsId.equals("all") || newsId.equals(id)) ids.add(id);
        }
        if (ids.isEmpty()) return StartupPart.INVALID;
        read.computeIfAbsent(app.id + "/" + user.id, k -> new LinkedHashSet<String>()).addAll(ids);
        for (String id : ids) st.record("news_read " + user.id + " " + id);
        return Xml.root(Xml.el("result", "ok"));
    }

    /** The menu of the app named by apps_id, or "invalid parameter" for an unknown app. */
    static String menu(Req req, State st) {
        State.App app = st.app(req.appId());
        if (app == null) return StartupPart.INVALID;
        Matcher m = DELETED.matcher(app.section("menu"));
        return Xml.root(m.replaceAll(""));
    }

    /** The app's shops and shop categories. */
    static String shops(Req req, State st) throws IOException {
        State.App app = st.app(req.appId());
        if (app == null) return StartupPart.INVALID;
        StringBuilder xml = new StringBuilder();
        for (Map<String, Object> row : NoticePart.table(app, "shops.tsv")) xml.append(element("shop", row));
        // the same shops as the access screen reads them (app.model.ShopInfoData)
        for (Map<String, Object> row : NoticePart.table(app, "shops.tsv")) xml.append(element("shops", row));
        for (Map<String, Object> row : NoticePart.table(app, "shop_categories.tsv")) xml.append(element("shop_categories", row));
        return Xml.root(xml.toString());
    }

    /** One element with a child per field that has a value. */
    static String element(String name, Map<String, Object> fields) {
        StringBuilder children = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() != null) children.append(Xml.el(field.getKey(), field.getValue()));
        }
        return "<" + name + ">" + children + "</" + name + ">";
    }
}
