/*
 * Holds PillowItem objects by id in memory and stores them as JSON files, one "<id>.json" per
 * item, under MDCart's pillow cache path. saveItem, loadItem and clearCacheFiles share one
 * ReentrantLock; putItem and getItem touch the map without it. The last display timestamp is read
 * from DataCache under "pillow_lastDisplayTimeStamp" when the instance is built, and written back
 * on every set. reset clears the map, the files, the cart's pillow item and the pillow templates.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.database.JsonFileUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PillowCache {
    private static final String TAG = "a";
    private static PillowCache instance;
    protected HashMap<String, PillowItem> items;
    protected final Lock lock;
    protected long lastDisplayTimeStamp = 0;

    protected PillowCache() {
        items = new HashMap<>();
        lock = new ReentrantLock();
        lastDisplayTimeStamp = DataCache.instance().getLong("pillow_lastDisplayTimeStamp",0);
    }

    /**
     * Lazily creates the single shared instance, which loads the saved timestamp at that moment.
     */
    public static PillowCache getInstance() {
        if (instance == null) {
            instance = new PillowCache();
        }
        return instance;
    }

    /**
     * Updates the field and the persisted value together, so a later process starts from the same
     * timestamp.
     */
    public void setLastDisplayTimeStamp(long newTimeStamp) {
        lastDisplayTimeStamp = newTimeStamp;
        DataCache.instance().putLong("pillow_lastDisplayTimeStamp",newTimeStamp);
    }

    public void putItem(String itemId, PillowItem item) {
        items.put(itemId, item);
    }

    /**
     * An unknown non-empty id gets a new empty PillowItem that is stored and returned, so only an
     * empty id yields null.
     */
    public PillowItem getItem(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            Logger.e(TAG, "templateId==null!");
            return null;
        }
        if (items.get(templateId) == null) {
            putItem(templateId, new PillowItem(templateId));
        }
        return items.get(templateId);
    }

    public void reset() {
        items.clear();
        clearCacheFiles();
        MDCart.getInstance().clearPillowItem();
        BaseTemplateManager.getInstance().clearTemplates(ProductType.PILLOW.getKey());
        // When the session flow is the deeplink or the drawer source, the display timestamp is
        // also zeroed and persisted.
        if ( UpsellSession.getInstance().getFlowType()!=null && UpsellSession.getInstance().getFlowType() == UpsellSource.PCU_FROM_DEEPLINK
                || UpsellSession.getInstance().getFlowType() == UpsellSource.PCU_FROM_DRAWER) {
            setLastDisplayTimeStamp(0);
        }
    }

    /**
     * Returns false for an empty id, for an id with no item in memory, or when writing throws; the
     * lock is released in every case.
     */
    public boolean saveItem(String itemId) {
        boolean success = false;
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }
        lock.lock();
        try {
            PillowItem item = items.get(itemId);
            if (item != null) {
                JSONObject itemJson = item.toJson();
                success = JsonFileUtils.saveJSONToFile(MDCart.getPillowCachePath(AppConfig.getApplication()) + itemId + ".json", itemJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return success;
    }

    /**
     * Returns null when no file exists for the id; a loaded item replaces any in-memory entry
     * under the same id.
     */
    public PillowItem loadItem(String itemId) {
        PillowItem item = null;
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        lock.lock();
        try {
            File file = new File(MDCart.getPillowCachePath(AppConfig.getApplication()) + itemId + ".json");
            if (file.exists()) {
                JSONObject itemJson = JsonFileUtils.getJSONFormFile(file + "");
                item = new PillowItem(itemId);
                item.fromJson(itemJson);
                putItem(itemId, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return item;
    }

    /**
     * Deletes only files ending in ".json". Returns true only when the folder exists and each such
     * file was deleted, so a folder with no JSON files gives true and a missing folder gives
     * false.
     */
    public boolean clearCacheFiles() {
        boolean success = false;
        lock.lock();
        try {
            String folderPath = MDCart.getPillowCachePath(AppConfig.getApplication());
            File dir = new File(folderPath);
            if (dir.exists() && dir.isDirectory()) {
                String[] files = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".json");
                    }
                });

                boolean allDeleted = true;
                for (String file : files) {
                    try {
                        File toDelete = new File(dir + "/" + file);
                        boolean isDeleted = toDelete.delete();
                        if (!isDeleted) {
                            allDeleted = false;
                            Logger.e(TAG, "Item delete failed by : " + file);
                        }
                    } catch (Exception ex) {
                        // A failure on one file is logged and recorded, and the loop still goes on
                        // to try the remaining files.
                        allDeleted = false;
                        Logger.e(TAG, "Item delete failed by : " + file);
                    }
                }
                success = allDeleted;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return success;
    }
}
