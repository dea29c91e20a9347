/*
 * Plain holder for one list row: a kind of CATEGORY or CONTENT, a title, a URL and an id, all set
 * and read without checks.
 */
package app.model;

public class ShopListItem {

    public enum ItemKind { CATEGORY, CONTENT }

    /**
     * New items are CONTENT, with an empty title and URL and an id of -1, until the setters run.
     */
    private ItemKind kind = ItemKind.CONTENT;
    private String title = "";
    private String url = "";
    private int id = -1;

    public int getId () {
        return id;
    }

    public ItemKind getKind () {
        return kind;
    }

    public String getTitle () {
        return title;
    }

    public String getUrl () {
        return url;
    }

    public void setId (int id) {
        this.id = id;
    }

    public void setKind (ItemKind kind) {
        this.kind = kind;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public void setUrl (String url) {
        this.url = url;
    }

}
