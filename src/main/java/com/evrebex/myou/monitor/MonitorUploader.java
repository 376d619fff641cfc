/*
 * Turns monitor entities into one JSON POST to the monitor endpoint and queues it on a shared
 * Volley request queue. sendEntity wraps a single entity in a list and calls sendEntities, which
 * posts a task to IoWorker. That task builds the request through buildRequest, buildRequestBody
 * and toJsonArray, then adds it to the queue. The response listener keeps the same list and
 * empties it once the server answers with success.
 */
package com.evrebex.myou.monitor;

import android.content.Context;

import utils.ExceptionUtils;
import utils.Logger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.evrebex.myou.IoWorker;
import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.analyze.BelneRioAnalyzeAgent;
import com.evrebex.myou.monitor.model.BasicMonitorEntity;

import volley.SharedRequestQueue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description：(上传接口监控数据)
 */
class MonitorUploader {
    /**
     * Built once when the class loads, so the host name is read from BelneRioConfig only at that
     * moment.
     */
    final static String monitorUrl = "https://" + BelneRioConfig.getHostName() + "/api/v1/monitor";

    static JSONArray toJsonArray(ArrayList<BasicMonitorEntity> monitorEntities) {
        JSONArray array = new JSONArray();
        if (monitorEntities != null && monitorEntities.size() != 0) {
            for (BasicMonitorEntity entity : monitorEntities) {
                // Null entities and entities whose JSON form is null are skipped. A null or empty
                // list yields an empty array, never null.
                if (entity == null || entity.parseToJSONObject() == null) {
                    continue;
                }
                array.put(entity.parseToJSONObject());
            }
        }
        return array;
    }

    static JSONObject buildRequestBody(Context context, ArrayList<BasicMonitorEntity> monitorEntities) {
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("appkey", BelneRioConfig.getMonitorAppKey(context));
            requestBody.put("platform", "android_app");
            requestBody.put("monitor_list", toJsonArray(monitorEntities));

        } catch (JSONException e) {
            // On failure the partly filled object is still returned, so the request goes out
            // without the keys that were not yet added.
            Logger.error("Parse json object exception");
        }
        return requestBody;
    }

    static JsonObjectRequest buildRequest(final Context context, final ArrayList<BasicMonitorEntity> monitorEntities) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, monitorUrl, buildRequestBody(context, monitorEntities),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // 监控数据上报成功，清空队列
                        if (monitorEntities != null) {
                            // This is the caller's own list, passed through sendEntities, so after
                            // a successful report the caller sees it emptied. On an error response
                            // it is left untouched.
                            monitorEntities.clear();
                        }
                        Logger.debug("http success");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("http error: " + error);
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                // Declares JSON as the content type, with Volley's parameter encoding (UTF-8 by
                // default) as the charset.
                return "application/json; charset=" + getParamsEncoding();
            }
        };
        // Initial timeout of 10000 ms and at most one retry, using the default backoff multiplier
        // for the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        return request;
    }

    static void sendEntity(final Context context, BasicMonitorEntity monitorEntity) {
        ArrayList<BasicMonitorEntity> entities = new ArrayList<>();
        entities.add(monitorEntity);
        sendEntities(context, entities);
    }

    static void sendEntities(final Context context, final ArrayList<BasicMonitorEntity>
            monitorEntities) {
        // A null or empty list returns without logging. The request is built and queued on the
        // IoWorker thread, not on the caller's thread.
        if (monitorEntities != null && monitorEntities.size() > 0) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedRequestQueue.getInstance().add(buildRequest(context, monitorEntities));
                    } catch (Exception e) {
                        Logger.error("调用sendMonitorEntitiesToServer 线程接口出错");
                        Logger.error(ExceptionUtils.getStackTraceString(e));
                        BelneRioAnalyzeAgent.onError(ExceptionUtils.getStackTraceString(e));
                    }
                }
            };
            IoWorker.getInstance().post(task);
        }
    }
}
