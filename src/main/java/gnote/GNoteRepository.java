/*
 * Holds one lazily made instance that sends blocking form POSTs to the car service. Each public
 * call builds its form with enc. post appends the path to the gnote_api_url string resource,
 * writes the form and returns the response body as UTF-8 text for the caller to parse. A non-200
 * status or any network failure surfaces as IOException, and the connection is closed in every
 * case.
 */
package gnote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * The GNote car service: form POSTs to R.string.gnote_api_url, each answering XML with
 * a result_code (and the user's car list where it changes). Calls block: run them off the main
 * thread or, as GNoteViewModel does, inside runBlocking.
 */
public class GNoteRepository {
	private static GNoteRepository instance;

	/**
	 * Synchronized, so two threads calling at once can't each create an instance.
	 */
	public static synchronized GNoteRepository getInstance() {
		if (instance == null) instance = new GNoteRepository();
		return instance;
	}

	/** Logs in with the car number and phone number: the user's car list. */
	public String login(RootActivityImpl activity, String appId, String userId, String carNo, String phoneNo) throws IOException {
		return post(activity, "login", "apps_id=" + enc(appId) + "&users_id=" + enc(userId) + "&car_no=" + enc(carNo) + "&phone_no=" + enc(phoneNo));
	}

	/** Removes one car (its car_id, as the car card's dialog passes it) from the user's list: the remaining list. */
	public String deleteCar(RootActivityImpl activity, String appId, String userId, String carId) throws IOException {
		return post(activity, "car/delete", "apps_id=" + enc(appId) + "&users_id=" + enc(userId) + "&car_id=" + enc(carId));
	}

	/** Cancels the user's GNote link (account deletion): the car list left on the server. */
	public String cancelCar(RootActivityImpl activity, String appId, String userId) throws IOException {
		return post(activity, "cancel", "apps_id=" + enc(appId) + "&users_id=" + enc(userId));
	}

	/** Asks whether the car still belongs to the user: result_code 100 or 203 when it does. */
	public String fetchCarMatch(RootActivityImpl activity, String appId, String token, String carId) throws IOException {
		// The token argument is sent as users_id.
		return post(activity, "car/match", "apps_id=" + enc(appId) + "&users_id=" + enc(token) + "&users_car_id=" + enc(carId));
	}

	/** A one-time token for the GNote web page. */
	public String requestOneTimeToken(RootActivityImpl activity, String appId, String userId) throws IOException {
		return post(activity, "ott", "apps_id=" + enc(appId) + "&users_id=" + enc(userId));
	}

	static String enc(String value) throws IOException {
		// A null value becomes an empty field, so a null carId sends car_id= with nothing after
		// it.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	String post(RootActivityImpl activity, String path, String form) throws IOException {
		// The path is appended with no separator added, so "car/delete" lands straight after the
		// resource's text.
		HttpURLConnection c = (HttpURLConnection) new URL(activity.getString(R.string.gnote_api_url) + path).openConnection();
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			// A stalled connect or read fails after 15 s with SocketTimeoutException, which is an
			// IOException.
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			// Checked before reading, so an error status gives a message naming the status and the
			// path, such as "HTTP 500 from login".
			if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " from " + path);
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				// The whole body is buffered before decoding, so a multibyte character split
				// across two reads still decodes intact.
				for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
				return buf.toString("UTF-8");
			}
		} finally {
			c.disconnect();
		}
	}
}
