/*
 * Loads account preferences and product data for the deal and upsell screens and keeps them in one
 * shared instance. getPreferenceFromService fetches the preferences, and savePreference passes
 * them to a worker through ThreadHelper. That worker fills DataCache strings, the mug and pillow
 * template maps, the other template managers, a print price table and the holiday card settings.
 * Products are then either fetched through getProducts or parsed from the same object.
 * onUpdateProductsSuccess hands products to MyDealsUpsellManager and writes them to a versioned
 * JSON file. The static restore methods reload saved copies from secure preferences, cache files
 * or bundled assets, and remove older versions.
 */
package com.zalrolix.repository;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiService;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.ThreadHelper;
import com.zalrolix.common.AssetDownloader;
import com.zalrolix.fplib.AppStrings;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.HolidayCardSettings;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskTemplateParser;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugElement;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowElement;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowTemplate;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance, so every caller reads the same template maps, price table and ready flags;
 * clearAllData is the only method that resets them.
 */
public class PreferencesRepository {
    /**
     * Format for the products cache file, filled as country code, language code and version, for
     * example ".../api_cache/products_US-en.3.json". The files directory is read when the class
     * loads, so AppConfig.getApplication() must already return the application before this class
     * is first touched.
     */
    public static final String PRODUCTS_CACHE_FILE_PATH = AppConfig.getApplication().getFilesDir() + File.separator + "api_cache"
            + File.separator + "products_%s-%s.%d.json";
    /**
     * Asset name format for restoreAssetsCache, filled as country, language and version, for
     * example "products.json.US.en.3".
     */
    public static final String PRODUCTS_ASSETS_FILE_NAME = "products.json.%s.%s.%d";
    private static final String TAG = "PreferencesRepository";
    /**
     * Each of these keys is used twice: as the field name inside the "consts" object of the
     * preferences response, and as the DataCache key where that value is stored.
     */
    public static String kAccountConsts = "consts";
    public static String kHCPCUName = "hc_name";
    public static String kHCPCUDialogTitle = "hc_dialog_title";
    public static String kHCPCUDialogMessage = "hc_dialog_message";
    public static String kINKSTAMPPCUName = "stamp_name";
    public static String kINKSTAMPPCUNameSingle = "stamp_name_single";
    public static String kINKSTAMPDialogTitle = "stamp_dialog_title";
    public static String kINKSTAMPDialogMessage = "stamp_dialog_message";
    public static String kRAName = "ra_name";
    /**
     * Created on first use by getSavedPreference, which is synchronized so that two background
     * threads cannot build two instances.
     */
    private static SecurePreferences savedPreference;
    /**
     * volatile so that the double-checked lock in getInstance never hands out a reference to an
     * instance that is only partly built.
     */
    private static volatile PreferencesRepository instance;
    /**
     * Version used by saveToLocalCache to build its secure-preference key. It stays 1 until
     * restoreLocalPreferenceAssets sets it.
     */
    private static int preferenceAssetsVersion = 1;
    //mug template
    private Map<String, MugTemplate> m_mug_templates = new ConcurrentHashMap<String, MugTemplate>();
    /**
     * Maps a mug template id to its overlay string from "mug_overlays"; the pillow overlay map
     * below has the same layout.
     */
    private Map<String, String> m_mug_overlays = new ConcurrentHashMap<String, String>();
    //pillow template
    private Map<String, PillowTemplate> m_pillow_templates = new ConcurrentHashMap<String, PillowTemplate>();
    private Map<String, String> m_pillow_overlays = new ConcurrentHashMap<String, String>();
    /**
     * Field names inside the price table: "priceTable" holds one object per size, each with
     * "freeNum" and an "items" array of tiers, and each tier has "lowNum", "highNum" and "price".
     */
    public static String kPrints = "priceTable";
    private static String kEntryMin = "lowNum";
    private static String kEntryMax = "highNum";
    private static String kEntryPrice = "price";
    private static String kEntryFree = "freeNum";
    private static String kItems = "items";
    /**
     * Maps a converted size key to its price tiers. It is null until the first saveTblPrint and
     * again after clearAllData, and while it is null both price getters return 0.
     */
    private Map<String, ArrayList<PrintPriceEntry>> tblPrint;
    /**
     * isSkuMapReady keeps the result of the latest product parse. hasProductData turns true once a
     * "products" object is found. hasPreferenceData turns true once savePreference gets a non-null
     * object.
     */
    private boolean isSkuMapReady = false;
    private boolean hasProductData = false;
    private boolean hasPreferenceData = false;

    private PreferencesRepository() {
    }


    /**
     * Checks for null once without the lock and once with it, so the lock is only taken while the
     * instance does not exist yet.
     */
    public static PreferencesRepository getInstance() {
        if (instance == null) {
            synchronized (PreferencesRepository.class) {
                if (instance == null) {
                    instance = new PreferencesRepository();
                }
            }
        }
        return instance;
    }


    /**
     * Fetches the preferences without a callback. Parsing and saving still happen.
     */
    public void getPreferenceFromService() {
        getPreferenceFromService(null);
    }


