/*
 * Holds one content entry whose fields are all set from strings. Numeric setters parse with
 * Integer.valueOf, and flag setters treat only "1" as true. A second set of getters returns the
 * index, date, image URL, detail and note fields under the image id, title, body, remark and
 * supplement names.
 */
package app.model;

public class ContentItem {
    private int id;
    private int index;
    private String name = "";
    private String date = "";
    private String imageUrl = "";
    private String detail = "";
    private String note = "";
    private boolean visible = false;
    private String memo = "";
    private boolean favorite = false;

    public String getImageUrl() {return this.imageUrl;}
    public boolean isFavorite() {return this.favorite;}
    public int getId() {return this.id;}
    public int getIndex() {return this.index;}
    public String getDetail() {return this.detail;}
    public String getNote() {return this.note;}
    public String getMemo() {return this.memo;}
    public boolean isVisible() {return this.visible;}
    public String getDate() {return this.date;}
    // The same fields under the names the beacon dialog reads (filled as by DialogAdController:
    // image_files_id, title, content, link_title, link_url).
    public int getImageId() {return this.index;}
    public String getTitle() {return this.date;}
    public String getBody() {return this.imageUrl;}
    public String getRemark() {return this.detail;}
    public String getSupplement() {return this.note;}

    public void setImageUrl(String value) {this.imageUrl = value;}
    /**
     * Only the exact string "1" sets the flag; "0", "true" or any other text clears it, and a null
     * value throws NullPointerException.
     */
    public void setFavorite(String value) {
        if (value.equals("1")) {
            this.favorite = true;
        } else {
            this.favorite = false;
        }
    }
    /**
     * A non-numeric value such as "abc" throws NumberFormatException before the assignment, so the
     * previous id stays.
     */
    public void setId(String value) {this.id = Integer.valueOf(value);}
    public void setIndex(String value) {this.index = Integer.valueOf(value);}
    public void setDetail(String value) {this.detail = value;}
    public void setNote(String value) {this.note = value;}
    public void setMemo(String value) {this.memo = value;}
    /**
     * Same rule as setFavorite: only "1" makes the entry visible.
     */
    public void setVisible(String value) {
        if (value.equals("1")) {
            this.visible = true;
        } else {
            this.visible = false;
        }
    }
    public void setName(String value) {this.name = value;}
    public void setDate(String value) {this.date = value;}
}
