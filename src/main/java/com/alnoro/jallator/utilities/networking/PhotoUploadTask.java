/*
 * Runs one photo upload from the moment the task is built: the constructor stores the photo's data
 * and starts a background thread. That thread picks the local or the remote request, turns any
 * exception into a null result, and posts the outcome to the main thread. There, finish reads the
 * server's answer and reports it to the listener, unless the task was cancelled. Local uploads
 * also post progress fractions on the way. The volatile flags and the listener are shared between
 * the caller, the worker thread and the main thread.
 */
package com.alnoro.jallator.utilities.networking;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Uploads one photo of the cart, on its own background thread, as soon as it is created. A local
 * file is sent whole (prints.upload.local); a photo held by an online service is handed to the
 * server by address (prints.upload.remote), with its thumbnail as fallback. The listener hears the
 * outcome on the main thread.
 */
public class PhotoUploadTask {
    private static final String TAG = "PhotoUploadTask";

    public interface UploadListener {
        void onUploadComplete(PhotoUploadTask upload, String uploadTime, String cartID, String guid);

        void onUploadFailed(PhotoUploadTask upload);

        void onUploadInfo(PhotoUploadTask upload, String itemId, String groupId, String scramName, String instId,
                          int timesSelected, int uploads, String uploadTime);

        void onUploadProgress(PhotoUploadTask upload, float progress);
    }

    private final String uri;
    private final String fallback;
    private final String itemId;
    private final String cartId;
    private final boolean isLocalFile;
    private final Source source;
    private final long lastModified;
    private final String itemOption;
    private final String itemDetail;
    private final String itemSignature;
    private final long uploadStart;
    private final long uploadCount;
    /**
     * Progress and results are posted here, so listener calls always run on the main thread,
     * whichever thread built the task.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener is read only when a posted result or progress runs on the main thread. A task
     * built on the main thread and given its listener in the same step therefore still hears the
     * result.
     */
    private volatile UploadListener listener;
    private volatile boolean cancelled = false;
    private volatile boolean active = true;
    /**
     * Set to "Completed" or "Failed" by finish; setStatus can overwrite it from outside.
     */
    private volatile String status = "Uploading";

    public PhotoUploadTask(String uri, String fallback, String itemId, String cartId, boolean isLocalFile, Source source,
                           long lastModified, String itemOption, String itemDetail, String itemSignature,
                           long uploadStart, long uploadCount) {
        this.uri = uri;
        this.fallback = fallback;
        this.itemId = itemId;
        this.cartId = cartId;
        this.isLocalFile = isLocalFile;
        this.source = source;
        this.lastModified = lastModified;
        this.itemOption = itemOption;
        this.itemDetail = itemDetail;
        this.itemSignature = itemSignature;
        this.uploadStart = uploadStart;
        this.uploadCount = uploadCount;
        // Every field is assigned before start(), so the worker thread sees all of them. A daemon
        // thread does not hold the process open.
        Thread thread = new Thread(this::run, "photo-upload-" + itemId);
        thread.setDaemon(true);
        thread.start();
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public String getItemId() {
        return itemId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Stops reporting; a request already on its way still finishes, unheard. */
    public void cancel() {
        // Progress and finish check this flag when they run on the main thread, so anything
        // already posted is dropped too.
        cancelled = true;
        active = false;
    }

    /** True until the upload finished, failed or was cancelled. */
    public boolean isActive() {
        return active;
    }

    private void run() {
        JSONObject result;
        try {
            // Any exception, including a runtime one, ends up as a null result, which finish
            // reports as a failure.
            result = isLocalFile ? uploadLocal() : uploadRemote();
        } catch (Exception e) {
            Logger.e(TAG, "upload of " + itemId + " failed", e);
            result = null;
        }
        final JSONObject answer = result;
        mainHandler.post(() -> finish(answer));
    }

    private JSONObject uploadLocal() throws IOException {
        File file = new File(uri);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // A positive lastModified passed in wins over the file's own time; 0 or a negative value
        // falls back to the file's timestamp.
        long created = lastModified > 0 ? lastModified : file.lastModified();
        return NetworkRequests.localUploadWithHttpUrlConnection(Uploader.UploadType.TYPE_NORMAL, file.getName(),
                type == null ? "public.jpeg" : type, cartId, hashOf(file), created, file,
                (sent, total) -> {
                    // A zero or unknown total would divide by zero, so no progress is reported
                    // then. For example, 512 of 2048 bytes gives 0.25.
                    if (total > 0)
                        postProgress((float) sent / total);
                }, source);
    }

    private JSONObject uploadRemote() {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("CartID", cartId);
        fields.put("itemID", itemId);
        fields.put("url", uri);
        // Empty or null optional values are left out of the form, while uploadStart and
        // uploadCount are always sent as decimal strings.
        putIfSet(fields, "fallback", fallback);
        putIfSet(fields, "source", source == null ? null : source.name());
        putIfSet(fields, "itemOption", itemOption);
        putIfSet(fields, "itemDetail", itemDetail);
        putIfSet(fields, "itemSignature", itemSignature);
        fields.put("uploadStart", String.valueOf(uploadStart));
        fields.put("uploadCount", String.valueOf(uploadCount));
        return JallaTorApi.getsInstance().serverUpload(AppConfig.urlUpload(), fields);
    }

    private static void putIfSet(HashMap<String, String> fields, String key, String value) {
        if (!TextUtils.isEmpty(value))
            fields.put(key, value);
    }

    private void postProgress(final float progress) {
        mainHandler.post(() -> {
            UploadListener l = listener;
            if (!cancelled && l != null)
                l.onUploadProgress(this, progress);
        });
    }

    private void finish(JSONObject result) {
        // Success needs a non-null answer whose result flag is true; a missing flag counts as a
        // failure.
        boolean ok = result != null && result.optBoolean(NetworkRequests.RESULT_KEY);
        UploadListener l = listener;
        boolean wasCancelled = cancelled;
        // Cleared before the checks, so a cancelled or listener-less task also stops being active.
        active = false;
        if (wasCancelled || l == null)
            return;
        if (!ok) {
            status = "Failed";
            l.onUploadFailed(this);
            return;
        }
        status = "Completed";
        // Without "upload_time" in the answer, the current time in whole seconds is used; without
        // "cart_id", the task's own cart id is used.
        String uploadTime = result.optString("upload_time", String.valueOf(System.currentTimeMillis() / 1000L));
        String cart = result.optString("cart_id", cartId);
        // Order on success: full progress, then the item info, then completion, so listeners see
        // 100% before the complete callback.
        l.onUploadProgress(this, 1f);
        l.onUploadInfo(this, itemId, result.optString("group_id"), result.optString("scram_name"),
                result.optString("inst_id"), result.optInt("times_selected"), result.optInt("uploads"), uploadTime);
        l.onUploadComplete(this, uploadTime, cart, result.optString("guid"));
    }

    /** MD5 of the file's first 4096 bytes (the server's "md5_4096"), as hex. */
    static String hashOf(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = new byte[4096];
            int off = 0, n;
            // A single read may return fewer bytes than asked for, so the loop keeps reading until
            // 4096 bytes are in or the stream ends. A 100-byte file hashes all 100 bytes; an empty
            // file hashes zero bytes.
            while (off < head.length && (n = in.read(head, off, head.length - off)) != -1)
                off += n;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(head, 0, off);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Wrapped so that callers see only IOException, which run then turns into a failed
            // upload.
            throw new IOException(e);
        }
    }
}
