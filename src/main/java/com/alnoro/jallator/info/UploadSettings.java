package com.alnoro.jallator.info;

import com.alnoro.jallator.tools.PreferenceStore;

/**
 * How many photo uploads may run at once: local files being sent, and server-side copies. The
 * server sets them (LocalUploadNum, ServerUploadNum); until it has, 2 and 4 apply.
 */
public class UploadSettings {

    private static final String KEY_LOCAL = "upload_local_number";
    private static final String KEY_SERVER = "upload_server_number";
    static final int DEFAULT_LOCAL = 2;
    static final int DEFAULT_SERVER = 4;

    public static int getLocalUploadNumber() {
        return PreferenceStore.instance().getInt(KEY_LOCAL, DEFAULT_LOCAL);
    }

    public static void setLocalUploadNumber(int number) {
        PreferenceStore.instance().putInt(KEY_LOCAL, number);
    }

    public static int getServerUploadNumber() {
        return PreferenceStore.instance().getInt(KEY_SERVER, DEFAULT_SERVER);
    }

    public static void setServerUploadNumber(int number) {
        PreferenceStore.instance().putInt(KEY_SERVER, number);
    }
}
