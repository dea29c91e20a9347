/*
 * Records KPI events in a SQLCipher database table and exchanges member attributes with a server.
 * logKpi builds a KpiData row from the member fields and a comma-joined action payload, and
 * insertKpi stores it with retries. updateKpiLocation and markServerUrlSent later rewrite stored
 * rows. fetchUserInfo and updateUserInfo start background tasks that call the server over HTTP and
 * report to a listener on the main thread. applyPresetValues pushes fetched attributes into
 * PPPushManager presets and saves the DateTime value that the next fetch sends as its upd
 * parameter.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ralnolor.NttO2oSdk.data.UserInfo;
import jp.pp.android.push.PPPushManager;
import jp.pp.android.sdk.entity.UserLocation;
import jp.pp.android.sdk.entity.WeekDay;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KPI情報を取り扱うクライアントクラス
 * 
 */
class LogDataManager {
    private static final String TAG = "log_LogDataManager";

    /**
     * Lower bounds of the age bands used by applyPresetValues. An age maps to the largest bound it
     * has reached, except that ages under 20 fall into the first band and ages of 70 or more into
     * the last.
     */
    private static final int[] AGE_THRESHOLDS = { 10, 20, 30, 40, 50, 60, 70 };

    /**
     * Maps the keys Temp1 to Temp5 to the preset ids under which applyPresetValues stores the part
     * of their value before the colon; keys absent here are ignored there.
     */
    private static final Map<String, String> TEMP_PRESET_IDS;

    /**
     * Used for preferences, database access and preset calls by every instance method and by both
     * background tasks.
     */
    private final Context context;

    static {
        Map<String,String> presets = new HashMap<String,String>();
        presets.put("Temp1", "2001");
        presets.put("Temp2", "2002");
        presets.put("Temp3", "2003");
        presets.put("Temp4", "2004");
        presets.put("Temp5", "2005");
        // Wrapped as unmodifiable so the shared static map cannot change after class
        // initialisation.
        TEMP_PRESET_IDS = Collections.unmodifiableMap(presets);
    }
    
    public LogDataManager(Context applicationContext) {
        this.context = applicationContext;
    }
    
