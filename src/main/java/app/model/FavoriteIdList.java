package app.model;

import java.util.ArrayList;

/**
 * The ids of the user's favourite shops, as RootActivityImpl.adList holds them.
 */
public class FavoriteIdList {
    private ArrayList<Integer> favoriteIdList = new ArrayList<Integer>();

    public ArrayList<Integer> getFavoriteIdList() {
        return favoriteIdList;
    }
}
