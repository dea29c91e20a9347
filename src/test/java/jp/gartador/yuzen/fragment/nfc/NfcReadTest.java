/*
 * Tests the NFC stamp path. NfcDialogFragment, shown with a listener, checks the adapter and
 * reports a missing or disabled one to that listener. A discovered tag schedules the job
 * READ_JOB_ID. NFCReadService reads the NDEF message from an intent and answers with a local
 * broadcast whose "result" extra ends up in onQrCodeRead. The tests drive the two halves apart:
 * the tag dispatch only up to the pending job, then the service directly with the same message.
 * ShadowNfcAdapter's hardware flag is static, so each test sets it before it builds its activity.
 */
package jp.gartador.yuzen.fragment.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

import nfc.NfcDialogFragment;

/** NFC stamp: a tag's text records reach the stamp screen's listener through NFCReadService. */
@RunWith(RobolectricTestRunner.class)
public class NfcReadTest {

    /**
     * Records each callback as a string, in order, so a single assertEquals checks both which
     * callbacks came and how many times.
     */
    static class Listener implements NfcDialogFragment.NfcListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onQrCodeRead(String text) { calls.add("read:" + text); }

        @Override
        public void showNfcNotSupported() { calls.add("not supported"); }

        @Override
        public void showNfcSettingsDialog() { calls.add("settings"); }
    }

    /**
     * Two text records with a URI record between them. The expected result "1001." + "5" =
     * "1001.5" shows that the text records are joined in order, the URI record is left out and the
     * language codes are not part of the text.
     */
    static NdefMessage stampTag() {
        return new NdefMessage(new NdefRecord[] {
                NdefRecord.createTextRecord("en", "1001."),
                NdefRecord.createUri("https://localhost/ignored"),
                NdefRecord.createTextRecord("ja", "5")});
    }

    /**
     * The returned list is filled later by the receiver. It must be registered before the service
     * runs, or the broadcast is missed.
     */
    private static List<String> results(Context context) {
        final List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter("android.biz.action.FINISH_READ_NFC"));
        return got;
    }

    @Test
    public void tagTextReachesTheStampScreen() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the static hardware flag and the package feature are set before the activity and
        // the adapter are obtained.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        Listener listener = new Listener();
        NfcDialogFragment dialog = NfcDialogFragment.newInstance(listener);
        dialog.showWithTransaction(activity.getSupportFragmentManager().beginTransaction());
        // Idling adds the dialog fragment and runs its start-up adapter check before the tag is
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle();

        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", stampTag());
        // The NDEF message goes into the tag's tech extras under "ndefmsg", with one Bundle for
        // each entry of the tech list.
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {ndef}, 0, 0L, null);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        // The dispatch only schedules the read; the test checks that the job is pending and does
        // not run it.
        assertNotNull(jobs.getPendingJob(NfcDialogFragment.READ_JOB_ID));

        // The job runs the service on the message of the tag.
        NFCReadService service = Robolectric.buildService(NFCReadService.class).create().get();
        // readFromIntent is called directly, with the message under the "message" extra.
        service.readFromIntent(new Intent().putExtra("message", stampTag()));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one read arrives, carrying the joined text, and the dialog is no longer added
        // after the result.
        assertEquals(List.of("read:1001.5"), listener.calls);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void noMessageStillAnswersWithEmptyText() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> got = results(app);
        NFCReadService service = Robolectric.buildService(NFCReadService.class).create().get();

        // An intent with no "message" extra still produces an answer.
        service.readFromIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // One broadcast arrives with "" as its result, not null; a null entry would not equal
        // List.of("").
        assertEquals(List.of(""), got);
    }

    @Test
    public void disabledOrMissingNfcIsReportedToTheScreen() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        Listener listener = new Listener();
        NfcDialogFragment.newInstance(listener).showWithTransaction(activity.getSupportFragmentManager().beginTransaction());
        shadowOf(Looper.getMainLooper()).idle();
        // The hardware exists but is disabled, so the listener gets only the settings call.
        assertEquals(List.of("settings"), listener.calls);

        ShadowNfcAdapter.setNfcHardwareExists(false);
        // A new activity is built after the flag is cleared, so its adapter lookup sees no NFC
        // hardware.
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Listener second = new Listener();
        NfcDialogFragment.newInstance(second).showWithTransaction(other.getSupportFragmentManager().beginTransaction());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("not supported"), second.calls);
    }
}
