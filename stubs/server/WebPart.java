// Stand-in API server (see StandInServer): the shop's web pages that the app opens in its web
// screen (homepage_url, menu target_url ... point at /web/). They are the files of the seed's web/
// folder, sent as they are; a path outside that folder or a missing page is answered 404.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class WebPart implements Part {

    @Override
    public void register(Routes routes) {
        routes.raw("/web/", WebPart::page);
    }

    private static void page(Req req, State st) throws IOException {
        Path web = st.apps().get(0).dir.getParent().resolve("web").normalize();
        Path file = web.resolve(req.path().substring("/web/".length())).normalize();
        if (!file.startsWith(web) || !Files.isRegularFile(file)) {
            req.respond(404, "text/plain", ("no page " + req.path()).getBytes("UTF-8"));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".html") ? "text/html; charset=UTF-8" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        req.respond(200, type, Files.readAllBytes(file));
    }
}
