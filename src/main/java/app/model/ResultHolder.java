package app.model;

import android.os.Bundle;

/**
 * ResultHolderクラス
 *
 */
public class ResultHolder {
	private int requestCode = 0;
	private int resultCode = 0;
	private String message = "";
	private Bundle extras = null;

	/**
	 * extrasを返します。
	 *
	 * @return extras
	 */
	public Bundle getExtras() {
		return extras;
	}

	/**
	 * requestCodeを返します。
	 *
	 * @return requestCode
	 */
	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * resultCodeを返します。
	 *
	 * @return resultCode
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * messageを返します。
	 *
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * extrasをセットします。
	 *
	 * @param extras
	 */
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	/**
	 * requestCodeをセットします。
	 *
	 * @param requestCode
	 */
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	/**
	 * resultCodeをセットします。
	 *
	 * @param resultCode
	 */
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * messageをセットします。
	 *
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

}
