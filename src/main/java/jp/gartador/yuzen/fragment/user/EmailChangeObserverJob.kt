/*
 * Drives the email-change fragment from its view model's UI state flow. When invoked in a
 * coroutine, the job returns early if the fragment's view model or its uiState is null, and
 * otherwise collects the flow with an EmailChangeStateObserver. Loading shows the activity's
 * loading dialog. Empty means the request went through: the dialog is hidden and the app navigates
 * to the authentication screen with the entered address. Error hides the dialog and shows either a
 * blocking 403 dialog that pops the back stack or a plain alert.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Email変更observer
internal class EmailChangeObserverJob(
    private val fragment: UserAccountEmailChangeFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = fragment.mViewModel ?: return
        val uiState = viewModel.uiState ?: return
        uiState.collect(EmailChangeStateObserver(fragment))
    }

    private class EmailChangeStateObserver(
        private val fragment: UserAccountEmailChangeFragment
    ) : FlowCollector<ApiResult> {
        override suspend fun emit(state: ApiResult) {
            handleState(state)
        }

        private fun handleState(state: ApiResult) {
            when (state) {
                is ApiResult.Loading -> {
                    fragment.rootActivity.showLoadingDialog(true)
                }
                is ApiResult.Empty -> {
                    fragment.rootActivity.showLoadingDialog(false)

                    // NEW_EMAIL is read from the text field when Empty arrives, so it holds the
                    // field's text at that moment rather than at submission.
                    val bundle = Bundle()
                    bundle.putBoolean(
                        "FROM_EMAIL_CHANGE",
                        true
                    )
                    bundle.putString(
                        "NEW_EMAIL",
                        fragment.emailText.text.toString()
                    )
                    fragment.listener.navigateTo(
                        fragment.screenName,
                        "move_user_account_authentication",
                        bundle
                    )
                }
                is ApiResult.Error -> {
                    fragment.rootActivity.showLoadingDialog(false)

                    // The cast throws ClassCastException if error is not a String. Only the exact
                    // string "403" gets the blocking dialog; any other text is shown verbatim in
                    // an alert with an empty title.
                    val errorMsg = state.error as String
                    if (errorMsg == "403") {
                        val title = fragment.getString(R.string.dialog_error_title)
                        // The span runs from 0 to the title's length, so the whole title is
                        // centred.
                        val spannableString = SpannableString(title)
                        spannableString.setSpan(
                            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            spannableString.length,
                            0
                        )
                        val builder = AlertDialog.Builder(fragment.rootActivity)
                            .setTitle(spannableString)
                            .setMessage(fragment.getString(R.string.error_login_authentication))
                            .setPositiveButton(
                                fragment.getString(R.string.dialog_button_ok)
                            ) { _, _ ->
                                fragment.rootActivity.supportFragmentManager.popBackStack()
                            }
                        val dialog = builder.show()
                        // Made non-cancelable after show, so the back key cannot dismiss it and
                        // OK, which pops the back stack, is the way out.
                        dialog.setCancelable(false)
                    } else {
                        CommonMethod.showCenteredAlert(
                            fragment.rootActivity,
                            "",
                            errorMsg,
                            fragment.getString(R.string.dialog_button_ok)
                        )
                    }
                }
                else -> {}
            }

        }
    }
}
