/*
 * Plain mutable record of one access point: its shop id, Wi-Fi identifiers, security type,
 * password, priority and position, with no checks on any field.
 */
package jp.co.ralnolor.NttO2oSdk.data;

/**
 * apid_tableの1行(アクセスポイント情報)
 */
public class ApidInfo {
	public int ID;
	public String NTTShopID;
	public String SSID;
	public String BSSID;
	public int WifiSec;
	public String WifiPass;
	public int Priority;
	public double Latitude;
	public double Longitude;
}
