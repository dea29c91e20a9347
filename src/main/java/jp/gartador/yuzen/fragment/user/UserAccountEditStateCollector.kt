/*
 * Renders the edit-profile view model's uiState: a loading dialog during requests, a Success
 * handled by its string tag, and error alerts. A "get_profile" Success fills the form from the
 * view model, and an "update_profile" Success confirms the update. Unlike the delete collectors,
 * the else branch does nothing, so a state other than Loading, Success or Error leaves the loading
 * dialog as it is.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.flow.FlowCollector

internal class UserAccountEditStateCollector(
    private val fragment: UserAccountEditFragment
) : FlowCollector<ApiResult> {
    override suspend fun emit(value: ApiResult) {
        when (value) {
            is ApiResult.Loading -> {
                fragment.rootActivity.showLoadingDialog(true)
            }
            is ApiResult.Success -> {
                // Success data must be a String tag. For any other tag, no branch runs and the
                // loading dialog is not hidden here.
                when (value.data as String) {
                    "get_profile" -> {
                        // The form is filled before the loading dialog is hidden.
                        fragment.fillFromViewModel()
                        fragment.rootActivity.showLoadingDialog(false)
                    }
                    "update_profile" -> {
                        fragment.rootActivity.showLoadingDialog(false)
                        CommonMethod.showCenteredAlert(
                            fragment.rootActivity,
                            "",
                            fragment.getString(jp.gartador.yuzen.R.string.change_customer_update_success_text),
                            fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)
                        )
                    }
                }
            }
            is ApiResult.Error -> {
                fragment.rootActivity.showLoadingDialog(false)
                // The error must be a String or this cast throws.
                val message = value.error as String
                // An error of "403" is shown as an authentication error, and OK pops the back stack of the
                // fragment manager.
                if (message == "403") {
                    val title =
                        fragment.getString(jp.gartador.yuzen.R.string.dialog_error_title)
                    val spannableTitle = SpannableString(title)
                    val alignmentSpan =
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                    // The span covers the title from 0 to its length, so the whole title is
                    // centered.
                    spannableTitle.setSpan(
                        alignmentSpan,
                        0,
                        spannableTitle.length,
                        0,
                    )
                    val dialog = AlertDialog.Builder(fragment.rootActivity)
                        .setTitle(spannableTitle)
                        .setMessage(fragment.getString(jp.gartador.yuzen.R.string.error_login_authentication))
                        .setPositiveButton(fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)) { _, _ ->
                            fragment.rootActivity.supportFragmentManager.popBackStack()
                        }
                        .show()
                    // The dialog is made non-cancelable after it is shown, so only OK closes it,
                    // and OK also pops the back stack.
                    dialog.setCancelable(false)
                } else {
                    // Other errors show the raw message under the error title, where the delete
                    // screen uses an empty title.
                    CommonMethod.showCenteredAlert(
                        fragment.rootActivity,
                        fragment.getString(jp.gartador.yuzen.R.string.dialog_error_title),
                        message,
                        fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)
                    )
                }
            }
            else -> {
            }
        }
    }
}
