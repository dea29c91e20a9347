/*
 * Fetches one image as a Bitmap on a background thread, choosing the path by URL. URLs containing
 * a fixed detail path are POSTed through an HttpApi client; the response is parsed by
 * RootInfoParser for an image path, which downloadBitmap then fetches with GET. Other http: URLs
 * are POSTed without authentication and decoded from the stream. The remaining URLs are POSTed
 * over HTTPS with Basic auth twice: once to read the image bounds and pick a sample size, once to
 * decode. Caught errors leave the result null. Starting the loader forces a new load; stopping
 * cancels it.
 */
package app.api;

import app.model.AppConfig;
import app.model.RootInfoParser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;
import okhttp3.FormBody;

import org.xmlpull.v1.XmlPullParserException;

import app.network.ApiFactory;
import app.network.HttpApi;

import app.util.AppPreferences;

import androidx.loader.content.AsyncTaskLoader;

/**
 * 画像を取得するローダー
 */
public class PalletImageLoader extends AsyncTaskLoader<Bitmap> {
    private final String TAG = "PalletImageLoader";

    private Context context;
    /**
     * Screen size read once in the constructor; only the width is used, for downsampling.
     */
    private int screenWidth, screenHeight;
    private String url;
    private String params;
    private String username;
    private String password;
    /**
     * Read by PalletImageCallbacks.onLoadFinished; reset to false at the start of each load.
     */
    public boolean maintenance = false;
    /**
     * When true, the HTTPS path decodes at full size with no sample size set.
     */
    public boolean keepSize;

    public PalletImageLoader(Context context, String urlStr, String params, String username, String password, boolean keepSize) {
        super(context);
        this.context = context;
        this.keepSize = keepSize;
        this.url = urlStr;
        this.params = params;
        this.username = username;
        this.password = password;

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
        // Below API level 13 the older getWidth/getHeight calls are used; otherwise getSize fills
        // a Point.
        if(sdkVersion < 13)
        {
            this.screenWidth = display.getWidth(); // 幅(ピクセル)
            this.screenHeight = display.getHeight(); // 高さ(ピクセル)
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        }


    }

    @Override
    public void deliverResult(Bitmap data) {
        super.deliverResult(data);
    }

    /**
     * Performs a GET and decodes the body; it returns null on IOException or an undecodable body,
     * while other exceptions propagate to the caller.
     */
    public Bitmap downloadBitmap(String strurl)
    {
        Bitmap bmp = null;
        try {
            HttpURLConnection connection = null;
            URL targeturl = new URL(strurl);
            connection = (HttpURLConnection) targeturl.openConnection();

            //リクエスト以外の認証
            String stAuth = AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass();
            // Basic Auth認証処理
            String headVal = "Basic " + Base64.encodeToString(stAuth.getBytes(), Base64.NO_WRAP);

            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(true);
            // Basic認証
            String appId = AppConfig.getInstance().getAppId();
            String app_token = AppPreferences.getInstance(context).getAppToken(appId);
            String users_id = AppPreferences.getInstance(context).getUserId(appId);
            // The Basic auth and token headers are sent only when the target shares protocol and
            // host with this loader's URL, so other hosts get no credentials.
            if (isSameOrigin(targeturl)) {
                connection.setRequestProperty("Authorization", headVal);
                // Token headers are added only when both the token and user ID stored for this app
                // ID are non-empty.
                if(app_token.length() > 0 && users_id.length() > 0) {
                    //ログイン中はHeader情報追加
                    connection.setRequestProperty("x-omise-app-users-id", users_id);
                    connection.setRequestProperty("x-omise-app-access-token", app_token);
                }
            }
            connection.connect();

            bmp = BitmapFactory.decodeStream(connection.getInputStream());

        }catch(IOException e){
        }

        return bmp;

    }

