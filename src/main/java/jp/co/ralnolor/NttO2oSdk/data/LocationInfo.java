/*
 * Mutable holder of one latitude and longitude pair; both start at zero.
 */
package jp.co.ralnolor.NttO2oSdk.data;

/**
 * ロケーション情報
 */
public class LocationInfo {
	public double latitude;
	public double longitude;
}
