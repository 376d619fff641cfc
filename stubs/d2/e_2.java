// Stands in for Volley's VolleyError under its obfuscated name: wraps the com.android.volley error
// that an error listener (c2.m_2.a_2) receives.
package d2;

import com.android.volley.VolleyError;

public class e_2 extends Exception {
    public e_2(VolleyError cause) {
        super(cause);
    }
}
