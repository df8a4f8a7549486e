package com.alnoro.wrenda.commonlibrary.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the request-signing key from a bundled resource stream.
 */
public class SignKeyReader {
    private static final SignKeyReader instance = new SignKeyReader();

    public static SignKeyReader getInstance() {
        return instance;
    }

    /**
     * The stream's text, trimmed; null when it cannot be read. The stream is closed.
     */
    public String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
