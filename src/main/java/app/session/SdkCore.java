package app.session;

import android.content.Context;

/**
 * Holds the application context the analytics agent was started with.
 */
public class SdkCore {
    private static volatile Context context;

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
