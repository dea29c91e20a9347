/*
 * Suspending action whose empty body makes invoking it do nothing.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import kotlinx.coroutines.CoroutineScope

/**
 * 詳細Webを表示する共通処理(非同期)
 */
internal class ActionWebSuspend : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
    }
}
