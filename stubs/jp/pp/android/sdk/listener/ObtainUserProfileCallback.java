// Stand-in for the Profile Passport SDK (jp.pp.android, not public): profile callback.
package jp.pp.android.sdk.listener;

import jp.pp.android.sdk.entity.UserProfile;

public interface ObtainUserProfileCallback {
    void onObtainUserProfile(UserProfile userProfile, int errCode);
}
