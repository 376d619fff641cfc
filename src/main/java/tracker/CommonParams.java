/*
 * Assembles the HTTP headers and JSON body for an upload of stored events. buildBody parses each
 * event string into a JSON object under "$sp". It pairs them with a common-parameter object under
 * "$cp", built by merging the id, device, app and network maps plus AgentConfig extras. The device
 * and app maps are static caches that are filled while empty and then reused. The id and network
 * maps are cleared and rebuilt on every call.
 */
package tracker;

import android.content.Context;
import android.text.TextUtils;

import analyze.AgentConfig;
import utils.AppInfo;
import utils.Md5Utils;
import utils.DeviceInfo;
import app.session.SdkCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonParams {


  /**
   * Static maps shared by all calls; the getters return these instances directly, and buildParams
   * copies them into a fresh map before use.
   */
  private static HashMap<String, String> idCache = new HashMap<>();
  private static HashMap<String, String> deviceCache = new HashMap<>();
  private static HashMap<String,String> networkCache = new HashMap<>();
  private static HashMap<String, String> appCache = new HashMap<>();


 private static JSONObject buildParams(Context context) {
    final Map<String, Object> paramMap = new HashMap<>();

    paramMap.putAll(getIdInfo(context));
    paramMap.putAll(getDeviceInfo(context));
    paramMap.putAll(getAppInfo(context));
    paramMap.putAll(getNetworkInfo(context));
    // Merge order matters: a key in a later map overwrites an earlier one, so AgentConfig extras
    // win over every built-in key.
    paramMap.putAll(AgentConfig.getExtras());

    return new JSONObject(paramMap);
  }

  public static Map<String, String> buildHeaders() {
     Map<String, String> headers = new HashMap<>();
     headers.put("X-Friday-Appid",AgentConfig.getUid());
     headers.put("X-Friday-Time",Long.toString(System.currentTimeMillis()));
     headers.put("X-Friday-Ver", "1.2.6");
     headers.put("Cookie", getCookie());
     Map<String,String> customHeader = AgentConfig.getCustomData();
     // Custom headers are applied last, so they can replace any of the fixed headers above.
     headers.putAll(customHeader);
     return headers;
  }

  public static JSONObject buildBody(List<String> events) throws JSONException {
    Map<String, Object> paramMap = new HashMap<>();
    JSONObject cp = buildParams(SdkCore.getContext());
    ArrayList<JSONObject> sp = new ArrayList<>(events.size());
    for (String event : events) {
      // Each stored event must be a JSON object string; a malformed one throws JSONException out
      // of buildBody.
      sp.add(new JSONObject(event));
    }
    JSONArray spArray = new JSONArray(sp);
    //  cp value
    paramMap.put("$cp", cp);
    //  sp value
    paramMap.put("$sp", spArray);
    //  tp value
    paramMap.put("$tp", new JSONObject());

    return new JSONObject(paramMap);
  }


  private static HashMap<String, String> getAppInfo(Context context) {
    // Filled only while empty. Once populated, the app values, including the optional
    // AgentConfig-derived keys, are kept for the life of the class even if AgentConfig later
    // changes.
    if(appCache.size() == 0) {
        appCache.clear();

        appCache.put("version_code", String.valueOf(AppInfo.getVersionCode(context)));
        appCache.put("package_name", context.getPackageName());
        appCache.put("app_version", AppInfo.getVersionName(context));
        appCache.put("sdk_type","Android");
        String userId = AgentConfig.getUserId();
        // Each of the three optional keys is written only when its AgentConfig value is non-null.
        if (userId!=null){
            appCache.put("flavor",userId);
        }

        String channel = AgentConfig.getChannel();
        if (channel!=null){
            appCache.put("custom_os_version",channel);
        }

        String versionName = AgentConfig.getVersionName();
        if (versionName!=null){
            appCache.put("custom_device_model",versionName);
        }
    }

    return appCache;
  }


  private static Map<String, String> getDeviceInfo(Context context){
      if(deviceCache.size() == 0) {
          Map<String, String> defaultDeviceInfo = DeviceInfo.getBuildInfo();
          deviceCache.put("device_model", defaultDeviceInfo.get("device_model"));
          deviceCache.put("os", defaultDeviceInfo.get("os"));
          deviceCache.put("os_version", defaultDeviceInfo.get("os_version"));
          deviceCache.put("device_board", defaultDeviceInfo.get("device_board"));
          deviceCache.put("device_brand", defaultDeviceInfo.get("device_brand"));
          deviceCache.put("device_manutime", defaultDeviceInfo.get("device_manutime"));

          deviceCache.put("device_manuid", defaultDeviceInfo.get("device_manuid"));
          deviceCache.put("device_name", defaultDeviceInfo.get("device_name"));

          int offset = DeviceInfo.getTimeZone(context);
          String offsetStr = Integer.toString(offset);
          // Only positive offsets get an explicit sign: 8 becomes "+8", -5 stays "-5" and 0 stays
          // "0".
          if (offset > 0) {
              offsetStr = "+" + offsetStr;
          }
          deviceCache.put("timezone", offsetStr);
          deviceCache.put("cpu", DeviceInfo.getCpu());
          deviceCache.put("res", DeviceInfo.getResolution(context));
          String[] countryLang = DeviceInfo.getLocale(context);
          // getLocale is read as a two-element array, with the country at index 0 and the language
          // at index 1.
          deviceCache.put("country", countryLang[0]);
          deviceCache.put("language", countryLang[1]);
      }
      return deviceCache;
  }

  private static HashMap<String,String> getNetworkInfo(Context context){
      // Cleared and refilled on each call so that carrier and connection type reflect the current
      // state; empty type entries become "" instead of null.
      networkCache.clear();
      networkCache.put("mc",AgentConfig.getSerialNumber());
      networkCache.put("carrier",DeviceInfo.getCarrier(context));
      String[] networkInfo = DeviceInfo.getNetworkType(context);
      String access = TextUtils.isEmpty(networkInfo[0]) ? "" : networkInfo[0];
      networkCache.put("access", access);
      String accessSubtype = TextUtils.isEmpty(networkInfo[1]) ? "" : networkInfo[1];
      networkCache.put("access_subtype", accessSubtype);
      return networkCache;
  }


  private static Map<String,String> getIdInfo(Context context){
        idCache.clear();
        String macAddress = AgentConfig.getMacAddress();
        idCache.put("device_id", macAddress);
        idCache.put("deviceid_md5", Md5Utils.md5(macAddress));
        // In the foreground "$tid" comes from AgentConfig.getReportUrl, or "" if that is empty;
        // otherwise it reuses the device_id value.
        if (AgentConfig.isForeground()) {
            String tid = AgentConfig.getReportUrl();
            tid = TextUtils.isEmpty(tid) ? "" : tid;
            idCache.put("$tid", tid);
        } else {
            idCache.put("$tid", macAddress);
        }
        return idCache;
  }


  private static String getCookie(){
      return "sessionId="+"1";
  }


}
