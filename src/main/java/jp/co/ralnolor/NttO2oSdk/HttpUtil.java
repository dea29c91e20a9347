/*
 * Runs HttpClient-style request objects over HttpURLConnection: the request's URI, method and
 * optional entity are copied onto a connection, and only a 200 answer's body comes back, as UTF-8
 * text. Every other status and every exception yields null after logging, so callers test for null
 * rather than catching. executePostForm turns a map into a UTF-8 form entity on the given HttpPost
 * and sends it through execute.
 */
package jp.co.ralnolor.NttO2oSdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP通信と文字列のユーティリティ
 */
class HttpUtil {

	private static final String TAG = "HttpUtil";

	static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * リクエストを実行し、ステータス200の本文を返す(それ以外・通信エラーはnull)
	 */
	static String execute(HttpUriRequest request) {
		// log_Servers.TIMEOUT_LONG_MILLIS is used for both connecting and reading.
		return executeWithTimeout(request, log_Servers.TIMEOUT_LONG_MILLIS);
	}

	static String executeWithTimeout(HttpUriRequest request, int timeoutMillis) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(request.getURI().toString()).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setRequestMethod(request.getMethod());
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (entity != null) {
					conn.setDoOutput(true);
					// Content-Type is copied only when the entity declares one, and
					// UrlEncodedFormEntity does declare one.
					if (entity.getContentType() != null) {
						conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
					}
					OutputStream out = conn.getOutputStream();
					entity.writeTo(out);
					out.close();
				}
			}
			int status = conn.getResponseCode();
			SdkLogger.verbose(TAG, "statusCode:" + status);
			if (status != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream and returns 0 only for an empty buffer, so > 0
			// stops at the end.
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			SdkLogger.logException(TAG, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * パラメータをフォーム(UTF-8)としてPOSTする
	 */
	static String executePostForm(HttpPost post, Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		try {
			// This replaces any entity already on post, and an encoding failure returns null just
			// as a network failure does.
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
		return execute(post);
	}
}
