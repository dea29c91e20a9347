package jp.gartador.yuzen.omiseapp.data.model.push

import java.util.HashMap

// Request headers carrying the app access token and user id.
class OmiseAuthHeaders internal constructor(accessToken: String, usersId: String) : HashMap<String, String>() {
    /**
     * Both headers are always set, so every map holds exactly these two keys.
     */
    init {
        put("x-omise-app-access-token", accessToken)
        put("x-omise-app-users-id", usersId)
    }
}
