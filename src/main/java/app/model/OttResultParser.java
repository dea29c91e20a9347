/*
 * Keeps the result_code and ott values found directly under root. Each later value replaces the
 * earlier one, and getOtt returns the token, which is empty until one arrives.
 */
package app.model;

import parser.ElementHandler;

public class OttResultParser extends ElementHandler {

    private int resultCode;
    private String ott;

    // コンストラクタ
    public OttResultParser() {
        super();

        resultCode = 0;
        ott = "";
    }

    @Override
    protected void handleValue(String parent, String name, String value) {
        if (parent.equals("root")) {
            if (name.equals("result_code")) {
                resultCode = Integer.parseInt(value);
            } else if (name.equals("ott")) {
                ott = value;
            }
        }
    }

    // OTTを返す
    public String getOtt(){

        return this.ott;

    }
}
