/*
 * Reads and writes the update settings in a private prefs file called belnerio_update. The
 * download folder setting always ends in a separator.
 */
package com.evrebex.myou.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

/**
 * The update settings, kept in SharedPreferences.
 */
public class UpdateSettings {
    /**
     * Stored by name, so renaming a constant breaks values already saved.
     */
    public enum UpdateMode {Normal, CheckOnly, DownloadOnly, ForceUpgrade, SilenceDownload}

    /**
     * Kept only in memory, so it is lost when the process ends.
     */
    private static String androidNDownloadPath;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("belnerio_update", Context.MODE_PRIVATE);
    }

    /**
     * For example, "a/b" becomes "a/b/", while "a/b/" stays as it is.
     */
    private static String folder(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static void setUpdateMode(Context context, UpdateMode mode) {
        prefs(context).edit().putString("update_mode", mode.name()).apply();
    }

    public static UpdateMode getUpdateMode(Context context) {
        // Returns Normal when nothing is stored. valueOf throws if the stored name matches no
        // constant.
        return UpdateMode.valueOf(prefs(context).getString("update_mode", UpdateMode.Normal.name()));
    }

    /**
     * The folder packages are downloaded to, ending in a separator. On Android N and later the path
     * given to setAndroidNDownloadPath comes first; the default is the app's cache folder.
     */
    public static String getDownloadPath(Context context) {
        // Below Android N, the in-memory path is ignored.
        if (androidNDownloadPath != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return androidNDownloadPath;
        }
        String path = prefs(context).getString("download_path", null);
        // With nothing saved, the folder is the cache directory plus "update/".
        return path != null ? path : folder(new File(context.getCacheDir(), "update").getPath());
    }

    public static void setDownloadPath(Context context, String path) {
        prefs(context).edit().putString("download_path", folder(path)).apply();
    }

    public static void setAndroidNDownloadPath(String path) {
        // Passing null clears the in-memory path, so the saved or default path is used again.
        androidNDownloadPath = path == null ? null : folder(path);
    }

    public static void setUpdateAutoPopup(Context context, boolean autoPopup) {
        prefs(context).edit().putBoolean("auto_popup", autoPopup).apply();
    }

    public static void saveAppInfo(Context context, String packageName, String versionCode) {
        prefs(context).edit().putString("package_name", packageName).putString("version_code", versionCode).apply();
    }

    public static int getIgnoreVersion(Context context) {
        // Returns -1 when no version has been ignored.
        return prefs(context).getInt("ignore_version", -1);
    }

    public static void setIgnoreVersion(Context context, int versionCode) {
        prefs(context).edit().putInt("ignore_version", versionCode).apply();
    }

    public static void setDownloadAutoInstall(Context context, boolean autoInstall) {
        prefs(context).edit().putBoolean("auto_install", autoInstall).apply();
    }

    public static void setCacheSize(Context context, long size) {
        prefs(context).edit().putLong("cache_size", size).apply();
    }
}
