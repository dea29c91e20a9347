// Stand-in for the Profile Passport SDK (jp.pp.android, not public): PPSdkManager.
// A device id kept in preferences, and a user profile with no learnt locations (no location
// learning runs on this machine).
package jp.pp.android.sdk;

import android.content.Context;

import java.util.UUID;

import jp.pp.android.sdk.entity.UserProfile;
import jp.pp.android.sdk.listener.ObtainUserProfileCallback;

public class PPSdkManager {

    private static final String PREFS = "pp_sdk_stand_in";

    public static String getUUID(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static void obtainUserProfile(Context context, String uuid, ObtainUserProfileCallback callback) {
        callback.onObtainUserProfile(new UserProfile(), 0);
    }
}
