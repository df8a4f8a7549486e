/*
 * Makes an RSA key pair, wraps its public key in PEM text, loads that text with KeyCrypto and
 * encrypts with it, then decrypts with the private key to show the two agree. A second test loads
 * the public key shipped as a raw resource.
 */
package com.alnoro.jallator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.zalrolix.fpfr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyCryptoTest {

    @Test
    public void pemKeyEncryptsWhatItsPrivateKeyDecrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // getEncoded gives the key's X.509 form; Base64.DEFAULT breaks lines and ends with a
        // newline, so the END marker starts a line of its own.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";

        PublicKey key = KeyCrypto.loadPublicKey(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        byte[] secret = KeyCrypto.encryptData("me@example.com".getBytes(StandardCharsets.UTF_8), key);

        // Decryption works only if encryptData used RSA with PKCS#1 padding and the loaded key
        // matches this pair.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("me@example.com", new String(cipher.doFinal(secret), StandardCharsets.UTF_8));
    }

    @Test
    public void theAppsShippedKeyLoads() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sec_key);
        // Parsing the shipped key must give a key, not null.
        assertNotNull(KeyCrypto.loadPublicKey(in));
    }
}
