package com.zalrolix.fplib.workflow.selectphoto.common;

import java.io.Serializable;

/**
 * A photo offered by the photo picker: where it is, where it came from and what is known of it.
 */
public class Photo implements Serializable {
    public String id;
    public String name;
    public String path;
    public String lowResPath;
    public String thumbPath;
    /** A second path to try when path cannot be read. */
    public String pathFallBack;
    public Source from;
    public int width;
    public int height;
    /** File size in bytes, as text. */
    public String size;
    public String checkSum;
    /** Exif orientation tag. */
    public int tag_orientation;
    public long timestamp;
    public long lastmodified;
    public long latestmodifieditemstamp;
    public long timestampFetched;
    /** Latitude and longitude, or null. */
    public double[] latLong;
    public boolean isApplyAll;
    public boolean isSlazzer;

    public boolean isAlbum() {
        return false;
    }

    /**
     * A new Photo with the same values; latLong is copied, not shared.
     */
    public static Photo copyPhoto(Photo photo) {
        Photo copy = new Photo();
        copy.id = photo.id;
        copy.name = photo.name;
        copy.path = photo.path;
        copy.lowResPath = photo.lowResPath;
        copy.thumbPath = photo.thumbPath;
        copy.pathFallBack = photo.pathFallBack;
        copy.from = photo.from;
        copy.width = photo.width;
        copy.height = photo.height;
        copy.size = photo.size;
        copy.checkSum = photo.checkSum;
        copy.tag_orientation = photo.tag_orientation;
        copy.timestamp = photo.timestamp;
        copy.lastmodified = photo.lastmodified;
        copy.latestmodifieditemstamp = photo.latestmodifieditemstamp;
        copy.timestampFetched = photo.timestampFetched;
        copy.latLong = photo.latLong == null ? null : photo.latLong.clone();
        copy.isApplyAll = photo.isApplyAll;
        copy.isSlazzer = photo.isSlazzer;
        return copy;
    }
}
