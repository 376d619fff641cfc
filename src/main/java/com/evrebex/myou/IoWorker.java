package com.evrebex.myou;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread; posted tasks run one after another in post order.
 */
public class IoWorker {
    private static final IoWorker INSTANCE = new IoWorker();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "IoWorker");
        thread.setDaemon(true);
        return thread;
    });

    public static IoWorker getInstance() {
        return INSTANCE;
    }

    public void post(Runnable task) {
        executor.execute(task);
    }
}
