/*
 * Suspending action that opens the detail web screen for a URL. It puts the URL in a Bundle under
 * "MOVE_URL", then either re-shows the current fragment with it or navigates to the "move_web"
 * destination.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope

/**
 * 詳細Webへ画面を遷移する共通処理
 * @param url URL
 */
internal class ActionWebMoveSuspend(
    private val url: String,
    private val handler: PushMessageHandler
) : suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? {
        // 引数生成
        val args = Bundle()
        args.putString("MOVE_URL", url)
        // 詳細Web画面へ移動(既に表示されている画面の場合は再表示)
        val rootActivityImpl = handler.activity ?: return null
        // If the "fragment_web" screen is already visible, it is refreshed in place instead of
        // stacking a new copy.
        if (rootActivityImpl.isSameFragmentVisible("fragment_web", rootActivityImpl.currentFragment)) {
            rootActivityImpl.currentFragment.showWithArguments(args)
        } else {
            rootActivityImpl.navigateTo("PushMessageHandler", "move_web", args)
        }
        return Unit
    }
}
