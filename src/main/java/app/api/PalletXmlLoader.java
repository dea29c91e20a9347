/*
 * Uploads one image from a content Uri as a multipart form, with a "type" field, through
 * MultipartUploader on a background thread. It sends a Basic auth header built from the given
 * credentials, plus the app token and user ID stored in preferences for the activity's app ID. The
 * result is the response lines joined with no separator, or "" if any exception is thrown.
 * Starting the loader forces an upload; stopping cancels it.
 */
package app.api;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import jp.gartador.yuzen.RootActivityImpl;

import app.util.AppPreferences;
import app.util.MultipartUploader;

import androidx.loader.content.AsyncTaskLoader;

public class PalletXmlLoader extends AsyncTaskLoader<String> {
    private final String logTag = "PalletXMLLoader";

    private Context context;
    RootActivityImpl activity;
    private final String url;
    private Uri imageUri;

    private String type, username, password;


    public PalletXmlLoader(Context context, String path, Uri imageUri, String username, String password, String type) {
        super(context);
        this.context = context;
        // The context must be a RootActivityImpl; its appId selects the stored token and user ID.
        this.activity = (RootActivityImpl) context;
        this.url = path;
        this.imageUri = imageUri;
        this.type = type;
        this.username = username;
        this.password = password;
    }

    @Override
    public void deliverResult(String data) {
        super.deliverResult(data);
    }

    @Override
    public String loadInBackground() {
        MultipartUploader multipartUploader;
        try {
            //リクエスト以外の認証
            String stAuth = username + ":" + password;

            // Basic Auth認証処理
            String headVal = "Basic " + Base64.encodeToString(stAuth.getBytes(), Base64.NO_WRAP);


            String app_token = AppPreferences.getInstance(this.context).getAppToken(this.activity.appId);
            String users_id = AppPreferences.getInstance(this.context).getUserId(this.activity.appId);
            multipartUploader = new MultipartUploader(this.url,
                            "UTF-8",
                        headVal,   //username & password
                        app_token,
                        users_id
                );
            multipartUploader.addFormField("type", this.type);
            multipartUploader.addFilePart("image", this.context, this.imageUri);


            //レスポンスの受け取り
            StringBuilder builder = new StringBuilder();
            // The lines returned by finish are appended without separators.
            multipartUploader.finish().forEach(builder::append);

            return builder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }
}
