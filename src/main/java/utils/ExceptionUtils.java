/*
 * Renders a throwable's full printed stack trace, causes included, into a String. Both methods
 * give the same text.
 */
package utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    public static String getStackTraceString(Throwable t) {
        return getStackTrace(t);
    }
}
