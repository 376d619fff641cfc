/*
 * Holds process-wide analytics settings in static fields: an encryption flag, a
 * session-continuation interval in milliseconds and two analyze endpoint URLs built once from the
 * configured host name when the class loads.
 */
package com.evrebex.myou.analyze;

import utils.Logger;

import com.evrebex.myou.BelneRioConfig;

public class AnalyzeConfig {
    static final String encryptUrl;
    static final String plainUrl;
    static boolean encrypt = false;
    static long continueSessionMillis = 30000;
    static boolean enabled = true;

    public static void enableEncrypt(boolean enable) {
        encrypt = enable;
    }

    public static boolean isEncrypt() {
        return encrypt;
    }

    /**
     * Non-positive values are logged and ignored, keeping the previous interval (30000 by
     * default).
     */
    public static void setContinueSessionMillis(long milliseconds) {
        if (milliseconds <= 0) {
            Logger.error("ContinueSessionMillis <= 0");
            return;
        }
        continueSessionMillis = milliseconds;
    }

    static {
        encryptUrl = "https://" + BelneRioConfig.getHostName() + "/api/v1/analyze?encrypt=1";
        plainUrl = "https://" + BelneRioConfig.getHostName() + "/api/v1/analyze?encrypt=0";
    }
}
