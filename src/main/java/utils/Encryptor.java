/*
 * The three static key parts are shared by every caller, and each setter affects all later encrypt
 * calls. The key is rebuilt from the parts on every call, so the order in which they are set does
 * not matter.
 */
package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key prefix + key + suffix (UTF-8); the result is Base64 text.
 */
public class Encryptor {
    private static String keyPrefix = "";
    private static String key = "";
    private static String keySuffix = "";

    public static void setKey(String key) {
        Encryptor.key = key;
    }

    public static void setKeyPrefix(String prefix) {
        keyPrefix = prefix;
    }

    public static void setKeySuffix(String suffix) {
        keySuffix = suffix;
    }

    /**
     * Null when the key is not a valid AES key (16, 24 or 32 bytes).
     */
    public static String encrypt(String text) {
        try {
            // Key length counts UTF-8 bytes, not characters. A 16-character key that contains one
            // two-byte character gives 17 bytes and is rejected.
            byte[] keyBytes = (keyPrefix + key + keySuffix).getBytes(StandardCharsets.UTF_8);
            // Each call creates its own Cipher, so concurrent calls share no cipher state.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 output on a single line.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
    }
}
