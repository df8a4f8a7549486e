package com.alnoro.jallator.utilities.networking;

import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that, once started, walks the cart every 2 seconds and hands items needing upload to
 * UploadQueue.
 */
public class UploadScheduler {

    private static final UploadScheduler instance = new UploadScheduler();
    private Timer timer = null;
    private TimerTask timerTask = null;

    public static UploadScheduler sharedInstance() {
        return instance;
    }

    private UploadScheduler() {
    }

    /**
     * Sync Uploads with Cart.
     */
    private void syncCart(long timerCount, long interval) {
        // An exception in one pass is logged so the timer keeps firing. Pruning below runs whether
        // or not the pass failed.
        try {
            final List<Cart.CartItem> cartItems = Cart.getInstance().getItems();
            if (cartItems == null || cartItems.size() == 0) {
                UploadQueue.sharedController().pruneUploads();
                return;
            }
            List<Cart.CartItem> localItems = new ArrayList<>();
            List<Cart.CartItem> instaItems = new ArrayList<>();
            HashMap<String, ArrayList<Cart.CartItem>> fbItemsByUserId = new HashMap<>();
            HashMap<String, Cart.CartItem> vaultItems = new HashMap<>();

            //split the items by their source
            partitionItems(cartItems, localItems, instaItems, fbItemsByUserId, vaultItems);

            //upload any local items
            uploadItems(localItems, true, true);

            // Each group's first attempts are queued before any retries, so retries only get the
            // capacity left over.
            uploadItems(instaItems, false, true);

            List<Cart.CartItem> vaultFetched = new ArrayList<>();
            collectVaultItems(vaultItems, vaultFetched);

            uploadItems(vaultFetched, false, true);

            // Retry passes run last, for local then server items.
            uploadItems(localItems, true, false);

            uploadItems(instaItems, false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Should prune all uploads in each timer.
            UploadQueue.sharedController().pruneUploads();
        } catch (Exception ex) {
        }
    }

    /**
     * Only items whose URI has the share prefix are passed on, with state reset to 0. An
     * empty or different URI bumps state (the retry count), and the item is skipped.
     */
    private void collectVaultItems(HashMap<String, Cart.CartItem> vaultItems, List<Cart.CartItem> vaultFetched) {
        if (vaultItems.size() > 0) {
            for (String key : vaultItems.keySet()) {
                Cart.CartItem item = vaultItems.get(key);
                if (item == null) {continue;}
                if (TextUtils.isEmpty(item.getUri())) {
                    if (item.getSyncInfo() != null) {
                        item.getSyncInfo().state++;
                    }
                    continue;
                }
                if (!item.getUri().startsWith("https://vault.myvzw.com/webcs/app/share/media/")) {
                    if (item.getSyncInfo() != null) {
                        item.getSyncInfo().state++;
                    }
                    continue;
                }
                if (item.getSyncInfo() != null) {
                    item.getSyncInfo().state = 0;
                }
                vaultFetched.add(item);
            }
        }
    }

    private void partitionItems(final List<Cart.CartItem> cartItems, List<Cart.CartItem> localItems, List<Cart.CartItem> instaItems, HashMap<String, ArrayList<Cart.CartItem>> fbItemsByUserId, HashMap<String, Cart.CartItem> vaultItems) {
        int i;

        //for each item in the cart
        for (i = 0; i < cartItems.size(); i++) {
            //get the item
            Cart.CartItem item = null;
            try {
                item = cartItems.get(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (item == null) {
                continue;
            }
            //get the photo uri
            String photoURI = item.getUri();
            //push off to the correct list
            boolean isLocalItem = item.getSource() == Source.Local;
            if (isLocalItem || (photoURI != null && photoURI.startsWith("file://"))) {
                localItems.add(item);
            } else if (photoURI != null && !photoURI.startsWith("/")) {
                instaItems.add(item);
            } else {
                //group them by item path
                if (fbItemsByUserId.containsKey(item.getItemPath())) {
                    fbItemsByUserId.get(item.getItemPath()).add(item);
                } else {
                    ArrayList<Cart.CartItem> itemSet = new ArrayList<>();
                    itemSet.add(item);
                    fbItemsByUserId.put(item.getItemPath(), itemSet);
                }
            }
        }
    }

    /** Upload Photo Items.
     * @param local: If it is local item or not.
     * @param isCurrentCount: true to queue items not retried yet, false to queue items being retried.
     */
    public void uploadItems(List<Cart.CartItem> items, boolean local, boolean isCurrentCount) {
        // Capacity is checked before each item; once it is full, the remaining items wait for a
        // later tick. An exception from the check is logged, and the item is still processed.
        for (int i = 0; i < items.size(); i++) {
            try {
                if (local && !UploadQueue.sharedController().hasLocalCapacity()) {
                    return;
                } else if (!local && !UploadQueue.sharedController().hasServerCapacity()) {
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //get the item
            Cart.CartItem item = items.get(i);
            if (item == null) {
                continue;
            }

            try {
                //get the photo uri
                String photoURI = item.getUri();
                // Paths starting with "/" are never queued from here.
                if (photoURI == null || photoURI.startsWith("/")) {
                    continue;
                }
                boolean fileProtocolMatch = item.getUri().startsWith("file://");
                if (local && fileProtocolMatch && !Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    continue;
                } else if (local && !fileProtocolMatch) {
                    continue;
                } else if (!local && fileProtocolMatch) {
                    continue;
                }
                Cart.ItemSyncInfo syncInfo = item.getSyncInfo();
                // Only items whose sync does not validate are queued. The first pass takes
                // state 0. The retry pass takes 1, or 2 while an upload is marked in
                // progress. Higher counts are never queued here.
                if (syncInfo != null && syncInfo.validateSync(item) == false) {
                    if (isCurrentCount && syncInfo.state == 0) {
                        if (System.currentTimeMillis() - syncInfo.timestampForUpload > 2) {
                            String itemID = item.getItemId();
                            UploadQueue.sharedController().queueUpload(itemID);
                        }
                    } else if (!isCurrentCount && (syncInfo.state == 1 || (syncInfo.state == 2 && syncInfo.inProgress))) {
                        String itemID = item.getItemId();
                        UploadQueue.sharedController().queueUpload(itemID);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Calling this again while running does nothing. The non-daemon timer first fires after 2000
     * ms, then every 2000 ms.
     */
    public void startTimer() {
        if (timer != null && timerTask != null) {
            return;
        }
        timer = new Timer(false);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                syncCart(0, 1);
            }
        };
        final int interval = 2000;
        timer.schedule(timerTask, interval, interval);
    }
}
