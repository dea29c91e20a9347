package jp.gartador.yuzen.fragment.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import nfc.NfcMessageReader;
import nfc.NfcRecord;

/**
 * Reads an NDEF message from the "message" extra, joins the text of all its records and broadcasts
 * the joined text locally under the "result" extra.
 */
public class NFCReadService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {

        if (intent != null) {
            // The work runs on a new thread, so onHandleWork returns before reading ends and the
            // service may treat the job as done while the thread still runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readFromIntent(intent);
                }
            }).start();
        }
    }

    public void readNdefMessage(NdefMessage msgArray) {
        StringBuilder builder = new StringBuilder();
        // A missing message still sends a broadcast, carrying an empty string, so a listener
        // always gets an answer.
        if (msgArray != null) {
            List<NfcRecord> list = NfcMessageReader.parse(msgArray);
            for (int i = 0, count = list.size(); i < count; i++) {
                NfcRecord record = list.get(i);
                builder.append(record.getText());
            }
        }
        sendResult(builder.toString());
    }

    public void readFromIntent(Intent intent) {
        NdefMessage msgArray = intent.getParcelableExtra("message");
        readNdefMessage(msgArray);
    }

    public void sendResult(String msg) {
        Intent intent = new Intent();
        intent.setAction("android.biz.action.FINISH_READ_NFC");
        intent.putExtra("result", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
