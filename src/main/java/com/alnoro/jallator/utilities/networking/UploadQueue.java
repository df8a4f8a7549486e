/*
 * Keeps a process-wide record of photo uploads in flight and of finished ones, and creates
 * PhotoUploadTasks for cart items within separate local and server limits. queueUpload reads the
 * item's data from the Cart singleton and skips items with a matching active or recorded upload
 * newer than a given time. It checks capacity from UploadSettings, records a PendingUpload and
 * attaches a listener. That listener writes results into the item's sync info, records completions
 * in recentUploads and removes the entry so its slot frees up. Counting, pruning and cancelling
 * all walk the shared activeUploads Vector, reached through sharedController.
 */
package com.alnoro.jallator.utilities.networking;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.UploadSettings;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.Objects;
import java.util.Vector;

public class UploadQueue {

    /**
     * Created eagerly; with the private constructor, sharedController is the only way to reach it.
     */
    private static final UploadQueue instance = new UploadQueue();
    /**
     * Uploads created by queueUpload and not yet dropped; each counts against the local or server
     * limit until removeUpload, cancelAll or pruneUploads removes it.
     */
    private Vector<PendingUpload> activeUploads  = new Vector<>();
    /**
     * Completed uploads, at most one per item and cart pair; consulted by isRecentlyUploaded and
     * emptied only by clearAll or reset.
     */
    private Vector<RecentUpload> recentUploads  = new Vector<>();

    public static UploadQueue sharedController() {
        return instance;
    }

    /**
     * Swaps in new lists without cancelling the tasks in the old activeUploads.
     */
    public void reset() {
        activeUploads  = new Vector<>();
        recentUploads  = new Vector<>();
    }
    private UploadQueue() {
    }

