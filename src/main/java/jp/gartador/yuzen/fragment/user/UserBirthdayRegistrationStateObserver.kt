/*
 * Feeds viewModel.state into a new birthday collector; nothing is collected when either is null.
 */
package jp.gartador.yuzen.fragment.user

internal suspend fun observeBirthdayState(fragment: UserBirthdayRegistrationFragment) {
    fragment.viewModel?.state?.collect(UserBirthdayRegistrationStateCollector(fragment))
}
