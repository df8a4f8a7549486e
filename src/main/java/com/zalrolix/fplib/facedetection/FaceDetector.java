package com.zalrolix.fplib.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;

import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds faces in photos with the platform's face detector, so crops can keep them in view.
 * Results of photos are kept by photo id. Detection methods block: call them off the main thread.
 */
public class FaceDetector {
    private static final int MAX_FACES = 10;
    /** Photos are read at most this size for detection. */
    private static final int DETECT_SIZE = 1000;

    private static FaceDetector instance;

    private final Map<String, WDFaceResult> results = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static FaceDetector getInstance() {
        if (instance == null) {
            synchronized (FaceDetector.class) {
                if (instance == null) {
                    instance = new FaceDetector();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        ImageLoader.getInstance().setContext(context.getApplicationContext());
    }

    /**
     * Null when no face is found.
     */
    public WDFaceResult detectFace(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 1) {
            return null;
        }
        // The platform detector takes RGB_565 bitmaps of even width.
        int width = bitmap.getWidth() & ~1;
        Bitmap source = bitmap.getWidth() == width ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight());
        Bitmap rgb565 = source.copy(Bitmap.Config.RGB_565, false);
        if (rgb565 == null) {
            return null;
        }
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, rgb565.getHeight(), MAX_FACES).findFaces(rgb565, found);
        List<WDFace> faces = new ArrayList<>();
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            android.media.FaceDetector.Face face = found[i];
            if (face == null) {
                continue;
            }
            face.getMidPoint(mid);
            faces.add(new WDFace(mid.x / width, mid.y / rgb565.getHeight(), face.eyesDistance() / width, face.confidence()));
        }
        if (rgb565 != bitmap) {
            rgb565.recycle();
        }
        return faces.isEmpty() ? null : new WDFaceResult(faces);
    }

    /**
     * Reads the image at url (a web address, or a local path) and looks for faces in it.
     */
    public WDFaceResult detectFaces(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String uri = url.startsWith("/") ? ImageScheme.ImageSource.FILE.wrap(url) : url;
        Bitmap bitmap = ImageLoader.getInstance().loadBitmap(uri, new ImageSize(DETECT_SIZE, DETECT_SIZE), null);
        return detectFace(bitmap);
    }

    /**
     * Detects the faces of a picked photo in the background and keeps the result under its id.
     */
    public void detectFaces(final Photo photo) {
        if (photo == null || TextUtils.isEmpty(photo.id)) {
            return;
        }
        final String path = !TextUtils.isEmpty(photo.lowResPath) ? photo.lowResPath : photo.path;
        executor.execute(() -> saveFacesDataToPhotoItem(detectFaces(path), photo));
    }

    /**
     * Keeps a result under the id of the cart item made of this photo (Cart.CartItem
     * getItemIDByPhoto), the id the cart reads it back by; a null result drops the one kept.
     */
    public void saveFacesDataToPhotoItem(WDFaceResult result, Photo photo) {
        if (photo == null || TextUtils.isEmpty(photo.id)) {
            return;
        }
        String itemId = com.alnoro.jallator.Cart.CartItem.getItemIDByPhoto(photo);
        if (result == null) {
            results.remove(itemId);
        } else {
            results.put(itemId, result);
        }
    }

    public WDFaceResult getCachedResult(String itemId) {
        return itemId == null ? null : results.get(itemId);
    }
}
