/*
 * Shows a plain alert with a title, a message and a close button; as a DialogFragment the dialog
 * is kept across configuration changes, and newInstance gives the argument-free fragment that the
 * caller shows.
 */
package app.fenledex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartador.yuzen.R;

/**
 * The popup of the Fenledex log-in that tells where the member number is printed (written from
 * LoginFenledexFragment, its only caller).
 */
public class LoginPopupFragment extends DialogFragment {

    public static LoginPopupFragment newInstance() {
        return new LoginPopupFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login_member_id_title)
                .setMessage(R.string.login_popup_member_id)
                .setPositiveButton(R.string.dialog_button_close, null)
                .create();
    }
}