    /**
     * Compares protocol and host case-insensitively and ignores port and path; a malformed base
     * URL counts as a mismatch.
     */
    private boolean isSameOrigin(URL target) {
        try {
            URL base = new URL(this.url);
            return base.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && base.getHost().equalsIgnoreCase(target.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    public Bitmap loadInBackground() {
        Bitmap bmp = null;
        HttpURLConnection connection = null;
        HttpsURLConnection benCon = null;
        URL targeturl;
        // Cleared before any request so a previous run's value is not reported.
        maintenance = false;
        InputStream inputStream = null;
        InputStreamReader mInputStreamReader = null;
        StringBuilder message = null;

        try {
            // URLs containing this path take the client-based branch further down.
            if(!this.url.contains("/v2023/file/detail/")) {
                String headVal;

                if (this.url.startsWith("http://maps.google.com/maps/api/staticmap") || this.url.startsWith("http:")) {
                    //Google Static Map用
                    targeturl = new URL(this.url);
                    // Any URL beginning with http: reaches this branch, since the first condition
                    // is covered by the second.
                    connection = (HttpURLConnection) targeturl.openConnection();
                    // POST with no Authorization header; a body is written only when params is
                    // non-empty.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setUseCaches(true);

                    // POSTするデータ(リクエストパラメータ)をバイトデータで用意する。
                    if (this.params != null && !this.params.isEmpty() && !this.params.equals("")) {
                        // リクエストボディを書き込みモードとしてOutPutStreamをopenする
                        OutputStream outputStream = connection.getOutputStream();
                        // POSTデータ(リクエストパラメータ)の書き込み
                        outputStream.write(this.params.getBytes());
                        outputStream.flush();
                        outputStream.close();
                    }

                    inputStream = connection.getInputStream();
                    // Decodes directly from the stream; the remaining bytes are then read as
                    // characters into message until read returns -1.
                    bmp = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));

                    mInputStreamReader = new InputStreamReader(inputStream);
                    // 残りのレスポンスを読み込む
                    int readSize;
                    int bufferSize = 1024;
                    char[] buffer = new char[bufferSize];
                    message = new StringBuilder();
                    while ((readSize = mInputStreamReader.read(buffer)) >= 0) {
                        message.append(buffer, 0, readSize);
                    }

                } else {
                    //Benefit用
                    targeturl = new URL(this.url);
                    // Opens an HTTPS connection with Basic auth from the credentials passed in the
                    // constructor.
                    benCon = (HttpsURLConnection) targeturl.openConnection();
                    benCon.setRequestMethod("POST");
                    benCon.setDoOutput(true);
                    benCon.setConnectTimeout(10000);
                    benCon.setReadTimeout(10000);
                    benCon.setUseCaches(true);

                    //リクエスト以外の認証
                    String stAuth = this.username + ":" + this.password;

                    // Basic Auth認証処理
                    headVal = "Basic " + Base64.encodeToString(stAuth.getBytes(), Base64.NO_WRAP);
                    benCon.setRequestProperty("Authorization", headVal);


                    // POSTするデータ(リクエストパラメータ)をバイトデータで用意する。
                    // POSTデータ(リクエストパラメータ)の書き込み
                    if (!this.params.isEmpty()) {
                        // params comes from the callbacks' bundle, where it defaults to "", so an
                        // empty body is simply not written.
                        if (!this.params.equals("")) {
                            // リクエストボディを書き込みモードとしてOutPutStreamをopenする
                            OutputStream outputStream = benCon.getOutputStream();
                            outputStream.write(this.params.getBytes());
                            outputStream.flush();
                            outputStream.close();
                        }
                    }

                    // Servletをコールする
                    inputStream = benCon.getInputStream();
                    BufferedInputStream bi = new BufferedInputStream(inputStream);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                    // bitmap is returned; the stream is consumed, so the request is repeated
                    // below.
                    BitmapFactory.decodeStream(bi, null, opt);


                    if (this.keepSize == false) {
                        //拡大率を求める
                        float magnify = (float) opt.outWidth / (float) this.screenWidth;
                        // Picks the largest power of two not above magnify: width 2000 on a 720 px
                        // screen gives 2.78 and sample size 2, and 3000 gives 4.17 and sample size
                        // 4. At 2 or below, inSampleSize stays unset, which BitmapFactory treats
                        // as 1.
                        if (magnify > 2) {
                            for (int i = 2; i <= magnify; i *= 2) {
                                opt.inSampleSize = i;
                            }
                        }
                    }
                    // Must be cleared so the second decode returns pixels, not just bounds.
                    opt.inJustDecodeBounds = false;

                    inputStream.close();

                    //新しく読み直し
                    benCon = (HttpsURLConnection) new URL(this.url).openConnection();
                    // The second request repeats the method, timeouts, Authorization header and
                    // body of the first.
                    benCon.setRequestMethod("POST");
                    benCon.setDoOutput(true);
                    benCon.setConnectTimeout(10000);
                    benCon.setReadTimeout(10000);
                    benCon.setUseCaches(true);
                    benCon.setRequestProperty("Authorization", headVal);
                    if(!this.params.isEmpty() && !this.params.equals("")) {
                        // リクエストボディを書き込みモードとしてOutPutStreamをopenする
                        OutputStream outputStream2 = benCon.getOutputStream();

                        // POSTするデータ(リクエストパラメータ)をバイトデータで用意する。
                        // POSTデータ(リクエストパラメータ)の書き込み
                        outputStream2.write(this.params.getBytes());
                        outputStream2.flush();
                        outputStream2.close();
                    }

                    ByteArrayOutputStream myByteArrayOutputStream = new ByteArrayOutputStream();
                    InputStream in = benCon.getInputStream();
                    byte[] buf = new byte[1024];
                    int n = 0;
                    try {
                        while ((n = in.read(buf)) != -1) {
                            myByteArrayOutputStream.write(buf, 0, n);
                        }
                    } finally {
                        // Closing a ByteArrayOutputStream has no effect, so toByteArray below
                        // still returns the buffered bytes, which are decoded with opt to apply
                        // the sample size.
                        myByteArrayOutputStream.close();
                    }


                    //バイトデータから画像を表示
                    bmp = BitmapFactory.decodeByteArray(myByteArrayOutputStream.toByteArray(), 0, myByteArrayOutputStream.toByteArray().length, opt);

                }
            } else {
                // OkHttpを使用して/v2023/すべてのAPIをリクエスト
                HttpApi api = ApiFactory.createWithContext(this.url, this.context); // URL設定してインスタンス作成

                // params is sent as the form field "id" rather than as a raw body.
                FormBody requestBody = new FormBody.Builder()
                        .add("id", this.params)
                        .build();

                // execute is synchronous, which is allowed on the loader thread; a null body ends
                // the load with null after the finally block runs.
                ResponseBody resp = api.postUrl(this.url, new HashMap<>(), requestBody).execute().body();
                if (null != resp) {
                    String responseText = resp.string();

                    RootInfoParser rootInfoParser = new RootInfoParser();
                    // A parse failure throws XmlPullParserException, caught below, leaving the
                    // result null.
                    rootInfoParser.parse(responseText);


                    // The parsed path is fetched with GET; auth headers go only to the same
                    // protocol and host as this loader's URL.
                    bmp = downloadBitmap(rootInfoParser.getPath());

                } else {
                    return null;
                }
            }


        } catch (MalformedURLException e) {
        } catch (IOException e) {
                /* Authentication error. */
                /* Network error. */
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError while loading terminates the whole process with status -1.
            System.exit(-1);
        } catch (XmlPullParserException e1){
        } finally {

            if (message != null) {
                message.trimToSize();
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (benCon != null) {
                benCon.disconnect();
            }
        }


        // Null when any caught exception occurred or the response was not a decodable image.
        return bmp;

    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();
    }

    @Override
    public void onStartLoading() {
        // Every start forces a new download; no earlier result is redelivered.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

}
