package jp.gartador.yuzen.omiseapp.data.model.push

/**
 * 認証トークンとユーザIDを持つリクエストヘッダ
 * @param accessToken 認証トークン
 * @param usersId ユーザID
 */
class TokenUserHeaderMap internal constructor(
    accessToken: String,
    usersId: String
) : HashMap<String, String>() {
    /**
     * The map itself is the header set; both entries are written once at construction, and a later
     * put with the same key replaces the value.
     */
    init {
        put("x-omise-app-access-token", accessToken)
        put("x-omise-app-users-id", usersId)
    }
}
