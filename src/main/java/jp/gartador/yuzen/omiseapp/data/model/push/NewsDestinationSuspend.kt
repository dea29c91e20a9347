/*
 * A suspend function object that receives a Boolean news result and passes it, together with the
 * handler and newsId, to NewsResultSuspend on the main dispatcher.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Hands the news result over to the main dispatcher.
internal class NewsDestinationSuspend(
    private val handler: PushMessageHandler,
    private val newsId: String
) : suspend (Boolean) -> Unit {

    /**
     * The result is passed on unchanged; this class adds only the thread switch.
     */
    override suspend fun invoke(result: Boolean) {
        // Runs NewsResultSuspend on the main thread; invoke stays suspended until that block
        // finishes.
        withContext(Dispatchers.Main, NewsResultSuspend(handler, result, newsId))
    }
}
