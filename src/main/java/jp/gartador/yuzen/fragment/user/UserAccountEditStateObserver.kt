/*
 * Feeds viewModel.uiState into a new edit collector; nothing is collected when either is null.
 */
package jp.gartador.yuzen.fragment.user

internal suspend fun observeEditState(fragment: UserAccountEditFragment) {
    fragment.viewModel?.uiState?.collect(UserAccountEditStateCollector(fragment))
}
