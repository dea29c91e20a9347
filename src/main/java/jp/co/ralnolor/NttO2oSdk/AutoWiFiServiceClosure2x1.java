package jp.co.ralnolor.NttO2oSdk;

// ログ送信タスク
class AutoWiFiServiceClosure2x1 implements Runnable
{
    /**
     * Only the service context is used, to reach the log sender.
     */
    private final AutoWiFiService owner;
    
    /** コンストラクタ */
    AutoWiFiServiceClosure2x1(AutoWiFiService r) {
        this.owner = r;
    }

    @Override
    public void run() {
        // Starts the log sender's timer on the shared instance for the application context.
        log_LogSender.getInstance(owner.getApplicationContext()).startTimer();
    }
}
