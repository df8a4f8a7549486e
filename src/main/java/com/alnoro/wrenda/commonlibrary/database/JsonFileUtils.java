package com.alnoro.wrenda.commonlibrary.database;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps JSON objects in files given by full path.
 */
public class JsonFileUtils {
    private static final String TAG = "JsonFileUtils";

    /** Writes the object as UTF-8 text, making missing folders; false when it could not be written. */
    public static boolean saveJSONToFile(String path, JSONObject json) {
        if (path == null || json == null)
            return false;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "save " + path + ": " + e);
            return false;
        }
    }

    /** The object in the file; null when there is no file or it does not hold a JSON object. */
    public static JSONObject getJSONFormFile(String path) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.exists())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1)
                off += n;
            return new JSONObject(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.e(TAG, "read " + path + ": " + e);
            return null;
        }
    }
}
