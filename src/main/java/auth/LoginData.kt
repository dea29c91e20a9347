package auth

/**
 * Result of api/auth/login: the authentication flag, the reason code (100, 110, 120), the user id,
 * the access token and the one-time token.
 */
data class LoginData(
    val authentication: Int,
    val reason: Int?,
    val userId: String,
    val accessToken: String,
    val ott: String
)
