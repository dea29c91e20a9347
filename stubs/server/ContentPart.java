// Stand-in API server (see StandInServer): the content calls of issue 5 (home, web pages and
// content screens). MENU_REQUEST (menu_request, read by app.model.ShopMenuParser) answers the
// app's menu from menu.xml in its seed folder: one <root> per category (id, name, sort_order,
// image_id) with its <menu> items; items whose delete_flag is not 0 are left out.
package server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentPart implements Part {

    private static final Pattern DELETED = Pattern.compile("<menu>(?:(?!</menu>).)*<delete_flag>(?!0<)[^<]*</delete_flag>(?:(?!</menu>).)*</menu>", Pattern.DOTALL);

    @Override
    public void register(Routes routes) {
        routes.xml("menu_request", ContentPart::menu);
    }

    /** The menu of the app named by apps_id, or "invalid parameter" for an unknown app. */
    static String menu(Req req, State st) {
        State.App app = st.app(req.appId());
        if (app == null) return StartupPart.INVALID;
        Matcher m = DELETED.matcher(app.section("menu"));
        return Xml.root(m.replaceAll(""));
    }
}
