/*
 * Adds authentication headers to every outgoing OkHttp request. Basic credentials are always built
 * from the user id and password in AppConfig. The app access token and users id stored in
 * AppPreferences for the current container app id are added only when both are non-empty.
 */
package app.api;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

import app.model.AppConfig;
import app.util.AppPreferences;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {
    private final Context context;
    public AuthInterceptor(Context context) {
        this.context = context;
    }
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String ats = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
        byte[] bytes = ats.getBytes();
        // NO_WRAP keeps the Base64 output on one line, since a line break inside the header value
        // would corrupt it.
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String mid = AppConfig.getInstance().getContainerAppId();
        String token = AppPreferences.getInstance(context).getAppToken(mid);
        String userid = AppPreferences.getInstance(context).getUserId(mid);
        Request.Builder requestBuilder = original.newBuilder()
                .header("authorization", "Basic " + encoded);
        if(token.length() > 0 && userid.length() > 0)
        {
            requestBuilder.header("x-omise-app-access-token", token)
                    .header("x-omise-app-users-id", userid);
        }
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

}
