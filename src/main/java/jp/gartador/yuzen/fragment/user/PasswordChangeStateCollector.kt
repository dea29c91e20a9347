/*
 * Reacts to each ApiResult emitted during a password change by driving the root activity's loading
 * dialog, navigation and error dialogs. emit hands every value to handleState. Loading shows the
 * loading dialog, and Empty and Error hide it. On Empty it either navigates to the change-complete
 * screen with a bundle of flags or calls the fragment's completion callback, depending on whether
 * a password change is in progress. On Error, the text "403" brings up an authentication dialog
 * whose OK pops the back stack, and any other error text is shown in a centered alert.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import jp.gartador.yuzen.R
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.flow.FlowCollector

class PasswordChangeStateCollector(private val fragment: UserAccountPasswordChangeFragment): FlowCollector<ApiResult> {
    override suspend fun emit(value: ApiResult) {
        //Stateの変化に応じて処理を行う
        handleState(value)
    }

    private fun handleState(state: ApiResult) {
        when (state) {
            is ApiResult.Loading -> {
                fragment.getRootActivity().showLoadingDialog(true)
            }

            is ApiResult.Empty -> {
                fragment.getRootActivity().showLoadingDialog(false)
                if (fragment.isChangingPassword()) {
                    // The two navigation flags are always opposite: an incomplete install hides
                    // the left navigation, and a complete one returns to settings.
                    Bundle().apply {
                        putBoolean(
                            "LEFT_NAVI_HIDE",
                            !fragment.getRootActivity().isInstallComplete()
                        )
                        putBoolean(
                            "BACK_SETTINGS",
                            fragment.getRootActivity().isInstallComplete()
                        )
                        putInt(
                            "COMPLETE_TYPE",
                            1
                        )
                        fragment.getNavigator().navigateTo(
                            fragment.getLogTag(),
                            "move_user_account_change_complete",
                            this
                        )
                    }
                } else {
                    fragment.onCompletePasswordChanged()
                }
            }

            is ApiResult.Error -> {
                fragment.getRootActivity().showLoadingDialog(false)
                val error = state.error as String
                if (error == "403") {
                    val title = fragment.getString(R.string.dialog_error_title)
                    val titleText = SpannableString(title)

                    // The span covers the whole title, from 0 to its length, so the title text is
                    // centered.
                    titleText.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        0, titleText.length, 0)

                    AlertDialog.Builder(fragment.getRootActivity())
                        .setTitle(titleText)
                        .setMessage(fragment.getString(R.string.error_login_authentication))
                        .setPositiveButton(fragment.getString(R.string.dialog_button_ok)) { _, _ ->
                            // OKボタンが押された時の処理
                            onDialogOk()
                        }
                        .show().apply {
                            // Turning cancelable off after showing leaves the OK button as the way
                            // to close the dialog.
                            setCancelable(false)
                        }
                } else {
                    CommonMethod.showCenteredAlert(fragment.getRootActivity(), "",
                        error, fragment.getString(R.string.dialog_button_ok))
                }
            }
            else -> {}
        }
    }
    
    /**
     * Pops the top entry from the root activity's fragment back stack, leaving the screen after
     * the authentication error.
     */
    private fun onDialogOk() {
        fragment.getRootActivity().supportFragmentManager.popBackStack()
    }
}
