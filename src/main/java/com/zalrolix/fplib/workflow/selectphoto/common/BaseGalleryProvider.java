package com.zalrolix.fplib.workflow.selectphoto.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos picked from the galleries in this session; the picker shows them as picked when it
 * opens again.
 */
public class BaseGalleryProvider {
    private static final List<String> latestSelectIds = new ArrayList<>();

    public static synchronized void addLatestSelect(String photoId) {
        if (photoId != null && !latestSelectIds.contains(photoId)) {
            latestSelectIds.add(photoId);
        }
    }

    public static synchronized void removeLatestSelect(String photoId) {
        latestSelectIds.remove(photoId);
    }

    public static synchronized List<String> getLatestSelectIds() {
        return new ArrayList<>(latestSelectIds);
    }

    /**
     * Forgets the session's picks, as when the cart is emptied.
     */
    public static synchronized void clearLatestSelectInfo() {
        latestSelectIds.clear();
    }
}
