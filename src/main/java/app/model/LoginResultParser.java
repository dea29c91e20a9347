/*
 * Collects the result_code text from an XML response through ElementHandler callbacks, keeping
 * only a result_code directly under root; clearData resets it before the handler is reused.
 */
package app.model;

import parser.ElementHandler;

public class LoginResultParser extends ElementHandler {
    private String pendingValue;
    private String resultCode;

    private String preferenceName = "MycarLoginData";


    public LoginResultParser() {
    }

    @Override
    protected void onEndTag(String name) {
        super.onEndTag(name);
    }

    @Override
    protected void onText(String parent, String name, String value) {
        try {
            // A null parent throws here and the exception is only printed, so the stored code
            // stays unchanged.
            if (parent.equals("root")) {
                if (name.equals("result_code")) {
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

    public void clearData() {
        resultCode = null;
        pendingValue = null;
    }
}
