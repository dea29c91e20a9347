/*
 * Requests images through a FragmentActivity's LoaderManager and hands each resulting Bitmap to
 * one registered ImageLoadListener. Each request method first tries BitmapCache and, unless
 * noCache, a second saved copy (the activity's bitmap store or a Base64 string in preferences).
 * Otherwise it picks a loader ID, records the image name and a local file path under that ID, and
 * starts a loader, which onCreateLoader builds as a PalletImageLoader. onLoadFinished looks the
 * entries up by the finished loader's ID, caches and saves the result, and calls the listener.
 * setListener must be called first, because with no listener every request returns false.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.cache.BitmapCache;
import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import jp.gartador.yuzen.RootActivityImpl;

import org.apache.commons.lang.math.NumberUtils;

import androidx.loader.content.Loader;

/**
 * ローダー管理クラス
 */
public class PalletImageCallbacks implements LoaderManager.LoaderCallbacks<Bitmap> {
    private Context context;
    /**
     * Set by each request method from the passed activity; onLoadFinished uses its bitmapStore and
     * application context.
     */
    private RootActivityImpl activity;
    /**
     * Passed to every PalletImageLoader built here; when false, that loader downsamples images
     * more than twice the screen width.
     */
    public boolean keepSize;
    /**
     * Loader most recently built by onCreateLoader; onLoadFinished reads its maintenance flag.
     */
    private PalletImageLoader loader;
    private ImageLoadListener listener;
    /**
     * Manager of the last requesting activity, kept so onLoadFinished can destroy each finished
     * loader.
     */
    private LoaderManager loaderManager;

    private String dataTag = "PalletImageData";
    /**
     * Current loader ID, starting at 20000 and moved by each network request: by 1 for a
     * non-numeric name, or by the name's numeric value.
     */
    private int requestId = 20000;
    private HashMap<Integer, String> pendingRequests = new HashMap<>();
    /**
     * Image name per loader ID, read back in onLoadFinished.
     */
    private HashMap<Integer, String> imageNames = new HashMap<>();
    /**
     * Local file path per loader ID; onLoadFinished deletes a file found there.
     */
    private HashMap<Integer, String> localPaths = new HashMap<>();

    public PalletImageCallbacks(Context context) {
        this.context = context;

        this.context.getResources();
    }

    /**
     * Returns BitmapFactory's result, which is null when the decoded bytes are not an image.
     */
    private Bitmap decodeBase64(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
        // With a null bundle no loader is built and null is returned; otherwise url is required
        // and params defaults to "" when absent.
        PalletImageLoader ld = null;
        if (bundle != null) {
            String username = AppConfig.getInstance().getUserId();
            String password = AppConfig.getInstance().getUserPass();
            String url = bundle.getString("url");
            String params = "";
            if(bundle.containsKey("params")){
                params = bundle.getString("params");
            }
            ld = new PalletImageLoader(this.context, url, params, username, password, this.keepSize);
            this.loader = ld;
        }
        return ld;
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> _loader, Bitmap data) {
        // Destroyed first so the same ID can be reused later; initLoader with a live ID would
        // redeliver the old loader instead of creating a new one.
        this.loaderManager.destroyLoader(_loader.getId());

        // With no listener the result is neither cached nor saved.
        if (this.listener == null)
            return;

        Bitmap bitmap = null;

        String imageName = this.imageNames.get(_loader.getId());
        String localPath = this.localPaths.get(_loader.getId());

        // Map requests bypass the maintenance check, caching and saving; the data goes to the
        // listener even when null.
        if (imageName.equals("request_map")) {
            this.listener.onImageLoaded(data, imageName);
            return;
        }

        //メンテナンス中のイメージ
        if (this.loader != null && this.loader.maintenance) {
            this.listener.onImageLoaded(null, "maintenance");
            return;
        }

        //ローカルファイルがある場合は代替アイコンを読み込み、ファイルを削除
        if (localPath != null) {
            // Both request methods record a path, so this runs whenever a file exists there: the
            // link icon from the common directory becomes the fallback bitmap and the file is
            // deleted.
            File fileImg = new File(localPath);
            if (fileImg.exists()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                opt.inDensity = this.context.getResources().getDisplayMetrics().densityDpi;
                opt.inScaled = true;
                opt.inSampleSize = 1;
                DensityImageLoader.loadBitmapWithOptions(localPath, opt);
                bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_icon_link.png").getAbsolutePath());
                fileImg.delete();
            }
        }
        try {
            // Downloaded data takes priority over the fallback icon; a FileNotFoundException from
            // saving is ignored so the listener is still called.
            if (data != null) {
                BitmapCache.putBitmap(imageName, data);
                activity.bitmapStore.saveBitmap(imageName, data);
            } else if (bitmap != null) {
                BitmapCache.putBitmap(imageName, bitmap);
                activity.bitmapStore.saveBitmap(imageName, bitmap);
            }
        } catch (FileNotFoundException ignored) {
        }


        // Listener gets data if present, else the fallback icon, else null; for example with data
        // null and the icon loaded, the icon is delivered.
        if (data != null || bitmap == null) {
            this.listener.onImageLoaded(data, imageName);
        } else {
            this.listener.onImageLoaded(bitmap, imageName);
        }

    }

