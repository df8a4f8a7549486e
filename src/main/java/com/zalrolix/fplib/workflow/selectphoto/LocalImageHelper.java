/*
 * Turns the device's MediaStore images into Photo objects and turns changes to that content into
 * an in-app broadcast that screens receive through Receiver. Registering a Receiver does two
 * things: it subscribes the receiver to ACTION_LOCAL_IMAGE_UPDATE through LocalBroadcastManager,
 * and it attaches a ContentObserver to the external images uri whose onChange sends that
 * broadcast. The observer is kept in OBSERVERS under its receiver so that unregister can find and
 * detach it, so register and unregister must be given the same Receiver instance. loadLocalPhotos
 * is separate from the observers: it runs one query and builds one Photo per row.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads the device's photos, and tells registered screens when they change.
 */
public final class LocalImageHelper {
    /**
     * The same string is the IntentFilter action on register and the Intent action sent from the
     * observer, so it links the two sides.
     */
    public static final String ACTION_LOCAL_IMAGE_UPDATE = "com.zalrolix.fplib.LOCAL_IMAGE_UPDATE";

    /**
     * A screen that refreshes its photos when they change.
     */
    public interface LocalImageListener {
        void onLocalImagesChanged();
    }

    /**
     * Passes the change to its screen when that screen is a LocalImageListener.
     */
    public static class Receiver extends BroadcastReceiver {
        /**
         * Held weakly so the receiver does not keep its screen alive; once the screen has been
         * collected, onReceive does nothing.
         */
        private final WeakReference<Context> contextRef;

        public Receiver(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // host is null after collection, and instanceof is false for null, so the call is
            // skipped.
            Context host = contextRef.get();
            if (host instanceof LocalImageListener) {
                ((LocalImageListener) host).onLocalImagesChanged();
            }
        }
    }

    /**
     * Read in unregister to find the observer to detach for a receiver; every access locks the map
     * itself.
     */
    private static final Map<Receiver, ContentObserver> OBSERVERS = new WeakHashMap<>();

    private LocalImageHelper() {
    }

    /**
     * The receiver hears of every change to the device's photos until it is unregistered.
     */
    public static void registerLocalImageUpdateReceiver(Context context, Receiver receiver) {
        // A null receiver registers nothing, so no observer is created for it.
        if (receiver == null) {
            return;
        }
        // The application context is used so the observer does not hold the caller, and
        // LocalBroadcastManager.getInstance returns the same manager here, in onChange and in
        // unregister.
        final Context app = context.getApplicationContext();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(ACTION_LOCAL_IMAGE_UPDATE));
        // With a main-looper Handler, onChange runs on the main thread.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION_LOCAL_IMAGE_UPDATE));
            }
        };
        // The true flag also reports changes to single-image uris beneath this one, not only to
        // the collection uri itself.
        app.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        synchronized (OBSERVERS) {
            // put replaces any observer stored earlier for the same receiver.
            OBSERVERS.put(receiver, observer);
        }
    }

    public static void unregisterLocalImageUpdateReceiver(Context context, Receiver receiver) {
        // Does nothing for null, like register.
        if (receiver == null) {
            return;
        }
        Context app = context.getApplicationContext();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        ContentObserver observer;
        synchronized (OBSERVERS) {
            observer = OBSERVERS.remove(receiver);
        }
        // The observer is null if this receiver was never registered here or was already
        // unregistered, so the content resolver is called only for a stored observer.
        if (observer != null) {
            app.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * The device's photos, newest first. Each path is the photo's file (file://, the form the
     * upload reads), the content uri kept for thumbnails; a photo with no file keeps the uri.
     */
    public static List<Photo> loadLocalPhotos(Context context) {
        // Stays empty when there is no cursor or the query throws.
        List<Photo> photos = new ArrayList<>();
        // The getXxx indices below depend on this order: 0 _ID, 1 DISPLAY_NAME, 2 WIDTH, 3 HEIGHT,
        // 4 SIZE, 5 DATE_TAKEN, 6 DATE_MODIFIED, 7 ORIENTATION, 8 DATA. Adding or reordering
        // columns means updating those indices.
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.DATA
        };
        // try-with-resources closes the cursor on every exit, including the early return and an
        // exception.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            if (cursor == null) {
                return photos;
            }
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                Photo photo = new Photo();
                photo.id = String.valueOf(id);
                photo.name = cursor.getString(1);
                String file = cursor.getString(8);
                photo.lowResPath = uri.toString();
                photo.path = TextUtils.isEmpty(file) ? photo.lowResPath : "file://" + file;
                photo.from = Source.Local;
                photo.width = cursor.getInt(2);
                photo.height = cursor.getInt(3);
                // Stored as the decimal string of the byte count.
                photo.size = String.valueOf(cursor.getLong(4));
                // DATE_TAKEN is already in milliseconds, so unlike DATE_MODIFIED it is not scaled.
                photo.timestamp = cursor.getLong(5);
                // DATE_MODIFIED is in seconds
                photo.lastmodified = cursor.getLong(6) * 1000L;
                photo.tag_orientation = cursor.getInt(7);
                photos.add(photo);
            }
        } catch (RuntimeException e) {
            // no permission or no media provider: no photos
            e.printStackTrace();
        }
        return photos;
    }
}
