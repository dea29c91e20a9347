/*
 * Mutable holder of optional user attributes as strings; every field starts null and none is
 * checked.
 */
package jp.co.ralnolor.NttO2oSdk.data;

/**
 * ユーザー属性情報(nullの項目は送信しない)
 */
public class UserInfo {
	public String Gender;
	public String Yob;
	public String Mob;
	public String Dob;
	public String Area;
	public String Temp1;
	public String Temp2;
	public String Temp3;
	public String Temp4;
	public String Temp5;
}
