/*
 * Keeps the favourite shop ids from a response and hands out the same list object under several
 * getter names, so every caller shares it. parse builds a new list and swaps it in, leaving lists
 * handed out before untouched; getReserves turns the ids into ReserveParser2 records by writing a
 * small XML list and parsing that.
 */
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

    // the favourite shops as records (the CTC flyer and news lists walk them)
    private final ReserveParser2 favoriteShops = new ReserveParser2();

    public ArrayList<ReserveParser2.ReserveItem> getReserves() {
        // one record per favourite shop id, read by the records' parser
        StringBuilder xml = new StringBuilder("<list>");
        // Each id becomes a root record holding only shops_id; a null element would be written as
        // the text null.
        for (Integer id : favoriteIdList) xml.append("<root><shops_id>").append(id).append("</shops_id></root>");
        favoriteShops.reset();
        try {
            favoriteShops.parse(xml.append("</list>").toString());
        } catch (Exception e) {
            // A failure is only logged, and whatever records the parser holds are still returned.
            android.util.Log.e("FavoriteIdList", "favourite shops not read", e);
        }
        return favoriteShops.getReserves();
    }

    // the shop list, the access screen and the settings read the same ids under these names
    public ArrayList<Integer> getFavoriteIds() { return favoriteIdList; }
    public ArrayList<Integer> getFavorites() { return favoriteIdList; }
    public ArrayList<Integer> getFavoriteShops() { return favoriteIdList; }
    public ArrayList<Integer> getCategoryIds() { return favoriteIdList; }

    /** Reads a FAVORITE_REQUEST answer: one shops_id per favourite shop, in the order they were added. */
    public void parse(String xml) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        org.xmlpull.v1.XmlPullParser parser = org.xmlpull.v1.XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new java.io.StringReader(xml));
        for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == org.xmlpull.v1.XmlPullParser.START_TAG && parser.getName().equals("shops_id")) {
                // trim allows whitespace around the number, but an empty or non-numeric value
                // throws NumberFormatException, which is unchecked.
                ids.add(Integer.valueOf(parser.nextText().trim()));
            }
        }
        // Assigned only after the whole document is read, so a failure part way keeps the previous
        // ids.
        favoriteIdList = ids;
    }
}
