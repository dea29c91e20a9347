/*
 * Serializable description of a message built from a JSON object, plus a key that combines a
 * minute value with the message type and delay.
 */
package jp.co.ralnolor.NttO2oSdk;

import java.io.Serializable;

import org.json.JSONObject;

class MessageInfo implements Serializable {

    private static final long serialVersionUID = -6088445835132366812L;

    /**
     * メッセージ種別
     */
    public int msgType;

    /**
     * メッセージ内容
     */
    public String msgText;

    /**
     * URL情報
     */
    public String msgUrl;

    /**
     * 開き方のフラグ情報
     */
    public int webViewFlag;

    /**
     * 送信遅延時間
     */
    public int delayTime;

    /**
     * ID
     */
    public int id;
    
    public String key;

    /**
     * コンストラクタ
     */
 
    public MessageInfo(){}
	
    /**
     * Missing JSON fields default to 0 or the empty string. A null object leaves every field at
     * its default and key null. With currentTimeMin 1200, msgType 2 and delayTime 30, key becomes
     * 1200_2_30.
     */
    public MessageInfo (JSONObject object, int currentTimeMin) {

        if (object == null) {
            return;
        }

        /*
         * 初期化
         */
        this.msgType = object.optInt("MsgType");
        this.msgText = object.optString("MsgText");
        this.msgUrl = object.optString("MsgUrl");
        this.webViewFlag = object.optInt("isWebView");
        this.delayTime = object.optInt("DelayTime");
        this.id = object.optInt("ID");
        
        this.key = currentTimeMin + "_" + msgType + "_" + delayTime;
        
    }
    
}
