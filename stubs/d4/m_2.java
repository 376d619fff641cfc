// Stands in for ExoPlayer's DataSourceException under its obfuscated name: an IOException carrying
// a reason code (a).
package d4;

import java.io.IOException;

public class m_2 extends IOException {
    public final int a;

    public m_2(Throwable cause, int reason) {
        super(cause);
        a = reason;
    }

    public m_2(String message, Throwable cause, int reason) {
        super(message, cause);
        a = reason;
    }
}
