/*
 * Holds one process-wide loggingIn flag in a single shared instance, and sets it under that
 * instance's lock.
 */
package jp.co.ralnolor.NttO2oSdk;

/**
 * 光ステーションへのログイン中の状態
 */
class HikariLoginState {

	private static final HikariLoginState instance = new HikariLoginState();

	private boolean loggingIn = false;

	static HikariLoginState getInstance() {
		return instance;
	}

	synchronized void setLoggingIn(boolean loggingIn) {
		this.loggingIn = loggingIn;
	}
}
