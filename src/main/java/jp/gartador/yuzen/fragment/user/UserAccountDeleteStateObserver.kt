/*
 * Feeds viewModel.state into a new collector; nothing is collected when either is null.
 */
package jp.gartador.yuzen.fragment.user

internal suspend fun observeDeleteState(fragment: UserAccountDeleteFragment) {
    fragment.viewModel?.state?.collect(UserAccountDeleteStateCollector(fragment))
}
