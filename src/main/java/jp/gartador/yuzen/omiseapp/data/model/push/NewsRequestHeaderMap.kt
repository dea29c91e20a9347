/*
 * A HashMap of request headers that holds the access token and the users ID under fixed keys. It
 * is filled once at construction and can be passed wherever a Map<String, String> of headers is
 * expected.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

/**
 * 認証トークンとユーザIDを持つリクエストヘッダ
 * @param accessToken 認証トークン
 * @param usersId ユーザID
 */
class NewsRequestHeaderMap internal constructor(
    accessToken: String,
    usersId: String
) : HashMap<String, String>() {
    /**
     * Same two header keys as TokenUserHeaderMap, so either map can be passed where these headers
     * are expected.
     */
    init {
        // The values are stored as given, so an empty token still produces the header key.
        put("x-omise-app-access-token", accessToken)
        put("x-omise-app-users-id", usersId)
    }
}
