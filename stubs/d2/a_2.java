// Stands in for Volley's AuthFailureError under its obfuscated name: what a request's headers (h())
// may throw; it is com.android.volley.AuthFailureError, so getHeaders() passes it on as is.
package d2;

import com.android.volley.AuthFailureError;

public class a_2 extends AuthFailureError {
}
