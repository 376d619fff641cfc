/*
 * Reads facts about this app's own package. The version code and name come from its PackageManager
 * entry, and the APK path comes from ApplicationInfo.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class AppInfo {

    /**
     * Shared lookup behind both version getters. A missing package is logged and becomes null, so
     * the callers fall back to 0 or null.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * 0 when the package cannot be found.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // Null both when the package is missing and when it declares no version name.
        return info == null ? null : info.versionName;
    }

    /**
     * The installed package of this app, or null when its path is unknown.
     */
    public static File getApkFile(Context context) {
        String path = context.getApplicationInfo().sourceDir;
        return path == null ? null : new File(path);
    }
}
