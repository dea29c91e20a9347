/*
 * Holds one screen's layout settings: which of the image, web view and buttons show, the width,
 * height and x/y position of the image and web view boxes, a reserve URL, the member index and
 * type, and the custom drawer menu flag. parseJson copies in only the keys that are present and
 * not null, so every absent key keeps its current value. reset puts every field back to the value
 * its declaration gives. Callers read the public fields directly.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

// 画面ボタンレイアウト
public class ButtonLayoutSettings {

    /**
     * Set true at the start of parseJson, before any key is read, so it stays true even when the
     * parse stops on a JSONException.
     */
    public boolean loaded = false;

    public String style = "";

    public boolean imageVisible = true;
    public boolean webviewVisible = false;
    public boolean buttonVisible = true;

    /**
     * The float literals widen to exactly 1.0 and 0.0. reset repeats these same defaults, so a new
     * field needs its default in both places.
     */
    public double imageWidth = 1.0f;
    public double imageHeight = 1.0f;
    public double imageX = 0.0f;
    public double imageY = 0.0f;
    public boolean textVisible = true;
    public boolean ctrlVisible = true;

    public double webviewWidth = 1.0f;
    public double webviewHeight = 1.0f;
    public double webviewX = 0.0f;
    public double webviewY = 0.0f;

    public String urlReserve = "";

    public int memberIndex = 1;
    public boolean memberTypeEnabled = false;

    public String memberType = "";

    public JSONObject source = null;

    // the drawer's added items, "button1".. {drawer_index, type}: the same object as source
    public JSONObject drawerButtons = new JSONObject();
    // the drawer shows only the added items when set ("custom_menu")
    public boolean useCustomMenu = false;

    /**
     * org.json's isNull is true both for a missing key and for an explicit null, so either one
     * keeps the current value. A key with the wrong type (say "image_visible": "yes") throws
     * JSONException and the empty catch ends the parse there. Fields read earlier keep their new
     * values, while later ones, source and drawerButtons stay as they were.
     */
    public void parseJson(JSONObject json) {
        try {
            this.loaded = true;
            if (!json.isNull("style")) {
                this.style = json.getString("style");
            }
            if (!json.isNull("image_visible")) {
                this.imageVisible = json.getBoolean("image_visible");
            }
            if (!json.isNull("webview_visible")) {
                this.webviewVisible = json.getBoolean("webview_visible");
            }
            if (!json.isNull("button_visible")) {
                this.buttonVisible = json.getBoolean("button_visible");
            }
            // The nested image and webview objects are read the same way, key by key, and a
            // missing child key keeps its current value.
            if (!json.isNull("image")) {
                JSONObject child = json.getJSONObject("image");

                if (!child.isNull("width")) {
                    this.imageWidth = child.getDouble("width");
                }
                if (!child.isNull("height")) {
                    this.imageHeight = child.getDouble("height");
                }
                if (!child.isNull("x_position")) {
                    this.imageX = child.getDouble("x_position");
                }
                if (!child.isNull("y_position")) {
                    this.imageY = child.getDouble("y_position");
                }
                if (!child.isNull("text_visible")) {
                    this.textVisible = child.getBoolean("text_visible");
                }
                if (!child.isNull("ctrl_visible")) {
                    this.ctrlVisible = child.getBoolean("ctrl_visible");
                }
            }
            if (!json.isNull("webview")) {
                JSONObject child = json.getJSONObject("webview");
                if (!child.isNull("width")) {
                    this.webviewWidth = child.getDouble("width");
                }
                if (!child.isNull("height")) {
                    this.webviewHeight = child.getDouble("height");
                }
                if (!child.isNull("x_position")) {
                    this.webviewX = child.getDouble("x_position");
                }
                if (!child.isNull("y_position")) {
                    this.webviewY = child.getDouble("y_position");
                }
                if (!child.isNull("url_reserve")) {
                    this.urlReserve = child.getString("url_reserve");
                }
            }

            if (!json.isNull("member_index")) {
                this.memberIndex = json.getInt("member_index");
            }
            if (!json.isNull("member_type_enable")) {
                this.memberTypeEnabled = json.getBoolean("member_type_enable");
            }
            if (!json.isNull("member_type")) {
                this.memberType = json.getString("member_type");
            }
            if (!json.isNull("custom_menu")) {
                this.useCustomMenu = json.getBoolean("custom_menu");
            }

            // These are assigned only after every key was read without error. Both fields hold the
            // caller's object itself, so later changes to it show through here.
            this.source = json;
            this.drawerButtons = json;
        }
        catch (JSONException e) {
        }
    }

    // 変数取得

    // URL設定
    public String getUrlReserve(){
        return this.urlReserve;
    }

    // 初期化(破棄処理)
    public void reset() {
        this.loaded = false;
        this.style = "";

        this.imageVisible = true;
        this.webviewVisible = false;
        this.buttonVisible = true;

        this.imageWidth = 1.0f;
        this.imageHeight = 1.0f;
        this.imageX = 0.0f;
        this.imageY = 0.0f;
        this.textVisible = true;
        this.ctrlVisible = true;

        this.webviewWidth = 1.0f;
        this.webviewHeight = 1.0f;
        this.webviewX = 0.0f;
        this.webviewY = 0.0f;
        this.urlReserve = "";
        this.memberIndex = 1;
        this.memberTypeEnabled = false;
        this.memberType = "";

        this.source = null;
        // This is a fresh empty object rather than null, unlike source, so readers after reset
        // find no items.
        this.drawerButtons = new JSONObject();
        this.useCustomMenu = false;
    }

}
