package jp.gartador.yuzen.fragment.user

/**
 * Suspends while collecting state; returns at once when the view model is null.
 */
internal suspend fun observeBirthdayState(fragment: UserBirthdayRegistrationFragment) {
    fragment.invokeGetViewModel()?.state?.collect(UserBirthdayRegistrationStateCollector(fragment))
}
