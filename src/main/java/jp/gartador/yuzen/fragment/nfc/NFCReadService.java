/*
 * Handles queued NFC-read work: it takes an NDEF message from the incoming intent's "message"
 * extra, parses it into records, joins each record's text into one string and sends that string as
 * a local broadcast. Control runs onHandleWork → readFromIntent → readNdefMessage → sendResult,
 * and the result always goes out, even when it is empty.
 */
package jp.gartador.yuzen.fragment.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import nfc.NfcMessageReader;
import nfc.NfcRecord;

public class NFCReadService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {

        if (intent != null) {
            // The work runs on a new thread and onHandleWork waits for it, so the service treats
            // the job as done only after reading ends.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readFromIntent(intent);
                }
            });
            reader.start();
            try {
                reader.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared, so the worker thread still
                // reports the interruption after onHandleWork returns.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void readNdefMessage(NdefMessage msgArray) {
        StringBuilder builder = new StringBuilder();
        // A missing or unparcelable message still produces a broadcast, with an empty string as
        // the result.
        if (msgArray != null) {
            List<NfcRecord> list = NfcMessageReader.parse(msgArray);
            for (int i = 0, count = list.size(); i < count; i++) {
                NfcRecord record = list.get(i);
                // Texts are joined with no separator: records "ab" and "cd" give "abcd".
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
