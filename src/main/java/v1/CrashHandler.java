package v1;

import android.content.Context;

import utils.ExceptionUtils;

import com.evrebex.myou.analyze.BelneRioAnalyzeAgent;

/**
 * Records an uncaught exception's stack trace as an error, writes the held events to disk, then
 * hands the crash to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        BelneRioAnalyzeAgent.onError(ExceptionUtils.getStackTrace(throwable));
        BelneRioAnalyzeAgent.onKillProcess(context);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
