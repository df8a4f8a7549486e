package com.zalrolix.screens.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of My Deals cart photos waiting to be uploaded, by cart item id, oldest first.
 */
public class UploadController {
    private static UploadController instance;

    private final List<String> pending = new ArrayList<>();

    public static synchronized UploadController sharedController() {
        if (instance == null) {
            instance = new UploadController();
        }
        return instance;
    }

    public static UploadController sharedInstance() {
        return sharedController();
    }

    private UploadController() {
    }

    /**
     * Queues the item once; an item already waiting keeps its place.
     */
    public synchronized void enqueue(String itemId) {
        if (itemId != null && !pending.contains(itemId)) {
            pending.add(itemId);
        }
    }

    /**
     * The next item to upload, taken off the queue; null when none waits.
     */
    public synchronized String next() {
        return pending.isEmpty() ? null : pending.remove(0);
    }

    public synchronized List<String> getPending() {
        return new ArrayList<>(pending);
    }

    public synchronized void cancelUploads() {
        pending.clear();
    }

    public void clear() {
        cancelUploads();
    }

    public void reset() {
        cancelUploads();
    }
}
