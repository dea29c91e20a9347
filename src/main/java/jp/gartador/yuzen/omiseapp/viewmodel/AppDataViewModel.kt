/*
 * Loads an app configuration and submits question answers through ApiClient, running each request
 * on the IO dispatcher. Each raw JSON reply is read for "success" equal to 1, and the outcome is
 * posted to observers as an AppConfigState with a result string such as "get_config_success" or
 * "update_answer_error". A successful config reply is decoded into ConfigData, which the accessors
 * return; they give null until then. Callers set answerJson and saveAnswerJson before
 * submitAnswers, and both are cleared once the server accepts them. A lazily created set tracks
 * selected ids for the UI.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api2.ApiClient
import app.model.user.User
import app.model2.AccountData
import app.model2.ConfigData
import app.model2.Organization
import app.util.CredentialStore
import entity.SignupRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AppDataViewModel(private val appContext: Context) : ViewModel() {
    private val repository = ApiClient.getInstance()
    /**
     * Updates use postValue because they are made from the IO thread, not the main thread.
     */
    private val _state = MutableLiveData<AppConfigState>()
    val state: LiveData<AppConfigState> = _state

    /**
     * Stays null until a config reply succeeds with a "data" object, and again after clearConfig.
     */
    private var config: ConfigData? = null
    private var dataSource: User? = null
    /**
     * answerJson is sent to the server, and saveAnswerJson is saved through repository.saveAnswer
     * only after the server accepts the answer.
     */
    var answerJson: String? = null
    var saveAnswerJson: String? = null
    /**
     * Null until the first addSelectedId call; the LinkedHashSet keeps insertion order and ignores
     * duplicate ids.
     */
    private var selectedIds: MutableSet<Int>? = null

    /**
     * result holds a status code string; value holds the server message on error and is empty
     * otherwise.
     */
    data class AppConfigState(val result: String, val value: String?)

    fun requestConfig(appId: String) {
        runEffect {
            _state.postValue(AppConfigState("Loading", ""))
            try {
                val response = repository.fetchAppConfig(appContext, appId)
                parseConfigResponse(response)
            } catch (e: Exception) {
                _state.postValue(AppConfigState("Error", "Request app config error!"))
            }
        }
    }

    fun submitAnswers(appId: String, userId: String) {
        val answer = answerJson
        val saveAnswer = saveAnswerJson
        if (answer.isNullOrEmpty() || saveAnswer.isNullOrEmpty()) return
        // Blank values such as "  " pass the empty check above but stop here; either way the
        // method returns without posting any state.
        if (answer.isNullOrBlank() || saveAnswer.isNullOrBlank()) return
        requestUpdateUserQuestion(appId, userId, answer, saveAnswer)
    }

    private fun requestUpdateUserQuestion(appId: String, userId: String, answerJson: String, saveAnswerJson: String) {
        runEffect {
            _state.postValue(AppConfigState("Loading", ""))
            try {
                val response = repository.updateFreeQuestion(appContext, appId, userId, answerJson)
                parseUpdateAnswerResponse(response, appId, userId, saveAnswerJson)
            } catch (e: Exception) {
                _state.postValue(AppConfigState("Error", "Request update user question error!"))
            }
        }
    }

    private fun parseConfigResponse(response: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        // A missing "success" key gives null, which is not 1, so the error branch runs.
        val isSuccess = json["success"]?.jsonPrimitive?.int == 1
        if (isSuccess) {
            // A success reply without "data" keeps the previous config but still reports success.
            applyConfig(json["data"]?.jsonObject)
            _state.postValue(AppConfigState("get_config_success", ""))
        } else {
            // toString gives the JSON form, so a string message keeps its quotes; if "message" is
            // missing, !! throws into the caller's catch.
            val message = json["message"]!!.toString()
            _state.postValue(AppConfigState("get_config_error", message))
        }
    }

    private fun parseUpdateAnswerResponse(response: String, appId: String, userId: String, saveAnswerJson: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        val isSuccess = json["success"]?.jsonPrimitive?.int == 1
        if (isSuccess) {
            // A non-numeric id throws here after the server accepted the answer, so the caller
            // posts its generic error instead.
            val userIdNumber = userId.toInt()
            val appIdNumber = appId.toInt()
            repository.saveAnswer(SignupRequest(userIdNumber, appIdNumber, saveAnswerJson))
            // After clearing, another submitAnswers call returns early until new answers are set.
            clearAnswers()
            _state.postValue(AppConfigState("update_answer_success", ""))
        } else {
            val message = json["message"]!!.toString()
            _state.postValue(AppConfigState("update_answer_error", message))
        }
    }

    fun getConfig(): ConfigData? {
        return this.config
    }

    fun getConfigData(): ConfigData? = config

    fun getOrganization(): Organization? = config?.organization

    fun getAccountData(): AccountData? = config?.account

    /** The free questions of the config, when the config has been loaded. */
    fun questionResponse(): ConfigData? = config

    /** The e-mail address and password stored at the last sign-up or log-in. */
    fun tempLoginId(): String? = CredentialStore.getInstance(appContext).getString("email")

    fun tempLoginPassword(): String? = CredentialStore.getInstance(appContext).getString("password")

    fun getSelectedIds(): MutableSet<Int>? {
        return this.selectedIds
    }

    fun setDataSource(value: User?) {
        this.dataSource = value
    }

    fun isSelectedIdsEmpty(): Boolean {
        // True both when the set was never created and when it is empty.
        return this.selectedIds.isNullOrEmpty()
    }

    fun containsSelectedId(id: Int): Boolean {
        // "== true" maps a null set to false.
        return this.selectedIds?.contains(id) == true
    }

    fun hasConfig(): Boolean {
        return this.config != null
    }

    fun hasConfigEntries(): Boolean {
        val config = this.config
        // False when no config is loaded.
        return config != null && !config.entries.isEmpty()
    }

    fun clearConfig() {
        this.config = null
    }

    fun clearSelectedIds() {
        // Empties the set but keeps the same instance, so a null set stays null.
        this.selectedIds?.clear()
    }

    fun clearAnswers() {
        this.answerJson = null
        this.saveAnswerJson = null
    }

    fun addSelectedId(id: Int) {
        if (this.selectedIds == null) {
            this.selectedIds = LinkedHashSet()
        }
        this.selectedIds?.add(id)
    }

    fun removeSelectedId(id: Int) {
        this.selectedIds?.remove(id)
    }

    private fun applyConfig(dataElement: JsonObject?) {
        if (dataElement == null) return
        // ignoreUnknownKeys lets the server send fields that ConfigData does not declare.
        val config = Json { ignoreUnknownKeys = true }.decodeFromJsonElement<ConfigData>(dataElement)
        this.config = config
    }

    // Requests block on the network, so they run off the main thread
    private fun runEffect(block: suspend () -> Unit) {
        // viewModelScope cancels running requests when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    class AppDataViewModelFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds an AppDataViewModel with the given context for whatever modelClass is
            // requested.
            return AppDataViewModel(context) as T
        }
    }
}
