/*
 * Signing helper with one shared instance; sign keeps no state between calls and builds a fresh
 * Mac each time.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters: the parameters sorted by name and joined as "a=1&b=2", then
 * HMAC-SHA256 with the key, as lower-case hex.
 */
public class SignatureHelper {
    private static final SignatureHelper instance = new SignatureHelper();

    public static SignatureHelper getInstance() {
        return instance;
    }

    public String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        // TreeMap orders names by String.compareTo, so upper case sorts before lower case: {b=2,
        // A=1, c=null} gives "A=1&b=2&c=".
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0)
                text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key text's UTF-8 bytes are the raw HMAC key, with no decoding step.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HashUtils.toHex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            // Null when the platform lacks HmacSHA256 or rejects the key, so callers get null
            // rather than an exception.
            return null;
        }
    }
}
