/*
 * Sends a JSON body as an authenticated HTTPS POST on a background loader and hands the decoded
 * reply to a listener. submitRequest serializes the JSON into a Bundle and starts a loader under a
 * new id. onCreateLoader builds a SolvaRenLoader from that Bundle, and its loadInBackground runs
 * the request. onLoadFinished then destroys the loader before passing the result, or null on any
 * failure, to the ResultListener. Set the listener before submitting, or the result is dropped.
 */
package app.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.model.AppConfig;
import jp.gartador.yuzen.RootActivityImpl;

import org.json.JSONObject;

public class SolvaRenAccessor implements LoaderManager.LoaderCallbacks<String>
{
    private Context context;
    private String tag = "SolvaRenAccessor";
    /**
     * Loader id for the next request, incremented after each submit so every request gets a fresh
     * loader; initLoader with an id already in use would return the existing loader and its old
     * result instead of loading again.
     */
    private int requestCode = 50000;
    /**
     * Holds the manager from the latest startLoader call; onLoadFinished uses it to destroy
     * finished loaders.
     */
    private LoaderManager loaderManager;
    private ResultListener resultListener;

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public interface ResultListener
    {
        void onResult(String result);
    }
    
    public SolvaRenAccessor(Context context)
    {
        super();
        this.context = context;
    }

    public void submitRequest(FragmentActivity Fragment, JSONObject json)
    {
        startLoader(Fragment, json, requestCode);
        requestCode++;
    }

    @Override
    public androidx.loader.content.Loader<String> onCreateLoader(int id, android.os.Bundle bundle) {
        if (bundle != null) {
            try {
                String body = bundle.getString("JSONObj");
                return new SolvaRenLoader(this.context, body);
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<String> loader) {
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<String> loader, String data) {
        // Destroying the loader first frees its id and keeps it from delivering the same data
        // again when the activity restarts.
        loaderManager.destroyLoader(loader.getId());
        if(this.resultListener != null)
        {
            resultListener.onResult(data);
        }
    }

    public void startLoader(FragmentActivity Fragment, JSONObject json, int layoutId) {
        Bundle args = new Bundle();
        args.putString("JSONObj", json.toString());

        loaderManager = Fragment.getSupportLoaderManager();
        loaderManager.initLoader(layoutId, args, this);


    }

    private static class SolvaRenLoader extends androidx.loader.content.AsyncTaskLoader<String> {
        private String body;
        private String url = "";
        private Context context;

        public SolvaRenLoader(Context context, String body) {
            super(context);
            this.context = context;
            this.body = body;
        }



        @Override
        public String loadInBackground() {
            // The context must be a RootActivityImpl, because this cast runs before the request
            // and would throw otherwise.
            RootActivityImpl activity = (RootActivityImpl) context;
            HttpsURLConnection urlConnection = null;
            String body = null;
            String result = null;
            String baseUrl = AppConfig.getInstance().getBaseUrl();
            String id =AppConfig.getInstance().getUserId();
            String pass =AppConfig.getInstance().getUserPass();

            try {
                url = baseUrl+AppConfig.getInstance().getSolvarenApi();
                URL urlObj = new URL(url);
                urlConnection = (HttpsURLConnection) urlObj.openConnection();
                urlConnection.setRequestMethod("POST");
                // Credentials go in a Basic header as Base64 of "id:pass", kept on one line so the
                // header stays valid.
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(( id + ":" + pass).getBytes(), Base64.NO_WRAP));
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(true);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(this.body.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                InputStream in = urlConnection.getInputStream();
                new InputStreamReader(in, "UTF-8");

                int pos = 0;
                ByteArrayOutputStream bytesArrayStream = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];

                // Copies the reply in 1024-byte chunks until read returns -1; pos is the count
                // actually read, so only that many bytes of the buffer are written.
                while ((pos = in.read(bytes)) >= 0) {
                    try {
                        bytesArrayStream.write(bytes, 0, pos);
                    } catch (OutOfMemoryError error) {
                        System.exit(-1);
                    }
                }
                in.close();

                body = bytesArrayStream.toString("UTF8");
                result = org.apache.commons.lang.StringEscapeUtils.unescapeJava(body);
            } catch (java.net.SocketTimeoutException ex) {
            } catch (java.net.MalformedURLException ex) {
            } catch (IOException ex) {
            } catch (OutOfMemoryError error) {
                // Out of memory while loading: terminate the process
                System.exit(-1);
            }finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Stays null when any caught exception occurs, and the listener then receives null.
            return result;
        }

        @Override
        public void deliverResult(String data) {
            try {
                super.deliverResult(data);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onForceLoad() {
            super.onForceLoad();
        }

        @Override
        public void onStartLoading() {
            // Each start forces a fresh request rather than reusing an earlier result.
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            cancelLoad();
        }
    }
}
