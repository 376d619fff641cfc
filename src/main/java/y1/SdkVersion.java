/*
 * Gives the fixed version string of this SDK.
 */
package y1;

public class SdkVersion {
    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
