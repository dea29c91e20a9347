/*
 * Connects the sign-up fragment to its view model's results. observeState collects the view
 * model's state with UserAccountRegistrationStateCollector. For each result, the collector drives
 * the loading dialog and then navigates or shows an alert.
 */
package jp.gartador.yuzen.fragment.user

import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspends while the sign-up state is collected; returns at once when the view model is null.
 */
internal suspend fun observeState(fragment: UserAccountRegistrationFragment) {
    // collect keeps suspending until the flow completes or the calling coroutine is cancelled.
    fragment.viewModel?.state?.collect(UserAccountRegistrationStateCollector(fragment))
}

/**
 * Handles the sign-up results: once the account is made (Empty), the code that the server sent by
 * e-mail is asked for on the authentication screen; errors are shown as they come.
 */
internal class UserAccountRegistrationStateCollector(
    private val fragment: UserAccountRegistrationFragment
) : FlowCollector<ApiResult> {
    override suspend fun emit(value: ApiResult) {
        when (value) {
            is ApiResult.Loading -> fragment.rootActivity.showLoadingDialog(true)
            is ApiResult.Empty -> {
                fragment.rootActivity.showLoadingDialog(false)
                // Empty means success here, and it moves on to the authentication screen with no
                // arguments.
                fragment.navigator.navigateTo(fragment.logTag, "move_user_account_authentication", null)
            }
            is ApiResult.Error -> {
                fragment.rootActivity.showLoadingDialog(false)
                // The alert has an empty title and shows the error text from the result as its
                // message.
                CommonMethod.showCenteredAlert(
                    fragment.rootActivity,
                    "",
                    value.error,
                    fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)
                )
            }
            else -> {}
        }
    }
}
