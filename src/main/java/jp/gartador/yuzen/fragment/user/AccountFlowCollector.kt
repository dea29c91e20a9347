/*
 * Collects the fragment's view model state into an AccountStateCollector when run with a coroutine
 * scope, and returns early when the view model is null.
 */
package jp.gartador.yuzen.fragment.user

import kotlinx.coroutines.CoroutineScope

class AccountFlowCollector(
    private val fragment: UserAccountFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = fragment.viewModel ?: return
        viewModel.state
            ?.collect(AccountStateCollector(fragment))
    }

}
