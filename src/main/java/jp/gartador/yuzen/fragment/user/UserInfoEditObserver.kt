/*
 * Collects the edit fragment's view-model state flow and hands each emitted ApiResult to a new
 * UserInfoStateCollector. It returns at once when the view model is null, and collects nothing
 * when the state is null.
 */
package jp.gartador.yuzen.fragment.user

import jp.gartador.yuzen.omiseapp.viewmodel.UserInfoEditViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * ユーザー情報編集画面のViewModelの状態を購読する
 */

class UserInfoEditObserver(
    private val fragment: UserInfoEditFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val localViewModel: UserInfoEditViewModel = fragment.userInfoViewModel ?: return

        localViewModel.state?.collect(UserInfoStateCollector(fragment))
    }

}
