package com.alnoro.wrenda.commonlibrary.tools.image;

import android.graphics.Bitmap;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Picture shape and file helpers.
 */
public class ImageUtils {

    public enum ImageShape {
        SQUARE,
        LANDSCAPE,
        PORTRAIT
    }

    /** Sides within this share of the longer side count as square. */
    private static final float SQUARE_TOLERANCE = 0.05f;

    /**
     * Shape of a picture, where nearly equal sides (within 5%) count as square: 1000x980 is
     * SQUARE, 1000x900 is LANDSCAPE.
     */
    public static ImageShape getImageShape(int width, int height) {
        float longer = Math.max(width, height);
        if (longer <= 0 || Math.abs(width - height) <= longer * SQUARE_TOLERANCE)
            return ImageShape.SQUARE;
        return width > height ? ImageShape.LANDSCAPE : ImageShape.PORTRAIT;
    }

    /** Shape of a picture where only exactly equal sides count as square. */
    public static ImageShape getImageAbsoluteShape(int width, int height) {
        if (width == height)
            return ImageShape.SQUARE;
        return width > height ? ImageShape.LANDSCAPE : ImageShape.PORTRAIT;
    }

    /**
     * Writes the bitmap as a JPEG (quality 90) to the path and returns the path; null when it could
     * not be written.
     */
    public static String convertBitmapToJpgFile(Bitmap bitmap, String path) {
        if (bitmap == null || path == null)
            return null;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return path;
        } catch (IOException e) {
            Logger.e("ImageUtils", "convertBitmapToJpgFile: " + e);
            return null;
        }
    }
}
