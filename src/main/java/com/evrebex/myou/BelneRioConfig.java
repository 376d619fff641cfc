package com.evrebex.myou;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import utils.DeviceInfo;
import utils.Logger;

/**
 * SDK settings. Values set here are saved to the SDK prefs the first time a getter sees a context,
 * so a later run that has not set them yet reads the saved ones.
 */
public class BelneRioConfig {
    private static String appKey;
    private static String monitorAppKey;
    private static String deviceId;
    private static String hostName = "localhost";
    private static boolean clearCacheWhenNoUpdate = false;

    private static String saved(Context context, String key, String value) {
        SharedPreferences prefs = SharedPrefsHelper.getPrefs(context);
        if (value == null) {
            return prefs.getString(key, null);
        }
        if (!value.equals(prefs.getString(key, null))) {
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey(Context context) {
        return saved(context, "app_key", appKey);
    }

    public static void setMonitorAppKey(String key) {
        monitorAppKey = key;
    }

    public static String getMonitorAppKey(Context context) {
        return saved(context, "monitor_app_key", monitorAppKey);
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * The id set here, else the device's own id.
     */
    public static String getDeviceId(Context context) {
        String id = saved(context, "device_id", deviceId);
        return TextUtils.isEmpty(id) ? DeviceInfo.getDeviceId(context) : id;
    }

    public static String getDeviceMac(Context context) {
        return DeviceInfo.getMacAddress(context);
    }

    public static void setLog(boolean enable) {
        Logger.setEnabled(enable);
    }

    /**
     * host[:port] of the SDK's servers. AnalyzeConfig and MonitorUploader build their URLs from it
     * when they load, so set it before they are first used.
     */
    public static String getHostName() {
        return hostName;
    }

    public static void setHostName(String host) {
        hostName = host;
    }

    public static boolean getClearCacheWhenNoUpdate() {
        return clearCacheWhenNoUpdate;
    }

    public static void setClearCacheWhenNoUpdate(boolean clear) {
        clearCacheWhenNoUpdate = clear;
    }
}
