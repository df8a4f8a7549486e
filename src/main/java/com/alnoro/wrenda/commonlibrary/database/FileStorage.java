package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Java-serialized objects in files of the app's private files folder, one object a file.
 */
public class FileStorage {
    private static final String TAG = "FileStorage";

    /** Writes the object, replacing the file; false when it could not be written. */
    public static boolean saveSerializableObjectToFile(Context context, Serializable object, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        File tmp = new File(context.getFilesDir(), fileName + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(object);
        } catch (Exception e) {
            Logger.e(TAG, "save " + fileName + ": " + e);
            tmp.delete();
            return false;
        }
        // Written to a temporary file first, so a failed write never leaves half an object behind.
        return tmp.renameTo(file);
    }

    /** The object in the file; null when there is no file or it cannot be read. */
    public static Object readSerializableObjectFromFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.e(TAG, "read " + fileName + ": " + e);
            return null;
        }
    }

    public static boolean deleteFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).delete();
    }
}
