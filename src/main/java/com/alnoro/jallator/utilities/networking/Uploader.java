package com.alnoro.jallator.utilities.networking;

/**
 * Kinds of photo upload: prints and products go to the general upload endpoint, holiday cards to
 * their own server.
 */
public class Uploader {

    public enum UploadType {
        TYPE_NORMAL,
        TYPE_HOLIDAYCARD
    }
}
