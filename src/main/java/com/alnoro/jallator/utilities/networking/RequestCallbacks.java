package com.alnoro.jallator.utilities.networking;

/**
 * Callbacks of long-running requests.
 */
public class RequestCallbacks {

    /** Bytes of a request body sent so far, out of its total. */
    public interface ProgressListener {
        void onProgress(long sent, long total);
    }
}
