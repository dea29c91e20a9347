/*
 * Turns each ApiResult from the user-info edit view model into UI on the edit fragment's host
 * activity. Loading shows the progress dialog. Error hides it and shows either a non-cancelable
 * re-login dialog or a generic alert. Success carries the name of the finished API as a String and
 * either restores the question answers, confirms an update, or only hides the progress.
 */
package jp.gartador.yuzen.fragment.user

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan

import jp.gartador.yuzen.R
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult

import kotlinx.coroutines.flow.FlowCollector

class UserInfoStateCollector(
    private val fragment: UserInfoEditFragment
) : FlowCollector<ApiResult> {

    /**
     * handleUiEvent does not suspend, so each emission is fully handled on the collecting
     * coroutine before the next one, and dialogs open in emission order.
     */
    override suspend fun emit(value: ApiResult) {
        handleUiEvent(value)
    }

    private fun handleUiEvent(event: ApiResult) {
        // Result kinds other than Loading, Error and Success fall into the empty else branch and
        // change nothing.
        when (event) {
            is ApiResult.Loading -> {
                // プログレス表示
                fragment.rootActivity.showLoadingDialog(true)
            }
            is ApiResult.Error -> {
                // The progress dialog is closed before either error dialog opens.
                val rootActivity = fragment.rootActivity
                // プログレス非表示
                rootActivity.showLoadingDialog(false)

                // The error payload is used as text: exactly "403" selects the re-login dialog,
                // and any other string becomes the message of a generic centred error alert.
                val strError = event.error as String
                if (strError == "403") {
                    val spannableTitle = SpannableString(fragment.getString(R.string.dialog_error_title))
                    // The span runs from index 0 to the full length, so the whole title is
                    // centred, and 0 is passed as the span flags.
                    spannableTitle.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        0,
                        spannableTitle.length,
                        0
                    )

                    // The 403 dialog is made non-cancelable so that the user can only leave
                    // through OK, which pops the activity's back stack.
                    AlertDialog.Builder(fragment.rootActivity)
                        // タイトル
                        .setTitle(spannableTitle)
                        // メッセージ
                        .setMessage(fragment.getString(R.string.error_login_authentication))
                        // OKボタン
                        .setPositiveButton(
                            // ラベル
                            fragment.getString(R.string.dialog_button_ok),
                            // タップ処理
                            DialogInterface.OnClickListener { dialog, which ->
                                // ログイン画面に戻る
                                fragment.rootActivity.supportFragmentManager.popBackStack()
                            }
                        )
                        // ダイアログ表示
                        .show()
                        .apply {
                            // ダイアログ背景のオーバレイをタップしてもダイアログを閉じない
                            setCancelable(false)
                        }
                } else {
                    // ・「エラー」ダイアログ表示
                    CommonMethod.showCenteredAlert(
                        fragment.rootActivity,
                        // タイトル
                        fragment.getString(R.string.dialog_error_title),
                        // メッセージ
                        strError,
                        // OKボタンラベル
                        fragment.getString(R.string.dialog_button_ok)
                    )
                }
            }

            is ApiResult.Success -> {
                // APIの種類を判別
                var strFunc: String = event.data as String

                // Here the answers are restored before the progress is hidden. For update_answers
                // the progress closes first and a success alert with an empty title follows, and
                // any other name only hides the progress.
                if (strFunc == "get_answers") { // 質問事項取得
                    /**
                     * 取得した質問事項を画面に設定
                     */
                    fragment.restoreQuestionAnswers()
                    // プログレス非表示
                    fragment.rootActivity.showLoadingDialog(false)
                }
                else if (strFunc == "update_answers") {
                    // プログレス非表示
                    fragment.rootActivity.showLoadingDialog(false)
                    // 更新完了メッセージ表示
                    // ・ダイアログ画面中央表示
                    CommonMethod.showCenteredAlert(
                        fragment.rootActivity,
                        // タイトル
                        "",
                        // メッセージ
                        fragment.getString(R.string.change_user_info_update_success_text),
                        // OKボタンラベル
                        fragment.getString(R.string.dialog_button_ok)
                    )
                }
                else {
                    // プログレス非表示
                    fragment.rootActivity.showLoadingDialog(false)
                }

            }
            else -> { /* do nothing. */
            }
        }
    }
}
