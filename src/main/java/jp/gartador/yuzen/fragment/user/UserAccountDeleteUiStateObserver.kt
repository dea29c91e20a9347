/*
 * Feeds externalViewModel.uiState into a new collector; nothing is collected when either is null.
 */
package jp.gartador.yuzen.fragment.user

internal suspend fun observeDeleteUiState(fragment: UserAccountDeleteFragment) {
    fragment.externalViewModel?.uiState?.collect(UserAccountDeleteUiStateCollector(fragment))
}
