/*
 * Suspending callback that takes a Boolean outcome and clears the handler's processing flag on the
 * main dispatcher. On success, it first fetches the coupon and then opens the coupon's detail
 * screen.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * クーポン詳細を表示するための処理
 * @param rootActivity RootActivity
 * @param couponId クーポンID
 */
internal class CouponDestinationSuspend(
    private val handler: PushMessageHandler,
    private val rootActivity: RootActivityImpl,
    private val couponId: String
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(result: Boolean) {
        if (result) {
            // On true, the flag is cleared only inside the request callback, and the detail screen
            // opens only if that request also succeeds.
            handler.requestCoupon(rootActivity) { couponResult ->
                withContext(Dispatchers.Main) {
                    // 処理中状態を解除する
                    handler.isProcessing = false
                    if (couponResult) {
                        handler.moveToCouponDetail(couponId)
                    }
                }
            }
        } else {
            // On false, the flag is still cleared so the handler is not left marked busy.
            withContext(Dispatchers.Main) {
                // 処理中状態を解除する
                handler.isProcessing = false
            }
        }
    }
}
