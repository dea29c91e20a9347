// Stand-in for the Wi-Fi SDK's native library libNttO2oSdk.so (System.loadLibrary("NttO2oSdk") in
// NttO2oUtil), which can't be had: under Robolectric the class is instrumented (see
// robolectric.properties beside this file) and its native getKey/getPh1Api come here.
// decodeString/encodeString, which nothing calls, are not written.
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.co.ralnolor.NttO2oSdk.NttO2oUtil", isInAndroidSdk = false)
public class NativeUtilStandIn {

    /** The database key: the SQLCipher stand-in keeps the databases unencrypted and ignores it. */
    @Implementation protected static String getKey(Context context) {
        return context.getPackageName() + ".ntto2o";
    }

    /** The path ending of the earlier KPI server, replaced by the current one on upgrade. */
    @Implementation protected static String getPh1Api() {
        return "/ph1/putlog";
    }
}
