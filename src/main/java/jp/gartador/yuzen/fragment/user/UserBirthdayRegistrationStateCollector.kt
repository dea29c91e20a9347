/*
 * Reacts to the birthday-registration view model's state. Loading shows the loading dialog,
 * Success refreshes the view for two known tags, and Error picks a dialog by its error tag. Every
 * Success and Error hides the loading dialog; other states do nothing.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.flow.FlowCollector

internal class UserBirthdayRegistrationStateCollector(
    private val fragment: UserBirthdayRegistrationFragment
) : FlowCollector<ApiResult> {
    override suspend fun emit(value: ApiResult) {
        when (value) {
            is ApiResult.Loading -> {
                fragment.rootActivity.showLoadingDialog(true)
            }
            is ApiResult.Success -> {
                // Only "got_birthday_coupon" and "succeeded_register_user_birthday" refresh the
                // view; any other String tag only hides the loading dialog. The data must be a
                // String.
                val data = value.data as String
                if (data == "got_birthday_coupon" || data == "succeeded_register_user_birthday") {
                    fragment.updateViewState()
                }
                fragment.rootActivity.showLoadingDialog(false)
            }
            is ApiResult.Error -> {
                fragment.rootActivity.showLoadingDialog(false)
                // value.error is compared without a cast; an error other than the two tags shows
                // no dialog.
                when (value.error) {
                    "not_found_birthday_coupon" -> {
                        // With no coupon found, OK pops the fragment back stack.
                        val dialog =
                            AlertDialog.Builder(fragment.rootActivity)
                                .setTitle(fragment.getString(jp.gartador.yuzen.R.string.dialog_error_title))
                                .setMessage(fragment.getString(jp.gartador.yuzen.R.string.error_not_found_birthday_coupon))
                                .setPositiveButton(fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)) { _, _ ->
                                    fragment.rootActivity.supportFragmentManager.popBackStack()
                                }
                                .show()
                        // Non-cancelable, so the dialog can only be closed through OK and its
                        // back-stack pop.
                        dialog.setCancelable(false)
                    }
                    "failed_register_user_birthday" -> {
                        // Here OK only closes the dialog, and the fragment stays in place.
                        val dialog =
                            AlertDialog.Builder(fragment.rootActivity)
                                .setTitle(fragment.getString(jp.gartador.yuzen.R.string.dialog_error_title))
                                .setMessage(fragment.getString(jp.gartador.yuzen.R.string.error_failed_register_user_birthday))
                                .setPositiveButton(fragment.getString(jp.gartador.yuzen.R.string.dialog_button_ok)) { _, _ ->
                                }
                                .show()
                        dialog.setCancelable(false)
                    }
                }
            }
            else -> {
            }
        }
    }
}
