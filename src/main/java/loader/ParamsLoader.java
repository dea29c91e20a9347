/*
 * The loader's work runs on a background thread, and onStartLoading forces loadInBackground each
 * time the loader starts. The POST is therefore sent again on every start, and no earlier result
 * is reused. The URL, body and Basic credentials are fixed at construction. The token and user id
 * are read from AppPreferences on every load under the activity's appId, so a login or logout
 * between loads changes the headers.
 */
package loader;

import android.content.Context;
import android.util.Base64;

import androidx.loader.content.AsyncTaskLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * Posts form parameters to the XML API and returns the response text, or null when the request
 * fails. Sends Basic auth, plus the token headers while the user is logged in (as PalletXmlLoader).
 */
public class ParamsLoader extends AsyncTaskLoader<String> {

    private Context context;
    RootActivityImpl activity;
    private final String url;
    private final String params;
    private final String username, password;

    /**
     * The context must be a RootActivityImpl, because its appId supplies the login headers.
     */
    public ParamsLoader(Context context, String domain, String params, String username, String password) {
        super(context);
        this.context = context;
        // Throws ClassCastException at construction when the context is not a RootActivityImpl.
        this.activity = (RootActivityImpl) context;
        this.url = domain;
        this.params = params;
        this.username = username;
        this.password = password;
    }

    @Override
    public String loadInBackground() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String stAuth = username + ":" + password;
            // NO_WRAP keeps the encoded credentials on one line, as a header value must be; for
            // example user "a" and password "b" become "a:b" and the header "Basic YTpi".
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(stAuth.getBytes(), Base64.NO_WRAP));
            String app_token = AppPreferences.getInstance(this.context).getAppToken(this.activity.appId);
            String users_id = AppPreferences.getInstance(this.context).getUserId(this.activity.appId);
            // Both values must be non-empty; with either one empty the request goes out with Basic
            // auth alone.
            if (app_token.length() > 0 && users_id.length() > 0) {
                connection.setRequestProperty("x-omise-app-access-token", app_token);
                connection.setRequestProperty("x-omise-app-users-id", users_id);
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // With null params the body stays empty, but the output stream is still opened and
            // closed, so the request is still sent as a POST.
            if (this.params != null) {
                out.write(this.params.getBytes("UTF-8"));
            }
            out.close();

            // For an error status getInputStream throws an IOException, so such replies also end
            // as null and their body is never read.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (IOException ex) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // cancelLoad asks the running load to cancel; a result that still arrives is not delivered
        // as the loader's data.
        cancelLoad();
    }
}
