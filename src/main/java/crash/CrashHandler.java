package crash;

import analyze.AnalyzeAgent;

import utils.ExceptionUtils;

/**
 * Stores an uncaught exception's stack trace as a crash, then hands the crash on to the default
 * handler that was in place when the instance was made.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        AnalyzeAgent.reportCrash(ExceptionUtils.getStackTrace(throwable));
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
