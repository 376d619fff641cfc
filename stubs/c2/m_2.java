// Stands in for Volley's Response listeners under their obfuscated names: b_2 = Response.Listener,
// a_2 = Response.ErrorListener (e2.a_2 hands com.android.volley's callbacks on to them).
package c2;

import d2.e_2;

public class m_2 {
    public interface b_2<T> {
        void a(T response);
    }

    public interface a_2 {
        void a(e_2 error);
    }
}
