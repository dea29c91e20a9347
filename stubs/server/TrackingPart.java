// Stand-in API server (see StandInServer): the tracking calls of app.api2.EventTracker
// (GET {tracking_url}api/... with a query); each is recorded in State.events().
package server;

public class TrackingPart implements Part {

    @Override
    public void register(Routes routes) {
        track(routes, "/api/activation/app_update", "app_version", "os");
        track(routes, "/api/revenue/using_coupon", "coupon_id");
        track(routes, "/api/retention/news", "news_id");
        track(routes, "/api/retention/push_notification", "push_notification_id");
        track(routes, "/api/push_notification/access", "user_notification_id");
        track(routes, "/api/push_notification/open", "user_notification_id");
        track(routes, "/api/retention/webview", "url");
    }

    /** Records "path user_id=.. name=.." once user_id and every named parameter are present. */
    private static void track(Routes routes, String path, String... names) {
        routes.json(path, (req, st) -> {
            StringBuilder event = new StringBuilder(path).append(" user_id=").append(req.param("user_id"));
            for (String name : names) {
                if (req.param(name) == null || req.param("user_id") == null) {
                    throw new Routes.ApiError(400, "missing " + (req.param("user_id") == null ? "user_id" : name));
                }
                event.append(' ').append(name).append('=').append(req.param(name));
            }
            st.record(event.toString());
            return null;
        });
    }
}
