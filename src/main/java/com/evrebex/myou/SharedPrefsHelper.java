/*
 * Every caller gets the same private prefs file, where BelneRioConfig keeps its keys and device
 * id.
 */
package com.evrebex.myou;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one SharedPreferences file.
 */
public class SharedPrefsHelper {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("belnerio_sdk", Context.MODE_PRIVATE);
    }
}
