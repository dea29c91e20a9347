/*
 * Extends the SDK's stamp view and turns its onStamp and onError callbacks into StampCallback
 * results for the stamp screen. initNecStamp must run first, because it stores the callback and
 * checks the session's stamp code. Until then, and while stamping is disabled, presses are
 * ignored. Once a callback exists, errors are always passed on, with the SDK's key as the message
 * code.
 */
package jp.gartador.yuzen.fragment.necstamp;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.nortadex.echosdk.StampBaseView;

import org.apache.http.NameValuePair;

import java.util.ArrayList;

/**
 * The stamp card's area for the NEC (Echoss) stamp device: a press of the device on the screen is
 * read by the Echoss layout and handed to the stamp screen's callback.
 */
public class NECStampView extends StampBaseView {

    /** The answers of the stamp view to its screen. */
    public interface StampCallback {
        /** Whether the stamp view could be readied for the app's stamp code. */
        void onCustomerNoResult(boolean ok);

        /** A press of the stamp device: its message code ("0000" read) and whether it gives a stamp. */
        void onStampResult(String messageCode, boolean hasNewStamps);
    }

    private StampCallback callback;
    /**
     * False by default, so presses are dropped until setStampEnabled(true).
     */
    private boolean stampEnabled = false;

    public NECStampView(Context context) {
        super(context);
    }

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStampEnabled(boolean enabled) {
        stampEnabled = enabled;
        // Keeps the base view's stamp input in step with the local flag that onStamp checks.
        setInputStamp(enabled);
    }

    /** Readies the view for the app's stamp code; false when the app has none. */
    public boolean initNecStamp(Activity activity, StampCallback callback) {
        this.callback = callback;
        // A null or empty code counts as no code.
        String code = jp.gartador.yuzen.RootActivityImpl.appSession.getNecCode();
        boolean ok = code != null && !code.isEmpty();
        // The callback hears the same result that the method returns, before it returns.
        callback.onCustomerNoResult(ok);
        return ok;
    }

    @Override
    public void onStamp(ArrayList<NameValuePair> encryptedFormData) {
        if (!stampEnabled || callback == null) {
            return;
        }
        // the device's touch pattern was read: "0000", with a stamp when the pattern carries data
        callback.onStampResult("0000", encryptedFormData != null && !encryptedFormData.isEmpty());
        // the press is handed on: the stamping effect closes (after a second at least)
        stopStampingEffect(null);
    }

    @Override
    public void onError(String key, String message) {
        if (callback != null) {
            // Passed on even while stamping is disabled, always with no new stamps.
            callback.onStampResult(key, false);
        }
    }
}
