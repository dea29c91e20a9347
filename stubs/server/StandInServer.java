// Stand-in for the app's API servers (the XML API at API.base_url, the JSON API at new_db_url,
// the tracking host and the image file host): a small HTTPS server on localhost with in-memory
// state seeded from stubs/server/seed. Start: see README ("server.StandInServer [port] [dir]").
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {

    /** The port that the hosts in src/main/assets/data/data.dat name. */
    public static final int DEFAULT_PORT = 18443;

    /** The parts of the API, one class each; a new part adds its class to this list. */
    static List<Part> parts() {
        return Arrays.asList(new StartupPart(), new TrackingPart(), new AccountPart(), new NttO2oPart(), new NoticePart(), new ShopAppPart(), new ContentPart(), new LoyaltyPart(), new CartPlusPart(), new TicketPart(), new VehiclePart(), new WebPart(), new ReservePart(), new ShopTimelinePart(), new TeltaLorPart(), new FenledexPart(), new CtcPart(), new MemberCardPart());
    }

    private static final char[] STORE_PASS = "changeit".toCharArray();

    private final State state;
    private final Routes routes = new Routes();
    private final Path dir;
    private HttpsServer server;

    private StandInServer(Path dir, Path seed) throws IOException {
        this.dir = dir;
        this.state = new State(seed);
        for (Part part : parts()) {
            part.register(routes);
        }
    }

    /**
     * Starts on the given port (0: a free one). A new self-signed certificate for localhost is
     * made in dir by the JDK's keytool; dir/truststore.p12 (password changeit) holds it for clients.
     */
    public static StandInServer start(int port, Path dir, Path seed) throws IOException {
        Files.deleteIfExists(dir.resolve("server.p12"));
        StandInServer s = new StandInServer(dir, seed);
        s.listen(port);
        return s;
    }

    /** One certificate for all the test runs of a JVM: clients built once (OkHttp) keep trusting it. */
    private static Path testDir;

    /**
     * Starts on DEFAULT_PORT for tests, waiting while another test run holds the port, and trusts
     * it in this JVM. Robolectric tests that use it run with @ConscryptMode(OFF): the JDK's TLS
     * client cannot set up its EC groups while Conscrypt is the first security provider.
     */
    public static StandInServer startForTests() throws IOException, InterruptedException {
        if (testDir == null) testDir = Files.createTempDirectory("stand-in-server");
        for (int attempt = 0; ; attempt++) {
            try {
                StandInServer s = new StandInServer(testDir, Paths.get("stubs/server/seed"));
                s.listen(DEFAULT_PORT);
                s.trustInThisJvm();
                return s;
            } catch (BindException e) {
                if (attempt >= 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    private void listen(int port) throws IOException {
        Files.createDirectories(dir);
        Path keyStore = dir.resolve("server.p12");
        if (!Files.exists(keyStore)) run(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS));
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore.toFile())) {
                ks.load(in, STORE_PASS);
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", ks.getCertificate("standin"));
            try (OutputStream out = new FileOutputStream(trustStore().toFile())) {
                trust.store(out, STORE_PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, STORE_PASS);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void run(String... command) throws IOException {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Req req = new Req(exchange, this);
        try {
            routes.dispatch(req, state);
        } catch (RuntimeException e) {
            e.printStackTrace();
            req.respond(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /** Makes this JVM's HTTPS clients (HttpsURLConnection and OkHttp) trust the certificate. */
    public void trustInThisJvm() throws IOException {
        System.setProperty("javax.net.ssl.trustStore", trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(trustStore().toFile())) {
                trust.load(in, STORE_PASS);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public Path trustStore() {
        return dir.resolve("truststore.p12");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** https://localhost:PORT/ */
    public String url() {
        return "https://localhost:" + port() + "/";
    }

    public State state() {
        return state;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Arguments: [port (default 18443)] [state dir (default target/stand-in-server)]. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Paths.get(args.length > 1 ? args[1] : "target/stand-in-server").toAbsolutePath();
        StandInServer s = start(port, dir, Paths.get("stubs/server/seed"));
        System.out.println("stand-in server at " + s.url());
        System.out.println("clients trust it with -Djavax.net.ssl.trustStore=" + s.trustStore()
                + " -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12");
    }
}
