// Stands in for the process-wide Volley request queue, which Volley itself does not offer; hands on
// to com.android.volley.RequestQueue of com.mcxiaoke.volley:library:1.0.19. Replies reach the
// listeners on the main Looper (under Robolectric: idle the main looper).
package volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.concurrent.atomic.AtomicInteger;

public class SharedRequestQueue {
    private static SharedRequestQueue instance;
    // The callers hold no Context, so the queue is built without Volley.newRequestQueue's disk cache.
    private final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
    private final AtomicInteger inFlight = new AtomicInteger();

    private SharedRequestQueue() {
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                inFlight.decrementAndGet();
            }
        });
        queue.start();
    }

    public static synchronized SharedRequestQueue getInstance() {
        if (instance == null) {
            instance = new SharedRequestQueue();
        }
        return instance;
    }

    // Requests added and not yet finished (a request finishes after its listener has been called).
    public int pendingCount() {
        return inFlight.get();
    }

    public void add(Request<?> request) {
        inFlight.incrementAndGet();
        queue.add(request);
    }
}
