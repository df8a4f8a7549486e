package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.os.Environment;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Saves downloaded files (invoices and the like) in the app's download folder, by file name.
 */
public class FileDownloadUtils {
    private static final String TAG = "FileDownloadUtils";

    private static File folder() {
        Context context = AppConfig.getApplication();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null)
            dir = new File(context.getFilesDir(), "downloads");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Writes the body under the file name, replacing an older file; false when nothing could be
     * written, in which case no partial file is left.
     */
    public static boolean writeResponseBodyToDisk(String url, ResponseBody body, String fileName) {
        if (body == null)
            return false;
        File file = new File(folder(), fileName);
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "download of " + url + " not saved: " + e);
            file.delete();
            return false;
        }
    }

    /** The saved file of that name; null when there is none or it is empty. */
    public static File getFileByName(String fileName) {
        File file = new File(folder(), fileName);
        return file.exists() && file.length() > 0 ? file : null;
    }
}
