/*
 * Compares dotted numeric version strings component by component, and checks the installed app's
 * version name and build code against a latest version and minimum build code read from
 * RootActivityImpl.contactConfig. checkForUpdate reads the package info, runs the comparison and
 * reports an integer result through the Callback. setCallback must be called before
 * checkForUpdate, which calls the callback without a null check; release clears both the context
 * and the callback.
 */
package app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class VersionChecker {

    private String tag = "AppVersionChecker";
    private Context context;

    private int timeoutMillis = 40000;
    /**
     * Filled in by checkForUpdate from the package info; stays "" and 0 if the package lookup
     * fails.
     */
    public String versionName = "";
    public int versionCode = 0;

    private String latestVersion = "";
    private String minBuildCode = "";
	private Callback callback;

    public interface Callback {
        public void onResult(int result);
    }

    public VersionChecker(Context context) {
        super();
        this.context = context;
    }

    public static boolean isVersionAtLeast(String lhs, String rhs)
    {
       return isVersionAtLeastOrEmpty(lhs, rhs, false);
    }

    /**
     * Same component walk as isVersionAtLeastOrEmpty, but when every component matches it compares
     * the builds instead of returning true. For example, "2.0" against "2.0" with lhs_build 15 and
     * rhs_build "20" returns false. A blank or non-digit rhs_build falls through to true.
     */
    public static boolean isVersionAndBuildAtLeast(String lhs_ver, String rhs_ver, int lhs_build, String rhs_build, boolean ignoreEmpty)
    {
        if((lhs_ver == null || lhs_ver.length() == 0) && !ignoreEmpty)
        {
            return false;
        }

        String[] lhsPath = lhs_ver.split("\\.");
        String[] rhsPath = rhs_ver.split("\\.");

        int i = 0;
        while(lhsPath.length > i && rhsPath.length > i)
        {
            // A component that is not an integer makes parseInt throw NumberFormatException.
            if(Integer.parseInt(lhsPath[i]) < Integer.parseInt(rhsPath[i]))
            {
                return false;
            }
            if(Integer.parseInt(lhsPath[i]) == Integer.parseInt(rhsPath[i]))
            {
                if(lhsPath.length > ++i && rhsPath.length <= i)
                {
                    return true;
                }
                else if(lhsPath.length <= i && rhsPath.length > i)
                {
                    return false;
                }
                else if(lhsPath.length <= i && rhsPath.length <= i)
                {

                    if(!TextUtils.isEmpty(rhs_build) && CommonMethod.isDigitsOnly(rhs_build))
                    {
                        return lhs_build >= Integer.parseInt(rhs_build);
                    }
                    else break;
                }
                else
                {
                    continue;
                }
            }
            else
            {
                // The lhs component is larger here, so lhs is newer whatever follows.
                break;
            }
        }

        return true;
    }

    /**
     * Returns true when lhs is at least rhs. Tracing "1.2.3" against "1.2": both match at index 1,
     * then lhs has a third part and rhs has none, so the result is true. For "1.2" against
     * "1.2.1", rhs is longer once the shared parts match, so the result is false.
     */
    public static boolean isVersionAtLeastOrEmpty(String lhs, String rhs, boolean ignoreEmpty)
    {
        if((lhs == null || lhs.length() == 0) && !ignoreEmpty)
        {
            return false;
        }

        String[] lhsPath = lhs.split("\\.");
        String[] rhsPath = rhs.split("\\.");

        int i = 0;
        while(lhsPath.length > i && rhsPath.length > i)
        {
            if(Integer.valueOf(lhsPath[i]) < Integer.valueOf(rhsPath[i]))
            {
                return false;
            }
            if(Integer.valueOf(lhsPath[i]).equals(Integer.valueOf(rhsPath[i])))
            {
                // The pre-increment moves i to the next index before the length checks, so the
                // continue branch needs no extra step.
                if(lhsPath.length > ++i && rhsPath.length <= i)
                {
                    return true;
                }
                else if(lhsPath.length <= i && rhsPath.length > i)
                {
                    return false;
                }
                else if(lhsPath.length <= i && rhsPath.length <= i)
                {
                    return true;
                }
                else
                {
                    continue;
                }
            }
            else
            {
                break;
            }
        }

        return true;
    }

    public void checkForUpdate(FragmentActivity Fragment) {
        Bundle appArgs = new Bundle();
        PackageManager packageManager = context.getPackageManager();
		int result = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Both values come from shared static config, so the result depends on that config being
        // loaded first.
        latestVersion = RootActivityImpl.contactConfig.getLatestVersion();
        minBuildCode = RootActivityImpl.contactConfig.getMinBuildCode();
        if(latestVersion != null && latestVersion.length() != 0)
        {
            // When the value is "error", result keeps its initial 0, which reports the app as up
            // to date.
            if(!latestVersion.equals("error"))
            {
			if (!isVersionAndBuildAtLeast(versionName, latestVersion, versionCode, minBuildCode, true) )
			{
				// 1 means the installed version or build is below the target; 0 means it meets it.
				result = 1;
			}
			else
			{
				result = 0;
			}
            }
		}
        else
        {
            // -1 reports that no latest version is configured.
            result = -1;
        }
		callback.onResult(result);
    }

    /**
     * Drops the context and callback references, so checkForUpdate can't be called again until a
     * new callback is set.
     */
    public void release() {
        this.context = null;
		this.callback = null;
    }
    public void setCallback(Callback listener) {
        this.callback = listener;
    }

}
