/*
 * Handles the external view model's uiState for the delete screen and chains it into the cancel
 * request. When that state reaches Empty, the collector hides the loading dialog and calls
 * requestCancel on viewModel. Loading and Error only drive the loading dialog and an alert.
 */
package jp.gartador.yuzen.fragment.user

import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.flow.FlowCollector

internal class UserAccountDeleteUiStateCollector(
    private val fragment: UserAccountDeleteFragment
) : FlowCollector<ApiResult> {
    override suspend fun emit(value: ApiResult) {
        when (value) {
            is ApiResult.Loading -> {
                fragment.rootActivity.showLoadingDialog(true)
            }
            is ApiResult.Error -> {
                fragment.rootActivity.showLoadingDialog(false)
                // The error text is shown as it is under an empty title; it must be a String or
                // the cast throws.
                CommonMethod.showCenteredAlert(
                    fragment.rootActivity,
                    "",
                    value.error as String,
                    fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)
                )
            }
            is ApiResult.Empty -> {
                fragment.rootActivity.showLoadingDialog(false)
                // The container app ID, the stored user ID and the opinion text are read at this
                // moment; no request is made if viewModel is null.
                fragment.viewModel?.requestCancel(
                    fragment.rootActivity.container_app_id,
                    RootActivityImpl.user_data.user_ID,
                    fragment.opinionText.text.toString(),
                )
            }
            else -> {
                fragment.rootActivity.showLoadingDialog(false)
            }
        }
    }
}
