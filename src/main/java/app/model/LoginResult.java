/*
 * Keeps the values that storeValue receives for the paths "result" and "token", exposing them
 * through getters; each stays null until its path arrives.
 */
package app.model;

import parser.ElementHandler;

public class LoginResult extends ElementHandler{
    private String result;
    private String token;

    private String storeName = "ZuttorideLoginData";


    public LoginResult(){

    }

    @Override
    protected void storeValue(String currentKey, String currentPath, String value) {
        // Matches on the whole path, not the key; any other path is ignored, and a repeat
        // overwrites.
        if (currentPath.equals("result")) {
            result = value;
        } else if (currentPath.equals("token")) {
            token = value;
        }
    }

    public String getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }
}
