// Stands in for Volley's JsonObjectRequest under its obfuscated name; hands on to
// com.android.volley.toolbox.JsonObjectRequest. f() (content type) and h() (headers) are what the
// sent request uses, so subclasses overriding them change the request on the wire.
package e2;

import c2.d_2;
import c2.m_2;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import d2.e_2;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class a_2 extends JsonObjectRequest {
    public a_2(int method, String url, JSONObject body, final m_2.b_2<JSONObject> listener,
            final m_2.a_2 errorListener) {
        super(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.a(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new e_2(error));
            }
        });
    }

    public String f() {
        return super.getBodyContentType();
    }

    public Map<String, String> h() throws d2.a_2 {
        return Collections.emptyMap();
    }

    public String k() {
        return getParamsEncoding();
    }

    public void q(d_2 policy) {
        setRetryPolicy(policy);
    }

    @Override
    public String getBodyContentType() {
        return f();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return h();
    }
}
