/*
 * Stores string values in a named SharedPreferences file, encrypting each on put and decrypting it
 * on get with a key that is the SHA-256 digest of the secret string. The secret, encryptKeys and
 * useRc4 are fixed for the instance, so a file must be opened with the same three it was written
 * with; otherwise lookups miss or decryption fails and getString returns its fallback. Stored
 * values are Base64 text without line breaks.
 */
package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored encrypted with a key derived from the given secret:
 * AES-CBC with a random IV by default, or RC4 for data written by older versions. With
 * encryptKeys the names are stored as SHA-256 hashes too.
 */
public class SecurePreferences {
    private static final String TAG = "SecurePreferences";

    private final SharedPreferences prefs;
    /**
     * 32 bytes from SHA-256, so AES runs with a 256-bit key; the same bytes are the RC4 key.
     */
    private final byte[] key;
    private final boolean encryptKeys;
    private final boolean useRc4;

    public SecurePreferences(Context context, String name, String secretKey, boolean encryptKeys, boolean useRc4) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        this.useRc4 = useRc4;
        try {
            this.key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * put, get and remove all go through this, so each finds the same entry; hashed names cannot
     * be read back from the file.
     */
    private String storedKey(String name) {
        return encryptKeys ? HashUtils.getSHA256(name) : name;
    }

    public void putString(String name, String value) {
        // A null value removes the entry instead of storing anything, so a later getString returns
        // its fallback.
        if (value == null) {
            remove(name);
            return;
        }
        try {
            prefs.edit().putString(storedKey(name), encrypt(value)).apply();
        } catch (GeneralSecurityException e) {
            // When encryption fails nothing is written, and any earlier value stays in place.
            Logger.e(TAG, "put " + name + ": " + e);
        }
    }

    /** The stored value; the fallback when there is none or it cannot be decrypted. */
    public String getString(String name, String fallback) {
        String stored = prefs.getString(storedKey(name), null);
        if (stored == null)
            return fallback;
        try {
            // Base64.decode throws IllegalArgumentException on text that is not Base64, hence the
            // second exception type caught.
            return decrypt(stored);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.e(TAG, "get " + name + ": " + e);
            return fallback;
        }
    }

    public void remove(String name) {
        prefs.edit().remove(storedKey(name)).apply();
    }

    private String encrypt(String value) throws GeneralSecurityException {
        byte[] plain = value.getBytes(StandardCharsets.UTF_8);
        if (useRc4) {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        }
        // A fresh random 16-byte IV on each put makes the same value stored twice give different
        // text.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain);
        // Layout is the IV then the ciphertext: a 5-byte value pads to one 16-byte block, giving
        // 32 bytes and 44 Base64 characters.
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private String decrypt(String stored) throws GeneralSecurityException {
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        if (useRc4) {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        }
        // Under 17 bytes there is no ciphertext after the 16-byte IV, so it is rejected before the
        // cipher sees it.
        if (data.length < 17)
            throw new GeneralSecurityException("too short");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A wrong key or damaged data usually fails the padding check here, and getString turns
        // that into its fallback.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
