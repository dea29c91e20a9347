/*
 * Handles the Boolean outcome of a signup step for UserAccountRegisterViewModel. On success it
 * clears the selected ids and copies the user id, transfer code and token from
 * RootActivityImpl.userInfo into AppPreferences under appId. It then asks the view model to
 * register the device token and to start the temporary signup. On failure it publishes an error on
 * the view model's stateFlow.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import app.util.AppPreferences

internal class RegisterSignupCallback(
    private val viewModel: UserAccountRegisterViewModel,
    private val appId: String,
    private val pushDeviceIdFcm: String,
    private val email: String,
    private val password: String,
    private val gender: String,
    private val zipCode: String,
    private val birthday: String,
    private val appVersion: String,
    private val deviceType: String,
    private val deviceId: String
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            viewModel.rootActivity.omiseViewModel.clearSelectedIds()
            val pushUserId = RootActivityImpl.userInfo.getUserId()
            AppPreferences.getInstance(viewModel.rootActivity).setUserId(appId, RootActivityImpl.userInfo.getUserId())
            AppPreferences.getInstance(viewModel.rootActivity).setTransperCode(
                appId, RootActivityImpl.userInfo.getTransperCode()
            )
            AppPreferences.getInstance(viewModel.rootActivity).setAppToken(
                appId, RootActivityImpl.userInfo.getToken()
            )
            // Device-token registration runs only when a non-blank FCM value is already stored in
            // preferences, while the temporary signup request below runs in both cases.
            val deviceFcm = AppPreferences.getInstance(viewModel.rootActivity).getDeviceFcm()
            if (!deviceFcm.isNullOrBlank()) {
                viewModel.registerDeviceToken(
                    appId, pushUserId, pushDeviceIdFcm
                )
            }
            viewModel.requestTemporarySignup(
                appId, pushUserId, email, password, gender, zipCode, birthday,
                appVersion, deviceType, deviceId, pushDeviceIdFcm
            )
        } else {
            // The failure path writes no preferences and sends no requests.
            viewModel.stateFlow.value = ApiResult.Error(
                viewModel.rootActivity.getString(R.string.error_register_signup)
            )
        }
    }
}
