package favorite

import jp.gartador.yuzen.RootActivityImpl

/**
 * The rows of the favourite-shop lists: a list position less the list's first position is the
 * index into the shops that the server returned (RootActivityImpl.screenState).
 */
object FavoriteShopData {

    private fun shopAt(position: Int, start: Int) =
        RootActivityImpl.screenState.getShops().getOrNull(position - start)

    /** The shop's id, -1 when no shop is at the position. */
    fun getFavoriteId(position: Int, start: Int): Int = shopAt(position, start)?.id ?: -1

    fun resolveId(position: Int, start: Int): Int = getFavoriteId(position, start)

    fun getFavoriteName(position: Int, start: Int): String = shopAt(position, start)?.shopName ?: ""

    fun getLabel(position: Int, start: Int): String = getFavoriteName(position, start)

    /** The shop's name and address, both "" when no shop is at the position. */
    fun getFavoriteDisplay(activity: RootActivityImpl, position: Int, start: Int): Pair<String, String> =
        Pair(getFavoriteName(position, start), shopAt(position, start)?.address ?: "")

    fun resolveEntry(activity: RootActivityImpl, position: Int, start: Int): Pair<String, String> =
        getFavoriteDisplay(activity, position, start)
}