    /**
     * DBにKPI情報を格納します。
     *  <pre>
     * -1=格納失敗
     *  0=格納完了
     * </pre>
     */
    public static int insertKpi(Context context, KpiData data) {
        SdkLogger.verbose(TAG, "addKPI:" + data.code + "," + data.logData + "," + data.ppData);

        // A new helper is built per call and each attempt opens and closes its own database
        // handle, so nothing stays open between calls.
        net.sqlcipher.database.SQLiteOpenHelper dbHelper = new LogDataOpenHelper(
                context);
        int ret = -1;
        SQLiteDatabase db = null;
        ContentValues values;
        // Up to five attempts are made. Any exception inside an attempt is swallowed, so the loop
        // simply tries again, and ret stays -1 if all five fail.
        for(int i=0;i<5;i++){
            try {
                //EventTime・Code・LogData・PpDataをkpi_tableに挿入

                db = dbHelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
                db.beginTransaction();
                values = new ContentValues();
                values.put("EventTime", data.eventTime);
                values.put("Code", data.code);
                values.put("LogData", data.logData);
                values.put("PpData", data.ppData);
                // ServerUrl0 to ServerUrl2 start at 0; markServerUrlSent later sets one of them to
                // 1.
                values.put("ServerUrl0", Integer.valueOf(0));
                values.put("ServerUrl1", Integer.valueOf(0));
                values.put("ServerUrl2", Integer.valueOf(0));
                long number = db.insert("kpi_table", null, values);
                // insert returns the new row id, or -1 on failure, so only a positive id leads to
                // a commit.
                if(number > 0)
                {
                    db.setTransactionSuccessful();
                    ret = 0;
                }
             
            } catch (Exception e){
            }
            // Ending the transaction without setTransactionSuccessful rolls the insert back, so a
            // failed attempt leaves no partial row. Closing here lets the next attempt reopen from
            // scratch.
            if(db != null && db.inTransaction()){db.endTransaction();}
            if(db != null && db.isOpen()){db.close();}
            if(ret==0) break;
            // The 100 ms sleep follows every failed attempt, the fifth included, so a complete
            // failure blocks the calling thread for about half a second plus the database time.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                SdkLogger.logException(TAG, e);
            }
        }
        return ret;
    }

    /**
     * PpData用の文字列をカンマ区切りで作成します。
     */
    private static String joinKpiFields(String code, String shopId,
                                        String date, String rType, String scanResult,
                                        UserLocation.UserLocationType actionType, Double actionTily, Double actionTilx,
                                        Integer actionResult, Integer[] answerIdArray, WeekDay[] targetWeekday,
                                        String autoMessageId) {
        // After the leading field come shopId, date, rType, scanResult, the action type name,
        // tily, tilx, actionResult, answer ids, weekdays and autoMessageId, twelve comma-separated
        // fields in all. updateKpiLocation relies on tily and tilx staying at indices 6 and 7.
        StringBuffer buffer = new StringBuffer();
        // 先頭項目は空文字
        buffer.append("")
              .append(",")
              .append(shopId)
              .append(",")
              .append(date)
              .append(",")
              .append(rType)
              .append(",")
              .append(scanResult)
              .append(",");
        // StringBuffer writes the four strings above as the text null when they are null. The
        // optional fields from here on become an empty field instead.
        if(actionType != null) {
            buffer.append(actionType.name());
        } else {
            buffer.append("");
        }
        buffer.append(",");

        if(actionTily != null) {
            buffer.append(actionTily);
        } else {
            buffer.append("");
        }
        buffer.append(",");

        if(actionTilx != null) {
            buffer.append(actionTilx);
        } else {
            buffer.append("");
        }
        buffer.append(",");

        if(actionResult != null) {
            buffer.append(actionResult);
        } else {
            buffer.append("");
        }
        buffer.append(",");

        // Ids are joined with a pipe and the trailing pipe is cut off, so {3, 7} gives 3|7. An
        // empty array is written like null, as an empty field.
        if (answerIdArray != null && answerIdArray.length > 0) {
            StringBuffer idBuffer = new StringBuffer();
            for (Integer id : answerIdArray) {
                idBuffer.append(id).append("|");
            }
            buffer.append(idBuffer.substring(0, idBuffer.length() - 1));
        } else {
            buffer.append("");
        }
        buffer.append(",");

        // The same pipe join is applied to the enum names, so two weekdays give their two names
        // separated by a single pipe.
        if (targetWeekday != null && targetWeekday.length > 0) {
            StringBuffer wdayBuffer = new StringBuffer();
            for (WeekDay wday : targetWeekday) {
                wdayBuffer.append(wday.name()).append("|");
            }
            buffer.append(wdayBuffer.substring(0,
                    wdayBuffer.length() - 1));
        } else {
            buffer.append("");
        }
        buffer.append(",");

        if(autoMessageId!=null){
            buffer.append(autoMessageId);
        }else {
            buffer.append("");
        }
        return buffer.toString();
    }
    
    /**
     * parseUserInfo copies only these keys from the server's user info object; anything else in
     * the response is dropped.
     */
    private final String[] ALLOWED_KEYS = new String[] {
            "Gender", "Yob", "Mob", "Dob", "Area",
            "Temp1", "Temp2", "Temp3", "Temp4", "Temp5",
            "DateTime",
    };
    
    /**
     * Each allowed key present in the JSON object is copied as a string. A key whose value
     * getString cannot return is logged and left out, so the map can hold fewer entries than the
     * key list.
     */
    private Map<String, String> parseUserInfo(JSONObject userinfo) {
        Map<String, String> ret = new HashMap<String, String>();
        for (String key : ALLOWED_KEYS) {
            if (userinfo.has(key)) {
                try {
                    ret.put(key, userinfo.getString(key));
                } catch (JSONException e) {
                    SdkLogger.logException(TAG, e);
                }
            }
        }
        return ret;
    }
    
    /**
     * Sets the column named ServerUrl followed by serverFlagId to 1. insertKpi fills ServerUrl0 to
     * ServerUrl2, so serverFlagId is expected to be 0, 1 or 2. It uses the same five-attempt, 100
     * ms retry loop as insertKpi, and the outcome is not returned to the caller.
     */
    public static void markServerUrlSent (Context context,int serverFlagId){
        net.sqlcipher.database.SQLiteOpenHelper dbHelper = new LogDataOpenHelper(
                context);
        int ret = -1;
        SQLiteDatabase db = null;
        ContentValues values;
        for(int i=0;i<5;i++){
            try {
                db = dbHelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
                db.beginTransaction();
                values = new ContentValues();
                values.put("ServerUrl"+serverFlagId, Integer.valueOf(1));
                // With no where clause the flag is set on every row of kpi_table. On an empty
                // table the count is 0, so all five attempts run and nothing is committed.
                long number = db.update("kpi_table", values, null, null);
                if(number > 0){
                    db.setTransactionSuccessful();
                    ret = 0;
                }
             } catch (Exception e) {
             }
            if(db != null && db.inTransaction()){db.endTransaction();}
            if(db != null && db.isOpen()){db.close();}
            if(ret==0) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

        }
        return;
    }
    

    /**
     * Replaces fields 6 and 7 (tily and tilx) of the PpData stored for the row whose EventTime
     * equals eventTime. logKpi writes EventTime in seconds, so eventTime must be in seconds too.
     * Only one attempt is made, and any exception is swallowed.
     */
    public static void updateKpiLocation(Context context,long eventTime, double tily,double tilx){
        net.sqlcipher.database.SQLiteOpenHelper dbHelper = new LogDataOpenHelper(
                context);
        SQLiteDatabase db = null;
        ContentValues values;
        try {
            db = dbHelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
            db.beginTransaction();

            String query;
            query = "select * from kpi_table" +" where EventTime='" + eventTime + "';";      
            Cursor cursor = db.rawQuery(query, null);
             if(cursor.getCount()>0){
                 if(cursor.moveToFirst()){
                     String data = cursor.getString(cursor.getColumnIndex("PpData"));
                     // split drops trailing empty fields. Of the twelve fields joinKpiFields
                     // writes, exactly ten remain only when weekdays and autoMessageId are empty
                     // and the answer ids are not. In every other case the stored string is
                     // written back unchanged.
                     String[] arrData = data.split(",");
                     if(arrData!=null&&arrData.length==10){
                         arrData[6] = String.valueOf(tily);
                         arrData[7] = String.valueOf(tilx);
                         StringBuffer buffer = new StringBuffer();
                         for(String s:arrData){
                             // Rejoining with commas and trimming the last one restores the
                             // layout: ten fields give nine commas.
                             buffer.append(s).append(",");
                         }
                         if(buffer.length() > 0){
                             data =buffer.substring(0, buffer.length() - 1);
                         }
                     }
                     cursor.close();
                     values = new ContentValues();
                     values.put("PpData", data);
                     // The where clause matches every row with this EventTime, so rows logged in
                     // the same second all receive the PpData read from the first row.
                     long number = db.update("kpi_table", values, "EventTime='"+eventTime+"'", null);
                     if(number > 0) db.setTransactionSuccessful();
                 }
             }
        } catch (Exception e){
        }
        if(db != null && db.inTransaction()){db.endTransaction();}
        if(db != null && db.isOpen()){db.close();}
    }            
    
    /**
     * Does nothing unless logging is enabled in SdkPreferences. insertKpi runs on the calling
     * thread, so the caller waits through any retries, and its result is not returned.
     */
    public void logKpi(String code, String gender, String yob, String mob,
                                  String dob, String area, String temp1, String temp2, String temp3,
                                  String temp4, String temp5, String shopId,
                                  String date, String rType, String scanResult,
                                  UserLocation.UserLocationType actionType, Double actionTily, Double actionTilx,
                                  Integer actionResult, Integer[] answerIdArray, WeekDay[] targetWeekday,
                                  String autoMessageId) {
        if (SdkPreferences.isEnableLog(context)) {
            KpiData data = new KpiData();
            // Whole seconds since the epoch. updateKpiLocation must later be given the same
            // seconds value to find this row.
            data.eventTime = String.valueOf(System.currentTimeMillis() / 1000L);
            data.code = code;
            // Ten comma-separated member fields. Null values become the text null, both through
            // String.valueOf and through string concatenation.
            data.logData = String.valueOf(gender) + "," + yob + ","
                    + mob + "," + dob + "," + area + "," + temp1 + ","
                    + temp2 + "," + temp3 + "," + temp4 + "," + temp5;
            data.ppData = joinKpiFields(code, shopId, date, rType,
                    scanResult, actionType, actionTily, actionTilx, actionResult, answerIdArray,
                    targetWeekday, autoMessageId);
            insertKpi(context, data);
        }
    }


    /**
     * 会員情報をプロファイルパスポートにプリセット値として設定します。
     * @param userinfo
     *   <pre>
     *   DateTime=会員情報最終更新日時
     *   Gender=性別
     *   Yob=誕生年
     *   Mob=誕生月
     *   Area=居住地
     *   Temp1～Temp5=可変項目(コロンより前の部分をプリセット値として設定)
     *   </pre>
     */
    public void applyPresetValues(Map<String, String> userinfo) {
        // Evaluating the class literal throws NoClassDefFoundError when the push library is
        // missing at runtime, so the method returns before any preset call that would fail the
        // same way.
        try {
            @SuppressWarnings("unused")
            Class<?> clazz = PPPushManager.class;
        } catch (NoClassDefFoundError e) {
            SdkLogger.verbose("", "Profile Passport SDK not found");
            return;
        }
                
        for (Map.Entry<String,String> entry : userinfo.entrySet()) {
            SdkLogger.verbose(TAG, "key:" + entry.getKey());
            final String key = entry.getKey();
            final String value = entry.getValue();
            
            // 最終更新日時格納：値文字列保持、プリセット値設定なし
            if (key.equals("DateTime")) {
                // GetUserInfoTask sends this stored value as the upd query parameter on the next
                // fetch.
                SdkPreferences.setLastUserInfoUpdateDate(context, value);
                continue;
            }
            
            // 性別設定
            if (key.equals("Gender")) {
                try {
                    // 1001 = sex
                    PPPushManager.setUserPresetValue(context, "1001", value);
                } catch (IllegalArgumentException e) {
                    SdkLogger.logException(TAG, e);
                }
                continue;
            }

            // [年齢算出]誕生年から年代を算出
            if (key.equals("Yob")) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    String ret = "";
                    int nFullYear = cal.get(Calendar.YEAR);
                    // parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so a non-numeric year is logged by the catch below
                    // and skipped.
                    int nAge = nFullYear - Integer.parseInt(value);
                    // An age of 0 or less, meaning a birth year equal to or after the current
                    // year, sets no preset.
                    if (nAge > 0) {
                        // ret starts at the top band. The loop stops at the first threshold the
                        // age has not reached and takes the threshold before it. Age 35 passes 20
                        // and 30 and fails 40, giving A30. Age 5 fails 20 at once, giving A10. Age
                        // 75 passes every threshold and keeps A70.
                        ret = "A" + AGE_THRESHOLDS[AGE_THRESHOLDS.length - 1];
                        for (int i = 1; i < AGE_THRESHOLDS.length; i++) {
                            if (nAge >= AGE_THRESHOLDS[i]) {
                                continue;
                            }
                            ret = "A" + AGE_THRESHOLDS[i - 1];
                            break;
                        }
                        // 1002 : age
                        PPPushManager.setUserPresetValue(context, "1002", ret);
                    }
                } catch (IllegalArgumentException e) {
                    SdkLogger.logException(TAG, e);
                }
                continue;
            }

            // 誕生月
            if (key.equals("Mob")) {
                // 1003 : birth month
                PPPushManager.setUserPresetValue(context, "1003", value);
                continue;
            }

            // 居住地
            if (key.equals("Area")) {
                // 1004 : place
                PPPushManager.setUserPresetValue(context, "1004", value);
                continue;
            }

            // プリセット可変値
            try {
                // Other keys, including Dob, reach this point and are ignored unless they are
                // Temp1 to Temp5. Only the text before the first colon is sent, and only when it
                // is non-empty: x:y sends x, while :y or a value with no colon sends nothing. A
                // null value throws and is logged.
                if (TEMP_PRESET_IDS.containsKey(key)) {
                    int idx = value.indexOf(":");
                    if (0 < idx) {
                        String pref = value.substring(0, idx);
                        PPPushManager.setUserPresetValue(context, TEMP_PRESET_IDS.get(key), pref);
                    }
                }
            } catch (Exception e) {
                SdkLogger.logException(TAG, e);
            }
        }
            
    }

    /**
     * Fetches member attributes in the background. doInBackground fills userInfo or the error
     * fields, and onPostExecute, on the main thread, passes them to the listener. An AsyncTask
     * instance can run only once, so fetchUserInfo creates a new task for each call.
     */
    private class GetUserInfoTask extends AsyncTask<Integer, Integer, Boolean> {

        private String errCode;

        private String errMessage;

        private Throwable error = null;

        /**
         * Remains null on a successful run when the server's result is neither ok with data nor
         * ng, so listeners must accept a null map from onSuccess.
         */
        private Map<String, String> userInfo;

        private NttO2oRegist.GetUserInfoResultListener listener;

        public GetUserInfoTask(NttO2oRegist.GetUserInfoResultListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Boolean resultFlg = false;

            // The query is the common log parameters plus upd, the DateTime value last saved by
            // applyPresetValues.
            StringBuffer url = new StringBuffer(log_Servers.USER_INFO_URL);
            String urlParams = log_Servers.buildLogParams(context);
            url.append("?"+urlParams);
            url.append("&upd="+SdkPreferences.getLastUserInfoUpdateDate(context));

            HttpGet getMessageList = null;
            String result = null;
            try {
                SdkLogger.verboseLog(TAG, "属性情報取得URL：" + url.toString(), context, SdkLogger.getLogBroadcastAction(context));
                getMessageList = new HttpGet(url.toString());
                result = HttpUtil.execute(getMessageList);
                SdkLogger.verboseLog(TAG, "属性情報取得JSON：" + result, context, SdkLogger.getLogBroadcastAction(context));
                SdkLogger.verboseLog(TAG, "属性情報取得完了", context, SdkLogger.getLogBroadcastAction(context));
                if (result != null) {
                    JSONObject rootObj = new JSONObject(result);
                    // There are three outcomes. ok with non-null data parses the first array
                    // element. ng is a failure carrying the server's errCode and errMessage. Any
                    // other result, including ok with null data, counts as success with no data. A
                    // missing result key or an empty data array throws JSONException and ends as a
                    // failure.
                    if (rootObj.getString("result").equals("ok")
                            && !rootObj.isNull("data")) {
                        JSONArray dataArray = rootObj.getJSONArray("data");
                        JSONObject userinfo = dataArray.getJSONObject(0);
                        userInfo = parseUserInfo(userinfo);
                        resultFlg = true; // 取得成功
                    } else if (rootObj.getString("result").equals("ng")) {
                        errCode = rootObj.optString("errCode");
                        errMessage = rootObj.optString("errMessage");
                    } else {
                        SdkLogger.verboseLog(TAG, "データなし", context, SdkLogger.getLogBroadcastAction(context));
                        userInfo = null;
                        resultFlg = true; // データなし,取得成功
                    }
                } else {
                    // A null body from HttpUtil is reported as a failure with no Throwable.
                    errCode = "";
                    errMessage = "result = null";
                    resultFlg = false;
                }

            } catch (JSONException e) {
                SdkLogger.logException(TAG, e);
                // error is set only when an exception occurs, so listeners receive null for it
                // after an ng answer or a null body.
                error = e;
                errCode = "";
                errMessage = "JSONException";
            } catch (Exception e) {
                SdkLogger.logException(TAG, e);
                error = e;
                errCode = "";
                errMessage = "Exception";
            }

            return resultFlg;
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so the listener gets
         * neither onSuccess nor onFailed after onStart.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so onStart comes before any result
            // callback.
            if (listener != null) {
                listener.onStart();
            }
        }

        /**
         * With a null listener the task still runs, but no one is told the outcome.
         */
        protected void notifyResult(Boolean result) {
            if (result) {
                if (listener != null) {
                    listener.onSuccess(userInfo);
                }
            } else {
                if (listener != null) {
                    listener.onFailed(errCode, errMessage, error);
                }
            }
        }

    }
    
    /*
     * 会員情報取得処理(非同期処理)
     */
    public void fetchUserInfo(NttO2oRegist.GetUserInfoResultListener listener) {
        // AsyncTask.execute must be called from the main thread; the listener callbacks then run
        // there as well.
        GetUserInfoTask task = new GetUserInfoTask(listener);
        task.execute();
    }

    /**
     * Posts the given attributes as a form and reports ok or failure to the listener, with the
     * same callback order on the main thread as GetUserInfoTask.
     */
    private class PutUserInfoTask extends AsyncTask<Integer, Integer, Boolean> {

        private String errCode;

        private String errMessage;

        private Throwable error = null;

        private UserInfo info;

        private NttO2oRegist.PutUserInfoResultListener listener;

        public PutUserInfoTask(UserInfo info,
                NttO2oRegist.PutUserInfoResultListener listener) {
            this.info = info;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Boolean resultFlg = false;

            // upd is the current local time as yyyyMMddHHmmss, formatted with the default locale
            // and time zone.
            SimpleDateFormat sdFormat = new SimpleDateFormat(
                    "yyyyMMddHHmmss", Locale.getDefault());
            Date date = new Date();
            String strDate = sdFormat.format(date);

            Map<String, String> param = log_Servers.buildLogParamMap(context);
            param.put("upd", strDate);

            // Only non-null attributes are added, so null fields are simply absent from the form.
            // info must itself be non-null, because these reads sit outside the try block.
            if (info.Gender != null) {
                param.put("Gender", String.valueOf(info.Gender));
            }
            if (info.Yob != null) {
                param.put("Yob", String.valueOf(info.Yob));
            }
            if (info.Mob != null) {
                param.put("Mob", String.valueOf(info.Mob));
            }
            if (info.Dob != null) {
                param.put("Dob", String.valueOf(info.Dob));
            }
            if (info.Area != null) {
                param.put("Area", String.valueOf(info.Area));
            }
            if (info.Temp1 != null) {
                param.put("Temp1", info.Temp1);
            }
            if (info.Temp2 != null) {
                param.put("Temp2", info.Temp2);
            }
            if (info.Temp3 != null) {
                param.put("Temp3", info.Temp3);
            }
            if (info.Temp4 != null) {
                param.put("Temp4", info.Temp4);
            }
            if (info.Temp5 != null) {
                param.put("Temp5", info.Temp5);
            }

            try {
                String url = log_Servers.PUT_USER_INFO_URL;
                HttpPost postMessageList = null;
                SdkLogger.verboseLog(TAG, "属性情報更新URL：" + url, context, SdkLogger.getLogBroadcastAction(context));
                postMessageList = new HttpPost(url);
                String result = HttpUtil.executePostForm(postMessageList,
                        param);
                SdkLogger.verboseLog(TAG, "属性情報更新JSON：" + result, context, SdkLogger.getLogBroadcastAction(context));
                if (result != null) {
                    JSONObject rootObj = new JSONObject(result);
                    // Any result other than ok, including ng, is a failure with the server's error
                    // fields. A missing result key throws JSONException.
                    if (rootObj.getString("result").equals("ok")) {
                        resultFlg = true; // 登録成功
                    } else {
                        errCode = rootObj.optString("errCode");
                        errMessage = rootObj.optString("errMessage");
                    }
                } else {
                    errCode = "";
                    errMessage = "result = null";
                    resultFlg = false;
                }
            } catch (JSONException e) {
                SdkLogger.logException(TAG, e);
                // Unlike GetUserInfoTask, an exception leaves errMessage empty here, so the cause
                // is found only in error.
                error = e;
                errCode = "";
                errMessage = "";
            } catch (Exception e) {
                SdkLogger.logException(TAG, e);
                error = e;
                errCode = "";
                errMessage = "";
            }
            return resultFlg;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onStart();
            }
        }

        protected void notifyResult(Boolean result) {
            if (result) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onFailed(errCode, errMessage, error);
                }
            }
        }

    }

    /*
     * 会員情報更新処理(非同期処理)
     */
    public void updateUserInfo(UserInfo info, NttO2oRegist.PutUserInfoResultListener listener) {
        // Each call starts a new task; it must be made from the main thread.
        PutUserInfoTask task = new PutUserInfoTask(info, listener);
        task.execute();
    }
    
}
