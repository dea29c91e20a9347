/*
 * Cancels a user's cars through the repository and reports the outcome as an ApiResult StateFlow.
 * requestCancel sends the cancel request and reloads the shared list store from the response. If
 * cars are still listed, each one is checked with a match request, and the matched cars are
 * removed from the shared list. selectedList and isDeleteAll carry the result of those checks from
 * editExecuteAwait back to requestCancel. The state ends as Empty or Error, and reset sets it back
 * to Idle.
 */
package jp.gartador.yuzen.omiseapp.viewmodel.external

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import gnote.GNoteRepository
import app.model.CarData
import app.model.ResultCodeParser
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GNoteViewModel(private val rootActivity: RootActivityImpl) : ViewModel() {

    private val repository = GNoteRepository.getInstance()

    private val _uiState = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val uiState: StateFlow<ApiResult> = _uiState

    /**
     * Both fields are rewritten by each editExecuteAwait call and are only meaningful right after
     * it returns.
     */
    private val selectedList = ArrayList<CarData>()
    private var isDeleteAll = true

    fun requestCancel(appId: String, userId: String) {
        launchEffect {
            _uiState.value = ApiResult.Loading
            try {
                val response = repository.cancelCar(rootActivity, appId, userId)
                // Refreshes the shared car list store from the response
                val isCancelled = isCancelSuccess(response)
                // An empty list after the refresh means nothing is left to check, so the result is
                // Empty when the cancel succeeded.
                if (RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST.isNotEmpty()) {
                    // When cars remain, isCancelled is not consulted. For example, with 3 cars of
                    // which 2 match, those 2 are removed, isDeleteAll is false and the state
                    // becomes Error.
                    editExecuteAwait(appId, userId)
                    for (myCar in selectedList) {
                        RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST.remove(myCar)
                    }
                    if (isDeleteAll) {
                        _uiState.value = ApiResult.Empty
                    } else {
                        _uiState.value = ApiResult.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
                    }
                } else if (isCancelled) {
                    _uiState.value = ApiResult.Empty
                } else {
                    _uiState.value = ApiResult.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
                }
            } catch (e: Exception) {
                Log.d("TESTY", e.toString())
                _uiState.value = ApiResult.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
            }
        }
    }

    fun reset() {
        _uiState.value = ApiResult.Idle
    }

    class ExternalDeleteViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Like the other factory, this ignores modelClass and always returns a GNoteViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return GNoteViewModel(rootActivity) as T
        }
    }

    private fun isSuccessCode(response: String): Boolean {
        val objResult = ResultCodeParser().also{
            it.clearResult()
        }
        objResult.parse(response)

        // Codes "100" and "203" both count as a match. Any other code, including a missing one, is
        // treated as a non-match.
        return objResult.getResultCode() == "100" || objResult.getResultCode() == "203"
    }

    private fun isCancelSuccess(response: String): Boolean {
        val listStore = RootActivityImpl.mycar_car_info_list
        listStore.clearResult()
        // The store is cleared, parsed, refreshed and committed whatever the result code, so the
        // shared list reflects this response even when the check below fails.
        listStore.parseResult(response)
        listStore.refresh()
        listStore.commit()
        return listStore.resultCode == "100"
    }

    private fun editExecuteAwait(appId: String, userId: String) {
        selectedList.clear()
        isDeleteAll = true
        // runBlocking holds the calling thread, which is the main dispatcher here, until every
        // match request has returned. The requests run one after another, in list order.
        runBlocking {
            for (myCar in RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST) {
                if (isCarMatched(appId, userId, myCar.userS_CAR_ID)) {
                    selectedList.add(myCar)
                } else {
                    isDeleteAll = false
                }
            }
        }
    }

    private fun isCarMatched(appId: String, token: String, carId: String): Boolean {
        return try {
            val response = repository.fetchCarMatch(rootActivity, appId, token, carId)
            isSuccessCode(response)
        } catch (e: Exception) {
            false
        }
    }

    private fun launchEffect(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            block.invoke()
        }
    }
}
