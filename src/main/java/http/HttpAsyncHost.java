/*
 * Sends one HTTP request described by a RequestBuilder on a shared cached thread pool and reports
 * to a Callback from that pool thread. run puts the url-encoded params into the url for GET or
 * into the body for POST_FORM, adds Basic auth and the extra headers, reads the body, and calls
 * onResponse exactly once. A failure gives a null response and null data, and a socket timeout
 * also sets the flag. The host keeps the builder itself and reads its fields only when run
 * executes, so every setter has to be called before execute.
 */
package http;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one HTTP request on a background thread and hands the response text to a callback
 * (PushMessageHandler's XML requests: Basic auth, form POST, extra headers).
 */
public class HttpAsyncHost {

    public enum AuthType { NONE, BASIC }

    public enum HttpMethod { GET, POST_FORM }

    public interface Callback {
        void onResponse(String urlPath, String response, Object responseData, boolean socketTimedOut);
    }

    /**
     * Idle threads are reused and new ones are made on demand, so requests run concurrently with
     * no fixed limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final RequestBuilder request;

    private HttpAsyncHost(RequestBuilder request) {
        this.request = request;
    }

    /**
     * Returns at once; the callback fires later on a pool thread, so UI work done there must be
     * posted to the main thread.
     */
    public void execute() {
        executor.execute(this::run);
    }

    private void run() {
        HttpURLConnection connection = null;
        String response = null;
        byte[] data = null;
        boolean timedOut = false;
        try {
            String form = formBody(request.params);
            String target = request.url;
            if (request.method == HttpMethod.GET && !form.isEmpty()) {
                // An existing query is kept: url a?x=1 with param y=2 gives a?x=1&y=2.
                target += (target.contains("?") ? "&" : "?") + form;
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            // Seconds to milliseconds: the default 30 gives 30000 for connecting and 30000 for
            // reading.
            connection.setConnectTimeout(request.timeoutSeconds * 1000);
            connection.setReadTimeout(request.timeoutSeconds * 1000);
            if (request.auth == AuthType.BASIC) {
                String stAuth = request.user + ":" + request.pass;
                // Credentials are sent as user:pass in Base64, so user a and pass b give Basic
                // YTpi.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(stAuth.getBytes(), Base64.NO_WRAP));
            }
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                // Set after Authorization, so an Authorization entry in the map replaces the Basic
                // value.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.method == HttpMethod.POST_FORM) {
                connection.setRequestMethod("POST");
                // Set after the extra headers, so this Content-Type overrides one given in the
                // map.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // For error statuses this throws IOException, which leaves the response null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            data = bytes.toByteArray();
            response = new String(data, "UTF-8");
        } catch (SocketTimeoutException e) {
            // This is caught ahead of IOException, its parent, so a timeout is told apart from
            // other failures.
            timedOut = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after finally on every path, and passes request.url, the address without the GET
        // query.
        request.callback.onResponse(request.url, response, data, timedOut);
    }

    /**
     * The field order follows the map's iteration order, and the default HashMap fixes no order.
     */
    private static String formBody(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    public static class RequestBuilder {
        private final String url, user, pass;
        private final Callback callback;
        private AuthType auth = AuthType.NONE;
        private HttpMethod method = HttpMethod.GET;
        /**
         * headers() and params() replace this map with the caller's own map, which is read only
         * when the request runs.
         */
        private Map<String, String> headers = new HashMap<>();
        private Map<String, String> params = new HashMap<>();
        private int timeoutSeconds = 30;

        public RequestBuilder(String url, String user, String pass, Callback callback) {
            this.url = url;
            this.user = user;
            this.pass = pass;
            this.callback = callback;
        }

        public RequestBuilder auth(AuthType auth) { this.auth = auth; return this; }

        public RequestBuilder method(HttpMethod method) { this.method = method; return this; }

        public RequestBuilder headers(Map<String, String> headers) { this.headers = headers; return this; }

        public RequestBuilder params(Map<String, String> params) { this.params = params; return this; }

        public RequestBuilder timeout(int seconds) { this.timeoutSeconds = seconds; return this; }

        public HttpAsyncHost build() { return new HttpAsyncHost(this); }
    }
}
