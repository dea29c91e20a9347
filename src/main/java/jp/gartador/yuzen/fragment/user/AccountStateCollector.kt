/*
 * Collects ApiResult values and turns each one into UI changes on a UserAccountFragment: showing
 * or hiding the loading dialog, rebuilding the row list, or raising an alert. It reaches into the
 * fragment's internal rootActivity, userLogin and buildItemList, so it only works while the
 * fragment is attached and its list has been set up.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import jp.gartador.yuzen.R
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.flow.FlowCollector

class AccountStateCollector<T: ApiResult>(private val fragment: UserAccountFragment): FlowCollector<T> {

    /**
     * Hands each emitted value to emitState, which branches on its concrete ApiResult type.
     */
    override suspend fun emit(value: T) {
        emitState(value)
    }

    private suspend fun emitState(value: ApiResult) {
        // Results other than Loading, Empty and Error fall through to the empty branch and leave
        // the UI unchanged.
        when (value) {
            is ApiResult.Loading -> fragment.rootActivity.showLoadingDialog(true)
            is ApiResult.Empty -> {
                // The rows are rebuilt as for a signed-out user before the loading dialog is
                // hidden.
                fragment.userLogin = false
                fragment.buildItemList()
                fragment.rootActivity.showLoadingDialog(false)
            }
            is ApiResult.Error -> {
                fragment.rootActivity.showLoadingDialog(false)
                // The error is read as a String. The value "403" selects the authentication dialog
                // below, and any other text becomes the message of a centred alert with an empty
                // title.
                val error = value.error as String
                if (error == "403") {
                    val alertTitle = fragment.getString(R.string.dialog_error_title)
                    val spannableString = SpannableString(alertTitle)
                    spannableString.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length, 0)
                    val dialog = AlertDialog.Builder(fragment.rootActivity)
                        .setTitle(spannableString)
                        .setMessage(fragment.getString(R.string.error_login_authentication))
                        .setPositiveButton(fragment.getString(R.string.dialog_button_ok)) {
                                // Pressing OK pops the activity's back stack and leaves this
                                // screen.
                                _, _ -> fragment.rootActivity.supportFragmentManager.popBackStack()
                        }
                        .show()
                    // With cancel turned off, back presses and outside taps do not close the
                    // dialog, so OK is the only way out.
                    dialog.setCancelable(false)
                } else {
                    CommonMethod.showCenteredAlert(fragment.rootActivity, "", error, fragment.getString(
                        R.string.dialog_button_ok))
                }
            }
            else -> {}
        }
    }
}
