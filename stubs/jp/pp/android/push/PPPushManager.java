// Stand-in for the Profile Passport SDK (jp.pp.android, not public): PPPushManager.
// Keeps the preset values the Wi-Fi SDK sets, per preset id, in the app's own preferences.
package jp.pp.android.push;

import android.content.Context;

public class PPPushManager {

    private static final String PREFS = "pp_sdk_stand_in";

    public static void setUserPresetValue(Context context, String presetId, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("preset_" + presetId, value).apply();
    }
}
