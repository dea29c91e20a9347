/*
 * Holds one process-wide starting flag in a single instance, with the read and the write
 * synchronized so each thread sees the latest value.
 */
package jp.co.ralnolor.NttO2oSdk;

/**
 * 自動接続Service(AutoWiFiService)の起動状態
 */
class AccountState {

	private static final AccountState instance = new AccountState();

	private boolean starting = false;

	static AccountState getInstance() {
		return instance;
	}

	synchronized boolean isStarting() {
		return starting;
	}

	synchronized void setStarting(boolean starting) {
		this.starting = starting;
	}
}
