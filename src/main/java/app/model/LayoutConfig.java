/*
 * Loads an optional layout JSON file from the app assets once and exposes the parsed object and
 * the layout style it selects. getInstance creates the shared instance lazily and calls load on
 * it. If the asset is missing, unreadable or not valid JSON, the instance is still kept, with
 * config and style left null.
 */
package app.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig {

	public enum LayoutStyle {
		LAYOUT_STYLE_DEFAULT,
		LAYOUT_STYLE_FREE
	};

	private static LayoutConfig instance = null;
	private boolean loaded = false;
	private JSONObject config;
	private LayoutStyle layoutStyle;

	public static LayoutConfig getInstance(Context context) {
		try {
            // The instance is assigned before load runs, so a failed load is never retried. Later
            // calls return the same partly loaded object.
            if (instance == null) {
                instance = new LayoutConfig();
                instance.load(context);
            }
            return instance;
        }
        catch(Exception o) {
            return instance;
        }
	}

	public JSONObject getConfig() { return config; }

	public LayoutStyle getLayoutStyle() { return layoutStyle; }

	public boolean load(Context context) throws IOException {
		// Returns false without reading anything when layout_set has no cnbFile.json, leaving
		// config null.
		if (!Arrays.asList(context.getAssets().list("layout_set")).contains("cnbFile.json")) {
			return false;
		}
		StringBuilder builder = new StringBuilder();

		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			inputStream = context.getAssets().open("layout_set/cnbFile.json");
			inputStreamReader = new InputStreamReader(inputStream);
			char[] buf = new char[1024];
			int nRead;
			// read returns -1 at the end of the stream, which ends the loop.
			while (0 <= (nRead = inputStreamReader.read(buf))) {
				builder.append(buf, 0, nRead);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (inputStreamReader != null) {
				inputStreamReader.close();
			}
		}

		try {
			config = new JSONObject(builder.toString());
			loaded = true;

			// When reached through getInstance, the shared instance is already assigned, so this
			// returns this same object.
			LayoutConfig layoutJson = LayoutConfig.getInstance(context);
			JSONObject configJson = layoutJson.getConfig();
			if (configJson.has("style")) {
				String setStyle = configJson.getString("style").toLowerCase();
				// The style is compared case-insensitively, and any value other than "free" gives
				// the default. A missing key leaves layoutStyle null.
				if (setStyle.equals("free")) {
					layoutStyle = LayoutStyle.LAYOUT_STYLE_FREE;
				} else{
					layoutStyle = LayoutStyle.LAYOUT_STYLE_DEFAULT;
				}
			}
		} catch (JSONException e) {
			// JSONException は宣言せずにそのまま呼び出し元へ投げる
			throw rethrow(e);
		}

		return loaded;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

};
