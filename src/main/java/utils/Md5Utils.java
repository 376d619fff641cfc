/*
 * Digests text or a file's bytes with MD5 and turns the result into 32 lowercase hex characters;
 * verify compares an expected digest with a file's digest. Each call creates its own
 * MessageDigest, so calls share no state.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex.
 */
public class Md5Utils {

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so byte -1 prints "ff", and %02x pads 10 to
            // "0a".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Null when the file cannot be read.
     */
    public static String calculate(File file) {
        // Directories and missing paths also give null.
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = newDigest();
        // Reads in 8 KB chunks so large files are never fully in memory, and digests only the n
        // bytes each read returned.
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
        return toHex(digest.digest());
    }

    public static boolean verify(String md5, File file) {
        if (md5 == null || md5.isEmpty()) {
            return false;
        }
        // equalsIgnoreCase accepts an uppercase expected digest. A null from calculate never
        // matches, so an unreadable file fails.
        return md5.equalsIgnoreCase(calculate(file));
    }

    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        // Hashes the UTF-8 bytes, so the same text gives the same digest whatever the platform's
        // default charset.
        return toHex(newDigest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String hash(String text) {
        return md5(text);
    }
}
