/*
 * Suspending action that ignores its scope and passes the possibly null payload data to the
 * handler's showMessage.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import kotlinx.coroutines.CoroutineScope

/**
 * メッセージを表示するための処理
 * @param payloadData 通知データ
 */
internal class MessageDestinationSuspend(
    private val handler: PushMessageHandler,
    private val payloadData: PushPayloadData?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        handler.showMessage(payloadData)
    }
}
