package jp.gartador.yuzen.omiseapp.viewmodel

import kotlinx.coroutines.CoroutineScope

// Runs the given block inside the launched coroutine.
internal class RegisterEffectCoroutine(
    private val block: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored and the block runs directly in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        block()
    }
}
