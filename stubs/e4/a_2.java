// Stands in for ExoPlayer's Assertions under its obfuscated name: e = checkNotNull.
package e4;

public final class a_2 {
    public static <T> T e(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