    /**
     * After this, onLoadFinished stops right after destroying the loader, because the listener is
     * null.
     */
    public void release() {
        this.context = null;
        this.activity = null;
        this.listener = null;

        if(this.pendingRequests != null) {
            this.pendingRequests.clear();
            this.pendingRequests = null;
        }

        if(this.imageNames != null) {
            this.imageNames.clear();
            this.imageNames = null;
        }

        if(this.localPaths != null) {
            this.localPaths.clear();
            this.localPaths = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Cache lookups are enabled; the second source checked is the activity's bitmap store.
     */
    public boolean requestImage(FragmentActivity _activity, String param, String imageName) {
        return requestImageFromActivity(_activity, param, imageName, false);
    }

    /**
     * Cache lookups are enabled; the second source checked is a Base64 image stored in
     * preferences.
     */
    public boolean requestImageWithContext(FragmentActivity _activity, String param, String imageName, Context mContext) {
        return requestImageFromStorage(_activity, param, imageName, false, mContext);
    }

    public boolean requestImageFromActivity(FragmentActivity _activity, String param, String imageName, boolean noCache) {
        // Assigned before the null check, so a null activity also clears the field.
        this.activity = (RootActivityImpl) _activity;

        if (_activity == null) {
            return false;
        }

        if (this.listener == null) {
            return false;
        }

        try {
            // On a hit the listener is called before this method returns true;
            // NullPointerException and IOException from the lookups are swallowed so the request
            // falls through to the network.
            if (!noCache) {
                //キャッシュから取得
                if (BitmapCache.contains(imageName)) {
                    Bitmap bitmap = BitmapCache.getBitmap(imageName);
                    this.listener.onImageLoaded(bitmap, imageName);
                    return true;
                } else if (this.activity.bitmapStore.loadBitmap(imageName) != null) {
                    Bitmap bitmap = this.activity.bitmapStore.loadBitmap(imageName);
                    this.listener.onImageLoaded(bitmap, imageName);
                    return true;
                }
            }
        } catch (NullPointerException | IOException ignored) {
        }

        this.context.getResources();

        // 接続するURLとパラメータのセット
        String urlString = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getImagePath();
        // Checked after the cache lookups, so cached images are still returned for an empty param.
        if (param == null || param.isEmpty()) {
            return false;
        }


        // ローカルパスのセット
        String imageKey = AppConfig.getInstance().getImageDirName();
        // Path is files dir, then the configured image directory, then the image name;
        // onLoadFinished deletes any file found there.
        String localPath = context.getApplicationContext().getFilesDir() + "/" + imageKey + "/" + imageName;

        //バンドルの作成
        Bundle arg = new Bundle();
        arg.putString("url", urlString);
        arg.putString("params", param);


        // ローダーIDの決定
        if (imageName.equals("StampPlus") || !NumberUtils.isNumber(imageName))
            this.requestId = this.requestId + 1;
        else
            this.requestId += Integer.valueOf(imageName);

        // The ID was chosen just above: from 20000, a non-numeric name gives 20001, then the name
        // "15" gives 20016.
        this.loaderManager = _activity.getSupportLoaderManager();
        // An existing loader with this ID is destroyed so initLoader calls onCreateLoader with the
        // new bundle instead of reusing old results.
        Loader loader = this.loaderManager.getLoader(this.requestId);
        if (loader != null)
            this.loaderManager.destroyLoader(this.requestId);
        //ローダー起動
        _activity.getSupportLoaderManager().initLoader(this.requestId, arg, this);

        //ローダー識別用のハッシュを保持
        this.imageNames.put(this.requestId, imageName);
        // These entries are what let onLoadFinished map the loader ID back to its image.
        this.localPaths.put(this.requestId, localPath);

        return true;
    }

    /**
     * Same flow as requestImageFromActivity, but the second fallback is a Base64 string read from
     * preferences through mContext.
     */
    public boolean requestImageFromStorage(FragmentActivity _activity, String param, String imageName, boolean noCache, Context mContext) {
        this.activity = (RootActivityImpl) _activity;

        if (_activity == null) {
            return false;
        }

        if (this.listener == null)
            return false;

        try {
            if (!noCache) {
                //キャッシュまたは保存済みデータから取得
                if (BitmapCache.contains(imageName)) {
                    Bitmap bitmap = BitmapCache.getBitmap(imageName);
                    this.listener.onImageLoaded(bitmap, imageName);
                    return true;
                } else {
                    String encodeImg = AppPreferences.getInstance(mContext).getEncodeHeaderImg(imageName);
                    // An empty stored string means no saved copy; a string that does not decode as
                    // an image still gives the listener null and returns true.
                    if (!encodeImg.isEmpty()) {
                        Bitmap bitmap = decodeBase64(encodeImg);
                        this.listener.onImageLoaded(bitmap, imageName);
                        return true;
                    }
                }
            }
        } catch (NullPointerException ignored) {}

        this.context.getResources();

        // 接続するURLとパラメータのセット
        String urlString = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getImagePath();

        if (param == null || param.isEmpty())
            return false;


        // ローカルパスのセット
        String imageKey = AppConfig.getInstance().getImageDirName();
        // Uses the context from the constructor, not mContext.
        String localPath = this.context.getApplicationContext().getFilesDir() + "/" + imageKey + "/" + imageName;

        //バンドルの作成
        Bundle arg = new Bundle();
        arg.putString("url", urlString);
        arg.putString("params", param);


        // ローダーIDの決定
        if (imageName.equals("StampPlus") || !NumberUtils.isNumber(imageName))
            this.requestId = this.requestId + 1;
        else
            this.requestId += Integer.valueOf(imageName);

        this.loaderManager = _activity.getSupportLoaderManager();
        Loader loader = this.loaderManager.getLoader(this.requestId);
        if (loader != null)
            this.loaderManager.destroyLoader(this.requestId);
        //ローダー起動
        _activity.getSupportLoaderManager().initLoader(this.requestId, arg, this);

        //ローダー識別用のハッシュを保持
        this.imageNames.put(this.requestId, imageName);
        this.localPaths.put(this.requestId, localPath);

        return true;
    }

    /**
     * Called synchronously from the request methods on a cache hit, otherwise from onLoadFinished;
     * the bitmap can be null.
     */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, String imageName);
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

}
