// Stands in for Volley's DefaultRetryPolicy under its obfuscated name; hands on to
// com.android.volley.DefaultRetryPolicy (timeout ms, max retries, backoff multiplier).
package c2;

import com.android.volley.DefaultRetryPolicy;

public class d_2 extends DefaultRetryPolicy {
    public d_2(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
