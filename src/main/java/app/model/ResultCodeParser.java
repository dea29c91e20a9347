/*
 * Captures the result_code text found directly under the root element during ElementHandler
 * parsing; getResultCode returns null until one is seen or after clearResult.
 */
package app.model;

import parser.ElementHandler;

public class ResultCodeParser extends ElementHandler {

    public ResultCodeParser() {
    }

    @Override
    protected void onEndTag(String name) {
        super.onEndTag(name);
    }

    private String resultCode;

    @Override
    protected void onText(String parent, String name, String value) {
        try {
            if (parent.equals("root")) {
                if (name.equals("result_code")) {
                    // A later result_code under root overwrites an earlier one.
                    this.resultCode = value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStartTag(String name) {
    }

    public String getResultCode() {
        return resultCode;
    }
    public void clearResult() {
        resultCode = null;
    }
}
