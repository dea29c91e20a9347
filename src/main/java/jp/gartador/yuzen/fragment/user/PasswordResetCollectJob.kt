/*
 * Collects the password-reset view model's effect states and turns each one into UI on the hosting
 * fragment's activity. Loading shows the loading dialog. Empty navigates to the completion screen
 * and hides the dialog. Error hides the dialog and then shows either an authentication dialog or
 * the shared alert, and every other state is ignored. Because the class is a suspend function
 * type, it is started by calling an instance with a coroutine scope.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import jp.gartador.yuzen.R
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.CoroutineScope

//========================================================================
// パスワード再設定結果用
//========================================================================
internal class PasswordResetCollectJob(
    private val fragment: UserAccountPasswordResetFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Because of the safe calls, a null viewModel or effectState means nothing is collected
        // and invoke returns at once; otherwise each emitted state is handled in turn inside
        // collect.
        fragment.viewModel?.effectState?.collect { state ->
            when (state) {

                is ApiResult.Empty -> {
                    //ロード中画面非表示
                    fragment.navigateToComplete()
                    // Empty is handled as success: navigation runs first and the loading dialog is
                    // hidden after it.
                    fragment.rootActivity.showLoadingDialog(false)
                }
                is ApiResult.Loading -> {
                    //ロード中画面表示
                    fragment.rootActivity.showLoadingDialog(true)
                }
                is ApiResult.Error -> {
                    //ロード中画面非表示
                    fragment.rootActivity.showLoadingDialog(false)

                    // The error payload must be a String here; any other type makes this cast
                    // throw, which ends the collection.
                    val error = state.error as String
                    // A "403" error gets its own dialog whose OK button pops the back stack of the fragment
                    // manager; every other error shows its text in the shared centered alert.
                    if (error == "403")
                    {
                        // タイトル
                        val title = fragment.getString(R.string.dialog_error_title)
                        val ss = SpannableString(title)
                        // タイトルの文字列を中央寄せに
                        ss.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ss.length, 0)
                        // The dialog is built on rootActivity, and its OK handler pops the
                        // activity's supportFragmentManager rather than the fragment's own
                        // manager.
                        val builder = AlertDialog.Builder(fragment.rootActivity)
                            .setTitle(ss)
                            .setMessage(fragment.getString(R.string.error_login_authentication))
                            .setPositiveButton(fragment.getString(R.string.dialog_button_ok)
                            ) { dialogInterface, i ->
                                fragment.rootActivity.supportFragmentManager.popBackStack()
                            }
                        // Made non-cancelable after show, so only OK closes it and the back stack is always popped.
                        val dialog =builder.show()
                        // 戻るキーでダイアログを消させない
                        dialog.setCancelable(false)
                    }
                    else {
                        // 異常処理（共通エラーダイアログでユーザーに通知）
                        CommonMethod.showCenteredAlert(
                            fragment.rootActivity,
                            "",
                            error,
                            fragment.getString(R.string.dialog_button_ok)
                        )
                    }
                }
                else -> {}
            }
        }
    }

}