    /**
     * Walks by index, skipping a failing get or null entry, so a concurrent removal that shrinks
     * the Vector mid-loop does not abort the count.
     */
    private int countUploads(boolean local) {
        int count = 0;
        for (int i = 0; i < activeUploads.size(); i++) {
            PendingUpload pendingUpload = null;
            try {
                pendingUpload = activeUploads.get(i);
            } catch (Exception ex) {
            }

            if (pendingUpload == null) {
                continue;
            }
            if (pendingUpload.local != local) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Example: with a local limit of 2 and two local entries, 2 < 2 is false and no further local
     * item is queued.
     */
    public boolean hasLocalCapacity() {
        return countLocalUploads() < UploadSettings.getLocalUploadNumber();
    }

    public boolean hasServerCapacity() {
        return countServerUploads() < UploadSettings.getServerUploadNumber();
    }

    private int countLocalUploads() {
        return countUploads(true);
    }

    private int countServerUploads() {
        return countUploads(false);
    }

    /**
     * If findItemById returns null this throws; queueUpload calls it inside its try block, so such
     * an item is simply not queued.
     */
    private boolean isLocalFile(String itemId) {
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        return cartitem.getUri().startsWith("file://");
    }

    private Source getSource(String itemId) {
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        return cartitem.getSource();
    }

    private String getLocalPath(String itemId) {
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        return cartitem.getUri().replaceFirst("file://", "");
    }

    /**
     * The fallback is stripped the same way, null stays null, and it is only handed to server
     * uploads.
     */
    private String getThumbPath(String itemId) {
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        String fallBackUrl = cartitem.getUriFallback();
        if (fallBackUrl != null) {
            fallBackUrl = fallBackUrl.replaceFirst("file://", "");
        }
        return fallBackUrl;
    }

    /**
     * itemId is ignored; every item uses the cart's current id.
     */
    private String getCartId(String itemId) {
        return Cart.getInstance().getCartId();
    }

    private long getLastModified(String itemId) {
        long photoCreateTime = 0;
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        photoCreateTime = cartitem.getPhotoCreateTime();
        return photoCreateTime;
    }

    /**
     * This getter and the two after it return null for a missing item instead of throwing.
     */
    private String getItemOption(String itemId) {
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        if(cartitem != null) {
            return cartitem.getFileSize();
        }
        return null;
    }

    private String getItemDetail(String itemId) {
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        if(cartitem != null) {
            return cartitem.getMd5();
        }
        return null;
    }

    private String getItemSignature(String itemId) {
        Cart.CartItem cartitem = Cart.getInstance().findItemById(itemId);
        if(cartitem != null) {
            return cartitem.getPhotoId();
        }
        return null;
    }

    /**
     * This getter and the next return 0 when the cart has no sync info for the item.
     */
    private long getUploadStart(String itemId) {
        long ret = 0;
        Cart.ItemSyncInfo itemSynInfo = Cart.getInstance().getSyncInfo(itemId);
        if(itemSynInfo != null){
            ret = itemSynInfo.timestampFetched;
        }
        return ret;
    }

    /**
     * Reads timestampSelected; queueUpload passes the result as timeFrameStart to
     * isRecentlyUploaded.
     */
    private long getUploadCount(String itemId) {
        long ret = 0;
        Cart.ItemSyncInfo itemSynInfo = Cart.getInstance().getSyncInfo(itemId);
        if(itemSynInfo != null){
            ret = itemSynInfo.timestampSelected;
        }
        return ret;
    }

    /**
     * True when the same item and cart has an active entry started, or a recorded completion made,
     * later than timeFrameStart. Example: timeFrameStart 1000 with an active entry started at 1500
     * gives true; one started at 900 is ignored. Ids are compared exactly here, while recordUpload
     * ignores case on item ids.
     */
    private boolean isRecentlyUploaded(String itemId, String cartId, long timeFrameStart) {
        for(int i=0; i < activeUploads.size(); i++) {
            PendingUpload pendingUpload = null;
            try{
                pendingUpload = activeUploads.get(i);
            }catch(Exception ex) {
            }

            if(pendingUpload == null) {
                continue;
            }

            if (Objects.equals(pendingUpload.itemId, itemId) == false) {
                continue;
            }
            if (Objects.equals(pendingUpload.cartId, cartId) == false) {
                continue;
            }
            if (timeFrameStart < pendingUpload.startTime) {
                return true;
            }
        }
        for(int i=0; i < recentUploads.size(); i++) {
            RecentUpload recentUpload = null;
            try{
                recentUpload = recentUploads.get(i);
            }catch(Exception ex) {
            }

            if(recentUpload == null) {
                continue;
            }

            if (Objects.equals(recentUpload.itemId, itemId) == false) {
                continue;
            }
            if (Objects.equals(recentUpload.groupId, cartId) == false) {
                continue;
            }
            if (timeFrameStart < recentUpload.timestamp) {
                return true;
            }
        }
        return false;
    }

    public void queueUpload(String itemID) {
        // When offline, the item's state (its retry count) becomes 1 and inProgress false, so the
        // scheduler's retry pass picks it up later.
        if(!JsonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            // A missing sync info throws here and is reported instead of reaching the caller.
            try {
                Cart.ItemSyncInfo syncInfo = Cart.getInstance().getSyncInfo(itemID);
                syncInfo.state = 1;
                syncInfo.inProgress = false;
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
            }
            return;
        }
        boolean islocalfile;
        Source source;
        String uri;
        String fallback;
        String cartId;
        long lastModified;
        String itemOption;
        String itemDetail;
        String itemSignature;
        long uploadStart;
        long uploadCount;
        // Any exception while gathering item data, such as an item missing from the cart, drops
        // the request without queuing.
        try {
            islocalfile = isLocalFile(itemID);
            source = getSource(itemID);
            uri = getLocalPath(itemID);
            fallback = getThumbPath(itemID);
            cartId = getCartId(itemID);
            lastModified = getLastModified(itemID);
            itemOption = getItemOption(itemID);
            itemDetail = getItemDetail(itemID);
            itemSignature = getItemSignature(itemID);
            uploadStart = getUploadStart(itemID);
            uploadCount = getUploadCount(itemID);

            //do nothing if the item was already uploaded recently
            if (isRecentlyUploaded(itemID, cartId, uploadCount)) {
                return;
            }
        } catch (Exception ex) {
            return;
        }

        if (uri == null) {
            return;
        }

        PhotoUploadTask uploadHandler = null;
        PendingUpload pendingUpload = null;

        if (islocalfile || uri.startsWith("/") == false) {
            //if we're allowed yet another local upload, do it
            if (islocalfile && countLocalUploads() < UploadSettings.getLocalUploadNumber()) {
                // The entry is added before the listener is attached, so it counts against the
                // limit at once; its startTime feeds isRecentlyUploaded and the five-minute cutoff
                // in pruneUploads.
                pendingUpload = new PendingUpload(itemID, cartId, System.currentTimeMillis(), true);
                uploadHandler = new PhotoUploadTask(uri, null, itemID, cartId, islocalfile, source, lastModified, itemOption, itemDetail, itemSignature, uploadStart, uploadCount);
                pendingUpload.upload = uploadHandler;
                activeUploads.add(pendingUpload);
            } else if (islocalfile == false && countServerUploads() < UploadSettings.getServerUploadNumber()) { //otherwise, if we're allowed yet another external upload, do it
                pendingUpload = new PendingUpload(itemID, cartId, System.currentTimeMillis(), false);
                uploadHandler = new PhotoUploadTask(uri, fallback, itemID, cartId, islocalfile, source, lastModified, itemOption, itemDetail, itemSignature, uploadStart, uploadCount);
                pendingUpload.upload = uploadHandler;
                activeUploads.add(pendingUpload);
            } else {
                return;
            }
        } else {
            return;
        }

        // Both terminal callbacks end in removeUpload inside finally, so the slot is released even
        // when the sync-info update throws.
        uploadHandler.setListener(new PhotoUploadTask.UploadListener() {
            @Override
            public void onUploadComplete(PhotoUploadTask upload, String uploadTime, String cartID, String guid) {
                String itemID = upload.getItemId();
                try {
                    // Recorded first, so the completion is kept even if the item's sync info is
                    // missing and the following lines throw.
                    recordUpload(itemID, cartID, System.currentTimeMillis());
                    Cart.ItemSyncInfo syncInfo = Cart.getInstance().getSyncInfo(itemID);
                    syncInfo.uploadCartId = cartID;
                    syncInfo.uploadCompleted = true;
                    syncInfo.uploadTime = uploadTime;
                    syncInfo.guid = guid;
                    // Persists the updated sync fields through the cart's item cache.
                    Cart.getInstance().saveItemCache(Cart.getInstance().findItemById(itemID));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        removeUpload(itemID);
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onUploadFailed(PhotoUploadTask upload) {
                String itemID = upload.getItemId();
                try {
                    Cart.ItemSyncInfo syncInfo = Cart.getInstance().getSyncInfo(itemID);
                    // After the third failure state is 3 and the task is marked "Failed". The
                    // scheduler never queues counts above 2.
                    syncInfo.state++;
                    // Progress is reset so a retried upload starts from zero.
                    syncInfo.uploadProgress = 0.0f;
                    if (syncInfo.state > 2) {
                        upload.setStatus("Failed");
                    }
                } catch (Exception e) {
                    ErrorReporter.error(e.toString());
                } finally {
                    try {
                        removeUpload(itemID);
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onUploadInfo(PhotoUploadTask upload, String itemId, String groupId, String scramName, String instId, int timesSelected, int uploads, String uploadTime) {
            }

            @Override
            public void onUploadProgress(PhotoUploadTask upload, float progress) {
                // Progress is stored only when sync info exists; any exception is logged and
                // ignored.
                try {
                    String cartID = Cart.getInstance().getCartId();
                    String itemID = upload.getItemId();
                    Logger.v("cartID=" + cartID + " name=" + itemID + " prgress=", String.valueOf(progress));
                    Cart.ItemSyncInfo syncInfo = Cart.getInstance().getSyncInfo(itemID);
                    if (syncInfo != null) {
                        if (progress > 0.01) {
                            syncInfo.uploadProgress = progress;
                        }
                        syncInfo.uploadProgress = progress;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks up the item's entry, cancels its task and drops it from activeUploads; with no match
     * nothing changes, and a failing get ends the search with nothing removed.
     */
    public void removeUpload(String itemId) {
        PendingUpload pendingUpload = null;
        for(int i=0; i < activeUploads.size(); i++) {
            try {
                pendingUpload = activeUploads.get(i);
                if (pendingUpload.itemId != itemId) {
                    pendingUpload = null;
                    continue;
                }
                break;
            } catch (Exception ex) {
                ErrorReporter.error(ex.toString());
                break;
            }
        }

        if (pendingUpload != null) {
            try {
                if(pendingUpload.upload != null) {
                    pendingUpload.upload.cancel();
                }
            } catch (Exception ex) {
            }
            activeUploads.remove(pendingUpload);
        }
    }

    /**
     * Cancels every task, then empties the list; if a cancel throws, later tasks are not cancelled
     * but the list is still cleared.
     */
    void cancelAll() {
        try {
            for (PendingUpload u : activeUploads) {
                if (u.upload != null) {
                    u.upload.cancel();
                }
            }
        } catch (Exception ex) {
        }
        activeUploads.clear();
    }

    /**
     * Iterates over a copy so removals cannot break the loop. Entries without a task are dropped,
     * and entries whose task is inactive are cancelled and dropped. Entries older than five
     * minutes (1000*60*5 = 300000 ms) are dropped without calling cancel, which frees their slot.
     */
    public void pruneUploads() {
        try {
            for (PendingUpload u : new Vector<>(activeUploads)) {
                try {
                    if (u.upload == null) {
                        activeUploads.remove(u);
                        continue;
                    }
                    if (u.upload.isActive() == false) {
                        u.upload.cancel();
                        activeUploads.remove(u);
                        continue;
                    }
                    if (System.currentTimeMillis() - u.startTime > 1000 * 60 * 5) {
                        activeUploads.remove(u);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Unlike reset, keeps the same list objects and cancels active tasks first.
     */
    public void clearAll() {
        cancelAll();
        recentUploads.clear();
    }

    /**
     * One entry per item and group: a repeat completion keeps the first timestamp. A null itemId
     * never matches, so it is always added.
     */
    void recordUpload(String itemId, String groupId, long timestamp) {
        for (int i = 0; i < recentUploads.size(); i++) {
            RecentUpload recentUpload = recentUploads.get(i);
            if (itemId != null && itemId.equalsIgnoreCase(recentUpload.itemId) && Objects.equals(groupId, recentUpload.groupId)) {
                return;
            }
        }
        RecentUpload r = new RecentUpload();
        r.itemId = itemId;
        r.groupId = groupId;
        r.timestamp = timestamp;
        recentUploads.add(r);
    }

    /**
     * One queued upload; local chooses which limit it counts against, and upload is attached right
     * after construction.
     */
    private class PendingUpload {
        public PendingUpload(String id, String gId, long start, boolean local) {
            itemId = id;
            cartId = gId;
            startTime = start;
            this.local = local;
            upload = null;
        }

        public String itemId;
        public String cartId;
        public long startTime;
        public boolean local;
        public PhotoUploadTask upload;
    }

    /**
     * groupId holds the cart id passed to onUploadComplete.
     */
    private class RecentUpload {
        public String itemId;
        public String groupId;
        public long timestamp;
    }
}
