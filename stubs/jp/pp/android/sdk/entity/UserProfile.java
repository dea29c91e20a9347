// Stand-in for the Profile Passport SDK (jp.pp.android, not public): a user profile, holding the
// locations the SDK has learnt (none on this machine).
package jp.pp.android.sdk.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserProfile {

    private final List<UserLocation> locations = new ArrayList<UserLocation>();

    public List<UserLocation> getUserLocation(UserLocation.UserLocationType[] types) {
        List<UserLocation> ret = new ArrayList<UserLocation>();
        List<UserLocation.UserLocationType> wanted = Arrays.asList(types);
        for (UserLocation location : locations) {
            if (wanted.contains(location.getType())) {
                ret.add(location);
            }
        }
        return ret;
    }
}
