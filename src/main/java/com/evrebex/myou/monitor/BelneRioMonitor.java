/*
 * Public entry point for reporting monitor entities. Each overload checks its arguments, then
 * hands them to MonitorUploader. When an argument is missing or the upload call throws, it logs
 * the problem instead of passing it on.
 */
package com.evrebex.myou.monitor;

import android.content.Context;

import utils.ExceptionUtils;
import utils.Logger;

import com.evrebex.myou.monitor.model.BasicMonitorEntity;

import java.util.ArrayList;

/**
 * description：(统计网络请求状况)
 */
public class BelneRioMonitor {

    public static void send(Context context, BasicMonitorEntity entity) {
        if (context != null && entity != null) {
            try {
                MonitorUploader.sendEntity(context, entity);
            } catch (Exception e) {
                Logger.error("调用接口监控时send接口出错");
                Logger.error(ExceptionUtils.getStackTraceString(e));
            }
        } else {
            Logger.error("参数为null");
        }
    }

    public static void send(Context context, ArrayList<BasicMonitorEntity> entities) {
        // An empty list is rejected as well as a null one, so MonitorUploader is never called with
        // nothing to send.
        if (context != null && entities != null && entities.size() != 0) {
            try {
                MonitorUploader.sendEntities(context, entities);
            } catch (Exception e) {
                Logger.error("调用接口监控时send接口出错");
                Logger.error(ExceptionUtils.getStackTraceString(e));
            }
        } else {
            Logger.error("参数为空");
        }
    }


}
