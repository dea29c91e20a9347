/*
 * Lazily created single instance that reports an identifier for the connected Wi-Fi network
 * through WifiManager. The context passed on the first getInstance call is kept, and later
 * arguments are ignored.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

class WifiNetworkInfo{
    
    private static WifiNetworkInfo instance;
    
    private Context context;

    private WifiNetworkInfo(Context context) {
        this.context = context;
    }
    
    public static WifiNetworkInfo getInstance(Context context){
        if(instance == null){
            instance = new WifiNetworkInfo(context);
        }
        
        return instance;
    }

    /**
     * 現在接続中のNetwork ID(SSID or BSSID)を返します。
     * BSSIDが取得できない場合は、nullを返却します。
     */
    public String getNetworkId() {
        
        // The SSID is returned only when it appears in the list from SdkPreferences. Otherwise, or
        // when no SSID is available, the BSSID is used, and the result is null when that is empty
        // too.
        String ret = null;

        WifiManager mng = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);        
        WifiInfo wInfo = mng.getConnectionInfo();
        if (wInfo != null) {
            if(!HttpUtil.isNullOrEmpty(wInfo.getSSID())){
                //SSIDが取得できた場合
                ArrayList<String> hikariSsids = SdkPreferences.getHikariSsids(context);
                String current_ssid =wInfo.getSSID();
                // Android can report the SSID wrapped in double quotes, so a quoted abc becomes
                // abc before it is compared with the stored list.
                if(current_ssid!=null) current_ssid = current_ssid.replace("\"", "");
                if(current_ssid != null && hikariSsids!=null && hikariSsids.contains(current_ssid)){
                        ret=current_ssid;
                }else{
                    if(!HttpUtil.isNullOrEmpty(wInfo.getBSSID())){
                        ret= wInfo.getBSSID();
                    }
                }
            }else{
                //SSIDが取得できない場合
                if(!HttpUtil.isNullOrEmpty(wInfo.getBSSID())){
                    ret= wInfo.getBSSID();
                }
            }
        }
        
        return ret;

    }
    
}
