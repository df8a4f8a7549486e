package com.alnoro.jallator.workflow.pages.account;

import android.os.Handler;
import android.os.Looper;

import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the photos of a reordered order's album, so the restored cart items get their photo
 * paths back. The album is read page by page from the album info request, off the main thread;
 * the listener gets the photos keyed by photo id (the cart item id) on the main thread.
 */
public class ReorderPhotoLoader {
    private static final String TAG = "ReorderPhotoLoader";
    static final int PAGE_SIZE = 100;

    public interface PhotosLoadListener {
        /**
         * Called once per load, with an empty map when the album could not be read.
         */
        void onPhotosLoaded(HashMap<String, Photo> photos);
    }

    private static ReorderPhotoLoader instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The listener is an activity, so it is held weakly. */
    private WeakReference<PhotosLoadListener> listenerRef;

    public static synchronized ReorderPhotoLoader getInstance() {
        if (instance == null) {
            instance = new ReorderPhotoLoader();
        }
        return instance;
    }

    public void setListener(PhotosLoadListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public void load(final String albumId) {
        final WeakReference<PhotosLoadListener> target = listenerRef;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Photo> photos = loadAlbum(albumId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PhotosLoadListener listener = target != null ? target.get() : null;
                        if (listener != null) {
                            listener.onPhotosLoaded(photos);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Reads pages until one comes back short or the request fails; photos of the pages read so
     * far are kept.
     */
    static HashMap<String, Photo> loadAlbum(String albumId) {
        HashMap<String, Photo> photos = new HashMap<>();
        int from = 0;
        while (true) {
            JSONObject page = JallaTorApi.getsInstance().getAlbumInfo(albumId, String.valueOf(from), String.valueOf(PAGE_SIZE));
            int count = addPhotos(page, photos);
            if (count < PAGE_SIZE) {
                break;
            }
            from += count;
        }
        Logger.d(TAG, "album " + albumId + ": " + photos.size() + " photos");
        return photos;
    }

    /**
     * Adds the "photos" entries of one album info reply and returns how many the page held.
     * Each entry has id, url (the full-size photo), preview_url, width and height; entries
     * without an id or url are skipped.
     */
    static int addPhotos(JSONObject page, HashMap<String, Photo> photos) {
        JSONArray list = page != null ? page.optJSONArray("photos") : null;
        if (list == null) {
            return 0;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty() || item.optString("url").isEmpty()) {
                continue;
            }
            Photo photo = new Photo();
            photo.id = item.optString("id");
            photo.path = item.optString("url");
            photo.lowResPath = item.optString("preview_url", photo.path);
            photo.width = item.optInt("width");
            photo.height = item.optInt("height");
            photos.put(item.optString("id"), photo);
        }
        return list.length();
    }
}
