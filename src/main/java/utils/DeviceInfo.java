/*
 * Each method reads one fact fresh on each call, with no caching. Methods that depend on a system
 * service give null results when that service is absent. The values come back as strings or small
 * arrays, ready for callers to put into request bodies.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device, read from the Android APIs.
 */
public class DeviceInfo {

    /**
     * The keys CommonParams and AnalyzeRequest read by name.
     */
    public static HashMap<String, String> getBuildInfo() {
        HashMap<String, String> map = new HashMap<>();
        map.put("device_model", Build.MODEL);
        map.put("os", "Android");
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("device_board", Build.BOARD);
        map.put("device_brand", Build.BRAND);
        // Build time is in milliseconds since the epoch, written as a decimal string.
        map.put("device_manutime", String.valueOf(Build.TIME));
        map.put("device_manuid", Build.ID);
        map.put("device_name", Build.DEVICE);
        return map;
    }

    /**
     * The current offset from UTC in whole hours, e.g. 8 or -5.
     */
    public static int getTimeZone(Context context) {
        // getOffset includes daylight saving at the current instant. Integer division drops the
        // minutes: +05:30 gives 19,800,000 / 3,600,000 = 5, and -03:30 gives -3 because Java
        // division truncates toward zero.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    public static String getCpu() {
        return Build.CPU_ABI;
    }

    /**
     * Width*height in pixels.
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * {country, language}.
     */
    public static String[] getLocale(Context context) {
        // Takes the first locale in the resource configuration's list, which is the highest-ranked
        // one.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return new String[]{locale.getCountry(), locale.getLanguage()};
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device has no telephony service.
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * {access, access subtype}, e.g. {"WIFI", ""} or {"MOBILE", "LTE"}; {null, null} when offline.
     */
    public static String[] getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            // A new two-element array holds nulls, so both entries are null when there is no
            // connected network.
            return new String[2];
        }
        // The type name is the access kind, such as WIFI or MOBILE, and the subtype name is its
        // detail, such as LTE.
        return new String[]{info.getTypeName(), info.getSubtypeName()};
    }

    public static String getMacAddress(Context context) {
        // Asks the application context for the Wi-Fi service, not the context that was passed in.
        // Null comes back when there is no service or no connection info.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    public static String getDeviceId(Context context) {
        // The ANDROID_ID value from secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String serialNumber(Context context) {
        return Build.SERIAL;
    }
}
