// Stand-in API server (see StandInServer): what the server knows. Apps are read from the seed
// directory at start (one folder app_{id} each; the shop apps of a catalogue without one are served
// from the shop_app folder); users, tokens and tracked events live in memory.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class State {

    public static class App {
        public final String id;
        public final Path dir;
        /** Named sections of XML (the children of <root>), from {name}.xml in the app's folder. */
        public final Map<String, String> sections = new LinkedHashMap<>();

        App(String id, Path dir) {
            this.id = id;
            this.dir = dir;
        }

        public String section(String name) {
            String xml = sections.get(name);
            return xml == null ? "" : xml;
        }

        public List<String> lines(String file) throws IOException {
            Path p = dir.resolve(file);
            return Files.exists(p) ? Files.readAllLines(p, StandardCharsets.UTF_8) : Collections.<String>emptyList();
        }
    }

    public static class User {
        public final int id;
        public final String appId;
        public final String transferCode;
        public String token;
        public long tokenExpires;
        public String language = "ja";

        User(int id, String appId, String transferCode) {
            this.id = id;
            this.appId = appId;
            this.transferCode = transferCode;
        }
    }

    private final Properties settings = new Properties();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    /** The users' favourite shops by "appId/usersId", in the order they were added. */
    private final Map<String, Set<Integer>> favorites = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;

    State(Path seed) throws IOException {
        try (InputStream in = Files.newInputStream(seed.resolve("server.properties"))) {
            settings.load(in);
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(seed, "app_*")) {
            for (Path dir : dirs) {
                App app = new App(dir.getFileName().toString().substring(4), dir);
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                    for (Path f : files) {
                        String name = f.getFileName().toString();
                        app.sections.put(name.substring(0, name.length() - 4), new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim());
                    }
                }
                apps.put(app.id, app);
            }
        }
    }

    public String setting(String key) {
        return settings.getProperty(key);
    }

    /** The HTTP Basic credentials of data.dat APP_BASE user_id:user_pass. */
    public boolean checkBasic(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(setting("basic_user") + ":" + setting("basic_pass"));
    }

    public synchronized List<App> apps() {
        return new ArrayList<>(apps.values());
    }

    /**
     * The app of an id, or null. A shop app that an app's catalogue names (shop_apps.csv: its id and
     * app_name; shops.csv: app_id and company_name) and that has no folder of its own is served from
     * the folder of the shop_app setting, under its own id and name.
     */
    public synchronized App app(String id) {
        if (id == null) return null;
        App app = apps.get(id);
        if (app == null && (app = catalogued(id)) != null) apps.put(id, app);
        return app;
    }

    private App catalogued(String id) {
        App template = apps.get(setting("shop_app"));
        if (template == null) return null;
        for (App container : new ArrayList<>(apps.values())) {
            try {
                for (String line : container.lines("shop_apps.csv")) {
                    String[] f = line.split(",", -1);
                    if (f.length > 1 && f[0].equals(id)) return copy(template, id, f[1]);
                }
                for (String line : container.lines("shops.csv")) {
                    String[] f = line.split(",", -1);
                    if (f.length > 17 && f[17].equals(id)) return copy(template, id, f[5]);
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return null;
    }

    private static App copy(App template, String id, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<app_name>([^<]*)</app_name>").matcher(template.section("apps"));
        String templateName = m.find() ? m.group(1) : name;
        App app = new App(id, template.dir);
        for (Map.Entry<String, String> section : template.sections.entrySet()) {
            app.sections.put(section.getKey(), section.getValue().replace(templateName, name)
                    .replace("<apps_id>" + template.id + "</apps_id>", "<apps_id>" + id + "</apps_id>"));
        }
        return app;
    }

    public synchronized User addUser(String appId) {
        // the transfer code: 6 characters, as the app's transfer page takes
        User user = new User(nextUserId++, appId, randomHex(3));
        issueToken(user);
        users.put(user.id, user);
        return user;
    }

    /** The user of an app whose transfer code this is (a member moving to a new phone), or null. */
    public synchronized User userByTransferCode(String appId, String code) {
        for (User user : users.values()) {
            if (user.appId.equals(appId) && user.transferCode.equals(code)) return user;
        }
        return null;
    }

    /** The user of a users_id as the app sends it ("0000042" or "42"), or null. */
    public synchronized User user(String usersId) {
        try {
            return usersId == null ? null : users.get(Integer.parseInt(usersId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized String issueToken(User user) {
        user.token = randomHex(16);
        user.tokenExpires = System.currentTimeMillis() + 1000L * Long.parseLong(setting("token_ttl_seconds"));
        return user.token;
    }

    /** Ends the user's token now, as its time running out would. */
    public synchronized void expireToken(User user) {
        user.tokenExpires = 0;
    }

    public synchronized boolean tokenValid(String usersId, String token) {
        User user = user(usersId);
        return user != null && token != null && token.equals(user.token) && System.currentTimeMillis() < user.tokenExpires;
    }

    /** The favourite shops of a user of an app ("appId/usersId"), in the order they were added. */
    public synchronized List<Integer> favorites(String owner) {
        return new ArrayList<>(favorites.getOrDefault(owner, Collections.<Integer>emptySet()));
    }

    /** Adds a shop to the favourites of a user of an app ("appId/usersId"), or removes it. */
    public synchronized void favorite(String owner, int shop, boolean add) {
        Set<Integer> ids = favorites.computeIfAbsent(owner, k -> new LinkedHashSet<Integer>());
        if (add) ids.add(shop); else ids.remove(shop);
    }

    public synchronized void record(String event) {
        events.add(event);
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
