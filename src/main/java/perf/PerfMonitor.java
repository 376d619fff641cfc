/*
 * A single shared instance whose start() takes one snapshot and passes it to
 * AnalyzeAgent.reportEvent, so each call sends exactly one more event.
 */
package perf;

import analyze.AnalyzeAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the running process's memory and thread figures once, as a "performance" event.
 */
public class PerfMonitor {
    private static final PerfMonitor INSTANCE = new PerfMonitor();

    public static PerfMonitor getInstance() {
        return INSTANCE;
    }

    public void start() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> values = new HashMap<>();
        // This is the heap the runtime has claimed minus its free part; for example, 64 MB total
        // with 24 MB free gives 40 MB.
        values.put("used_memory", runtime.totalMemory() - runtime.freeMemory());
        values.put("max_memory", runtime.maxMemory());
        values.put("threads", Thread.activeCount());
        AnalyzeAgent.reportEvent("performance", values);
    }
}
