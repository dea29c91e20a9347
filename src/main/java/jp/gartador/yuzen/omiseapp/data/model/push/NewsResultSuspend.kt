/*
 * Suspending action that always clears the handler's processing flag first, then opens the news
 * detail for newsId only when the stored result is true.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import kotlinx.coroutines.CoroutineScope

/**
 * お知らせ表示時に必要な処理(非同期)
 * @param result 処理結果
 * @param newsId お知らせID
 */
internal class NewsResultSuspend(
    private val handler: PushMessageHandler,
    private val result: Boolean,
    private val newsId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // 処理中状態を解除する
        handler.isProcessing = false

        // 処理に成功した場合は詳細画面を表示する
        if (result) {
            handler.moveToNewsDetail(newsId)
        }
    }
}
