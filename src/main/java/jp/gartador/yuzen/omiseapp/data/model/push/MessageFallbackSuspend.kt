/*
 * Suspending action for when there is no message to show; it only clears the handler's processing
 * flag.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import kotlinx.coroutines.CoroutineScope

/**
 * 表示するメッセージがない場合の処理
 */
internal class MessageFallbackSuspend(
    private val handler: PushMessageHandler
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // 処理中状態を解除する
        handler.isProcessing = false
    }
}
