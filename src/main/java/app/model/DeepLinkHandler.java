/*
 * Turns an incoming deep-link Uri into fields, and account links into web URLs. parse stores the
 * scheme, host, "/"-split path, query and view parameter. handleAccountLink then reads those
 * fields. For host teltalor with an account/password or account/mail path, it sets handled and
 * writes a reset URL into targetUrl, built from string resources with the token parameter
 * appended. parse must run first, since a fresh handler's host never matches.
 */
package app.model;

import android.net.Uri;
import android.text.TextUtils;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class DeepLinkHandler {
    private RootActivityImpl activity;
    Uri uri;
    public String viewName;
    public boolean handled;
    public String targetUrl;
    public boolean skipLogin;
    String scheme;
    String host;
    String[] pathSegments;
    String query;

    public DeepLinkHandler(RootActivityImpl activity) {
        this.activity = activity;
        uri = null;
        scheme = "";
        host = "";
        pathSegments = null;
        query = "";
        viewName = "";
        handled = false;
        targetUrl = "";
        skipLogin = false;
    }

    private void parseViewParam(Uri uri) {
        viewName = uri.getQueryParameter("view");
    }

    /**
     * Reads the token from the stored uri field, not from the argument, so parse must have run. A
     * missing token leaves the URL unchanged, and targetUrl is only written when account linking
     * is enabled.
     */
    private void appendToken(String url) {
        if (activity.isAccountLinkEnabled) {
            String token = uri.getQueryParameter("token");
            if (token == null) {
                token = "";
            }
            targetUrl = url + token;
        }
    }

    public boolean handleAccountLink() {
        if (activity.isAccountLinkEnabled && host.equals("teltalor")) {
            // A leading slash makes the first split segment empty, so /account/password splits
            // into three parts with the path names at indexes 1 and 2, hence the length check
            // above 2.
            if (pathSegments != null && pathSegments.length > 2) {
                if (pathSegments[1].equals("account") && pathSegments[2].equals("password")) {
                    /**
                     * Deep link for password reset: /account/password?token=
                     */
                    handled = true;
                    skipLogin = false;
                    String passwordUrl = activity.getString(R.string.teltalor_web_base_url);
                    String urlPostfix = activity.getString(R.string.teltalor_url_forgotpass_reset);
                    passwordUrl = CommonMethod.concat(passwordUrl, urlPostfix);
                    appendToken(passwordUrl);

                    return true;
                } else if (pathSegments[1].equals("account") && pathSegments[2].equals("mail")) {
                    /**
                     * Deep link for mail address reset: /account/mail?token=
                     */
                    handled = true;
                    skipLogin = false;
                    String mailResetUrl = activity.getString(R.string.teltalor_web_base_url);
                    String urlPostfix = activity.getString(R.string.teltalor_url_mail_reset);
                    mailResetUrl = CommonMethod.concat(mailResetUrl, urlPostfix);
                    appendToken(mailResetUrl);

                    return true;
                }
            }
        }

        return false;
    }

    public void parse(Uri uri) {
        if(uri != null) {
            this.uri = uri;
            scheme = uri.getScheme();
            host = uri.getHost();
            // An empty path leaves pathSegments as it was, which is null on a fresh handler.
            if(!TextUtils.isEmpty(uri.getPath())){
                pathSegments = uri.getPath().split("/");
            }
            query = uri.getQuery();

            parseViewParam(uri);
        }
    }

}
