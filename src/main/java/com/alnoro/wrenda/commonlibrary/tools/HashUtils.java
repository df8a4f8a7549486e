package com.alnoro.wrenda.commonlibrary.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of strings and streams.
 */
public class HashUtils {

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits; null for null text.
     */
    public static String getStringHash(String text) {
        if (text == null)
            return null;
        return digest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SHA-256 of the UTF-8 text as 64 lower-case hex digits; null for null text.
     */
    public static String getSHA256(String text) {
        if (text == null)
            return null;
        return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5 of everything left in the stream; null when it cannot be read. The stream is not closed.
     */
    public static String getStreamHash(InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                md.update(buffer, 0, n);
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
