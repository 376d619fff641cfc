package utils;

import android.content.Context;

import com.evrebex.myou.SharedPrefsHelper;

/**
 * The update policy id the server handed out last, kept for the next check.
 */
public class PolicyStore {
    private static final String KEY = "policy_id";

    public static void savePolicyId(Context context, String policyId) {
        SharedPrefsHelper.getPrefs(context).edit().putString(KEY, policyId).apply();
    }

    public static String getPolicyId(Context context) {
        return SharedPrefsHelper.getPrefs(context).getString(KEY, null);
    }
}
