/*
 * Maps a row position in a favourite-shop list to a shop in RootActivityImpl.screenState's shops
 * by subtracting the list's start position, then reads that shop's id or name. Out-of-range
 * positions give -1 and an empty name instead of throwing. The two Pair methods join the name with
 * a membership test, one against the ad list's favourite ids and one against omiseViewModel's
 * selected ids.
 */
package favorite

import jp.gartador.yuzen.RootActivityImpl

/**
 * The rows of the favourite-shop lists: a list position less the list's first position is the
 * index into the shops that the server returned (RootActivityImpl.screenState).
 */
object FavoriteShopData {

    /**
     * getOrNull: position 5 with start 3 reads shop 2, and position 2 gives index -1 and null.
     */
    private fun shopAt(position: Int, start: Int) =
        RootActivityImpl.screenState.getShops().getOrNull(position - start)

    /** The shop's id, -1 when no shop is at the position. */
    fun getFavoriteId(position: Int, start: Int): Int = shopAt(position, start)?.id ?: -1

    fun resolveId(position: Int, start: Int): Int = getFavoriteId(position, start)

    fun getFavoriteName(position: Int, start: Int): String = shopAt(position, start)?.shopName ?: ""

    fun getLabel(position: Int, start: Int): String = getFavoriteName(position, start)

    /** The shop's name ("" when no shop is at the position) and whether it is among the user's favourites. */
    fun getFavoriteDisplay(activity: RootActivityImpl, position: Int, start: Int): Pair<String, Boolean> =
        Pair(getFavoriteName(position, start), RootActivityImpl.adList.getFavoriteIdList().contains(getFavoriteId(position, start)))

    /** The shop's name and whether the registration has it chosen (the account data's chosen shops). */
    fun resolveEntry(activity: RootActivityImpl, position: Int, start: Int): Pair<String, Boolean> =
        Pair(getFavoriteName(position, start), activity.omiseViewModel.containsSelectedId(getFavoriteId(position, start)))
}
