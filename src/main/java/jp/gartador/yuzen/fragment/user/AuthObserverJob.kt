/*
 * Turns the authentication view model's result stream into actions on the authentication fragment.
 * When invoked, the job returns at once if the fragment's view model or its state flow is null,
 * and otherwise collects the flow with an AuthStateObserver. Each ApiResult shows or hides the
 * activity's loading dialog, and a success either navigates to the account-change-complete screen
 * or shows a resend notice.
 */
package jp.gartador.yuzen.fragment.user

import android.os.Bundle
import jp.gartador.yuzen.R
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// 認証observer
internal class AuthObserverJob(
    private val fragment: UserAccountAuthenticationFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = fragment.viewModel ?: return
        val state = viewModel.state ?: return
        // collect suspends here until the flow completes or the calling coroutine is cancelled,
        // handing each value to one AuthStateObserver.
        state.collect(AuthStateObserver(fragment))
    }

    private class AuthStateObserver(
        private val fragment: UserAccountAuthenticationFragment
    ) : FlowCollector<ApiResult> {
        override suspend fun emit(state: ApiResult) {
            handleState(state)
        }

        private fun handleState(state: ApiResult) {
            when (state) {
                is ApiResult.Loading -> {
                    fragment.rootActivity.showLoadingDialog(true)
                }
                is ApiResult.Success -> {
                    // The cast throws ClassCastException if a success carries no String. Only
                    // "activate" and "republish" lead to an action; any other string just hides
                    // the loading dialog.
                    val resultStr = state.data as String
                    if (resultStr == "activate") {
                        // 認証に成功したらアカウント変更完了画面へ
                        val bundle = Bundle()
                        // The two flags are always opposite: before installation completes
                        // LEFT_NAVI_HIDE is true and BACK_SETTINGS false, and afterwards the
                        // reverse.
                        bundle.putBoolean(
                            "LEFT_NAVI_HIDE",
                            !fragment.rootActivity.isInstallComplete
                        )
                        bundle.putBoolean(
                            "BACK_SETTINGS",
                            fragment.rootActivity.isInstallComplete
                        )
                        bundle.putInt(
                            "COMPLETE_TYPE",
                            0
                        )
                        fragment.listener.navigateTo(
                            fragment.screenName,
                            "move_user_account_change_complete",
                            bundle
                        )
                    } else if (resultStr == "republish") {
                        // 認証コードを新しく再発行した
                        CommonMethod.showCenteredAlert(
                            fragment.rootActivity,
                            fragment.getString(R.string.dialog_confirm_title),
                            fragment.getString(R.string.authentication_code_resend_message_text),
                            fragment.getString(R.string.dialog_button_ok)
                        )
                    }
                    fragment.rootActivity.showLoadingDialog(false)
                }
                is ApiResult.Error -> {
                    // Errors hide the loader before the alert, which has an empty title; states
                    // matched by else change nothing, so the dialog stays as it was.
                    fragment.rootActivity.showLoadingDialog(false)

                    CommonMethod.showCenteredAlert(
                        fragment.rootActivity,
                        "",
                        state.error,
                        fragment.getString(R.string.dialog_button_ok)
                    )
                }
                else -> {}
            }
        }
    }
}
