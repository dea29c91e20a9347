package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "data" object of api/signup/new: the new user's id and app token.
 */
@Serializable
data class SignupUserData(
    @SerialName("user_id")
    val userId: String,
    @SerialName("app_token")
    val appToken: String
)
