/*
 * load chains the steps. It reads appId from AppConfig and the user id from AppPreferences, posts
 * the image id through requestImageInfo, pulls the path out of the XML with parsePath, then
 * fetches and decodes it with loadBitmap. Every failure along the way ends as null rather than an
 * exception: an IOException, a non-200 status, unparsable XML or an empty path. open and read
 * share the connection setup and body reading between the two requests.
 */
package media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.model.AppConfig;
import app.util.AppPreferences;

/**
 * Images of the image server, by image id. The server answers the id with an XML
 * {@code <root><id/><path/></root>}; the image itself is then read from path. Both requests carry
 * the API's Basic authorization and, while a user is logged in, the login headers (the image only
 * when it is on the same host as the API). These calls block: run them off the main thread.
 */
public class ImageCache {

    // The XML answer for imageId, or null when the request fails.
    public static String requestImageInfo(Context context, String imageId, String appId, String usersId) {
        // The endpoint is the configured server URL with the image path appended as plain text, so
        // any separator between them must be in one of the two values.
        String url = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getImagePath();
        try {
            HttpURLConnection connection = open(url, context, appId, usersId);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The id is URL-encoded into the form body; for example "a b" is sent as "id=a+b".
                out.write(("id=" + URLEncoder.encode(imageId, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            byte[] body = read(connection);
            // A non-200 status makes read return null and so a null answer; an IOException is
            // caught below and also yields null.
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // The image at path, or null when it can't be read.
    public static Bitmap loadBitmap(String path, Context context, String appId, String usersId) {
        try {
            URL target = new URL(path);
            URL api = new URL(AppConfig.getInstance().getServerUrl());
            // Only protocol and host are compared, case-insensitively, so a different port on the
            // same host still counts as the same host.
            boolean sameHost = target.getProtocol().equalsIgnoreCase(api.getProtocol())
                    && target.getHost().equalsIgnoreCase(api.getHost());
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Images on any other host are fetched without the Basic authorization or the login
            // headers.
            if (sameHost) {
                connection.setRequestProperty("Authorization", basicAuthorization());
                setLoginHeaders(connection, context, appId, usersId);
            }
            byte[] body = read(connection);
            // BitmapFactory returns null for bytes it cannot decode, so an undecodable body also
            // ends as null.
            return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
        } catch (IOException e) {
            return null;
        }
    }

    // Both steps: the image of imageId for the logged-in user of the configured app.
    public static Bitmap load(Context context, String imageId) {
        String appId = AppConfig.getInstance().getAppId();
        String usersId = AppPreferences.getInstance(context).getUserId(appId);
        String path = parsePath(requestImageInfo(context, imageId, appId, usersId));
        // An empty path, as from an empty path element, yields null without making the second
        // request.
        return path == null || path.isEmpty() ? null : loadBitmap(path, context, appId, usersId);
    }

    // The text of the first <path> element.
    static String parsePath(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            // Only the first path start tag is used, at any depth; nothing after it is read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "path".equals(parser.getName())) {
                    // nextText throws when the path element holds a child element; that is caught
                    // below and yields null.
                    return parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return null;
    }

    private static HttpURLConnection open(String url, Context context, String appId, String usersId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Authorization", basicAuthorization());
        setLoginHeaders(connection, context, appId, usersId);
        return connection;
    }

    // The login headers, while usersId is logged in.
    private static void setLoginHeaders(HttpURLConnection connection, Context context, String appId, String usersId) {
        String token = AppPreferences.getInstance(context).getAppToken(appId);
        // Both the stored token and usersId must be non-empty; otherwise only Basic authorization
        // is sent.
        if (token != null && !token.isEmpty() && usersId != null && !usersId.isEmpty()) {
            connection.setRequestProperty("x-omise-app-users-id", usersId);
            connection.setRequestProperty("x-omise-app-access-token", token);
        }
    }

    private static String basicAuthorization() {
        // These credentials come from AppConfig, not from the logged-in user, so they are the same
        // for every user.
        String credentials = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // The response body, or null for an error status.
    private static byte[] read(HttpURLConnection connection) throws IOException {
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // Disconnects on every path, including the early null return and read failures, so
            // callers never close the connection themselves.
            connection.disconnect();
        }
    }
}
