/*
 * Reader mode runs from onResume to onPause: onResume registers the local result receiver and
 * enables reader mode, and onPause undoes both. A discovered tag's cached NDEF message is queued
 * to NFCReadService. The broadcast that comes back closes the dialog before the text reaches the
 * listener. Without an adapter, or with NFC turned off, the listener is told instead, and neither
 * the receiver nor reader mode is set up.
 */
package nfc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.fragment.nfc.NFCReadService;

/**
 * "Touch the NFC tag" dialog of the stamp card. While it shows, the reader mode is on; a tag's NDEF
 * message goes to NFCReadService, whose text result is handed to the listener.
 */
public class NfcDialogFragment extends DialogFragment implements NfcAdapter.ReaderCallback {
    /**
     * JobIntentService expects one job id for every enqueue to the same service class, so this
     * value stays constant.
     */
    public static final int READ_JOB_ID = 4952;

    public interface NfcListener {
        void onQrCodeRead(String text);

        void showNfcNotSupported();

        void showNfcSettingsDialog();
    }

    private NfcListener listener;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            // The dialog is dismissed before the listener runs; result is null when the broadcast
            // has no "result" extra.
            dismiss();
            if (listener != null) {
                listener.onQrCodeRead(result);
            }
        }
    };

    /**
     * The listener lives only in a field, not in the arguments bundle, so a fragment the system
     * recreates has none; every use checks for null.
     */
    public static NfcDialogFragment newInstance(NfcListener listener) {
        NfcDialogFragment fragment = new NfcDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    public void showWithTransaction(FragmentTransaction ft) {
        show(ft, "NFCDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.nfc_dialog_title)
                .setMessage(R.string.nfc_dialog_message)
                .setNegativeButton(R.string.nfc_dialog_cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(requireContext());
        if (adapter == null) {
            if (listener != null) {
                listener.showNfcNotSupported();
            }
            // Returning here leaves the receiver unregistered, so no result can arrive while NFC
            // is unavailable.
            return;
        }
        if (!adapter.isEnabled()) {
            if (listener != null) {
                listener.showNfcSettingsDialog();
            }
            return;
        }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(resultReceiver,
                new IntentFilter("android.biz.action.FINISH_READ_NFC"));
        // These flags make the platform poll for NFC-A, B, F and V tags, and the callback is tied
        // to the current, foreground activity.
        adapter.enableReaderMode(requireActivity(), this, NfcAdapter.FLAG_READER_NFC_A
                | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(requireContext());
        // Reader mode is disabled only while the adapter is on; LocalBroadcastManager ignores
        // unregistering a receiver that onResume never registered.
        if (adapter != null && adapter.isEnabled()) {
            adapter.disableReaderMode(requireActivity());
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Runs off the main thread; a tag without NDEF support, or a fragment no longer attached,
        // is ignored.
        Ndef ndef = Ndef.get(tag);
        Context context = getContext();
        if (ndef == null || context == null) {
            return;
        }
        // The message read at discovery is used, so no tag I/O happens here; it may be null for an
        // empty tag and is queued as is.
        NdefMessage message = ndef.getCachedNdefMessage();
        Intent work = new Intent();
        work.putExtra("message", message);
        JobIntentService.enqueueWork(context, NFCReadService.class, READ_JOB_ID, work);
    }
}
