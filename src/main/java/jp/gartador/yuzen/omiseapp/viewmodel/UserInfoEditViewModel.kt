/*
 * Loads and saves a user's free-question answers for an edit screen and reports progress through a
 * state flow. Each request runs on the IO dispatcher through effect, sets Loading, and ends in
 * Success with a tag ("get_answers", "not_get_answers" or "update_answers") or in Error with a
 * message or "403". Answers can come from the locally stored record, from the server, or from the
 * JSON strings held on the activity's omiseViewModel, and buildAnswerList turns any of them into
 * the answers TermList. A successful server fetch or update also writes answer JSON back through
 * repository.saveAnswer, and resetState returns the flow to Idle.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import entity.SignupRequest
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.model2.Answer
import app.model2.TermList
import app.util.AppPreferences

/**
 * The activity supplies the context for API calls and string resources, the preferences, and the
 * omiseViewModel that storeAnswers and the no-argument requestGetUserQuestion share.
 */
class UserInfoEditViewModel(
    private val rootActivity: RootActivityImpl
) : ViewModel() {
    private val repository = ApiClient.getInstance()

    private val stateFlow = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val state: StateFlow<ApiResult> = stateFlow

    /**
     * Stays null until buildAnswerList receives a non-null array. Each later build replaces the
     * list instead of merging into it.
     */
    var answers: TermList? = null
        private set

    // Uses the locally stored answers if present, otherwise fetches them from the server.
    fun requestGetUserQuestion(appId: String, userId: String) {
        effect {
            stateFlow.value = ApiResult.Loading
            try {
                // first() takes only the record's current value and then stops observing, so later
                // changes to the stored answer do not reach this request.
                val stored = repository.observeAnswer(userId).first()
                if (stored != null) {
                    // A stored record whose answers are null throws here, so the catch reports
                    // the get-question error instead of falling back to the server.
                    val json = Json.parseToJsonElement(stored.answers!!)
                    buildAnswerList(json.jsonArray)
                    stateFlow.value = ApiResult.Success("get_answers")
                } else {
                    val response = repository.fetchFreeQuestion(rootActivity, appId, userId)
                    handleGetAnswers(response, appId, userId)
                }
            } catch (exception: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_get_user_question))
            }
        }
    }

    // Rebuilds the answers from the answer JSON held by the activity.
    fun requestGetUserQuestion() {
        effect {
            stateFlow.value = ApiResult.Loading
            try {
                val answerJson = rootActivity.omiseViewModel.answerJson
                val saveAnswerJson = rootActivity.omiseViewModel.saveAnswerJson
                // Both strings must be non-blank, but only saveAnswerJson is parsed. If either is
                // blank, the answers are left unchanged and the flow reports "not_get_answers"
                // instead of an error.
                if (!answerJson.isNullOrBlank() && !saveAnswerJson.isNullOrBlank()) {
                    val root = Json.parseToJsonElement(saveAnswerJson)
                    buildAnswerList(root.jsonArray)
                    stateFlow.value = ApiResult.Success("get_answers")
                } else {
                    stateFlow.value = ApiResult.Success("not_get_answers")
                }
            } catch (exception: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_get_user_question))
            }
        }
    }

    /**
     * answerJson is sent to the server. saveAnswerJson is stored locally only after the server
     * reports success.
     */
    fun requestUpdateUserQuestion(appId: String, userId: String, answerJson: String, saveAnswerJson: String) {
        effect {
            stateFlow.value = ApiResult.Loading
            try {
                val response = repository.updateFreeQuestion(rootActivity, appId, userId, answerJson)
                handleUpdateAnswers(response, appId, userId, saveAnswerJson)
            } catch (exception: Exception) {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_update_user_question))
            }
        }
    }

    fun resetState() {
        stateFlow.value = ApiResult.Idle
    }

    /**
     * Only updates the activity-held strings, with no network call. The no-argument
     * requestGetUserQuestion reads these values back later.
     */
    fun storeAnswers(updateAnswerJson: String, saveAnswerJson: String) {
        rootActivity.omiseViewModel.answerJson = updateAnswerJson
        rootActivity.omiseViewModel.saveAnswerJson = saveAnswerJson
    }

    /**
     * A response counts as success only when "success" is the integer 1. A missing field or any
     * other value takes the error branch.
     */
    private fun handleGetAnswers(json: String, appId: String, userId: String) {
        val root = Json.parseToJsonElement(json)
        val successValue = root.jsonObject["success"]
        val success = successValue?.jsonPrimitive?.int == 1
        if (success) {
            val answerArray = root.jsonObject["data"]
                ?.jsonObject
                ?.get("answer")
                ?.jsonArray
            // If "data" or "answer" is missing, answerArray is null. Nothing is built or saved,
            // yet the flow still reports "get_answers".
            buildAnswerList(answerArray)
            saveAnswerRecord(appId, userId, answerArray)
            stateFlow.value = ApiResult.Success("get_answers")
        } else {
            // A missing code becomes 0, so only an explicit 403 logs the user out.
            val code = root.jsonObject["code"]?.jsonPrimitive?.int ?: 0
            if (code == 403) {
                // The session is no longer valid: mark the user as logged out.
                AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
                stateFlow.value = ApiResult.Error("403")
            } else {
                // A missing message throws here. The caller's catch then reports the generic
                // get-question error.
                val message = root.jsonObject["message"]!!.toString()
                stateFlow.value = ApiResult.Error(message)
            }
        }
    }

    private fun handleUpdateAnswers(json: String, appId: String, userId: String, saveAnswerJson: String) {
        val root = Json.parseToJsonElement(json)
        val successValue = root.jsonObject["success"]
        val success = successValue?.jsonPrimitive?.int == 1
        if (success) {
            // A non-numeric userId or appId throws here, and the caller reports an update error
            // even though the server accepted the change.
            repository.saveAnswer(SignupRequest(userId.toInt(), appId.toInt(), saveAnswerJson))
            stateFlow.value = ApiResult.Success("update_answers")
        } else {
            val code = root.jsonObject["code"]?.jsonPrimitive?.int ?: 0
            if (code == 403) {
                // The session is no longer valid: mark the user as logged out.
                AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
                stateFlow.value = ApiResult.Error("403")
            } else {
                stateFlow.value = ApiResult.Error(rootActivity.getString(R.string.error_update_user_question))
            }
        }
    }

    /**
     * Each element must be an object with an integer question_id and a value. If one fails, the
     * exception leaves answers as the fresh empty TermList created below.
     */
    private fun buildAnswerList(answerArray: JsonArray?) {
        if (answerArray == null) return
        answers = TermList()
        val items = answerArray.map { jsonAnswer ->
            val questionId = jsonAnswer.jsonObject["question_id"]
                ?.let { it.jsonPrimitive }!!.int
            val valueElement = jsonAnswer.jsonObject["value"]
            // A value is either a list of strings or a single string.
            val value = if (valueElement is JsonArray) {
                // For example, ["a","b"] becomes arrayOf("a","b"), and a single "3" or 3 becomes
                // the string "3".
                valueElement.jsonArray.map { it.jsonPrimitive.content }.toTypedArray()
            } else {
                valueElement!!.jsonPrimitive.content
            }
            Answer(questionId, value)
        }
        answers!!.setItems(items)
    }

    private fun saveAnswerRecord(appId: String, userId: String, answerArray: JsonArray?) {
        answerArray?.let {
            // Only the answer array's JSON text is stored, not the whole response, so it parses
            // back directly in requestGetUserQuestion(appId, userId).
            repository.saveAnswer(SignupRequest(userId.toInt(), appId.toInt(), it.toString()))
        }
    }

    private fun effect(block: suspend () -> Unit) {
        // Work runs in viewModelScope, so it is cancelled when the ViewModel is cleared. State
        // updates come from an IO thread.
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * Ignores modelClass and always builds a UserInfoEditViewModel bound to the given activity.
     */
    class ViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return UserInfoEditViewModel(rootActivity) as T
        }
    }
}
