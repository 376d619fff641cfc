/*
 * A monitor record for one WebSocket connection, carrying only the base fields, serialized to JSON
 * for upload.
 */
package com.evrebex.myou.monitor.model;

import android.text.TextUtils;

import utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketMonitorEntity extends BasicMonitorEntity {
    public WebSocketMonitorEntity(String serviceAddress, int statusCode, String errorMessage, int timeCost) {
        super("websocket", serviceAddress, statusCode, errorMessage, timeCost);
        // Only the address is required. An empty one throws IllegalArgumentException after the
        // base constructor has already run.
        if (TextUtils.isEmpty(serviceAddress)) {
            throw new IllegalArgumentException("params can not be empty");
        }
    }

    @Override
    public JSONObject parseToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("monitor_type", this.type);
            // Same keys as the HTTP record, minus http_method. With org.json, putting a null value
            // removes the key, so a null error message is left out.
            jsonObject.put("service_address", this.serviceAddress);
            jsonObject.put("status_code", this.statusCode);
            jsonObject.put("error_message", this.errorMessage);
            jsonObject.put("time_cost", this.timeCost);
            jsonObject.put("date_time", this.dateTime);
        } catch (JSONException e) {

            Logger.error("Parse json object exception");
        }
        return jsonObject;
    }
}
