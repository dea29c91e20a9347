/*
 * Turns each ApiResult from the delete fragment's view model state into UI: a loading dialog while
 * pending, an alert on error, and the deleted screen on Empty. observeDeleteState passes a new
 * collector to collect, so emit runs once per emitted value. Every branch except Loading hides the
 * loading dialog.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.flow.FlowCollector

internal class UserAccountDeleteStateCollector(
    private val fragment: UserAccountDeleteFragment
) : FlowCollector<ApiResult> {
    override suspend fun emit(value: ApiResult) {
        when (value) {
            is ApiResult.Loading -> {
                fragment.rootActivity.showLoadingDialog(true)
            }
            is ApiResult.Error -> {
                fragment.rootActivity.showLoadingDialog(false)
                // The error must be a String; any other type makes this cast throw.
                val message = value.error as String
                // An error of "403" gets its own non-cancelable dialog whose OK button pops the back stack of
                // the fragment manager; other messages get a plain centered alert.
                if (message == "403") {
                    val title =
                        fragment.getString(jp.gartador.yuzen.R.string.dialog_error_title)
                    val spannableTitle = SpannableString(title)
                    val alignmentSpan =
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                    // The span runs from 0 to the title's length, so a five-letter title is
                    // centered over 0..5.
                    spannableTitle.setSpan(
                        alignmentSpan,
                        0,
                        spannableTitle.length,
                        0,
                    )
                    // setCancelable(false) is applied to the dialog after it is shown, so only OK
                    // closes it, and OK also pops the back stack.
                    AlertDialog.Builder(fragment.rootActivity)
                        .setTitle(spannableTitle)
                        .setMessage(fragment.getString(jp.gartador.yuzen.R.string.error_login_authentication))
                        .setPositiveButton(fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)) { _, _ ->
                            fragment.rootActivity.supportFragmentManager.popBackStack()
                        }
                        .show()
                        .setCancelable(false)
                } else {
                    CommonMethod.showCenteredAlert(
                        fragment.rootActivity,
                        "",
                        message,
                        fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)
                    )
                }
            }
            is ApiResult.Empty -> {
                // Empty marks a finished deletion; the deleted screen is shown before the loading
                // dialog is hidden.
                fragment.showDeletedScreen()
                fragment.rootActivity.showLoadingDialog(false)
            }
            else -> {
                // Any other result, such as Success, only hides the loading dialog.
                fragment.rootActivity.showLoadingDialog(false)
            }
        }
    }
}
