/*
 * Returns CommonMethod.getAppVersionName's result for the context unchanged, with no caching or
 * formatting added.
 */
package app.util;

import android.content.Context;

import jp.gartador.yuzen.common.method.CommonMethod;

// The name the event tracker uses for CommonMethod.getAppVersionName.
public class AppInfo {

    public static String getVersionName(Context context) {
        return CommonMethod.getAppVersionName(context);
    }
}
