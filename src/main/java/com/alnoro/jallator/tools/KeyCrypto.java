package com.alnoro.jallator.tools;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the server's public key (res/raw/sec_key), used to send the e-mail address
 * for auto login.
 */
public class KeyCrypto {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Reads an X.509 public key, PEM ("-----BEGIN PUBLIC KEY-----" lines around Base64) or the
     * bare Base64 body.
     */
    public static PublicKey loadPublicKey(InputStream in) throws Exception {
        String text = new String(IOUtils.toByteArray(in), StandardCharsets.US_ASCII);
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            if (!line.startsWith("-----")) {
                body.append(line.trim());
            }
        }
        byte[] der = android.util.Base64.decode(body.toString(), android.util.Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
