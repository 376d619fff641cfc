/*
 * Argument checks that throw at once. checkNotNull returns its argument, so it can be used inline
 * in an assignment.
 */
package utils;

public class Preconditions {

    public static <T> T checkNotNull(T obj, String msg) {
        if (obj == null) {
            throw new NullPointerException(msg);
        }
        return obj;
    }

    public static void checkArgument(boolean expression, String msg) {
        if (!expression) {
            throw new IllegalArgumentException(msg);
        }
    }
}
