/*
 * Holds the SDK's process-wide settings in static fields. AnalyzeAgent.init reads the crash and
 * performance flags from here, so those setters only take effect if called before init. The uid,
 * MAC address and serial number are fetched from DeviceInfo on first read and then cached. They
 * use SdkCore's context, which AnalyzeAgent.init sets up first. No access is synchronized.
 */
package analyze;

import app.session.SdkCore;

import utils.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class AgentConfig {
    private static String uid;
    private static boolean crashEnabled;
    private static boolean performanceEnabled;
    /**
     * Returned by reference from getCustomData, so callers that add or remove entries change the
     * shared map directly.
     */
    private static HashMap<String, String> customData = new HashMap<>();
    private static String channel = null;
    private static String versionName = null;
    private static String macAddress = null;
    private static String serialNumber = null;
    private static String userId = null;
    /**
     * putExtra writes into this map and getExtras hands out the same instance; a repeated key
     * replaces the earlier value.
     */
    private static Map<String, Object> extras = new HashMap<>();
    private static long sessionTimeout = 0;
    private static boolean foreground = false;
    private static String reportUrl = null;
    private static boolean autoTrack = true;
    private static boolean logEnabled = true;
    private static String appKey = null;
    private static boolean offlineMode = false;
    private static String sdkName = "friday";
    public static String sdkTag = "ifp-android-friday";

    public static void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getUid() {
        // Null means the id is not yet known, so a null from DeviceInfo is fetched again on the
        // next call; setUid(null) also forces a fresh lookup.
        if (uid == null) {
            uid = DeviceInfo.getDeviceId(SdkCore.getContext());
        }
        return uid;
    }


    public static boolean isCrashEnabled() {
        return crashEnabled;
    }

    public static Map<String, Object> getExtras() {
        return extras;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getMacAddress() {
        // Lazily cached like uid, so a null result is retried on each call.
        if (macAddress == null) {
            macAddress = DeviceInfo.getMacAddress(SdkCore.getContext());
        }
        return macAddress;
    }

    public static String getSerialNumber() {
        if (serialNumber == null) {
            serialNumber = DeviceInfo.serialNumber(SdkCore.getContext());
        }
        return serialNumber;
    }

    public static String getUserId() {
        return userId;
    }

    public  static String getSdkName(){
        return sdkName;
    }

    public static Map<String,String> getCustomData(){
        return customData;
    }

    public static long getSessionTimeout() {
        return sessionTimeout;
    }

    public static String getReportUrl() {
        return reportUrl;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static boolean isPerformanceEnabled() {
        return performanceEnabled;
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static boolean isAutoTrack() {
        return autoTrack;
    }

    public static void setUid(String uid){
        AgentConfig.uid = uid;
    }

    public static void setOfflineMode(boolean isOfflineMode){
        AgentConfig.offlineMode = isOfflineMode;
    }

    public static void setCrashEnabled(boolean isEnabled){
        AgentConfig.crashEnabled = isEnabled;
    }

    public static void setReportUrl(String reportUrl){
        AgentConfig.reportUrl = reportUrl;
    }

    public static void setPerformanceEnabled(boolean isEnabled){
        AgentConfig.performanceEnabled = isEnabled;
    }

    /**
     * Values of 30 * 1000 or less are ignored and the previous value stays; for example 30000
     * leaves the default 0, while 30001 is stored.
     */
    public static void setSessionTimeout(long timeout){
        if (timeout > 30 * 1000) {
            AgentConfig.sessionTimeout = timeout;
        }
    }

}
