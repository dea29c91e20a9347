/*
 * Posts url-encoded name/value pairs to one address on its own thread and reports back to the
 * handler as a single Message. run encodes the pairs as UTF-8, writes them, reads the whole answer
 * and parses it as a JSON object. The handler then receives that message on its own looper.
 */
package com.nortadex.echosdk.net;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the form to the SDK's server and hands the JSON answer to the handler:
 * what 1 with the JSON (its "url" is the address asked), -1 when the server can't be reached,
 * -2 when the answer is not JSON.
 */
public class NetworkThread extends Thread {
	private final String url;
	private final List<NameValuePair> param;
	private final Handler handler;

	public NetworkThread(String url, List<NameValuePair> param, Handler handler) {
		this.url = url;
		this.param = param;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Obtained before the try, so every outcome, success or failure, sends exactly one
		// message.
		Message msg = Message.obtain(handler);
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair p : param) {
				if (form.length() > 0) form.append('&');
				// A null value is sent empty: name a with a null value gives a=.
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			} finally {
				c.disconnect();
			}
			JSONObject root = new JSONObject(body.toString("UTF-8"));
			// A url the server sent is kept; otherwise the posted address is added, so a success
			// message always carries a url key.
			if (!root.has("url")) root.put("url", url);
			msg.what = 1;
			msg.obj = root;
		} catch (JSONException e) {
			// A body that isn't a JSON object ends here, while failed connections and HTTP error
			// statuses fall to -1 instead.
			msg.what = -2;
		} catch (Exception e) {
			msg.what = -1;
		}
		handler.sendMessage(msg);
	}
}
