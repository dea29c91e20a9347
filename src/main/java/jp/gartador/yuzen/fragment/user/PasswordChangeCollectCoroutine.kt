/*
 * Collects the fragment view model's effect state into a PasswordChangeStateCollector; returns at
 * once when no view model exists.
 */
package jp.gartador.yuzen.fragment.user

import kotlinx.coroutines.CoroutineScope

class PasswordChangeCollectCoroutine(private val fragment: UserAccountPasswordChangeFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.getViewModel()?.let {
            it.effectState.collect(PasswordChangeStateCollector(fragment))
        }
    }
}
