/*
 * Builds the Volley POST request that uploads a batch of analytics events. The JSON has three
 * parts: a header of device, app, network and custom fields; a body of event arrays keyed by event
 * type; and a launch array of session id/time pairs. The whole object is encrypted. When
 * AnalyzeConfig.isEncrypt() is set, it is sent as a single data field to the encrypted URL;
 * otherwise it is sent as plain JSON to the plain URL. Device and app fields are gathered once and
 * cached in static maps, while network fields are gathered again for every request.
 */
package com.evrebex.myou.analyze;

import android.content.Context;
import android.text.TextUtils;

import utils.AppInfo;
import utils.DeviceInfo;
import utils.Encryptor;
import utils.Logger;
import utils.Md5Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.SharedPrefsHelper;

import event.AnalyzeEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeRequest {

	/**
	 * Static caches filled on first use. deviceInfo and appInfo are kept for the life of the
	 * process, while networkInfo is rebuilt for each request.
	 */
	private static HashMap<String, String> deviceInfo = new HashMap<String, String>();
	private static HashMap<String, String> networkInfo = new HashMap<String, String>();
	private static HashMap<String, String> appInfo = new HashMap<String, String>();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Extra header fields set through the public setters. They are merged last, so they override
	 * built-in keys that have the same name.
	 */
	private static Map<String, String> customParams = new HashMap<String, String>();

	// 长度不少于7时将第2、6、7位转为小写并将第5位置为'0'，否则将第2至5位转为小写
	private static String normalizeId(String id) {
		// Uses the same ASCII case shift as AnalyzeCache.formatName; e.g. "ABCDEFG" becomes
		// "AbCD0fg" and "ABCDE" becomes "Abcde". The short branch needs at least five characters.
		StringBuilder stringBuilder = new StringBuilder(id);
		if (id.length() >= 7) {
			stringBuilder.setCharAt(1, (char) (stringBuilder.charAt(1) - 'A' + 'a'));
			stringBuilder.setCharAt(4, '0');
			stringBuilder.setCharAt(5, (char) (stringBuilder.charAt(5) - 'A' + 'a'));
			stringBuilder.setCharAt(6, (char) (stringBuilder.charAt(6) - 'A' + 'a'));
		} else {
			for (int i = 1; i <= 4; i++) {
				stringBuilder.setCharAt(i, (char) (stringBuilder.charAt(i) - 'A' + 'a'));
			}
		}
		return stringBuilder.toString();
	}

	private static JSONObject buildBodyJson(Map<String, List<AnalyzeEvent>> listEvents) {
		if (listEvents == null) {
			return new JSONObject();
		}
		JSONObject jsonObject = new JSONObject();
		try {
			for (Map.Entry<String, List<AnalyzeEvent>> entry : listEvents.entrySet()) {

				// The cast needs each value to be an ArrayList; any other List type throws
				// ClassCastException.
				ArrayList<AnalyzeEvent> listValues = (ArrayList<AnalyzeEvent>) entry.getValue();
				if (listValues != null && listValues.size() > 0) {
					// The JSON key is the type of the first event in the list, not the map key.
					// Null or empty lists are left out.
					String key = listValues.get(0).getType();
					jsonObject.put(key, buildValuesArray(listValues));
				}
			}
		} catch (JSONException e) {
			// A JSON error stops the loop, and the object built so far is returned.
			Logger.error("Parse json object exception");
		}
		return jsonObject;
	}

	private static JSONArray buildValuesArray(ArrayList<AnalyzeEvent> listValues) {
		JSONArray jsonArray = new JSONArray();
		for (AnalyzeEvent event : listValues) {
			jsonArray.put(event.toJson());
		}
		return jsonArray;
	}

	private static JSONObject buildHeaderJson(Context context) {
		HashMap<String, String> map = new HashMap<>();
		// Later putAll calls win when keys clash, so network fields override device and app
		// fields, and custom params override all three.
		map.putAll(getDeviceInfo(context));
		map.putAll(getAppInfo(context));
		map.putAll(getNetworkInfo(context));
		if (customParams != null && !customParams.isEmpty()) {
			map.putAll(customParams);
		}
		return new JSONObject(map);
	}

	private static JSONArray buildLaunchJson(Context context, Set<StringBuilder> setSessionIds, Set<StringBuilder> setSessionTimes) {
		JSONArray jsonArray = new JSONArray();
		SharedPrefsHelper.getPrefs(context);
		Iterator<StringBuilder> iteratorSessionId = setSessionIds.iterator();
		Iterator<StringBuilder> iteratorSessionTime = setSessionTimes.iterator();
		// The nth id is paired with the nth time, which relies on both sets keeping the same
		// order. Iteration stops at the end of the shorter set.
		while (iteratorSessionId.hasNext() && iteratorSessionTime.hasNext()) {
			String sessionId = iteratorSessionId.next().toString();
			String sessionTime = iteratorSessionTime.next().toString();
			// A pair is skipped when either value is the "empty" placeholder.
			if ("empty".equals(sessionId) || "empty".equals(sessionTime)) {
				continue;
			}
			JSONObject jsonObject = new JSONObject();
			try {
				// The object is added before its fields are filled. The array holds the reference,
				// so the fields still appear in the output.
				jsonArray.put(jsonObject);
				jsonObject.put("session_id", sessionId);
				jsonObject.put("datetime", sessionTime);
			} catch (JSONException e) {
				Logger.error("Parse json object exception");
			}
		}
		return jsonArray;
	}

	/**
	 * 构造请求体的JSON
	 */
	private static JSONObject buildRequestBody(Context context, Map<String, List<AnalyzeEvent>> listEvents, Set<StringBuilder> setSessionIds,
			Set<StringBuilder> setSessionTimes) {
		JSONObject jsonObjectRequest = new JSONObject();
		JSONObject jsonObjectEncrypted = new JSONObject();
		try {
			jsonObjectRequest.put("header", buildHeaderJson(context));
			jsonObjectRequest.put("body", buildBodyJson(listEvents));
			jsonObjectRequest.put("launch", buildLaunchJson(context, setSessionIds, setSessionTimes));
			// The full request is encrypted on every call, even when the plain form is the one
			// returned.
			jsonObjectEncrypted.put("data", Encryptor.encrypt(jsonObjectRequest.toString()));
		} catch (JSONException e) {
			Logger.error("Parse json object exception");
		}
		// With encryption on, the result has the form {"data": <ciphertext>}. After a JSON error,
		// either form may be incomplete.
		if (AnalyzeConfig.isEncrypt()) {
			Logger.debug("http send:" + jsonObjectEncrypted.toString());
			return jsonObjectEncrypted;
		}
		Logger.debug("http send:" + jsonObjectRequest.toString());
		return jsonObjectRequest;
	}

	private static HashMap<String, String> getAppInfo(Context context) {
		// Filled only while empty, so values read on the first request, such as the app version,
		// are reused until the process ends.
		if (appInfo.size() == 0) {
			appInfo.clear();
			appInfo.put("appkey", BelneRioConfig.getAppKey(context));
			appInfo.put("version_code", String.valueOf(AppInfo.getVersionCode(context)));
			appInfo.put("package_name", context.getPackageName());
			appInfo.put("app_version", AppInfo.getVersionName(context));
			appInfo.put("sdk_type", "Android");
			appInfo.put("sdk_version", "1.0");
		}
		return appInfo;
	}

	private static HashMap<String, String> getDeviceInfo(Context context) {
		if (deviceInfo.size() == 0) {
			deviceInfo.clear();
			HashMap<String, String> mapInfo = DeviceInfo.getBuildInfo();
			deviceInfo.put("device_model", mapInfo.get("device_model"));
			deviceInfo.put("", mapInfo.get(""));
			deviceInfo.put("os_version", mapInfo.get("os_version"));
			deviceInfo.put("device_board", mapInfo.get("device_board"));
			deviceInfo.put("device_brand", mapInfo.get("device_brand"));
			deviceInfo.put("device_manutime", mapInfo.get("device_manutime"));
			deviceInfo.put("device_manuid", mapInfo.get("device_manuid"));
			deviceInfo.put("device_name", mapInfo.get("device_name"));
			int intTimeZone = DeviceInfo.getTimeZone(context);
			String timeZone = intTimeZone + "";
			// Positive offsets get a leading plus sign; e.g. 8 becomes "+8", -5 stays "-5" and 0
			// stays "0".
			timeZone = intTimeZone > 0 ? "+" + timeZone : timeZone;
			deviceInfo.put("timezone", timeZone);
			deviceInfo.put("cpu", DeviceInfo.getCpu());
			String deviceId = BelneRioConfig.getDeviceId(context);
			deviceInfo.put("device_id", deviceId);
			deviceInfo.put("resolution", DeviceInfo.getResolution(context));
			// The hash of the device id is sent alongside the raw id.
			deviceInfo.put("deviceid_md5", Md5Utils.md5(deviceId));
			// getLocale returns the country at index 0 and the language at index 1.
			String[] countryLanguages = DeviceInfo.getLocale(context);
			deviceInfo.put("country", countryLanguages[0]);
			deviceInfo.put("language", countryLanguages[1]);
		}
		return deviceInfo;
	}

	private static HashMap<String, String> getNetworkInfo(Context context) {
		// Cleared and refilled on every call, so each request reports the carrier and connection
		// type at the time it is built.
		networkInfo.clear();
		networkInfo.put("", BelneRioConfig.getDeviceMac(context));
		networkInfo.put("carrier", DeviceInfo.getCarrier(context));
		String[] accessInfo = DeviceInfo.getNetworkType(context);
		// A null or empty access type or subtype is sent as an empty string.
		String access = TextUtils.isEmpty(accessInfo[0]) ? "" : accessInfo[0];
		networkInfo.put("access", access);
		String accessSubtype = TextUtils.isEmpty(accessInfo[1]) ? "" : accessInfo[1];
		networkInfo.put("access_subtype", accessSubtype);
		return networkInfo;
	}

	static JsonObjectRequest createRequest(final Context context, Map<String, List<AnalyzeEvent>> listEvents, Set<StringBuilder> setSessionIds,
			Set<StringBuilder> setSessionTimes) {
		// The key parts are set before the body is built, because buildRequestBody encrypts with
		// them.
		Encryptor.setKeyPrefix(normalizeId("ANDROID"));
		Encryptor.setKeySuffix(normalizeId(""));
		// The URL follows the same flag that chooses the body form in buildRequestBody.
		String postUrl = AnalyzeConfig.isEncrypt() ? AnalyzeConfig.encryptUrl : AnalyzeConfig.plainUrl;
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, postUrl, buildRequestBody(context, listEvents, setSessionIds, setSessionTimes), new Response.Listener<JSONObject>() {
			// A successful response is ignored. Errors are only logged, and the batch is not
			// queued again.
			@Override
			public void onResponse(JSONObject response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.error("http error: " + error);
			}
		}) {
			@Override
			public String getBodyContentType() {
				return "application/json; charset=" + getParamsEncoding();
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// Every upload carries this fixed API header.
				headers.put("x-belnerio-api", "android_app");
				return headers;
			}
		};
		int socketTimeout = 10000;// 10秒
		// Volley's DefaultRetryPolicy with one retry and the default backoff multiplier of 1
		// allows two attempts. The first attempt has a 10000 ms timeout and the retry has 20000
		// ms.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonRequest.setRetryPolicy(policy);
		return jsonRequest;
	}

	/**
	 * 自定义上传参数
	 */
	public static void setCustomParam(String key, String param) {
		if (customParams == null) {
			customParams = new HashMap<String, String>();
		}
		// Stored params are added to the header of every request built afterwards, and they
		// replace any built-in field with the same key.
		customParams.put(key, param);
	}

	/**
	 * 自定义设备型号
	 */
	public static void setCustomDeviceModel(String deviceModel) {
		if (customParams == null) {
			customParams = new HashMap<String, String>();
		}
		// Sent under its own key, so the built-in device_model field is still sent alongside it.
		customParams.put("custom_device_model", deviceModel);
	}

	/**
	 * 自定义设备系统版本
	 */
	public static void setCustomOsVersion(String osVersion) {
		if (customParams == null) {
			customParams = new HashMap<String, String>();
		}
		// Like the model override, this is sent alongside the built-in os_version field rather
		// than replacing it.
		customParams.put("custom_os_version", osVersion);
	}

}
