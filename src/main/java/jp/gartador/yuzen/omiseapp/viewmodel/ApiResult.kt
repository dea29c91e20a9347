/*
 * Result states for an API call: idle, loading, success carrying data, empty, and error carrying a
 * message.
 */
package jp.gartador.yuzen.omiseapp.viewmodel

sealed class ApiResult {
    object Idle : ApiResult()
    object Loading : ApiResult()
    data class Success(val data: Any?) : ApiResult()
    object Empty : ApiResult()
    data class Error(val error: String?) : ApiResult()
}
