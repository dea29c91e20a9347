// Stand-in for the Wi-Fi SDK's native library libNttO2oSdk.so (System.loadLibrary("NttO2oSdk") in
// log_Servers), which can't be had. Under Robolectric, the host of every run and test, the class
// is instrumented (robolectric.properties beside this file): its loadLibrary does nothing and its
// native getters come here. They give the server hosts of this machine's stand-in server
// (stubs/server NttO2oPart): the settings "ntto2o.server" and, for the FLET'S Hikari Station
// calls, "ntto2o.flets" (system properties), both by default http://localhost:18080, where the
// stand-in server answers the SDK over plain HTTP. No outside host is named.
package jp.co.ralnolor.NttO2oSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.co.ralnolor.NttO2oSdk.log_Servers", isInAndroidSdk = false)
public class NativeServersStandIn {

    static String server() {
        return System.getProperty("ntto2o.server", "http://localhost:18080");
    }

    @Implementation protected static boolean isReleaseMode() { return true; }
    /** 0: production (no test-server notice). */
    @Implementation protected static int getServerMode() { return 0; }
    @Implementation protected static int getFletsServerMode() { return 0; }
    @Implementation protected static String getServerDomain() { return server(); }
    @Implementation protected static String getFletsServerDomain() {
        return System.getProperty("ntto2o.flets", server());
    }
    @Implementation protected static String getInternetConnectionStatusApi() { return "/ntto2o/flets/connection_status"; }
    @Implementation protected static String getApApi() { return "/ntto2o/flets/ap"; }
    @Implementation protected static String getInternetAuthReduceApi() { return "/ntto2o/flets/auth?mode=1"; }
    @Implementation protected static String getInternetConnectReduceApi() { return "/ntto2o/flets/connect?mode=1"; }
    @Implementation protected static String getInternetConnectCheckApi() { return "/ntto2o/flets/check?mode=1"; }
    @Implementation protected static String getUidDomain() { return "@uid.localhost"; }
    @Implementation protected static String getPutLogApi() { return "/ntto2o/putlog"; }
    @Implementation protected static String getRegistIdApi() { return "/ntto2o/registid"; }
    @Implementation protected static String getDeleteApidlistApi() { return "/ntto2o/apid/deleted"; }
    @Implementation protected static String getApidApi() { return "/ntto2o/apid"; }
    @Implementation protected static String getApidDataByIdApi() { return "/ntto2o/apid/byid"; }
    @Implementation protected static String getApidDataApi() { return "/ntto2o/apid/data"; }
    @Implementation protected static String getConnectMessageApi() { return "/ntto2o/message"; }
    @Implementation protected static String getUserInfoPageUrl() { return "/ntto2o/userinfo/page"; }
    @Implementation protected static String getUserInfoApi() { return "/ntto2o/userinfo"; }
    @Implementation protected static String getPutUserInfoApi() { return "/ntto2o/userinfo/put"; }
}
