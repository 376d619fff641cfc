package com.evrebex.myou.monitor.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One monitored call: its kind, address, status, error and time cost in ms; dateTime is when the
 * entity was built.
 */
public abstract class BasicMonitorEntity {
    String type;
    String serviceAddress;
    int statusCode;
    String errorMessage;
    int timeCost;
    String dateTime;

    public BasicMonitorEntity(String type, String serviceAddress, int statusCode, String errorMessage, int timeCost) {
        this.type = type;
        this.serviceAddress = serviceAddress;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.timeCost = timeCost;
        this.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public abstract JSONObject parseToJSONObject();
}