    /**
     * Failure, success and finish callbacks are posted to the main thread. The one exception is
     * the missing-country case, which calls onFailure(null) right away on the calling thread.
     */
    public void getPreferenceFromService(final ApiCallback<JSONObject> callback) {
        if (AppConfig.getCountry() == null) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        ApiService.getDataFromService(ApiService.PREFERENCES, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject model) {
                try {
                    // The payload is used only when the response's "result" flag is true. When it
                    // is false, the callback gets neither onSuccess nor onFailure from this
                    // method.
                    if (model != null && model.getBoolean("result")) {
                        JSONObject preferenceJSONObj = model.getJSONObject("preferences");
                        // savePreference hands the parsing to ThreadHelper.execute and returns.
                        // Unless that call runs the work inline, onSuccess can reach the caller
                        // before the templates and price table are stored.
                        savePreference(preferenceJSONObj);
                        AppConfig.getApplication().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess(model);
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    // A missing "result" or "preferences" field, or any other exception, is only
                    // printed here, and the callback hears nothing from this branch.
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(final String msg) {
                Logger.d("getPreferenceFromService", msg);
                AppConfig.getApplication().postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(msg);
                        }
                    }
                });
            }


            @Override
            public void onFinish() {
                AppConfig.getApplication().postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
            }
        });
    }


    /**
     * Sets hasPreferenceData before any parsing, so isPreferenceReady can report true while the
     * worker is still running. The steps run in a fixed order: constants, templates, price table,
     * holiday card settings, and products last.
     */
    public void savePreference(final JSONObject preferenceJSONObj) {
        if (preferenceJSONObj != null) {
            hasPreferenceData = true;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (preferenceJSONObj != null) {
                    saveConstants(preferenceJSONObj);
                    saveTemplates(preferenceJSONObj);
                    saveTblPrint(preferenceJSONObj);
                    saveReturningAddress(preferenceJSONObj);
                    // How products are obtained depends on the app. FPCards, InkCards and
                    // Postagram fetch products over the network and also store the raw preferences
                    // in secure preferences. PhotoTitles only fetches. Every other app parses
                    // products from the "products" object inside the preferences.
                    switch (AppConfig.getAppName()) {
                        case FPCards:
                        case InkCards:
                        case Postagram:
                            getProducts(null);
                            // The copy stored here is the one that restoreLocalPreferenceAssets
                            // reads back on a later start, under the key for
                            // preferenceAssetsVersion.
                            PreferencesRepository.saveToLocalCache(preferenceJSONObj.toString());
                            break;
                        case PhotoTitles:
                            getProducts(null);
                            break;
                        default:
                            preLoadAssets(preferenceJSONObj);
                            // Here products are parsed but never written to the products cache
                            // file, unlike the network path through onUpdateProductsSuccess.
                            isSkuMapReady = PreferencesRepository.this.saveProducts(preferenceJSONObj);
                            Logger.d("isSkuMapReady", "isSkuMapReady = " + isSkuMapReady);
                            break;
                    }
                }
            }
        });
    }


    /**
     * Fetches the products from the service and stores them.
     */
    public void getProducts(final ApiCallback<JSONObject> callback) {
        // The request is made and observed on the io scheduler, so onUpdateProductsSuccess runs on
        // a background thread and only the caller's callback is posted to the main thread.
        RetrofitHelper.getService(FPApiStores.class).getProducts(null)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject result) {
                        try {
                            // Passing true makes a good response also get written to the products
                            // cache file.
                            PreferencesRepository.this.onUpdateProductsSuccess(true, result);
                            AppConfig.getApplication().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(result);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void onFailure(final String msg) {
                        // A null message is logged as the text "null", but the caller's onFailure
                        // still receives the original null.
                        Logger.d("getPreferenceFromService", msg == null ? "null" : msg);
                        AppConfig.getApplication().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailure(msg);
                                }
                            }
                        });

                    }


                    @Override
                    public void onFinish() {
                        AppConfig.getApplication().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }
                        });
                    }
                });
    }


    /**
     * Works only when "result" is true. getBoolean throws when that field is missing, and the
     * JSONException is caught, so nothing is parsed and no file is written. With saveToFile, the
     * version comes from the products_cache_version integer resource; for example, version 3 in
     * country US with language en writes products_US-en.3.json.
     */
    public void onUpdateProductsSuccess(boolean saveToFile, JSONObject result) {
        try {
            if (result != null && result.getBoolean("result")) {
                preLoadAssets(result);
                isSkuMapReady = PreferencesRepository.this.saveProducts(result);
                if (saveToFile) {
                    saveResultToFile(PRODUCTS_CACHE_FILE_PATH, AppConfig.getApplication().getResources().getInteger(MyDealsResources.MyDealsIntegerIds.products_cache_version), result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks the device type when the response has preload data; nothing is loaded from it.
     */
    private void preLoadAssets(JSONObject result) {
        if (result.has("preload")) {
            DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(AppConfig.getApplication());
            deviceType.ordinal();
        }
    }


    /**
     * @return true
     * 					if has product parsed from server response
     * 			 false
     * 					has no product parsed from server response
     */
    private boolean saveProducts(JSONObject json) {
        // getJSONObject throws when "products" is missing or is not an object. The catch then
        // returns false and leaves hasProductData as it was. Otherwise the flag turns true before
        // parsing, and the result is whatever parseProducts reports.
        try {
            JSONObject jsonProducts = json.getJSONObject("products");
            if (jsonProducts != null) {
                hasProductData = true;
            }
            return MyDealsUpsellManager.getInstance().parseProducts(jsonProducts);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 保存模板信息到MEM
     */
    private void saveTemplates(JSONObject preferenceJSONObj) {
        // Nothing in "templates" is parsed when it is absent, but the dynamic template config is
        // still parsed from the full preferences object at the end. MaskTemplateParser gets the
        // whole templates object, while BaseTemplateManager gets the whole preferences object.
        JSONObject jT = preferenceJSONObj.optJSONObject("templates");
        if (jT != null) {
            // blanket 映射
            JSONObject jBlanket = jT.optJSONObject("blanket");
            if (jBlanket != null) {
                BlanketPriceCatalog.getInstance().setTemplates(jBlanket);
            }
            // blanket overlay
            JSONObject jBlankOverlays = jT.optJSONObject("blanket_overlays");
            if (jBlankOverlays != null) {
                BlanketPriceCatalog.getInstance().setOverlays(jBlankOverlays);
            }
            // mug
            JSONObject jMug = jT.optJSONObject("mug");
            if (jMug != null) {
                // The map is cleared whenever a "mug" object exists, even an empty one, so that
                // templates missing from the new response do not survive. Because it is a
                // ConcurrentHashMap, readers on other threads can briefly see it empty or partly
                // rebuilt.
                m_mug_templates.clear();
                Iterator<?> it = jMug.keys();
                while (it.hasNext()) {
                    String sKey = (String) it.next();
                    // Keys holding JSON null are skipped. Each template that is kept has its id
                    // set from its key, and every element's asset URL is passed to
                    // AssetDownloader.
                    if (!jMug.isNull(sKey)) {
                        JSONObject jMugTemp = jMug.optJSONObject(sKey);
                        Logger.d("MugTemplate", String.format("template id--->%s", sKey));
                        MugTemplate template = new MugTemplate(jMugTemp);
                        template.setTemplateId(sKey);
                        m_mug_templates.put(sKey, template);
                        for (MugElement eElement : template.getElements()) {
                            AssetDownloader.getInstance().download(eElement.assetUrl);
                        }
                    }
                }
            }
            // mug overlay
            JSONObject jMugOverlays = jT.optJSONObject("mug_overlays");
            // Overlays are replaced only when the new object has at least one entry. A missing or
            // empty "mug_overlays" keeps the overlays from the previous load.
            if (jMugOverlays != null && jMugOverlays.length() > 0) {
                // Each name is read through optString, so a value that is not a string is stored
                // as its text form. A failure on one name is printed and the loop continues with
                // the next.
                m_mug_overlays.clear();
                JSONArray jNames = jMugOverlays.names();
                for (int i = 0; jNames != null && i < jNames.length(); i++) {
                    try {
                        String sTemId = jNames.get(i).toString();
                        String sOverlay = jMugOverlays.optString(sTemId);
                        m_mug_overlays.put(sTemId, sOverlay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // pillow
            JSONObject jPillow = jT.optJSONObject("pillow");
            // Follows the same rules as the mug block above: the map is cleared whenever "pillow"
            // exists, null entries are skipped, and element assets are passed to the downloader.
            if (jPillow != null) {
                m_pillow_templates.clear();
                Iterator<?> it = jPillow.keys();
                while (it.hasNext()) {
                    String sKey = (String) it.next();
                    if (!jPillow.isNull(sKey)) {
                        JSONObject jTemplate = jPillow.optJSONObject(sKey);
                        Logger.d("PillowTemplate", String.format("template id--->%s", sKey));
                        PillowTemplate template = new PillowTemplate(jTemplate);
                        template.setTemplateId(sKey);
                        m_pillow_templates.put(sKey, template);
                        for (PillowElement eElement : template.getElements()) {
                            AssetDownloader.getInstance().download(eElement.assetUrl);
                        }
                    }
                }
            }
            // pillow overlay
            JSONObject jPillowOverlays = jT.optJSONObject("pillow_overlays");
            // As with mugs, pillow overlays are replaced only by a non-empty object.
            if (jPillowOverlays != null && jPillowOverlays.length() > 0) {
                m_pillow_overlays.clear();
                JSONArray jNames = jPillowOverlays.names();
                for (int i = 0; jNames != null && i < jNames.length(); i++) {
                    try {
                        String sTemId = jNames.get(i).toString();
                        String sOverlay = jPillowOverlays.optString(sTemId);
                        m_pillow_overlays.put(sTemId, sOverlay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //mask templates
            MaskTemplateParser.parseMaskJSON(jT);

            //popsocket
            JSONObject jPopSocket = jT.optJSONObject("popsocket");
            // The popsocket templates and overlays are passed to their manager only when each
            // object is present. When one is missing, the manager is not called for it.
            if (jPopSocket != null) {
                PopSocketTemplateManager.getInstance().setTemplates(jPopSocket);
            }

            //popsocket overlays
            JSONObject jPopSocketOverlay = jT.optJSONObject("popsocket_overlays");
            if (jPopSocketOverlay != null) {
                PopSocketTemplateManager.getInstance().setOverlays(jPopSocketOverlay);
            }

            //new preference, parse all at one time
            BaseTemplateManager.updateTemplates(preferenceJSONObj);
        }

        //dynamic template parse
        DynamicTemplateManager.getInstance().parseConfig(preferenceJSONObj);
    }


    /**
     * 保存account级别参数
     */
    private void saveConstants(JSONObject preferenceJSONObj) {
        // Values are stored only when the response has "consts". For each key, the server value
        // falls back to the localized string, and DataCache is written only when that differs from
        // the cached value (read with the same fallback). For example, if the server drops
        // "hc_name" after once sending a custom name, the localized default replaces the cached
        // custom name.
        if (preferenceJSONObj.has(kAccountConsts)) {
            JSONObject jCons = preferenceJSONObj.optJSONObject(kAccountConsts);
            try {
                // The names block, the titles block and the messages block each have their own
                // try, so an exception in one block does not stop the other two from saving.
                String name4HCPCU = jCons.optString(kHCPCUName, AppStrings
                        .getString(MyDealsResources.MyDealsStringIds.hc_pcu_name));
                String localName4HCPCU = DataCache.instance().getString(kHCPCUName,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.hc_pcu_name));
                if (!localName4HCPCU.equals(name4HCPCU)) {
                    DataCache.instance().putString(kHCPCUName, name4HCPCU);
                }
                String name4InkStampPCU = jCons.optString(kINKSTAMPPCUName,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_pcu_name));
                String localName4InkStampPCU = DataCache.instance().getString(
                        kINKSTAMPPCUName,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_pcu_name));
                if (!localName4InkStampPCU.equals(name4InkStampPCU)) {
                    DataCache.instance().putString(kINKSTAMPPCUName, name4InkStampPCU);
                }
                String name4InkStampPCUSingle = jCons.optString(kINKSTAMPPCUNameSingle,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_pcu_name_single));
                String localName4InkStampPCUSingle = DataCache.instance().getString(
                        kINKSTAMPPCUNameSingle,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_pcu_name_single));
                if (!localName4InkStampPCUSingle.equals(name4InkStampPCUSingle)) {
                    DataCache.instance().putString(kINKSTAMPPCUNameSingle, name4InkStampPCUSingle);
                }
                String name4RA = jCons.optString(kRAName,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ra_name));
                String localName4RA = DataCache.instance().getString(kRAName,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ra_name));
                if (!localName4RA.equals(name4RA)) {
                    DataCache.instance().putString(kRAName, name4RA);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String title4HC = jCons.optString(kHCPCUDialogTitle,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.hc_pcu_dialog_title));
                String localTitle4HC = DataCache.instance().getString(kHCPCUDialogTitle,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.hc_pcu_dialog_title));
                if (!localTitle4HC.equals(title4HC)) {
                    DataCache.instance().putString(kHCPCUDialogTitle, title4HC);
                }
                String title4InkStamp = jCons.optString(kINKSTAMPDialogTitle,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_dialog_title));
                String localTitle4InkStamp = DataCache.instance().getString(
                        kINKSTAMPDialogTitle,
                        AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_dialog_title));
                if (!localTitle4InkStamp.equals(title4InkStamp)) {
                    DataCache.instance().putString(kINKSTAMPDialogTitle, title4InkStamp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The dialog message falls back to the localized dialog title in lowercase.
                // getDialogMessageForHCPCU uses the same fallback, so the two stay equal when
                // nothing has been cached.
                String message4HC = jCons
                        .optString(
                                kHCPCUDialogMessage,
                                AppStrings.getString(
                                        MyDealsResources.MyDealsStringIds.hc_pcu_dialog_title)
                                        .toLowerCase());
                String localMessage4HC = DataCache
                        .instance()
                        .getString(kHCPCUDialogMessage,
                                AppStrings
                                        .getString(
                                                MyDealsResources.MyDealsStringIds.hc_pcu_dialog_title)
                                        .toLowerCase());
                if (!localMessage4HC.equals(message4HC)) {
                    DataCache.instance().putString(kHCPCUDialogMessage, message4HC);
                }
                String message4InkStamp = jCons
                        .optString(
                                kINKSTAMPDialogMessage,
                                AppStrings.getString(
                                        MyDealsResources.MyDealsStringIds.ink_stamp_dialog_title)
                                        .toLowerCase());
                String localMessage4InkStamp = DataCache
                        .instance()
                        .getString(kINKSTAMPDialogMessage,
                                AppStrings.getString(
                                        MyDealsResources.MyDealsStringIds.ink_stamp_dialog_title)
                                        .toLowerCase());
                if (!localMessage4InkStamp.equals(message4InkStamp)) {
                    DataCache.instance().putString(kINKSTAMPDialogMessage, message4InkStamp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Each of the three URLs follows the same rule. A missing key sets it to the empty string. A
     * key present with an empty value leaves the earlier value in place. Any non-empty value
     * replaces it.
     */
    private void saveReturningAddress(JSONObject preferenceJSONObj) {
        // save raOverlayUrl
        if (preferenceJSONObj.has("hc_ra_overlay_url")) {
            String raOverlayUrl = preferenceJSONObj.optString("hc_ra_overlay_url");
            if (!TextUtils.isEmpty(raOverlayUrl)) {
                HolidayCardSettings.setRaOverlayUrl(raOverlayUrl);
            }
        } else {
            HolidayCardSettings.setRaOverlayUrl("");
        }

        // save StampOverlayUrl
        if (preferenceJSONObj.has("hc_stamp_overlay_url")) {
            String stampOverlayUrl = preferenceJSONObj.optString("hc_stamp_overlay_url");
            if (!TextUtils.isEmpty(stampOverlayUrl)) {
                HolidayCardSettings.setStampOverlayUrl(stampOverlayUrl);
            }
        } else {
            HolidayCardSettings.setStampOverlayUrl("");
        }

        // save RaBannerUrl
        if (preferenceJSONObj.has("hc_ra_banner_url")) {
            String raBannerUrl = preferenceJSONObj.optString("hc_ra_banner_url");
            if (!TextUtils.isEmpty(raBannerUrl)) {
                HolidayCardSettings.setHCRABannerUrl(raBannerUrl);
            }
        } else {
            HolidayCardSettings.setHCRABannerUrl("");
        }

        // save raEnableSwitch
        if (preferenceJSONObj.has("hc_ra_enable_switch")) {
            // Only the integer 1 turns the switch on. optInt gives 0 for a missing or non-numeric
            // value, so any other value, or no key at all, turns it off.
            if (preferenceJSONObj.optInt("hc_ra_enable_switch") == 1) {
                HolidayCardSettings.setHCRAEnableSwitch(true);
            } else {
                HolidayCardSettings.setHCRAEnableSwitch(false);
            }
        } else {
            HolidayCardSettings.setHCRAEnableSwitch(false);
        }

        // save stampEnableSwitch
        if (preferenceJSONObj.has("hc_stamp_enable_switch")) {
            if (preferenceJSONObj.optInt("hc_stamp_enable_switch") == 1) {
                HolidayCardSettings.setHCStampEnableSwitch(true);
            } else {
                HolidayCardSettings.setHCStampEnableSwitch(false);
            }
        } else {
            HolidayCardSettings.setHCStampEnableSwitch(false);
        }
    }


    private void saveTblPrint(JSONObject preferenceJSONObj) {
        // Builds a new map and assigns it only at the end, so readers never see it while it is
        // being filled. But a parse exception partway through still installs the sizes and tiers
        // read before it, and a missing "priceTable" installs an empty map.
        HashMap<String, ArrayList<PrintPriceEntry>> tblPrint = new HashMap<String, ArrayList<PrintPriceEntry>>();
        try {
            JSONObject jPrints = preferenceJSONObj.getJSONObject(kPrints);
            JSONArray jNames = jPrints.names();
            for (int i = 0; i < jNames.length(); ++i) {
                String key = jNames.optString(i);
                // Response size names are converted to the app's size keys, and those converted
                // keys are what getPrintPrice and getSinglePrice look up. Two names that convert
                // to the same key leave only the one read last.
                String sKey = UpsellSizeDescriptions.convertFromResponseSizeKey(key);
                if (!jPrints.has(key)) {
                    continue;
                }
                JSONObject item = jPrints.getJSONObject(key);
                ArrayList<PrintPriceEntry> pPriceEntries = new ArrayList<PrintPriceEntry>();
                JSONArray items = item.getJSONArray(kItems);
                for (int j = 0; j < items.length(); ++j) {
                    JSONObject entry = items.getJSONObject(j);
                    PrintPriceEntry pPriceEntry = new PrintPriceEntry();
                    pPriceEntry.min = entry.getInt(kEntryMin);
                    pPriceEntry.max = entry.getInt(kEntryMax);
                    // The free count is read from the size object, not from the tier, so every
                    // tier of a size shares one free count. For example,
                    // {"freeNum":1,"items":[{"lowNum":1,"highNum":50,"price":0.25}]} gives one
                    // tier with min 1, max 50, free 1 and price 0.25.
                    pPriceEntry.free = item.getInt(kEntryFree);
                    pPriceEntry.price = (float) entry.getDouble(kEntryPrice);
                    pPriceEntries.add(pPriceEntry);
                }
                tblPrint.put(sKey, pPriceEntries);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.tblPrint = tblPrint;
    }


    /**
     * Resets the flags, the price table, the mug and pillow maps and the upsell products. It
     * leaves alone the DataCache constants, the holiday card settings, the other template
     * managers, the secure-preference copy and the cache files.
     */
    public void clearAllData() {
        hasProductData = false;
        hasPreferenceData = false;
        isSkuMapReady = false;
        tblPrint = null;
        if (m_mug_templates != null) {
            m_mug_templates.clear();
        }
        if (m_mug_overlays != null) {
            m_mug_overlays.clear();
        }
        if (m_pillow_templates != null) {
            m_pillow_templates.clear();
        }
        if (m_pillow_overlays != null) {
            m_pillow_overlays.clear();
        }
        MyDealsUpsellManager.getInstance().clearProducts();
    }


    /**
     * This flag means the latest product parse succeeded. isProductReady only means a "products"
     * object was found.
     */
    public boolean isSKuMapReady() {
        return isSkuMapReady;
    }


    public boolean isProductReady() {
        return hasProductData;
    }


    public boolean isPreferenceReady() {
        return hasPreferenceData;
    }


    /* mug template */
    public MugTemplate getMugTemplate(String sTemplateId) {
        // Returns null for an empty id or an empty map. The empty-id check also stops a null key
        // from reaching ConcurrentHashMap.get, which would throw.
        if (!TextUtils.isEmpty(sTemplateId) && m_mug_templates != null
                && m_mug_templates.size() > 0) {
            return m_mug_templates.get(sTemplateId);
        }
        return null;
    }


    /**
     * Get All Mugs
     */
    public Map<String, MugTemplate> getMugTemplates() {
        // Returns the live map, not a copy, so the next saveTemplates clears and refills what the
        // caller holds. Iterating it while that happens does not throw, because it is a
        // ConcurrentHashMap.
        return m_mug_templates;
    }


    /**
     * Also the live map. It changes only when a load brings a non-empty "mug_overlays" object.
     */
    public Map<String, String> getMugOverlays() {
        return m_mug_overlays;
    }


    /* pillow template */
    public PillowTemplate getPillowTemplate(String sTemplateId) {
        // Uses the same empty-id and empty-map guard as getMugTemplate.
        if (!TextUtils.isEmpty(sTemplateId) && m_pillow_templates != null
                && m_pillow_templates.size() > 0) {
            return m_pillow_templates.get(sTemplateId);
        }
        return null;
    }


    /**
     * Get All Pillows
     */
    public Map<String, PillowTemplate> getPillowTemplates() {
        // Returns the live map, which is rebuilt whenever a "pillow" object arrives.
        return m_pillow_templates;
    }


    public Map<String, String> getPillowOverlays() {
        return m_pillow_overlays;
    }


    /**
     * Looks up the size key and uses the first tier whose min to max range includes the quantity,
     * ends included. The price is the tier price times the quantity minus the free count, floored
     * at 0. For example, a tier of 1 to 20 at 0.5 with 2 free gives 10 prints for 0.5 × 8 = 4.0,
     * and 1 print for 0. A missing table, key or tier returns 0.
     */
    public float getPrintPrice(final String key, final int quantity) {
        if (tblPrint != null) {
            ArrayList<PrintPriceEntry> prices = tblPrint.get(key);
            if (prices != null) {
                for (PrintPriceEntry entry : prices) {
                    if (quantity >= entry.min && quantity <= entry.max) {
                        return entry.price * Math.max(0, quantity - entry.free);
                    }
                }
            }
        }
        return 0;
    }


    public float getSinglePrice(final String key) {
        if (tblPrint != null) {
            ArrayList<PrintPriceEntry> prices = tblPrint.get(key);
            if (prices == null) {
                return 0.0f;
            }
            // The unit price is the one from the tier that contains 10 prints. Sizes with no tier
            // covering 10 return 0.0f.
            int quantity = 10;
            for (PrintPriceEntry entry : prices) {
                if (quantity >= entry.min && quantity <= entry.max) {
                    return entry.price;
                }
            }
        }
        return 0.0f;
    }


    /**
     * Adds "_app" and "_language" and then a bare current-time value, using "&" when the URL
     * already has a query and "?" otherwise. For example, "host/page" becomes
     * "host/page?_app=<id>&_language=<locale>&<millis>".
     */
    public String appendAdditionalParams(String sUrl) {
        if (sUrl.contains("?")) {
            sUrl += "&_app=" + AppConfig.getClientId() + "&_language="
                    + AppStrings.getLocaleString() + "&"
                    + System.currentTimeMillis();
        } else {
            sUrl += "?_app=" + AppConfig.getClientId() + "&_language="
                    + AppStrings.getLocaleString() + "&"
                    + System.currentTimeMillis();
        }
        return sUrl;
    }


    /**
     * Returns the value that saveConstants cached, or the localized default when none is stored.
     * The getters below follow the same pattern for their own keys.
     */
    public static String getNameForHCPCU() {
        return DataCache.instance().getString(kHCPCUName,
                AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.hc_pcu_name));
    }


    public static String getNameForRA() {
        return DataCache.instance().getString(kRAName,
                AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.ra_name));
    }


    public static String getDialogTitleForHCPCU() {
        return DataCache.instance().getString(kHCPCUDialogTitle,
                AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.hc_pcu_dialog_title));
    }


    /**
     * Falls back to the HC dialog title in lowercase, the same default that saveConstants uses for
     * this key.
     */
    public static String getDialogMessageForHCPCU() {
        return DataCache
                .instance()
                .getString(kHCPCUDialogMessage,
                        AppConfig.getApplication().getString(
                                MyDealsResources.MyDealsStringIds.hc_pcu_dialog_title).toLowerCase());
    }


    public static String getNameForInkStampPCU() {
        return DataCache.instance().getString(kINKSTAMPPCUName,
                AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_pcu_name));
    }


    public static String getNameForInkStampPCUSingle() {
        return DataCache.instance().getString(kINKSTAMPPCUNameSingle,
                AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_pcu_name_single));
    }


    public static String getDialogTitleForStampPCU() {
        return DataCache.instance().getString(kINKSTAMPDialogTitle,
                AppStrings.getString(MyDealsResources.MyDealsStringIds.ink_stamp_dialog_title));
    }


    public static String getDialogMessageForStampPCU() {
        return DataCache
                .instance()
                .getString(kINKSTAMPDialogMessage,
                        AppStrings.getString(
                                MyDealsResources.MyDealsStringIds.ink_stamp_dialog_title).toLowerCase());
    }


    /**
     * Sets the version first, so a later saveToLocalCache writes under this version's key. The
     * read then runs in the background through postInBackground.
     */
    public static void restoreLocalPreferenceAssets(final int version) {
        preferenceAssetsVersion = version;
        AppConfig.getApplication().postInBackground(new Runnable() {
            @Override
            public void run() {
                // 只需要做一次，如果cache已有，不做初始化赋值，直接返回
                InputStream inputStream = null;
                try {
                    // The key is "developer_preference.json.<country>.<language>.<version>"; for
                    // example, US, English and version 2 give "developer_preference.json.US.en.2".
                    // The same name is used both for the secure-preference entry and for the
                    // bundled asset.
                    String preference = getSavedPreference().getString(getPreferenceSavedKey(version), null);
                    Logger.d(TAG, " preference from secure preference, version = " + version + " preference = " + preference);
                    // With no stored copy, the bundled asset is read. When that asset cannot be
                    // opened, the exception skips both the parse and the removal of old versions
                    // below.
                    if (TextUtils.isEmpty(preference)) {
                        inputStream = AppConfig.getApplication().getResources().getAssets()
                                .open(getPreferenceSavedKey(version));
                        preference = IOUtils.toString(inputStream);
                        Logger.d(TAG, " preference from secure preference is empty, load from assets, " + " version = " + version +
                                " prefernce = " + preference);
                    }

                    if (!TextUtils.isEmpty(preference)) {
                        JSONObject preferenceJson = new JSONObject(preference);
                        // The restored copy is applied only when no preferences have been saved
                        // yet, so preferences that savePreference has already received are not
                        // overwritten.
                        if (!PreferencesRepository.getInstance().isPreferenceReady()) {
                            Logger.d(TAG, " use cached preference = " + preference + version);
                            PreferencesRepository.getInstance().savePreference(preferenceJson);
                        }
                    }

                    //delete old version preference data
                    //if detect new app version, will load new preference from assets to saved preference.
                    if (version > 1) {
                        // Removes every older version key from both DataCache and secure
                        // preferences; for example, version 3 removes versions 2 and 1.
                        for (int i = version - 1; i > 0; --i) {
                            DataCache.instance().remove(getPreferenceSavedKey(i));
                            getSavedPreference().remove(getPreferenceSavedKey(i));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            }
        });
    }


    /**
     * Uses Locale.US, so the version number is always formatted with ASCII digits.
     */
    private static String getPreferenceSavedKey(int version) {
        return String.format(Locale.US, "developer_preference.json.%s.%s.%d", AppConfig.getCountry().getCountryCode(),
                AppConfig.getCountry().getLocale().getLanguage(), version);
    }


    /**
     * Synchronized on the class, so concurrent first calls from background threads share one
     * SecurePreferences instance.
     */
    private synchronized static SecurePreferences getSavedPreference() {
        if (savedPreference == null) {
            savedPreference = new SecurePreferences(AppConfig.getApplication(), "saved_preferences",
                    DeviceUtils.getSecKey(AppConfig.getApplication().getApplicationContext()), true,
                    AppConfig.isSecurePreferenceUseRc4());
        }
        return savedPreference;
    }


    /**
     * Failures are only printed, so a preference that could not be stored is simply read from the
     * asset on the next restore.
     */
    private static void saveToLocalCache(String preference) {
        try {
            getSavedPreference().putString(getPreferenceSavedKey(preferenceAssetsVersion), preference);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tries the cache file for this version first and falls back to the bundled asset. The
     * callback gets onSuccess on the main thread only for a non-empty JSON object. When both
     * sources fail, it is never called.
     */
    public static void restoreAssetsCache(final String cacheFileNameFormat, final String assetsFileNameFormat,
            final int version, final CacheLoadSuccessCallback callback) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(getCacheFileSavePath(cacheFileNameFormat, version));
                boolean dataCacheLoadSuccess = false;
                FileInputStream fileInputStream = null;
                if (file.exists()) {
                    try {
                        fileInputStream = new FileInputStream(file);
                        final JSONObject finalPreferenceJson;
                        // Reads under the class lock that saveResultToFile takes while writing, so
                        // within this class a read does not interleave with a write to the file.
                        synchronized (PreferencesRepository.class) {
                            finalPreferenceJson = convertInputStreamToPreference(fileInputStream);
                        }
                        // An unreadable file, an empty file or invalid JSON all leave
                        // dataCacheLoadSuccess false, which sends control on to the asset
                        // fallback.
                        if (finalPreferenceJson != null && finalPreferenceJson.length() > 0) {
                            dataCacheLoadSuccess = true;
                            Logger.d(" test preference save ", " preference good!");
                            AppConfig.getApplication().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(finalPreferenceJson);
                                    }
                                }
                            });
                        } else {
                            Logger.e(" test preference save ", " preference json is null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fileInputStream != null) {
                            IOUtils.closeQuietly(fileInputStream);
                        }
                    }
                }
                //如果从cache读取数据异常，则加载assets data
                if (!dataCacheLoadSuccess) {
                    // The asset name comes from assetsFileNameFormat through getCacheSavedKey. For
                    // example, PRODUCTS_ASSETS_FILE_NAME with US, en and 3 opens
                    // "products.json.US.en.3".
                    InputStream inputStream = null;
                    try {
                        inputStream = AppConfig.getApplication().getResources().getAssets()
                                .open(getCacheSavedKey(assetsFileNameFormat, version));
                        final JSONObject finalPreferenceJson = convertInputStreamToPreference(inputStream);
                        if (finalPreferenceJson != null && finalPreferenceJson.length() > 0) {
                            Logger.d(" test preference save ", " preference good!");
                            AppConfig.getApplication().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(finalPreferenceJson);
                                    }
                                }
                            });
                        } else {
                            Logger.e(" test preference save ", " preference json is null");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            IOUtils.closeQuietly(inputStream);
                        }
                    }

                    //delete old version preference data
                    //if detect new app version, will load new preference from assets to saved preference.
                    try {
                        // Older cache files are deleted only on this fallback path. For example,
                        // version 3 deletes the files for versions 2 and 1 if they exist, and each
                        // delete result is logged.
                        if (version > 1) {
                            for (int i = version - 1; i > 0; --i) {
                                File f = new File(getCacheFileSavePath(cacheFileNameFormat, i));
                                if (f.exists()) {
                                    boolean result = f.delete();
                                    Logger.d(" preference ", " delete result = " + result);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            IOUtils.closeQuietly(inputStream);
                        }
                    }


                }
            }
        });
    }


    /**
     * Returns null when the stream cannot be read, is empty or is not a JSON object. Callers also
     * treat an empty object as a failure.
     */
    private static JSONObject convertInputStreamToPreference(InputStream inputStream) {
        String preference = null;
        try {
            preference = IOUtils.toString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject preferenceJson = null;
        if (!TextUtils.isEmpty(preference)) {
            try {
                preferenceJson = new JSONObject(preference);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return preferenceJson;
    }


    /**
     * Fills the format in the order country code, language, version, using Locale.US for the
     * number.
     */
    private static String getCacheSavedKey(String format, int version) {
        return String.format(Locale.US, format, AppConfig.getLocaleManager().getCurrentCountry()
                .getCode(), AppConfig.getLocaleManager().getLanguage(), version);
    }


    /**
     * Runs on a worker through ThreadHelper. It creates any missing parent directories and the
     * file, then writes the JSON text under the class lock. Nothing is written when the path has
     * no parent or the file cannot be created.
     */
    public static void saveResultToFile(final String cacheFileNameFormat, final int version, final JSONObject preferenceJson) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fileOutputStream = null;
                try {
                    File file = new File(getCacheFileSavePath(cacheFileNameFormat, version));
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        if (!parentFile.exists()) {
                            Logger.e(" test preference save ", " create dir ");
                            parentFile.mkdirs();
                        }

                        boolean result = file.exists();
                        if (!result) {
                            Logger.e(" test preference save ", " create file ");
                            result = file.createNewFile();
                        }

                        if (result) {
                            synchronized (PreferencesRepository.class) {
                                // Opening a FileOutputStream without append mode truncates the
                                // file, so each save replaces the previous content completely.
                                fileOutputStream = new FileOutputStream(getCacheFileSavePath(cacheFileNameFormat, version));
                                Logger.e(" test preference save ", " write content ");
                                IOUtils.write(preferenceJson.toString(), fileOutputStream);
                                fileOutputStream.flush();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        IOUtils.closeQuietly(fileOutputStream);
                    }
                }
            }
        });
    }


    /**
     * Fills the format in the order country code, language code, version; for example,
     * PRODUCTS_CACHE_FILE_PATH becomes "products_US-en.3.json" under the api_cache directory.
     */
    private static String getCacheFileSavePath(String cacheFileNameFormat, int version) {
        return String.format(cacheFileNameFormat, AppConfig.getLocaleManager().getCountryCode(),
                AppConfig.getLocaleManager().getLanguageCode(), version);
    }

    /**
     * Has only a success method. restoreAssetsCache calls it on the main thread and does not
     * signal a failure.
     */
    public interface CacheLoadSuccessCallback {
        void onSuccess(JSONObject preference);
    }
}
