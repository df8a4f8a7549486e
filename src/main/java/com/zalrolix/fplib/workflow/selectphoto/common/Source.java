package com.zalrolix.fplib.workflow.selectphoto.common;

/**
 * Where a photo was picked from. Carts store the ordinal or the name, so new sources go at the end.
 */
public enum Source {
    Unknown,
    Local,
    Facebook,
    Instagram,
    Dropbox,
    DropboxListAll,
    GoogleDrive,
    OneDrive,
    Picasa,
    SnapFish,
    JallaTor;

    /**
     * The name shown and stored for this source; getSource reads it back.
     */
    public String getTitle() {
        return name();
    }

    /**
     * The source of this name, case ignored; Unknown for any other.
     */
    public static Source getSource(String name) {
        for (Source source : values()) {
            if (source.name().equalsIgnoreCase(name)) {
                return source;
            }
        }
        return Unknown;
    }
}
