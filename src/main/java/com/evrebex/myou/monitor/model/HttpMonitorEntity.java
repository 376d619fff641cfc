/*
 * A monitor record for one HTTP call. It adds the request method to the base fields and serializes
 * all of them into a JSON object for upload.
 */
package com.evrebex.myou.monitor.model;

import android.text.TextUtils;

import utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpMonitorEntity extends BasicMonitorEntity {
    String httpMethod; //请求方法的具体类型

    public HttpMonitorEntity(String serviceAddress, int statusCode, String errorMessage, int timeCost, String httpMethod) {

        super("http", serviceAddress, statusCode, errorMessage, timeCost);
        // Validation can only run after the superclass constructor, since super must come first.
        // An empty address or method throws IllegalArgumentException.
        if (TextUtils.isEmpty(serviceAddress) || TextUtils.isEmpty(httpMethod)) {
            throw new IllegalArgumentException("params can not be empty");
        }
        // Stored upper-cased, so "get" is sent as "GET".
        this.httpMethod = httpMethod.toUpperCase();
    }

    @Override
    public JSONObject parseToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("monitor_type", this.type);
            jsonObject.put("service_address", this.serviceAddress);
            jsonObject.put("status_code", this.statusCode);
            jsonObject.put("error_message", this.errorMessage);
            jsonObject.put("time_cost", this.timeCost);
            jsonObject.put("date_time", this.dateTime);
            jsonObject.put("http_method", this.httpMethod);
        } catch (JSONException e) {

            // The object built so far is returned, with the remaining keys missing.
            Logger.error("Parse json object exception");
        }
        return jsonObject;
    }
}
