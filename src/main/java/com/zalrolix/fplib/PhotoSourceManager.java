package com.zalrolix.fplib;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;

import java.util.EnumSet;
import java.util.Set;

/**
 * The photo sources the server offers, and the cloud accounts linked to them. Linking needs the
 * sources' sign-in services, which this build does not have, so no account is ever linked.
 */
public class PhotoSourceManager {
    public enum PhotoSource {
        Unknown, Facebook, Instagram, Dropbox, GoogleDrive, OneDrive, SnapFish
    }

    private static PhotoSourceManager instance;

    private JSONArray photoSources;
    private final Set<PhotoSource> connected = EnumSet.noneOf(PhotoSource.class);

    public static PhotoSourceManager getInstance() {
        if (instance == null) {
            synchronized (PhotoSourceManager.class) {
                if (instance == null) {
                    instance = new PhotoSourceManager();
                }
            }
        }
        return instance;
    }

    public JSONArray getPhotoSources() {
        return photoSources;
    }

    public void setPhotoSources(JSONArray photoSources) {
        this.photoSources = photoSources;
    }

    public boolean isConnected(PhotoSource source) {
        return connected.contains(source);
    }

    /**
     * The settings switch of a linked source: it unlinks it. An unlinked source stays unlinked,
     * as an offline sign-in service answers.
     */
    public void connect(PhotoSource source, Fragment fragment) {
        connected.remove(source);
    }
}
