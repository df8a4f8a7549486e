/*
 * Keeps a shopping cart of picked photos and upsell product designs, saves each photo item as a
 * JSON file in a per-cart folder, and turns the cart into the JSON order payload. CartRegistry
 * hands out one lazily created cart per CartType, and getInstance returns the one for the current
 * type; many methods here, in MDCartItem and in UploadInfo reach the cart through getInstance
 * rather than through the receiver. Photos enter through the add*CartItem methods, which append to
 * cartItems and write the item file. buildCartJson and buildCartJsonV5 then walk cartItems and the
 * product repositories, resolving each design's photos back to cart items by id. Settings such as
 * promo codes, shipping method and the cart GUID are mirrored into DataCache. MDCartItem holds
 * per-size print counts, upsell selections and edit metas, and UploadInfo holds an item's upload
 * state.
 */
package com.zalrolix.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.database.JsonFileUtils;
import com.alnoro.wrenda.commonlibrary.database.FileStorage;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.image.ImageUtils;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.tools.ExternalStorageUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketDesign;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicUpsell;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalPhoto;
import com.zalrolix.screens.mydeals.upsell.product.journal.template.JournalTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketRepository;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A cart holds photo items in cartItems plus per-cart state such as the GUID, promo codes,
 * shipping, referred cart ids and the mug and pillow designs. Blanket, mask, journal, pop socket,
 * dynamic and dreamy designs live in their own repositories and are only read here when building
 * JSON.
 */
public class MDCart implements Parcelable {

    /**
     * Rebuilds a cart through the private Parcel constructor. The result is a standalone object
     * and is not registered in CartRegistry, so getInstance keeps returning the registry's cart.
     */
    public static final Parcelable.Creator<MDCart> CREATOR = new Parcelable.Creator<MDCart>() {
        @Override
        public MDCart createFromParcel(Parcel in) {
            return new MDCart(in);
        }

        @Override
        public MDCart[] newArray(int size) {
            return new MDCart[size];
        }
    };

    /**
     * Key names shared with other code. They are static but not final, so a reassignment anywhere
     * changes the key that every later read here uses.
     */
    public static String FIRST_NAME_KEY = "firstName";
    public static String LAST_NAME_KEY = "lastName";
    public static String INMATE_NUMBER_KEY = "inmate_number";
    public static String FINISH_CORRECTIONAL_FACILITY_KEY = "finish_correctional_facility";
    public static String ADDRESS1_KEY = "address1";
    public static String VIA_KEY = "via";
    public static String NUMERO_CIVICO_KEY = "numero_civico";
    public static String ADDRESS2_KEY = "address2";
    public static String ADDRESS3_KEY = "address3";
    public static String CITY_KEY = "city";
    public static String COUNTY_KEY = "county";
    public static String STATE_KEY = "state";
    public static String ZIP_CODE_KEY = "zipCode";
    public static String PHONE_KEY = "phone";
    public static String REFERRED_FROM_ID_KEY = "referredFromId";
    public static String REFERRED_FROM_OTHER_TEXT_KEY = "referredFromOtherText";
    public static String COUNTRY_KEY = "country";
    public static String UTM_CAMPAIGN_KEY = "utm_campaign";
    public static String UTM_KEY = "utm";
    /**
     * Names the per-item final-result map both when addItemJson writes the item into cart JSON and
     * when MDCartItem(JSONObject) reads it back, so both sides stay in step through this one
     * field.
     */
    public static String UPSELLING_FINAL_RESULT_KEY = "upselling_final_result";
    /**
     * Inner keys of each per-upsell final-result map built by setUpsellingFinalResult.
     */
    public static String SELECTABLE_KEY = "selectable";
    public static String SELECTED_KEY = "selected";
    public static String DISABLED_KEY = "disabled";

    /**
     * Set to true in an upsell's final-result map when putUpsellingResult records a choice for an
     * upsell that already has a final result.
     */
    public static String MODIFIED_KEY = "modified";
    public static String CART_ITEMS_PATH = "/CartItems/";
    /**
     * Values for shippingMethod. A new cart object starts on the standard key, and
     * saveReferredCart sets that key again for US regions.
     */
    public static String STANDARD_SHIP_KEY = "stdship";
    public static String EXPRESS_SHIP_KEY = "expship";
    public static String PHOTO_BOX_CHECK_STATE_KEY = "photoBoxCheckState";
    /**
     * Key under which each size entry's quantity is written, in both the order JSON and the
     * per-item file.
     */
    public static String COUNT_KEY = "count";
    public static String COUNT_KEY_ALT = "count";
    public static String MCOUNT_KEY = "mcount";
    /**
     * Finish values. getFinish falls back to MATTE for a size with no stored finish, and setFinish
     * maps any other string to GLOSSY.
     */
    public static String MATTE_FINISH = "MATTE";
    public static String GLOSSY_FINISH = "GLOSSY";
    public static String SQUARE_PHOTO_HAS_PROMPT_KEY = "square_photo_has_prompt";
    public static String SQUARE_NEEDS_UPGRADE_KEY = "squre_need_upgrade";
    /**
     * Static, so it applies to every cart and every item at once; resetCart and startCart set it
     * back to false. While it is true, getFinish reports MATTE even for sizes stored as GLOSSY.
     */
    public static boolean forceMatte = false;

    /**
     * DataCache key for the string form of referredCartIds; setRefCartId rewrites the whole value
     * on every call.
     */
    public static String REF_CART_IDS_KEY = "refCartIDs";
    /**
     * Output key for an item's cartIdx, the R-number tag that saveReferredCart stamps on the items
     * of a cart it hands off.
     */
    public static String CART_IDX_KEY = "cartIdx";
    public static String FORCE_FP_PHOTO_FILL_KEY = "force_fp_photo_fill";
    public static String FP_FACE_DETECTION_ON_KEY = "fp_facedetection_on";
    public static String COPY_ORDER_STORED_KEY = "CopyOrder_stored";
    public static String CART_VERSION = "1.3";

    /**
     * Context for getCartCachePath when item files are saved or deleted. Only the Application
     * constructor sets it, so a cart rebuilt from a Parcel has none.
     */
    private Application application;
    /**
     * Kept apart from cartItems. Only addCartItemIfAbsent adds to it, and no query or JSON builder
     * reads it, so items placed only here never reach getItems or the order JSON.
     */
    private Vector<MDCartItem> cartItemSet = new Vector<>();
    /**
     * The cart's photo items. Writers lock on this Vector, and readers go through getItems, which
     * copies it under the same lock.
     */
    private Vector<MDCartItem> cartItems;
    private HashMap<String, String> cartStringMap;
    private String cartGuid;
    private String promoCode;
    private String promoOverlayCode;
    private String deepLinkPromoCode;
    private String notificationPromoCode;
    private String promoCodeAlt;
    private double scaleX = 0;
    private double scaleY = 0;
    private boolean cartFlag = false;

    private double startTime = -1;
    private double endTime = -1;
    private String shippingMethod = STANDARD_SHIP_KEY;
    private String cartVersion = "1.0";
    /**
     * Maps the keys R0, R1 and so on to the GUIDs of carts handed off by saveReferredCart.
     * hasReferredCart consults it when UploadInfo.isUploadValid decides whether an upload from an
     * earlier cart still counts.
     */
    private org.json.JSONObject referredCartIds = new org.json.JSONObject();
    /**
     * Makes saveReferredCart run only once until resetReferredCartSaved clears the flag.
     */
    private boolean referredCartSaved = false;
    /**
     * The item that addUpsellToPendingItem attaches upsell selections to. When it is set, both
     * JSON builders append it after the cart items.
     */
    private MDCartItem currentItem = null;
    /**
     * Items waiting for upsell choices. addUpsellToPendingItem takes the first one that is not
     * justForUpsell as currentItem.
     */
    private ArrayList<MDCartItem> pendingItems = new ArrayList<>();
    /**
     * Copy of the last payload from buildCartJson or buildCartJsonV5, kept as an org.json object;
     * clearCart drops it.
     */
    private org.json.JSONObject cartJson = null;
    private Bitmap previewBitmap;
    private String previewPath;

    private boolean overlayShown = false;
    /**
     * Fixed for each cart object and used as the prefix of the DataCache key for the cart GUID, so
     * each cart type keeps its own saved GUID.
     */
    private CartType cartType = CartType.NormalPrint;
    private boolean modifiedFlag = false;
    private boolean selectPhotoOverlayShown = false;
    private int selectPhotoInitialCount = 0;
    private boolean pendingFlag = false;
    private int unusedCount = 0;

    private HashSet<String> upsellDataSet = new HashSet<>();
    private HashMap<String, Boolean> upsellResultMap = new HashMap<>();
    private HashMap<String, HashMap<String, Boolean>> upsellFinalMap = new HashMap<>();
    /**
     * Mug and pillow designs are held on the cart itself, unlike the other products, and their
     * setters mirror the template names into DataCache.
     */
    private MugItem mugItem;
    private PillowItem pillowItem;
    /**
     * -1 means there is no countdown. resetCountDown restores that value and drops the cached end
     * time.
     */
    private long countDownEndTime = -1;
    /**
     * Held only by clearCartCache, so two cache wipes cannot interleave.
     */
    private final Lock cartLock = new ReentrantLock();

    /**
     * Only CartRegistry calls this, and it follows the call with resetCart, so a registry cart
     * always has a GUID before it is handed out.
     */
    private MDCart(Application context, CartType cartType) {
        this.cartType = cartType;
        this.application = context;
        cartItems = new Vector<>();
        cartStringMap = new HashMap<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the leading version int is read
     * and discarded. A change to one side must be mirrored on the other, or every later value
     * shifts. Fields that are not parcelled, such as cartType, pending items, referred ids and the
     * mug and pillow designs, keep their defaults.
     */
    private MDCart(Parcel parcel) {

        parcel.readInt();   // cart version
        cartGuid = parcel.readString();

        //Read the cartItems
        List cartItemSet = parcel.readArrayList(MDCartItem.class.getClassLoader());
        // Copies the parcelled list into a fresh Vector, so the cart owns its own list.
        cartItems = new Vector<>(cartItemSet);
        promoCode = parcel.readString();
        scaleX = parcel.readDouble();
        scaleY = parcel.readDouble();
        // The booleans come in the fixed order cartFlag, overlayShown, modifiedFlag, matching the
        // array written in writeToParcel.
        boolean[] booleans = new boolean[3];
        parcel.readBooleanArray(booleans);
        cartFlag = booleans[0];
        overlayShown = booleans[1];

        modifiedFlag = booleans[2];
        cartStringMap = parcel.readHashMap(HashMap.class.getClassLoader());

        promoOverlayCode = parcel.readString();
        deepLinkPromoCode = parcel.readString();
        notificationPromoCode = parcel.readString();

        promoCodeAlt = parcel.readString();
    }

    /**
     * Returns the registry cart for the current cart type and creates it on first use. After
     * setCurrentCartType or clearCart a different object comes back, so callers must not keep the
     * result across those calls.
     */
    public static MDCart getInstance() {
        return CartRegistry.getCurrentCart();
    }

    // get path for current cart
    public static String getCartCachePath(Context context, String itemId) {
        // getFileStreamPath only names a path under the app's files directory and creates nothing.
        // The fallback branch runs only when that path is empty.
        String cachePath = context.getFileStreamPath("CartItems").getPath();
        if (cachePath == null || cachePath.isEmpty())
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && DeviceUtils.isExternalStorageRemovable())
                cachePath = context.getCacheDir().getPath();
            else
                cachePath = ExternalStorageUtils.getExternalCacheDir(context).getPath();

        String orderGuid = MDCart.getInstance().getCartGuid();
        cachePath = cachePath + "/" + orderGuid + "/";

        return cachePath + itemId + ".psl";

    }

    /**
     * Unlike item files, mug files share one folder across all carts. The folder is created on
     * demand, and a failed mkdirs still returns the path.
     */
    public static String getMugCachePath(Context context) {
        String cachePath = context.getFileStreamPath("CartItems").getPath();
        if (cachePath == null || cachePath.isEmpty())
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && DeviceUtils.isExternalStorageRemovable())
                cachePath = context.getCacheDir().getPath();
            else
                cachePath = ExternalStorageUtils.getExternalCacheDir(context).getPath();

        cachePath = cachePath + "/";
        String mugFolder = cachePath + "mug/";
        File file = new File(mugFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        return mugFolder;
    }

    /**
     * Same base-folder rule as getMugCachePath, with a pillow subfolder created on demand.
     */
    public static String getPillowCachePath(Context context) {
        String cachePath = context.getFileStreamPath("CartItems").getPath();
        if (cachePath == null || cachePath.isEmpty())
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && DeviceUtils.isExternalStorageRemovable())
                cachePath = context.getCacheDir().getPath();
            else
                cachePath = ExternalStorageUtils.getExternalCacheDir(context).getPath();

        cachePath = cachePath + "/";
        String pillowFolder = cachePath + "pillow/";
        File file = new File(pillowFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        return pillowFolder;
    }

    /**
     * Same base-folder rule as getMugCachePath, with a dynamic subfolder created on demand.
     */
    public static String getDynamicCachePath(Context context) {
        // 获取缓存路径
        String cachePath = context.getFileStreamPath("CartItems").getPath();

        if (cachePath == null || cachePath.isEmpty()) {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && DeviceUtils.isExternalStorageRemovable()) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = ExternalStorageUtils.getExternalCacheDir(context).getPath();
            }
        }

        cachePath = cachePath + "/";
        String pillowFolder = cachePath + "dynamic/";
        File file = new File(pillowFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        return pillowFolder;
    }


    /**
     * Same base-folder rule as getMugCachePath, with a blanket subfolder created on demand.
     */
    public static String getBlanketCachePath(Context context) {
        String cachePath = context.getFileStreamPath("CartItems").getPath();
        if (cachePath == null || cachePath.isEmpty())
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && DeviceUtils.isExternalStorageRemovable())
                cachePath = context.getCacheDir().getPath();
            else
                cachePath = ExternalStorageUtils.getExternalCacheDir(context).getPath();

        cachePath = cachePath + "/";
        String blanketFolder = cachePath + "blanket/";
        File file = new File(blanketFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        return blanketFolder;
    }

    /**
     * Same base-folder rule as getMugCachePath, with a dreamy subfolder created on demand.
     */
    public static String getDreamyCachePath(Context context) {
        String cachePath = context.getFileStreamPath("CartItems").getPath();

        if (cachePath == null || cachePath.isEmpty()) {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && DeviceUtils.isExternalStorageRemovable()) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = ExternalStorageUtils.getExternalCacheDir(context).getPath();
            }
        }

        cachePath = cachePath + "/";
        String dreamyFolder = cachePath + "dreamy/";
        File file = new File(dreamyFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dreamyFolder;
    }

    /**
     * Writes the bitmap as a JPEG named after the current millisecond in the app cache. The
     * returned path goes into both the field and DataCache, so getPreviewPath still finds it after
     * the cart object is rebuilt.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        this.previewBitmap = bitmap;
        String cachePath = AppConfig.getApplication().getCacheDir().getAbsolutePath();
        String previewPath = System.currentTimeMillis() + ".jpg";
        this.previewPath = ImageUtils.convertBitmapToJpgFile(bitmap, cachePath + File.separator + previewPath);
        DataCache.instance().putString("mydealsPreviewPath",this.previewPath);
    }

    /**
     * The field takes priority; DataCache is read only when the field is null. The result is null
     * when neither holds a path.
     */
    public String getPreviewPath() {
        if(this.previewPath==null){
            this.previewPath =  DataCache.instance().getString("mydealsPreviewPath",null);
        }
        return this.previewPath;
    }

    /**
     * Products go first through addProductsJson, then every cart item that is not preview-only,
     * then currentItem. The result is also stored through setCartJson after a string round trip
     * into org.json. On an exception the partly filled object is still returned, whereas
     * buildCartJsonV5 returns null.
     */
    public JSONObject buildCartJson(ProductType lastProductType) {
        JSONObject cartJson = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            cartJson.put("items", jsonArray);
            addProductsJson(lastProductType, jsonArray);
            for (MDCartItem item : getItems()) {
                if (item.isJustForPreview()) continue;
                addItemJson(jsonArray, item, lastProductType);
            }
            if (currentItem != null) {
                addItemJson(jsonArray, currentItem, lastProductType);
            }
            // Serialising and reparsing converts the json-simple tree into an org.json object; a
            // parse failure here lands in the catch below.
            setCartJson(new org.json.JSONObject(cartJson.toJSONString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cartJson;
    }

    /**
     * Builds the version 5.0 payload. addDynamicDesignSets puts a preview entry per dynamic design
     * into items and adds design_sets and photo_urls at the top level. Preview-only items are not
     * skipped here, unlike in buildCartJson, and any exception makes the method return null.
     */
    public JSONObject buildCartJsonV5(ProductType lastProductType) {
        JSONObject cartJson = new JSONObject();

        try {
            cartJson.put("cartVersion", "5.0");

            JSONArray jsonArray = new JSONArray();
            cartJson.put("items", jsonArray);
            addDynamicDesignSets(lastProductType, cartJson, jsonArray);
            for (MDCartItem item : getItems()) {
                addItemJson(jsonArray, item, lastProductType);
            }
            if (currentItem != null) {
                addItemJson(jsonArray, currentItem, lastProductType);
            }
            setCartJson(new org.json.JSONObject(cartJson.toJSONString()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return cartJson;
    }

    /**
     * Writes one entry for the item into the items array, or none. Filtered items are dropped. For
     * plain prints, an item with no print count is dropped and only sizes with a positive count
     * are written; for other product types, addProductSizeJson supplies the sizes. An item whose
     * sizes map ends up empty adds no entry.
     */
    private void addItemJson(JSONArray jsonArray, MDCartItem item, ProductType lastProductType) {
        if (item.isFiltered())
            return;

        JSONObject sizes = new JSONObject();
        // Counts print sizes only; the false argument leaves upsell selections out.
        int itemCount = item.getTotalCount(false);
        if (lastProductType == ProductType.NORMAL_PRINT && itemCount == 0) {
            return;
        }
        if (lastProductType != ProductType.NORMAL_PRINT) {
            addProductSizeJson(sizes, lastProductType, item);
        } else {
            // Each print size entry carries count, finish and edit meta. Its key has the
            // multiplication sign replaced by a plain x, so 4×6 is sent as 4x6.
            List<String> rSizeList = item.getSizeKeys();
            for (int idx = 0; idx < rSizeList.size(); idx++) {
                String size = rSizeList.get(idx);
                JSONObject jsonSize = new JSONObject();
                int count = item.getCountForSize(size);
                if (count <= 0)
                    continue;
                jsonSize.put(COUNT_KEY, count);
                jsonSize.put("finish", item.getFinish(size));
                                /*add exif info*/
                putImageMetaJson(jsonSize, item.getExifMeta(size));

                sizes.put(size.replace('×', 'x'), jsonSize);
            }
            // Every pass makes the same call with the session's last product type, so passes after
            // the first only overwrite the same size entries. A non-empty selection is what brings
            // upsell sizes into a print item.
            List<String> iSizeList = item.getSelectedKeys();
            for (int idx = 0; idx < iSizeList.size(); idx++) {
                ProductType productType = UpsellSession.getInstance().getLastProductType();
                addProductSizeJson(sizes, productType, item);
            }
        }

        if (sizes.size() <= 0)
            return;

        JSONObject itemJson = new JSONObject();
        jsonArray.add(itemJson);

        itemJson.put("sizes", sizes);
        itemJson.put("itemID", item.getItemId());
        // Upload fields are read straight from uploadInfo. That field must be non-null; otherwise
        // the item throws here and buildCartJson's catch ends the build.
        itemJson.put("itemUploadTime", item.uploadInfo.itemUploadTime);
        if (!TextUtils.isEmpty(item.uploadInfo.guid))
            itemJson.put("guid", item.uploadInfo.guid);

        // preview_guid is the upload GUID of the first id in the session's cart item list, so
        // every item in this payload gets the same value once that item has uploaded.
        ArrayList<String> result = UpsellSession.getInstance().getCartItemIds();
        if (result != null && !result.isEmpty()) {
            String guidId = result.get(0);
            MDCartItem guardItem = MDCart.getInstance().findItemById(guidId);
            if (guardItem != null && guardItem.uploadInfo != null) {
                if (!TextUtils.isEmpty(guardItem.uploadInfo.guid))
                    itemJson.put("preview_guid", guardItem.uploadInfo.guid);
            }
        }
        // Formatted in the device's default locale and time zone, with the same pattern
        // MDCartItem(JSONObject) parses back.
        itemJson.put("photoCreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(item.photoCreateTime)));

        // A clientOri of -1 means unknown and is left out. A value of 0 is rewritten to 1 on the
        // item itself, so the change lasts beyond this call.
        if (item.clientOri >= 0) {
            if (item.clientOri == 0)
                item.clientOri = 1;
            itemJson.put("client_ori", item.clientOri);
        }
        if (item.fileSize != null)
            itemJson.put("file_size", item.fileSize);
        if (item.md5 != null)
            itemJson.put("md5", item.md5);
        if (!TextUtils.isEmpty(item.getCartIdx())) {
            itemJson.put(CART_IDX_KEY, item.getCartIdx());
        }

        // A missing upload source is reported as local. The name is lower-cased, so Local becomes
        // local.
        Source source = item.getUploadInfo().source;
        if (source == null) {//Put local as default
            source = Source.Local;
        }
        itemJson.put("itemSource", source.name().toLowerCase());
        /*upselling data*/
        if (item.getUpsellingData() != null && item.getUpsellingData().size() > 0)
            itemJson.put("upsellings", new ArrayList<>(item.getUpsellingData()));

        // Upsell ids, results and final results are copied only when non-empty; the id set is
        // copied into a list for the JSON array.
        if (item.getUpsellingResults() != null && item.getUpsellingResults().size() > 0)
            itemJson.put("upselling_results", item.getUpsellingResults());

        /*final results*/
        if (item.getUpsellingFinalResults() != null && item.getUpsellingFinalResults().size() > 0)
            itemJson.put(UPSELLING_FINAL_RESULT_KEY, item.getUpsellingFinalResults());

        // The same tracking source is stamped on every item and product entry built in this pass.
        String tracking_source = UpsellSession.getInstance().getTrackingSource();
        if (!TextUtils.isEmpty(tracking_source)) {
            itemJson.put("source", tracking_source);
        }

    }

    /**
     * Appends one entry per product design of the requested type, or of every type for ALL. Each
     * builder starts from the photo JSON of the design's first photo and adds a sizes map. Entries
     * whose template cannot be found, or whose builder returns null, are skipped. The blanket is a
     * single design; mask, journal, pop socket and dynamic designs are read by iterating their
     * repositories.
     */
    private void addProductsJson(ProductType lastProductType, JSONArray jsonArray) {
        String tracking_source = UpsellSession.getInstance().getTrackingSource();
        if (lastProductType == ProductType.BLANKET || lastProductType == ProductType.ALL) {
            JSONObject jsonProduct = buildBlanketJson();
            if (jsonProduct != null) {
                if (!TextUtils.isEmpty(tracking_source)) {
                    jsonProduct.put("source", tracking_source);
                }
                jsonArray.add(jsonProduct);
            }
        }

        if (lastProductType == ProductType.MASK || lastProductType == ProductType.ALL) {
            // A mask whose template id no longer resolves is skipped rather than sent without a
            // template.
            for (int j = 0; j < MaskRepository.getInstance().getItems().size(); j++) {
                MaskItem item = MaskRepository.getInstance().getItems().get(j);
                if (item == null) {
                    continue;
                }

                String templateId = item.getTemplateId();
                MaskTemplate template = MaskTemplateManager.getMaskTemplate(templateId);
                if (template != null) {
                    JSONObject jsonProduct = buildMaskJson(template, item);
                    if (jsonProduct != null) {
                        if (!TextUtils.isEmpty(tracking_source)) {
                            jsonProduct.put("source", tracking_source);
                        }
                        jsonArray.add(jsonProduct);
                    }
                }
            }
        }

        if (lastProductType == ProductType.JOURNAL || lastProductType == ProductType.ALL) {
            List<JournalItem> items = JournalManager.getInstance().getJournalItems();
            for (int j = 0; j < items.size(); j++) {
                JournalItem item = items.get(j);
                if (item != null) {
                    // Journal templates are looked up by the item's template name in the shared
                    // template manager and cast to JournalTemplate.
                    JournalTemplate template = (JournalTemplate) BaseTemplateManager.getInstance().getTemplate(item.getTemplate().getName());
                    if (template != null) {
                        JSONObject jsonProduct = buildJournalJson(template, item);
                        if (jsonProduct != null) {
                            if (!TextUtils.isEmpty(tracking_source)) {
                                jsonProduct.put("source", tracking_source);
                            }
                            jsonArray.add(jsonProduct);
                        }
                    }
                }
            }
        }

        if (lastProductType == ProductType.POPSOCKET || lastProductType == ProductType.ALL) {
            for (int j = 0; j < PopSocketRepository.getInstance().getItems().size(); j++) {
                PopSocketItem item = PopSocketRepository.getInstance().getItems().get(j);
                if (item == null) {
                    continue;
                }

                // Each pop socket is built inside its own try, so a failing design, including one
                // whose template is not found, is logged and the rest still go out.
                try {
                    PopSocketTemplateManager templateManager = PopSocketTemplateManager.getInstance();
                    PopSocketTemplate template = templateManager.getTemplate(item.getTemplateId());
                    JSONObject jsonProduct = buildPopSocketJson(template, item);
                    if (jsonProduct != null) {
                        if (!TextUtils.isEmpty(tracking_source)) {
                            jsonProduct.put("source", tracking_source);
                        }
                        jsonArray.add(jsonProduct);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (lastProductType == ProductType.DYNAMIC || lastProductType == ProductType.ALL) {
            DynamicItemRepository repository = DynamicItemRepository.getInstance();
            HashMap<String, DynamicItem> items = repository.getItemMap();
            // 遍历 items 的键名
            for (Map.Entry<String, DynamicItem> entry : items.entrySet()) {
                DynamicItem item = entry.getValue();
                if (item == null || TextUtils.isEmpty(item.getTemplateId())) {
                    continue;
                }

                String templateId = item.getTemplateId();
                DynamicProductManager dynamicProductManager = DynamicProductManager.getInstance();
                DynamicTemplate template = dynamicProductManager.getTemplate(templateId);
                if (template != null) {
                    JSONObject jsonProduct = buildDynamicJson(template, item);
                    if (jsonProduct != null) {
                        if (!TextUtils.isEmpty(tracking_source)) {
                            jsonProduct.put("source", tracking_source);
                        }
                        jsonArray.add(jsonProduct);

                        // Each upsell attached to a dynamic design becomes its own items entry,
                        // with only a sizes map and the design's guid. Its count copies the
                        // design's quantity for the design's own SKU: a design with quantity 3 and
                        // one upsell adds {sizes:{<upsell sku>:{count:3}}, guid:<design guid>}.
                        List<DynamicUpsell> upsells = item.getUpsells();

                        if (upsells != null && !upsells.isEmpty()) {
                            for(DynamicUpsell upsell : upsells){
                                JSONObject upsellJson = new JSONObject();
                                JSONObject upsellSizesJson = new JSONObject();
                                JSONObject upsellItemJson =  new JSONObject();
                                upsellItemJson.put("count", item.getQuantity(item.getSkuKey()));
                                upsellSizesJson.put(upsell.skuKey, upsellItemJson);
                                upsellJson.put("sizes", upsellSizesJson);

                                if(jsonProduct.containsKey("guid")){
                                    upsellJson.put("guid", jsonProduct.get("guid"));
                                }

                                jsonArray.add(upsellJson);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used for the version 5 payload. For each dynamic design it pushes a preview entry into items
     * and a design config into design_sets keyed by item id, while buildDynamicDesignJson fills
     * photo_urls as a side effect. Both top-level maps are written, possibly empty, whenever the
     * type is DYNAMIC or ALL.
     */
    private void addDynamicDesignSets(ProductType lastProductType, JSONObject cartJson, JSONArray jsonArray) {
        String tracking_source = UpsellSession.getInstance().getTrackingSource();
        if (lastProductType == ProductType.DYNAMIC || lastProductType == ProductType.ALL) {
            DynamicItemRepository repository = DynamicItemRepository.getInstance();
            HashMap<String, DynamicItem> items = repository.getItemMap();

            JSONObject designSets = new JSONObject();

            JSONObject photoUrls = new JSONObject();

            // 遍历 items 的键名
            for (Map.Entry<String, DynamicItem> entry : items.entrySet()) {
                DynamicItem item = entry.getValue();
                if (item == null || TextUtils.isEmpty(item.getTemplateId())) {
                    continue;
                }

                String templateId = item.getTemplateId();
                DynamicProductManager dynamicProductManager = DynamicProductManager.getInstance();
                DynamicTemplate template = dynamicProductManager.getTemplate(templateId);
                if (template != null) {
                    // preview_dynamic_json
                    JSONObject jsonProduct = buildDynamicPreviewJson(item);
                    if (jsonProduct != null) {
                        if (!TextUtils.isEmpty(tracking_source)) {
                            jsonProduct.put("source", tracking_source);
                        }
                        jsonArray.add(jsonProduct);
                    }


                    // photoUrls is shared by all designs, so a photo used by two designs is listed
                    // once under its guid.
                    JSONObject designJson = buildDynamicDesignJson(template, item, photoUrls);
                    if (designJson != null) {
                        designSets.put(item.getItemId(),designJson);
                    }

                }
            }

            cartJson.put("design_sets",designSets);

            cartJson.put("photo_urls",photoUrls);

        }
    }

    /**
     * The preview entry is just the photo JSON of the design's first photo. The result is null
     * when the item is absent or its photo list is null or empty.
     */
    private JSONObject buildDynamicPreviewJson(DynamicItem item) {
        if (item == null) {
            return null;
        }
        ArrayList<DynamicPhoto> photos = item.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }
        String photoId = photos.get(0).getPhotoId();
        MDCartItem photo = findItemById(photoId);
        return buildPhotoJson(photo);
    }

    /**
     * Builds {subproduct_id, product_id, variant_id, PAGES:{p1:{...}}, print:{<sku>:<qty>}}.
     * Product and variant come from the first product of the session's current order. When the
     * design has no photos, only the ids are present, with no PAGES or print.
     */
    private JSONObject buildDynamicDesignJson(DynamicTemplate template, DynamicItem item, JSONObject photoUrls) {

        if (item == null) {
            return null;
        }

        JSONObject designConfig = new JSONObject();

        designConfig.put("subproduct_id", template.getName());

        UpsellItem order = UpsellSession.getInstance().getCurrentOrder();
        if (order != null) {
            List prds = order.getProducts();
            UpsellProduct product = (UpsellProduct) prds.get(0);
            if (product != null) {
                designConfig.put("product_id", product.getProductId());
                designConfig.put("variant_id", product.getVariantId());
            }
        }


        ArrayList<DynamicPhoto> photos = item.getPhotos();

        if (photos != null && !photos.isEmpty()) {

            JSONObject pageConfig = new JSONObject();

            pageConfig.put("count", item.getQuantity(item.getSkuKey()));

            pageConfig.put("template", template.getName());

            pageConfig.put("layout", item.getLayoutId());

            pageConfig.put("background_id", item.getBackgroundId());

            JSONArray photosJson = new JSONArray();

            // Each photo id must resolve to a cart item, because that item supplies the base photo
            // JSON. The entry is then tagged with slot and photo_id, and its edit meta goes into a
            // nested edit object, with identity values when the slot has none. Once the photo has
            // an upload guid, that guid maps to its preview in photoUrls.
            for (DynamicPhoto dynamicPhoto : photos) {
                MDCartItem photo = getInstance().findItemById(dynamicPhoto.getPhotoId());
                JSONObject photoConfig = buildPhotoJson(photo);
                photoConfig.put("slot", dynamicPhoto.getSlotName());
                photoConfig.put("photo_id", dynamicPhoto.getPhotoId());
                JSONObject editMeta = new JSONObject();
                photoConfig.put("edit", editMeta);
                putImageMetaJson(editMeta, dynamicPhoto.getEditMeta());
                photosJson.add(photoConfig);

                if (!TextUtils.isEmpty(photo.uploadInfo.guid)) {
                    photoUrls.put(photo.uploadInfo.guid, photo.getPreview());
                }
            }


            pageConfig.put("photos", photosJson);

            // 文字和边框
            JSONArray texts = new JSONArray();
            List captions = item.getCaptions();
            if(captions!=null && captions.size()>0){
                // is_text_edited sits on the page rather than on each text and is rewritten on
                // every pass, so the value sent is the one for the last non-null caption.
                for (int i = 0; i < captions.size(); i++) {
                    DynamicCaption caption  = (DynamicCaption) captions.get(i);
                    if (caption == null) {
                        continue;
                    }

                    // 是否修改过文字的标记，注意取反
                    pageConfig.put("is_text_edited", !item.isCaptionValid(i));

                    JSONObject textJson = new JSONObject();

                    textJson.put("slot", caption.getSlot());

                    textJson.put("color", caption.getColor());

                    textJson.put("font", caption.getFont());

                    textJson.put("align", caption.getAlign());

                    textJson.put("str", caption.getText());

                    textJson.put("line_height", caption.getLineHeight());

                    textJson.put("scale", caption.getScale());

                    textJson.put("rotate", caption.getRotate());

                    textJson.put("x", caption.getX());

                    textJson.put("y", caption.getY());

                    textJson.put("w", caption.getWidth());

                    textJson.put("h", caption.getHeight());

                    textJson.put("default_h", caption.getDefaultHeight());

                    textJson.put("top_spacing", caption.getTopSpacing());
                    texts.add(textJson);
                }

                pageConfig.put("texts", texts);
            }



            // canvas color
            if (!TextUtils.isEmpty(item.getColor())) {
                pageConfig.put("bg_color", item.getColor());
            }

            // A design always has a single page, keyed p1.
            JSONObject pages = new JSONObject();

            pages.put("p1", pageConfig);

            designConfig.put("PAGES", pages);


            // print maps the design's SKU to the same quantity that is written as the page count.
            JSONObject print = new JSONObject();

            print.put(item.getSkuKey(), item.getQuantity(item.getSkuKey()));

            designConfig.put("print", print);

        }

        return designConfig;



    }

    /**
     * Only the blanket currently chosen in BlanketCartModel is sent. Returns null when there is no
     * current id, the design is missing from the catalog, no item exists for it, or it has no
     * photos. Otherwise the first photo's JSON gains a sizes map keyed by the item's size key,
     * holding count, template name, size and every photo with its slot id and edit meta.
     */
    private JSONObject buildBlanketJson() {

        String templateId = BlanketCartModel.getInstance().getCurrentId();
        if (TextUtils.isEmpty(templateId)) {
            return null;
        }

        BlanketDesign template = BlanketPriceCatalog.getInstance().getDesign(templateId);
        if (template == null) {
            return null;
        }

        BlanketItem item = BlanketCartModel.getInstance().getItem(template.getId());
        if (item == null) {
            return null;
        }

        JSONObject jsonObject = null;
        ArrayList<BlanketPhoto> photos = item.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }

        String photoId = photos.get(0).getPhotoId();
        MDCartItem photo = findItemById(photoId);
        jsonObject = buildPhotoJson(photo);

        JSONObject sizes = new JSONObject();
        JSONObject size = new JSONObject();

        size.put("count", item.getQuantity());
        size.put("template_name", template.getName());
        size.put("size", template.getSize());

        JSONArray photoArr = new JSONArray();
        // Each photo id must resolve to a cart item, or buildPhotoJson throws. Nothing in
        // addProductsJson catches that, so the whole buildCartJson pass ends in its catch.
        for (BlanketPhoto blanketPhoto : photos) {
            MDCartItem requiredPhoto = getInstance().findItemById(blanketPhoto.getPhotoId());
            JSONObject object = buildPhotoJson(requiredPhoto);
            object.put("slot_id", blanketPhoto.getSlotId());
            putImageMetaJson(object, blanketPhoto.getMeta());
            photoArr.add(object);
        }
        size.put("photos", photoArr);

        sizes.put(item.getSizeKey(), size);

        jsonObject.put("sizes", sizes);

        return jsonObject;
    }

    /**
     * Same shape as the blanket entry. It adds the caption with its style and its placement in
     * text_slot, the canvas colour, and preview_guid from the design's preview item once that item
     * has an upload guid.
     */
    private JSONObject buildMaskJson(MaskTemplate template, MaskItem item) {
        if (item == null) {
            return null;
        }
        JSONObject jsonObject = null;
        ArrayList<MaskPhoto> photos = item.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }

        String photoId = photos.get(0).getPhotoId();
        MDCartItem photo = findItemById(photoId);
        jsonObject = buildPhotoJson(photo);

        JSONObject sizes = new JSONObject();
        JSONObject size = new JSONObject();

        size.put("count", item.getCount(item.getSizeKey()));
        size.put("template_name", template.getName());

        JSONArray photoArr = new JSONArray();
        for (MaskPhoto maskPhoto : photos) {
            MDCartItem requiredPhoto = getInstance().findItemById(maskPhoto.getPhotoId());
            JSONObject object = buildPhotoJson(requiredPhoto);
            object.put("slot_id", maskPhoto.getSlotId());
            putImageMetaJson(object, maskPhoto.getMeta());
            photoArr.add(object);
        }
        size.put("photos", photoArr);

        MaskCaption caption = item.getCaption();
        if(caption!=null){
            size.put("caption", caption.getText());
            size.put("is_text_edited", !item.isCaptionValid(0));
            size.put("color", caption.getColor());
            size.put("font", caption.getFont());
            size.put("align", caption.getAlign());

            JSONObject textJson = new JSONObject();
            textJson.put("line_height", caption.getLineHeight());
            textJson.put("scale", caption.getScale());
            textJson.put("rotate", caption.getRotate());
            textJson.put("x", caption.getX());
            textJson.put("y", caption.getY());
            textJson.put("w", caption.getWidth());
            textJson.put("h", caption.getHeight());
            textJson.put("default_h", caption.getDefaultHeight());
            textJson.put("top_spacing", caption.getTopSpacing());

            size.put("text_slot", textJson);
        }

        // canvas color
        if (!TextUtils.isEmpty(item.getColor())) {
            size.put("bg_color", item.getColor());
        }

        sizes.put(item.getSizeKey(), size);

        jsonObject.put("sizes", sizes);

        MDCartItem previewItem = getInstance().findItemById(item.getPreviewItemId());
        if (previewItem != null && previewItem.uploadInfo != null && !TextUtils.isEmpty(previewItem.uploadInfo.guid)) {
            jsonObject.put("preview_guid", previewItem.uploadInfo.guid);
        }

        return jsonObject;
    }

    /**
     * The entry is keyed by the product the journal is sold under, with its template named in
     * it. Only the first photo's edit meta is sent.
     */
    private JSONObject buildJournalJson(JournalTemplate template, JournalItem item) {
        if (item == null) {
            return null;
        }
        JSONObject jsonObject = null;
        ArrayList<JournalPhoto> photos = item.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }

        String photoId = photos.get(0).getPhotoId();
        MDCartItem photo = findItemById(photoId);
        jsonObject = buildPhotoJson(photo);

        JSONObject sizes = new JSONObject();
        JSONObject size = new JSONObject();

        // The first put of template_name uses the looked-up template, and the later put from the
        // item's own template overwrites it. The first value survives only when that later block
        // throws before its put.
        size.put("count", item.getCount());
        size.put("template_name", template.getName());
        putImageMetaJson(size, photos.get(0).getImageMeta());

        try {
            size.put("template_name", item.getTemplate().getName());
            JournalCaption caption = item.getCaption();
            if (caption != null) {
                // When isCaptionValid(0) holds, the caption text is sent empty and is_text_edited
                // is false; otherwise the real text is sent and the flag is true.
                size.put("caption", item.isCaptionValid(0) ? "" : caption.getText());
                size.put("is_text_edited", !item.isCaptionValid(0));
                size.put("caption_color", caption.getColor());
                size.put("caption_font", caption.getFont());
                size.put("caption_align", caption.getAlign());
            }

            if (!TextUtils.isEmpty(item.getColorSource())) {
                size.put("color", item.getColorSource());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The size entry is keyed by the journal's product id rather than by a size key.
        sizes.put(item.getProductId(), size);

        jsonObject.put("sizes", sizes);

        MDCartItem previewItem = getInstance().findItemById(item.getPreviewItemId());
        if (previewItem != null && previewItem.uploadInfo != null && !TextUtils.isEmpty(previewItem.uploadInfo.guid)) {
            jsonObject.put("preview_guid", previewItem.uploadInfo.guid);
        }
        return jsonObject;
    }

    /**
     * Same shape as the blanket entry, with count taken from the item and preview_guid added once
     * the design's preview item has an upload guid. A null template throws here, and
     * addProductsJson catches it for that item alone.
     */
    private JSONObject buildPopSocketJson(PopSocketTemplate template, PopSocketItem item) {
        if (item == null) {
            return null;
        }
        JSONObject jsonObject = null;
        ArrayList<PopSocketPhoto> photos = item.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }

        String photoId = photos.get(0).getPhotoId();
        MDCartItem photo = findItemById(photoId);
        jsonObject = buildPhotoJson(photo);

        JSONObject sizes = new JSONObject();
        JSONObject size = new JSONObject();

        size.put("count", item.getCount());
        size.put("template_name", template.getName());

        JSONArray photoArr = new JSONArray();
        for (PopSocketPhoto photoSlot : photos) {
            MDCartItem requiredPhoto = getInstance().findItemById(photoSlot.getPhotoId());
            JSONObject object = buildPhotoJson(requiredPhoto);
            object.put("slot_id", photoSlot.getSlotId());
            putImageMetaJson(object, photoSlot.getMeta());
            photoArr.add(object);
        }
        size.put("photos", photoArr);

        sizes.put(item.getSizeKey(), size);

        jsonObject.put("sizes", sizes);

        MDCartItem previewItem = getInstance().findItemById(item.getPreviewItemId());
        if (previewItem != null && previewItem.uploadInfo != null && !TextUtils.isEmpty(previewItem.uploadInfo.guid)) {
            jsonObject.put("preview_guid", previewItem.uploadInfo.guid);
        }

        return jsonObject;
    }

    /**
     * A dynamic entry is the base photo JSON of the first photo plus a sizes map under the
     * design's SKU. That map holds count, the template and layout ids, per-photo slot data,
     * layout_data geometry for the slots that photos fill, the first caption at top level, all
     * captions in texts, the canvas colour, and preview_guid looked up through the item's tag.
     */
    private JSONObject buildDynamicJson(DynamicTemplate template, DynamicItem item) {
        if (item == null) {
            return null;
        }
        JSONObject jsonObject = null;
        ArrayList<DynamicPhoto> photos = item.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }

        String photoId = photos.get(0).getPhotoId();
        MDCartItem photo = findItemById(photoId);
        jsonObject = buildPhotoJson(photo);

        JSONObject sizes = new JSONObject();
        JSONObject size = new JSONObject();

        size.put("count", item.getQuantity(item.getSkuKey()));
        size.put("template_name", template.getName());
        // Templates of the UTD kind send their full name as universal_template_name; other kinds
        // repeat the plain name.
        size.put("universal_template_name",
                template.getVersion() == DynamicTemplateManager.TemplateKind.UTDTemplate ? template.getFullName() : template.getName());
        size.put("layout_id", item.getLayoutId());
        size.put("background_id", item.getBackgroundId());

        // candidate_selection takes the first value of the field map in its iteration order. It is
        // left out when the map is null or empty.
        if(item.getFieldValues()!=null && !item.getFieldValues().isEmpty()){
            size.put("candidate_selection", new ArrayList<>(item.getFieldValues().values()).get(0));
        }

        JSONArray photoArr = new JSONArray();
        JSONObject layout_data = new JSONObject();

        List<DynamicPhotoSlot> slots =  item.getPhotoSlots();

        for (DynamicPhoto photoSlot : photos) {

            MDCartItem requiredPhoto = getInstance().findItemById(photoSlot.getPhotoId());
            JSONObject object = buildPhotoJson(requiredPhoto);
            object.put("slot_id", photoSlot.getSlotName());

            object.put("isSlazzerPhoto", requiredPhoto.isSlazzerPhoto());
            putImageMetaJson(object, photoSlot.getEditMeta());

            // Kotlin's firstOrNull picks the first template slot with the photo's slot name. A
            // photo whose slot has no match adds no layout_data entry, and slots with no photo are
            // never listed.
            DynamicPhotoSlot slot = CollectionsKt.firstOrNull(slots, candidate -> matchesSlot(photoSlot, candidate));

            if(slot!=null){
                // layout data
                putSlotJson(layout_data, slot);
            }

            photoArr.add(object);
        }
        size.put("photos", photoArr);
        size.put("layout_data", layout_data);

        // 第一个文字
        DynamicCaption caption = item.getFirstCaption();
        // The first caption is flattened into the size object itself with index 0, and it also
        // appears as texts[0].
        if (caption != null) {
            putCaptionJson(caption, item, size, 0);
        }

        List captions = item.getCaptions();
        JSONArray texts = new JSONArray();
        if(captions!=null && captions.size()>0){
            for (int i = 0; i < captions.size(); i++) {
                JSONObject captionJson = new JSONObject();
                putCaptionJson((DynamicCaption) captions.get(i), item, captionJson, i);
                captionJson.put("slot_id", ((DynamicCaption) captions.get(i)).getSlot());
                texts.add(captionJson);
            }
        }
        size.put("texts", texts);

        // canvas color
        if (!TextUtils.isEmpty(item.getColor())) {
            size.put("bg_color", item.getColor());
        }

        sizes.put(item.getSkuKey(), size);

        jsonObject.put("sizes", sizes);

        // The preview item is found through the item's tag, not through a preview item id as the
        // other products use.
        MDCartItem previewItem = getInstance().findItemById(item.getTag());
        if (previewItem != null && previewItem.uploadInfo != null && !TextUtils.isEmpty(previewItem.uploadInfo.guid)) {
            jsonObject.put("preview_guid", previewItem.uploadInfo.guid);
        }

        return jsonObject;
    }

    /**
     * The photo's slot name is the receiver of equals, so a photo without a slot name throws,
     * while a slot without a name simply does not match.
     */
    private static Boolean matchesSlot(DynamicPhoto photo, DynamicPhotoSlot slot) {
        return photo.getSlotName().equals(slot.name);
    }

    /**
     * Writes the caption text, the edit flag (the negation of isCaptionValid(idx)), colour, font,
     * alignment and a text_slot geometry object into the given object, then returns that same
     * object. A null caption leaves the object untouched.
     */
    private JSONObject putCaptionJson(DynamicCaption caption, DynamicItem item, JSONObject size, int idx) {
        if(caption!=null){
            // 文字内容
            size.put("caption", caption.getText());
            // 是否修改过文字的标记，注意取反
            size.put("is_text_edited", !item.isCaptionValid(idx));
            size.put("color", caption.getColor());
            size.put("font", caption.getFont());
            size.put("align", caption.getAlign());

            JSONObject firstStyleObject = new JSONObject();
            firstStyleObject.put("line_height", caption.getLineHeight());
            firstStyleObject.put("scale", caption.getScale());
            firstStyleObject.put("rotate", caption.getRotate());
            firstStyleObject.put("x", caption.getX());
            firstStyleObject.put("y", caption.getY());
            firstStyleObject.put("w", caption.getWidth());
            firstStyleObject.put("h", caption.getHeight());
            firstStyleObject.put("default_h", caption.getDefaultHeight());
            firstStyleObject.put("top_spacing", caption.getTopSpacing());

            size.put("text_slot", firstStyleObject);

        }
        return size;
    }

    /**
     * Records a slot's x, y, width and height under its name. A second photo in the same slot
     * overwrites the entry with identical values.
     */
    private void putSlotJson(JSONObject layout_data,DynamicPhotoSlot slot) {

        JSONObject layout_data_item = new JSONObject();
        layout_data_item.put("x", slot.x);
        layout_data_item.put("y", slot.y);
        layout_data_item.put("w", slot.width);
        layout_data_item.put("h", slot.height);

        layout_data.put(slot.name, layout_data_item);
    }

    /**
     * The given item only supplies the id. Upload state, timestamps and file data are read from
     * the item the current cart finds under that id, which must exist, or a NullPointerException
     * follows, as it does for a null photo. Like addItemJson, it rewrites a clientOri of 0 to 1 on
     * that item.
     */
    private JSONObject buildPhotoJson(MDCartItem photo){

        JSONObject json = new JSONObject();

        json.put("itemID", photo.getItemId());
        MDCartItem requiredItem = getInstance().findItemById(photo.getItemId());
        json.put("itemUploadTime", requiredItem.uploadInfo.itemUploadTime);
        if (!TextUtils.isEmpty(requiredItem.uploadInfo.guid))
            json.put("guid", requiredItem.uploadInfo.guid);
        json.put("photoCreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(requiredItem.photoCreateTime)));

        if (requiredItem.clientOri >= 0) {
            if (requiredItem.clientOri == 0)
                requiredItem.clientOri = 1;
            json.put("client_ori", requiredItem.clientOri);
        }
        if (requiredItem.fileSize != null)
            json.put("file_size", requiredItem.fileSize);
        if (requiredItem.md5 != null)
            json.put("md5", requiredItem.md5);
        if (!TextUtils.isEmpty(requiredItem.getCartIdx())) {
            json.put(CART_IDX_KEY, requiredItem.getCartIdx());
        }

        Source source = requiredItem.getUploadInfo().source;
        if (source == null) {//Put local as default
            source = Source.Local;
        }
        json.put("itemSource", source.name().toLowerCase());

        return json;
    }

    /**
     * Fills size entries for an item's upsell selections. A null product type gathers keys from
     * the product type of every purchased order; otherwise only keys of the given category are
     * used. Each key with a positive count is stored in one of three shapes: a dreamy pillow under
     * the dreamy product id, a photo bundle as a set of print settings, or a plain entry under the
     * key with edit meta and frame style.
     */
    private void addProductSizeJson(JSONObject sizes, ProductType lastProductType, MDCartItem item) {
        List<String> sizeList = null;
        if (lastProductType == null) {
            sizeList = new ArrayList<>();
            for (UpsellItem upsellItem : UpsellSession.getInstance().getPurchasedOrders()) {
                sizeList.addAll(item.getKeysForCategory(upsellItem.getProductType()));
            }
        } else {
            sizeList = item.getKeysForCategory(lastProductType);
        }
        int itemCount = 0;
        for (String size : sizeList) {
            int count = item.getSelectedCount(size);
            itemCount += count;
            // For an active dreamy pillow, the quantity comes from the dreamy design rather than
            // from the item's selected count, and the <= 0 check below applies to that replaced
            // value. A selected count of 1 with a dreamy quantity of 2 writes count 2.
            if (isDreamyPillow(lastProductType, size)) {
                DreamyItem dreamyItem = DreamyCartModel.getInstance().getItem();
                if (dreamyItem != null) {
                    count = dreamyItem.getQuantity(dreamyItem.getProductId());
                }
            }
            if (count <= 0)
                continue;
            JSONObject jsonSize = new JSONObject();
            jsonSize.put(MDCart.COUNT_KEY, count);
            // Mug details are added only when the request covers mugs. A multi-caption template
            // sends a captions array; others send the first caption flat. Any exception while
            // reading the design is logged, and the entry keeps whatever was written before it.
            if (MyDealsUpsellManager.getInstance().isMugKey(size)
                    && (lastProductType == ProductType.MUG || lastProductType == ProductType.ALL)) {
                if (mugItem != null) {
                    try {
                        jsonSize.put("template_name", mugItem.getTemplate().getName());
                        if (mugItem.getTemplate().isMultiCaption()) {
                            org.json.JSONArray jsonCaptions = new org.json.JSONArray();
                            jsonSize.put("captions", jsonCaptions);
                            for (MugCaption caption : mugItem.getCaptions()) {
                                org.json.JSONObject jsonCaption = new org.json.JSONObject();
                                jsonCaption.put("caption", caption.getText());
                                jsonCaption.put("name", caption.getName());
                                jsonCaption.put("is_text_edited", !caption.isEdited());
                                jsonCaption.put("caption_color", caption.getColor());
                                jsonCaption.put("caption_font", caption.getFont().getName());
                                jsonCaption.put("caption_align", caption.getAlign().getName());
                                jsonCaptions.put(jsonCaption);
                            }
                        } else {
                            MugCaption caption = mugItem.getFirstCaption();
                            if (caption != null) {
                                jsonSize.put("caption", caption.getText());
                                jsonSize.put("is_text_edited", !mugItem.isTextEdited());
                                jsonSize.put("caption_color", caption.getColor());
                                jsonSize.put("caption_font", caption.getFont().getName());
                                jsonSize.put("caption_align", caption.getAlign().getName());
                            }
                        }

                        if (!TextUtils.isEmpty(mugItem.getColor())) {
                            jsonSize.put("color", mugItem.getColor());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (MyDealsUpsellManager.getInstance().isPillowKey(size)
                    && (lastProductType == ProductType.PILLOW || lastProductType == ProductType.ALL)) {
                // While the dreamy product is active, its design replaces the cart's pillowItem as
                // the source of template, caption and colour.
                PillowItem activePillow = pillowItem;
                if (DreamyProductManager.getInstance().isActive()) {
                    activePillow = DreamyCartModel.getInstance().getItem();
                }
                if (activePillow != null) {
                    try {
                        jsonSize.put("template_name", activePillow.getTemplate().getName());
                        PillowCaption caption = activePillow.getCaption();
                        if (caption != null) {
                            // When isCaptionValid(0) holds, the caption text is sent empty and
                            // is_text_edited is false; otherwise the real text is sent with true.
                            jsonSize.put("caption", activePillow.isCaptionValid(0) ? "" : caption.getText());
                            jsonSize.put("is_text_edited", !activePillow.isCaptionValid(0));
                            jsonSize.put("caption_color", caption.getColor());
                            jsonSize.put("caption_font", caption.getFont().getName());
                            jsonSize.put("caption_align", caption.getAlign().getName());
                        }

                        if (!TextUtils.isEmpty(activePillow.getColor())) {
                            jsonSize.put("color", activePillow.getColor());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isDreamyPillow(lastProductType, size)) {
                DreamyItem dreamyItem = DreamyCartModel.getInstance().getItem();
                if (dreamyItem != null) {
                    putImageMetaJson(jsonSize, dreamyItem.getEditInfo().getMeta());
                    sizes.put(dreamyItem.getProductId(), jsonSize);
                }
            } else if (isPhotoBundleForType(lastProductType, size)) {
                try {
                    org.json.JSONObject jsonValue = new org.json.JSONObject();
                    org.json.JSONObject jsonPhotoBundleEdits = new org.json.JSONObject();
                    // A size code with no exif meta gets no entry in "edits".
                    for (String sizeCode : item.getSizeKeys()) {
                        jsonValue.put("finish", item.getFinish(sizeCode));
                        jsonValue.put("background_id", item.getBackgroundId(sizeCode));
                        jsonValue.put("count", item.getCountForSize(sizeCode));

                        MDImageMeta meta = item.getExifMeta(sizeCode);
                        if (meta == null) continue;
                        org.json.JSONObject jsonEdit = new org.json.JSONObject();
                        jsonEdit.put("relativeZoom", meta.relativeZoom);
                        jsonEdit.put("relativeOffsetX", meta.relativeOffsetX);
                        jsonEdit.put("relativeOffsetY", meta.relativeOffsetY);
                        jsonEdit.put("bdr", meta.bdr);
                        jsonEdit.put("rotate", meta.rotate);
                        jsonEdit.put("flipped", meta.flipped);
                        jsonEdit.put("flippedV", meta.flippedV);
                        if (meta.filterEffect == MDImageMeta.FILTER_GRAYED) {
                            jsonEdit.put("grayed", true);
                        } else {
                            jsonEdit.put("grayed", false);
                        }

                        if( meta.frameDimensions!= null) {
                            // frame_style is horizontal only when the frame is strictly wider than
                            // it is tall: 800x600 gives horizontal, while 600x600 and 600x800 give
                            // vertical.
                            jsonEdit.put("frame_style", meta.frameDimensions.width > meta.frameDimensions.height ? "horizontal" : "vertical");
                        }

                        jsonPhotoBundleEdits.put(sizeCode, jsonEdit);
                    }

                    jsonValue.put("edits", jsonPhotoBundleEdits);
                    sizes.put(size, jsonValue);
                } catch (Exception e) {
                }
            } else {
                // Plain upsell entries use the meta stored for this key by setEditHelperMeta or
                // setCountWithMeta, with identity defaults when there is none.
                MDImageMeta meta = item.getImageMeta(size);
                putImageMetaJson(jsonSize, meta);

                if( meta!= null && meta.frameDimensions!= null) {
                    jsonSize.put("frame_style", meta.frameDimensions.width > meta.frameDimensions.height ? "horizontal" : "vertical");
                }

                sizes.put(size, jsonSize);
            }
        }
    }

    /**
     * Copies edit meta into a size entry; grayed is true only for FILTER_GRAYED. A null meta
     * writes identity values: zoom 1, rotate 0, zero offsets, no flips, not grayed, bdr 0. An
     * exception midway is swallowed, leaving the entry with the keys written so far.
     */
    private void putImageMetaJson(JSONObject jsonSize, MDImageMeta meta) {
        if (meta != null) {
            try {
                jsonSize.put("relativeZoom", meta.relativeZoom);
                jsonSize.put("rotate", meta.rotate);
                jsonSize.put("relativeOffsetX", meta.relativeOffsetX);
                jsonSize.put("relativeOffsetY", meta.relativeOffsetY);
                jsonSize.put("flipped", meta.flipped);
                jsonSize.put("flippedV", meta.flippedV);
                if (meta.filterEffect == MDImageMeta.FILTER_GRAYED) {
                    jsonSize.put("grayed", true);
                } else {
                    jsonSize.put("grayed", false);
                }
                jsonSize.put("bdr", meta.bdr);
                Logger.i("Editor info", jsonSize.toJSONString());
            } catch (Exception e) {
            }
        } else{
            jsonSize.put("relativeZoom", 1);
            jsonSize.put("rotate", 0);
            jsonSize.put("relativeOffsetX", 0);
            jsonSize.put("relativeOffsetY", 0);
            jsonSize.put("flipped", false);
            jsonSize.put("flippedV", false);
            jsonSize.put("grayed", false);
            jsonSize.put("bdr", 0);
        }
    }

    /**
     * Drops the mug design and its cached template name together, so the cache no longer names a
     * template.
     */
    public void clearMugItem() {
        mugItem = null;
        DataCache.instance().remove("cart_mugitem_templateid");
    }

    /**
     * Mirrors the template name into DataCache. A null design or template throws inside the try,
     * so the field is still replaced but the cached name stays as it was.
     */
    public void setMugItem(MugItem mugItem) {
        this.mugItem = mugItem;
        try {
            DataCache.instance().putString("cart_mugitem_templateid", this.mugItem.getTemplate().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPillowItem() {
        pillowItem = null;
        DataCache.instance().remove("cart_pillowitem_templateid");
    }

    /**
     * Same rule as setMugItem, under the pillow's cache key.
     */
    public void setPillowItem(PillowItem pillowItem) {
        this.pillowItem = pillowItem;
        try {
            DataCache.instance().putString("cart_pillowitem_templateid", this.pillowItem.getTemplate().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects which of the three registry carts getInstance returns.
     */
    public static enum CartType {
        NormalPrint,
        PCUFromDeekLink,
        MyDealFromDrawer
    }

    /**
     * Keeps at most one cart per CartType in static slots. Slots fill lazily under the
     * MDCart.class lock and are emptied by clearCartForCurrentType; the next lookup after that
     * builds a fresh cart with a new GUID.
     */
    public static class CartRegistry {
        private static MDCart cartNormal;
        private static MDCart cartPCU;
        private static MDCart cartMyDeal;
        private static CartType currentCartType = CartType.NormalPrint;

        /**
         * Switching the type creates nothing; the cart for the new type is built or reused on the
         * next getInstance.
         */
        public static void setCurrentCartType(CartType cartType) {
            CartRegistry.currentCartType = cartType;
        }

        static MDCart getCurrentCart() {
            return CartRegistry.getCartForType(CartRegistry.currentCartType);
        }

        /**
         * The null check and the creation happen under one lock, so concurrent first calls still
         * produce a single cart per type. Each new cart is reset to a new GUID before it is
         * returned.
         */
        private static MDCart getCartForType(CartType cartType) {
            synchronized (MDCart.class) {
                switch (cartType) {
                    case PCUFromDeekLink:
                        if (cartPCU == null) {
                            cartPCU = new MDCart(AppConfig.getApplication(), CartType.PCUFromDeekLink);
                            cartPCU.resetCart();
                        }
                        return cartPCU;
                    case MyDealFromDrawer:
                        if (cartMyDeal == null) {
                            cartMyDeal = new MDCart(AppConfig.getApplication(), CartType.MyDealFromDrawer);
                            cartMyDeal.resetCart();
                        }
                        return cartMyDeal;
                    default:
                        if (cartNormal == null) {
                            cartNormal = new MDCart(AppConfig.getApplication(), CartType.NormalPrint);
                            cartNormal.resetCart();
                        }
                        return cartNormal;
                }
            }
        }

        /**
         * Only the slot for the current type is cleared. Callers still holding the old cart object
         * keep using it, detached from the registry.
         */
        static void clearCartForCurrentType() {

            switch (CartRegistry.currentCartType) {
                case PCUFromDeekLink:
                    cartPCU = null;
                    break;
                case MyDealFromDrawer:
                    cartMyDeal = null;
                    break;
                default:
                    cartNormal = null;
                    break;
            }
        }
    }

    /**
     * Gives the cart a new random upper-case UUID and saves it under
     * <cartType>mydealslib_cart_guid, for example NormalPrintmydealslib_cart_guid. It also clears
     * the overlay flags, the cached shipping address and shipping method, the countdown and the
     * global forceMatte. Only the cache entry of the shipping method is removed; the
     * shippingMethod field keeps its value.
     */
    public void resetCart() {
        cartGuid = UUID.randomUUID().toString().toUpperCase();
        DataCache.instance().putString(cartType + "mydealslib_cart_guid", cartGuid);

        setOverlayShown(false);
        clearLastShippingAddress();
        clearShippingMethod();

        resetCountDown();

        forceMatte = false;
        setSelectPhotoOverlayShown(false);
        setSelectPhotoInitialCount(0);
    }

    /**
     * Same as resetCart, but it adopts the given GUID instead of generating one; saveReferredCart
     * uses this to continue under an upsell id.
     */
    public void startCart(String cartGuid) {
        this.cartGuid = cartGuid;
        DataCache.instance().putString(cartType + "mydealslib_cart_guid", this.cartGuid);

        setOverlayShown(false);
        clearLastShippingAddress();
        clearShippingMethod();

        resetCountDown();

        forceMatte = false;
        setSelectPhotoOverlayShown(false);
        setSelectPhotoInitialCount(0);
    }

    @Deprecated
    public boolean isOverlayShown() {
        return overlayShown;
    }

    public void setOverlayShown(boolean overlayShown) {
        this.overlayShown = overlayShown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the version 1, the GUID, the item list, the promo code, the scales, the three flags,
     * the string map, then the other three promo codes and promoCodeAlt. The Parcel constructor
     * reads this exact sequence. Items go through writeList, so each MDCartItem is written by its
     * own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);//cart version
        dest.writeString(cartGuid);
        dest.writeList(cartItems);
        dest.writeString(promoCode);
        dest.writeDouble(scaleX);
        dest.writeDouble(scaleY);
        dest.writeBooleanArray(new boolean[]{cartFlag, overlayShown, modifiedFlag});
        dest.writeMap(cartStringMap);

        dest.writeString(promoOverlayCode);
        dest.writeString(deepLinkPromoCode);
        dest.writeString(notificationPromoCode);

        dest.writeString(promoCodeAlt);
    }

    /**
     * Each promo code setter stores a non-empty code in DataCache under its own key and removes
     * that key for null or empty input, so the cache never holds an empty code.
     */
    public void setPromoOverlayCode(String promoCode) {
        promoOverlayCode = promoCode;
        if (TextUtils.isEmpty(promoCode)) {
            DataCache.instance().remove("cart_promo_overlay_code");
        } else {
            DataCache.instance().putString("cart_promo_overlay_code", promoCode);
        }
    }

    public void setNotificationPromoCode(String promoCode) {
        notificationPromoCode = promoCode;
        if (TextUtils.isEmpty(promoCode)) {
            DataCache.instance().remove("cart_notification_promo_code");
        } else {
            DataCache.instance().putString("cart_notification_promo_code", promoCode);
        }
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
        if (TextUtils.isEmpty(promoCode)) {
            DataCache.instance().remove("cart_promo_code");
        } else {
            DataCache.instance().putString("cart_promo_code", promoCode);
        }
    }

    public void setDeepLinkPromoCode(String promoCode) {
        this.deepLinkPromoCode = promoCode;
        if (TextUtils.isEmpty(promoCode)) {
            DataCache.instance().remove("cart_deepLink_promo_code");
        } else {
            DataCache.instance().putString("cart_deepLink_promo_code", promoCode);
        }
    }

    /**
     * Clears all four cached promo codes. promoCodeAlt has no cache entry and is left untouched
     * here.
     */
    private void clearPromoCodes() {
        setPromoOverlayCode(null);
        setNotificationPromoCode(null);
        setDeepLinkPromoCode(null);
        setPromoCode(null);
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    /**
     * The method is also mirrored in DataCache. clearShippingMethod removes only that cache entry
     * and leaves this field as it is.
     */
    public void setShippingMethod(String shipMethod) {
        shippingMethod = shipMethod;
        DataCache.instance().putString("cart_shipping_method", shippingMethod);
    }

    public void clearShippingMethod() {
        DataCache.instance().remove("cart_shipping_method");
    }

    private void clearLastShippingAddress() {
        DataCache.instance().remove("last_shipping_address");
    }

    /**
     * Finds the item whose uri equals the given value.
     */
    public MDCartItem findItemByIdx(String uri) {
        if (uri == null)
            return null;
        for (int idx = 0; idx < getItems().size(); idx++) {
            MDCartItem item = null;
            try {
                item = getItems().get(idx);
            } catch (Exception e) {
            }
            if (item != null && item.uri != null && item.uri.equals(uri)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 通过itemId查找对应的items
     */
    public MDCartItem findItemById(String itemId) {
        for (int idx = 0; idx < getItems().size(); idx++) {
            MDCartItem item = null;
            try {
                item = getItems().get(idx);
            } catch (Exception e) {
            }
            if (item != null && item.itemId != null && item.itemId.equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    public String getCartGuid() {
        return cartGuid;
    }

    /**
     * Copies the list under its own lock and wraps the copy read-only. The list is a snapshot, but
     * the items in it are the live objects, so edits to them change the cart.
     */
    public List<MDCartItem> getItems() {
        synchronized (cartItems) {
            return Collections.unmodifiableList(new ArrayList<>(cartItems));
        }
    }

    public void clearPendingItems() {
        if (pendingItems != null) {
            pendingItems.clear();
        }
    }

    public ArrayList<MDCartItem> getPendingItems() {
        return pendingItems;
    }

    /**
     * MDCartItem defines no equals, so the duplicate check compares identity; a null list field is
     * replaced by a new list first.
     */
    public void addPendingItem(MDCartItem pendingItem) {
        if (pendingItems == null)
            pendingItems = new ArrayList<>();
        if (pendingItems.contains(pendingItem)) {
            return;
        }
        pendingItems.add(pendingItem);
    }

    /**
     * The GUID this cart type last saved, or null when none was saved.
     */
    public String getSavedCart() {
        return DataCache.instance().getString(cartType + "mydealslib_cart_guid", null);
    }

    /**
     * Unlike startCart, this does not save the new GUID to DataCache and resets no other state.
     */
    public void setCartGuidIfNotEmpty(String id) {
        if (!TextUtils.isEmpty(id))
            cartGuid = id;
    }

    /**
     * Works on cartItemSet, not cartItems. Returns false for null or for an object that is already
     * present.
     */
    public boolean addCartItemIfAbsent(MDCartItem item) {
        if (item == null)
            return false;
        if (cartItemSet.contains(item))
            return false;
        else {
            synchronized (cartItemSet) {
                return cartItemSet.add(item);
            }
        }
    }

    /**
     * Removes every upsell-only item from the current registry cart through removeCartItem, which
     * also deletes each item's file and sends one update broadcast per item.
     */
    public void removeCompletedItems() {
        for (MDCartItem item : getItems()) {
            if (item.isJustForUpsell()) {
                getInstance().removeCartItem(item);
            }
        }
    }

    public int getItemCount() {
        if (getItems() != null) {
            return getItems().size();
        } else return 0;
    }

    public void setCartJson(org.json.JSONObject cartJson) {
        this.cartJson = cartJson;
    }

    /**
     * Empties the registry slot first, so the next getInstance builds a new cart. It then clears
     * this object's items, referred ids, promo codes, shipping choices and cached payload. Item
     * files on disk stay in place; clearCartCache is what deletes them.
     */
    public void clearCart() {
        CartRegistry.clearCartForCurrentType();
        if (cartItems != null) {
            cartItems.clear();
        }
        clearReferredCartIds();
        UpsellSession.getInstance().setShippingMethod(null);
        modifiedFlag = false;
        promoCodeAlt = null;
        clearShippingMethod();
        clearPromoCodes();
        cartJson = null;
        previewBitmap = null;
    }

    /**
     * Builds an item from the picked photo, appends it and writes its file. The id hashes the
     * photo key plus the current millisecond, so picking the same photo twice gives two distinct
     * items. Source.DropboxListAll is stored as Source.Dropbox on the item, while uploadInfo keeps
     * the photo's own value.
     */
    public MDCartItem addPhotoCartItem(String uri, String uriFallBack, String imageUrl, Photo photo, boolean enableFaceDetection) {
        MDCartItem newItem = new MDCartItem();
        // setItemId loads any upsell files stored under the new id before the remaining fields are
        // filled in.
        newItem.setItemId(MDCartItem.getItemIDByPhotoAndTime(photo));
        newItem.photoId = photo.id;
        newItem.uri = uri;
        newItem.uriFallBack = uriFallBack;
        newItem.source = photo.from == Source.DropboxListAll ? Source.Dropbox : photo.from;
        newItem.preview = imageUrl;
        newItem.uploadInfo = new UploadInfo();
        newItem.uploadInfo.source = photo.from;
        newItem.uploadInfo.fetchedTimestamp = photo.timestampFetched;
        newItem.imageWidth = photo.width;
        newItem.imageHeight = photo.height;
        newItem.clientOri = photo.tag_orientation;
        newItem.photoCreateTime = photo.timestamp;
        newItem.addedTime = photo.lastmodified;
        newItem.fileSize = photo.size;
        newItem.md5 = photo.checkSum;
        newItem.slazzerPhoto = photo.isSlazzer;
        // The append and the file write hold the same list lock as removeCartItem, so an item
        // cannot be removed while its file is being written. A failed write is only logged, and
        // the item stays in the cart.
        synchronized (cartItems) {
            cartItems.add(newItem);
            newItem.setUseQuantityRecord(0);
            boolean isCartItemFileCreated = saveCartItem(newItem);
            if (!isCartItemFileCreated) {
                Logger.e("MDCart", "can't create cart item cache file with carititem:" + newItem.uri);
            }
        }
        // Face detection runs outside the lock, after the item is already in the cart.
        if (enableFaceDetection) {
            FaceDetector.getInstance().detectFaces(photo);
        }
        return newItem;
    }

    /**
     * Identical to addPhotoCartItem except that the isSlazzer flag is not copied, so slazzerPhoto
     * keeps its false default.
     */
    public MDCartItem addPhotoCartItemWithDefaults(String uri, String uriFallBack, String imageUrl, Photo photo, boolean enableFaceDetection) {
        MDCartItem newItem = new MDCartItem();
        newItem.setItemId(MDCartItem.getItemIDByPhotoAndTime(photo));
        newItem.photoId = photo.id;
        newItem.uri = uri;
        newItem.uriFallBack = uriFallBack;
        newItem.source = photo.from == Source.DropboxListAll ? Source.Dropbox : photo.from;
        newItem.preview = imageUrl;
        newItem.uploadInfo = new UploadInfo();
        newItem.uploadInfo.source = photo.from;
        newItem.uploadInfo.fetchedTimestamp = photo.timestampFetched;
        newItem.imageWidth = photo.width;
        newItem.imageHeight = photo.height;
        newItem.clientOri = photo.tag_orientation;
        newItem.photoCreateTime = photo.timestamp;
        newItem.addedTime = photo.lastmodified;
        newItem.fileSize = photo.size;
        newItem.md5 = photo.checkSum;
        synchronized (cartItems) {
            cartItems.add(newItem);
            newItem.setUseQuantityRecord(0);
            boolean isCartItemFileCreated = saveCartItem(newItem);
            if (!isCartItemFileCreated) {
                Logger.e("MDCart", "can't create cart item cache file with carititem:" + newItem.uri);
            }
        }
        if (enableFaceDetection) {
            FaceDetector.getInstance().detectFaces(photo);
        }
        return newItem;
    }

    /**
     * Free prints items carry no photo id, creation time or added time from the photo. The source
     * is always JallaTor.
     */
    public MDCartItem addJallaTorCartItem(String uri, String uriFallBack, String imageUrl, Photo photo, boolean enableFaceDetection) {
        MDCartItem newItem = new MDCartItem();
        newItem.setItemId(MDCartItem.getItemIDByPhotoAndTime(photo));
        newItem.uri = uri;
        newItem.uriFallBack = uriFallBack;
        newItem.source = Source.JallaTor;
        newItem.preview = imageUrl;
        newItem.uploadInfo = new UploadInfo();
        newItem.uploadInfo.source = Source.JallaTor;
        newItem.uploadInfo.fetchedTimestamp = photo.timestampFetched;
        newItem.imageWidth = photo.width;
        newItem.imageHeight = photo.height;
        newItem.clientOri = photo.tag_orientation;
        newItem.fileSize = photo.size;
        newItem.md5 = photo.checkSum;
        synchronized (cartItems) {
            cartItems.add(newItem);
            newItem.setUseQuantityRecord(0);
            boolean isCartItemFileCreated = saveCartItem(newItem);
            if (!isCartItemFileCreated) {
                Logger.e("MDCart", "can't create cart item cache file with carititem:" + newItem.uri);
            }
        }
        if (enableFaceDetection) {
            FaceDetector.getInstance().detectFaces(photo);
        }
        return newItem;
    }

    /**
     * Appends without writing an item file; the contains check compares identity.
     */
    public boolean addCartItemToList(MDCartItem cartItem) {
        if (cartItems.contains(cartItem))
            return false;
        synchronized (cartItems) {
            return cartItems.add(cartItem);
        }
    }

    public UploadInfo getUploadInfoById(String id) {
        MDCartItem item = findItemById(id);
        if (item != null) {
            return item.uploadInfo;
        }
        return null;
    }

    /**
     * Deletes the item file, removes the item and sends a local cart_date_updated broadcast, all
     * under the list lock. It returns true even when the item was not in the list; a null item
     * throws and yields false.
     */
    public boolean removeCartItem(MDCartItem item) {
        try {
            synchronized (cartItems) {
                deleteCartItemFile(item.getItemId());
                cartItems.remove(item);

                Intent intent = new Intent();
                intent.setAction("cart_date_updated");
                LocalBroadcastManager.getInstance(AppConfig.getApplication().getApplicationContext()).sendBroadcast(intent);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the cart has at least one item and every item passes isUploadValid, which can
     * reset an item's upload state as a side effect. With three items where the second is not
     * uploaded, the loop stops at index 1, and 1 != 3 gives false; an empty cart also gives false.
     */
    public boolean isAllItemsUploaded() {
        try {
            int idx;
            for (idx = 0; idx < getItems().size(); idx++) {
                UploadInfo uploadInfo = getItems().get(idx).uploadInfo;
                if (uploadInfo == null || (uploadInfo != null && !uploadInfo.isUploadValid(this.getItems().get(idx)))) {
                    break;
                }
            }
            boolean result = true;
            if (idx == getItems().size() && idx > 0)
                result = true;
            else
                result = false;
            return result;
        } catch (Exception e) {
            Logger.e("error", e.toString());
        }
        return false;
    }

    /**
     * Same rule as isAllItemsUploaded, applied to the items of one category, or to all items for
     * null. A category with no items counts as not uploaded.
     */
    public boolean isCategoryUploaded(ProductType productType) {
        try {
            List<MDCartItem> items = null;
            if (productType != null) {
                items = getItemsByCategory(productType);
            } else {
                items = getItems();
            }
            int idx = 0;
            for (idx = 0; idx < items.size(); idx++) {
                UploadInfo uploadInfo = items.get(idx).uploadInfo;
                if (uploadInfo == null || ( uploadInfo != null && !uploadInfo.isUploadValid(items.get(idx) ) ) ) {
                    break;
                }
            }
            boolean result = true;
            if (idx == items.size() && idx > 0) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses the cart's application context. A failure is logged, and the item removal that called
     * it continues.
     */
    private void deleteCartItemFile(String itemId) {
        try {
            File file = new File(getCartCachePath(application, itemId));
            if (file.exists() && file.isFile())
                file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the full item JSON to its .psl path in the current cart's folder. Returns false if
     * building the path, serialising or writing fails.
     */
    public boolean saveCartItem(MDCartItem cartItem) {
        boolean status = false;
        try {
            org.json.JSONObject jsonObject = cartItem.toJsonFull();
            status = JsonFileUtils.saveJSONToFile(getCartCachePath(application, cartItem.getItemId()), jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Picks currentItem only while none is set: the first pending item that is not upsell-only.
     * The upsell is then selected with count 1 on that item; when there is no candidate, the call
     * does nothing.
     */
    public void addUpsellToPendingItem(String upsellId) {
        if (currentItem == null) {
            UpsellSession.getInstance().getFlowType();
            if (pendingItems != null) {
                for (MDCartItem item : pendingItems) {
                    if (!item.isJustForUpsell()) {
                        currentItem = item;
                        break;
                    }
                }
            }
        }

        if (currentItem != null) {
            currentItem.setSelectedCount(upsellId, 1);
        }
    }

    /**
     * Removes the selection of only the first gift box key found on currentItem; any further gift
     * box key stays.
     */
    public void clearPendingUpsellItem(){
        if(currentItem!=null){
            List<String> keys = currentItem.getSelectedKeys();
            for (String key : keys) {
                if(MyDealsUpsellManager.getInstance().isGiftBoxKey(key)) {
                    currentItem.removeSelectedCount(key);
                    break;
                }
            }
        }
    }

    /**
     * Adds or replaces one entry, then rewrites the whole map to DataCache.
     */
    public void setRefCartId(String key, String ID) {
        try {
            if (referredCartIds == null)
                referredCartIds = new org.json.JSONObject();
            referredCartIds.put(key, ID);
            DataCache.instance().putString(REF_CART_IDS_KEY, referredCartIds.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the cached copy; the in-memory referredCartIds keeps its entries.
     */
    public void clearReferredCartIds() {
        DataCache.instance().remove(REF_CART_IDS_KEY);
    }

    public void resetReferredCartSaved() {
        referredCartSaved = false;
    }

    /**
     * Hands the current cart off so a new one can continue under upsellId. It records the old GUID
     * under the next key R<n>, where n is the current entry count (two entries give R2), stamps
     * that key on items without a cartIdx, clears promo codes, starts the new cart, and rewrites
     * each item file. Tagging comes before startCart and saving comes after it, so the files land
     * in the new GUID's folder with their tag. Repeat calls return true without acting until
     * resetReferredCartSaved runs.
     */
    public boolean saveReferredCart(String upsellId) {
        this.noOp();
        if (referredCartSaved) {
            return true;
        }
        try {
            String mainCartId = getInstance().getCartGuid();

            if (referredCartIds == null)
                referredCartIds = new org.json.JSONObject();
            String key = String.format(Locale.getDefault(), "R%d", referredCartIds.length());
            setRefCartId(key, mainCartId);

            List<MDCartItem> mainCartItems = getInstance().getItems();

            for (MDCartItem item : mainCartItems) {
                if (TextUtils.isEmpty(item.getCartIdx()))
                    item.setCartIdx(key);
            }

            getInstance().clearPromoCodes();
            getInstance().startCart(upsellId);

            for (MDCartItem item : mainCartItems) {
                saveCartItem(item);
            }

            // Only US regions are set back to standard shipping, after startCart has cleared the
            // cached method.
            if (RegionUtils.isUS())
                getInstance().setShippingMethod(STANDARD_SHIP_KEY);

            referredCartSaved = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both overlay settings are mirrored to DataCache along with the field.
     */
    public void setSelectPhotoOverlayShown(boolean selectPhotoOverlayShown) {
        this.selectPhotoOverlayShown = selectPhotoOverlayShown;

        DataCache.instance().putBoolean("selectPhoto_OverlayShown", selectPhotoOverlayShown);
    }

    public void setSelectPhotoInitialCount(int selectPhotoInitialCount) {
        this.selectPhotoInitialCount = selectPhotoInitialCount;
        DataCache.instance().putInt("selectPhoto_InitialCount", selectPhotoInitialCount);

    }

    /**
     * True when setRefCartId recorded the key on this object.
     */
    public boolean hasReferredCart(String key) {
        return (referredCartIds != null && referredCartIds.has(key));
    }

    /**
     * Collects items that have a positive selected count on a key of the given type. The DYNAMIC
     * branch lists each item once; the other branch adds an item once per matching key, so an item
     * selected for two mug keys appears twice.
     */
    public List<MDCartItem> getItemsByCategory(ProductType productType) {
        List<MDCartItem> result = new ArrayList<>();
        List<MDCartItem> mCartItems = getItems();
        if (productType == ProductType.DYNAMIC) {
            for (int i = 0; i < mCartItems.size(); i++) {
                MDCartItem mCartItem = mCartItems.get(i);
                List<String> keySizes = mCartItem.getSelectedKeys();
                for (int j = 0; j < keySizes.size(); j++) {
                    int count = mCartItem.getSelectedCount(keySizes.get(j));
                    if (count > 0 && MyDealsUpsellManager.getInstance().matchesProductType(keySizes.get(j), productType) && !result.contains(mCartItem)) {
                        result.add(mCartItem);
                    }
                }
            }
        } else {
            for (int i = 0; i < mCartItems.size(); i++) {
                MDCartItem mCartItem = mCartItems.get(i);
                List<String> keySizes = mCartItem.getSelectedKeys();
                for (int j = 0; j < keySizes.size(); j++) {
                    int count = mCartItem.getSelectedCount(keySizes.get(j));
                    if (count > 0 && MyDealsUpsellManager.getInstance().matchesProductType(keySizes.get(j), productType)) {
                        result.add(mCartItem);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds an item once per key with a positive count, so an item with two selected products
     * appears twice.
     */
    public List<MDCartItem> getItemsWithCount(){
        List<MDCartItem> result = new ArrayList<>();
        List<MDCartItem> mCartItems = getItems();
        for (int i = 0; i < mCartItems.size(); i++) {
            MDCartItem mCartItem = mCartItems.get(i);
            List<String> keySizes = mCartItem.getSelectedKeys();
            for (int j = 0; j < keySizes.size(); j++) {
                int count = mCartItem.getSelectedCount(keySizes.get(j));
                if (count > 0) {
                    result.add(mCartItem);
                }
            }
        }
        return result;
    }


    /**
     * Collects ids first and removes afterwards, so the list being walked does not change
     * mid-loop. Only upsell-only items with no selected keys are removed, and the ids are looked
     * up in the current registry cart.
     */
    public void removeEmptyItems(List<MDCartItem> items) {
        List<String> toRemove = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MDCartItem item = items.get(i);
            if (item.justForUpsell && item.getSelectedKeys().isEmpty()) {
                toRemove.add(item.itemId);
            }
        }
        synchronized (cartItems) {
            for (String itemId : toRemove) { //remove items
                removeCartItem(findItemById(itemId));
            }
        }
    }

    /**
     * Drops preview-only items whose id is missing from the list; other items stay, whatever their
     * id. A null list removes nothing.
     */
    public void removeItemsNotIn(ArrayList<String> itemIds){
        if(itemIds==null)
            return;
        List<MDCartItem> toRemove = new ArrayList<>();
        for (MDCartItem item : getItems()) {
            if (item.justForPreview && !itemIds.contains(item.getItemId())) {
                toRemove.add(item);
            }
        }
        synchronized (cartItems) {
            for (MDCartItem item : toRemove) { //remove items
                removeCartItem(item);
            }
        }
    }

    /**
     * Removes whole items, including their files, for every item selected for the category;
     * duplicates from getItemsByCategory only repeat the removal.
     */
    public void removeItemsByCategory(ProductType productType) {

        List<MDCartItem> toRemove = getItemsByCategory(productType);

        for (MDCartItem item : toRemove) {
            removeCartItem(item);
        }
    }

    /**
     * Clears only the category's selected counts and edit metas; the items and their other
     * selections stay in the cart.
     */
    public void clearCategoryCounts(ProductType categoryType) {
        List<MDCartItem> cartItems = getItemsByCategory(categoryType);
        for (MDCartItem item : cartItems) {
            List<String> upsellKey = item.getKeysForCategory(categoryType);
            for (String key : upsellKey) {
                item.removeSelectedCount(key);
                item.removeImageMeta(key);
            }
        }
    }

    public void resetCountDown() {
        DataCache.instance().remove("CART_COUNT_DOWN_END_TIME");
        countDownEndTime = -1;
    }

    /**
     * A pillow key counts as dreamy only when the request covers pillows and the dreamy product is
     * active.
     */
    private boolean isDreamyPillow(ProductType lastProductType, String key) {
        return MyDealsUpsellManager.getInstance().isPillowKey(key)
                && (lastProductType == ProductType.PILLOW || lastProductType == ProductType.ALL)
                && DreamyProductManager.getInstance().isActive();
    }

    /**
     * MyDealsFacade decides which keys are photo bundle keys, and they apply only to PHOTOBUNDLE
     * or ALL requests.
     */
    private boolean isPhotoBundleForType(ProductType lastProductType, String key) {
        return MyDealsFacade.isPhotoBundleType(key) && (lastProductType == ProductType.PHOTOBUNDLE || lastProductType == ProductType.ALL);
    }

    /**
     * Under cartLock, deletes the .psl files in the current cart's folder. If anything throws,
     * including the loop over a null listing, the whole CartItems tree is deleted instead. In
     * either case the finally block clears the cart, which empties the registry slot, and then
     * resets the fresh cart that getInstance builds.
     */
    public void clearCartCache() {
        cartLock.lock();
        try {
            // The folder is getItemsFolderPath plus the current GUID, the same folder
            // getCartCachePath writes into.
            String itemPath = getInstance().getItemsFolderPath() + "/" + getInstance().getCartGuid();
            File itemCacheFolder = new File(itemPath);
            if (itemCacheFolder.exists() && itemCacheFolder.isDirectory()) {
                String[] files = itemCacheFolder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".psl");
                    }
                });
                for (String file : files) {
                    try {
                        File deleteFile = new File(itemCacheFolder + "/" + file);
                        if (!deleteFile.delete()) {
                            Logger.e("MyDealsLibApp", "Item delete failed by : " + file);
                        }
                    } catch (Exception ex) {
                        Logger.e("MyDealsLibApp", "Item delete failed by : " + file);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            String itemCacheFolder = getInstance().getItemsFolderPath();
            File cacheFolder = new File(itemCacheFolder);
            recursionDeleteFile(cacheFolder);
        }finally {
            getInstance().clearCart();
            getInstance().resetCart();
            cartLock.unlock();
        }
    }

    /**
     * Returns the app cache directory path, falling back to the external cache directory when that
     * is unavailable.
     */
    public static String getItemCachePath() {
        String cachePath;
        File cacheDir = AppConfig.getApplication().getApplicationContext().getCacheDir();
        if (cacheDir != null)
            cachePath = cacheDir.getPath();
        else
            cachePath = null;
        if (cachePath == null || cachePath.isEmpty()) {
            if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) && DeviceUtils.isExternalStorageRemovable()) {
                cachePath = AppConfig.getApplication().getApplicationContext().getCacheDir().getPath();
            } else {
                cachePath = ExternalStorageUtils.getExternalCacheDir(AppConfig.getApplication().getApplicationContext()).getPath();
            }
        }

        return cachePath;
    }

    /**
     * The root of all per-cart item folders, which is the part of getCartCachePath before the
     * GUID.
     */
    public String getItemsFolderPath() {
        String path;
        File dir = AppConfig.getApplication().getApplicationContext().getFileStreamPath("CartItems");
        if(dir!=null){
            path = dir.getPath();
        }else{
            path = null;
        }
        if(path==null || path.isEmpty()){
            if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) && DeviceUtils.isExternalStorageRemovable()){
                path = AppConfig.getApplication().getApplicationContext().getCacheDir().getPath();
            }else{
                path = ExternalStorageUtils.getExternalCacheDir(AppConfig.getApplication().getApplicationContext()).getPath();
            }
        }

        return path;
    }

    /**
     * Deletes depth-first, children before their folder, so each directory is empty by the time it
     * is deleted. A path that is neither a file nor a directory is left alone.
     */
    public static void recursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File f : childFile){
                recursionDeleteFile(f);
            }
            file.delete();
        }
    }

    private void noOp(){

    }

    /**
     * One picked photo with its per-size print counts, upsell selections and edit metas.
     * MDCart.saveCartItem saves it as JSON and the JSON constructor rebuilds it. Its upsell
     * choices also live in three files named by prefixedKey, which are loaded whenever the id is
     * set.
     */
    public static class MDCartItem implements Parcelable{

        public static final Parcelable.Creator<MDCartItem> CREATOR = new Parcelable.Creator<MDCartItem>() {
            @Override
            public MDCartItem createFromParcel(Parcel in) {
                return new MDCartItem(in);
            }

            @Override
            public MDCartItem[] newArray(int size) {
                return new MDCartItem[size];
            }
        };

        /**
         * Never null after construction, and the JSON builders read it directly.
         */
        private UploadInfo uploadInfo = new UploadInfo();
        private String cartIdx = "";
        /**
         * -1 means the orientation is unknown; the order JSON leaves it out.
         */
        private int clientOri = -1;
        /**
         * Print copies per size key; getSizeKeys, getCountForSize and getTotalCount read these.
         */
        private HashMap<String, Integer> sizeCounts = new HashMap<>();
        /**
         * Finish per print size, as set by setFinish or setCountAndSave. The parcel does not carry
         * it.
         */
        private HashMap<String, String> finishes = new HashMap<>();
        private HashMap<String, String> backgroundIds = new HashMap<>();
        /**
         * Print edit meta per size key, written into both the item file and the parcel.
         */
        private HashMap<String, MDImageMeta> exifMetas = new HashMap<>();
        /**
         * Set once per size when setCountAndSave saves a count of 10 or more, and never cleared in
         * this class.
         */
        private HashMap<String, Boolean> countOverflow = new HashMap<>();
        /**
         * Upsell product counts per product key, kept apart from the print counts.
         */
        private HashMap<String, Integer> selectedCounts = new HashMap<>();
        /**
         * Upsell edit meta per product key. It is not part of the item file or the parcel.
         */
        private HashMap<String, MDImageMeta> imageMetas = new HashMap<>();
        private boolean justForUpsell = false;
        private boolean justForPreview = false;
        private double faceX = -1;
        private double faceY = -1;
        /**
         * The no-argument constructor overwrites this default with 0.
         */
        private long addedTime = System.currentTimeMillis();
        private int reserved = 0;
        private boolean filtered = false;
        private boolean slazzerPhoto = false;
        /**
         * Upsell ids, per-upsell results and final-result maps. Each is persisted to its own file
         * keyed by prefixedKey and reloaded from there when the id is set.
         */
        private HashSet<String> upsellingData = new HashSet<>();
        private HashMap<String, Boolean> upsellingResults = new HashMap<>();
        private HashMap<String, HashMap<String, Boolean>> upsellingFinalResults = new HashMap<>();
        private String itemId;
        private String uri;
        private String uriFallBack;
        private String preview;
        private String extraSource;
        private String name;
        private boolean selected;
        private boolean autoAdded;
        private boolean autoRotate;
        private boolean inUse;

        private Source source;
        private String photoId;
        private String lastSelectSize;
        private String pendingTag;
        private int imageWidth;
        private int imageHeight;
        private String fileSize;
        private String md5;
        private int force4x6Paid;
        private long photoCreateTime;
        private WDFace face;
        private List<WDFace> faces;

        public String getSizeCode() {
            return sizeCode;
        }

        public void setSizeCode(String sizeCode) {
            this.sizeCode = sizeCode;
        }

        private String sizeCode;
        /**
         * Starts every string field the JSON writers use at empty and photoCreateTime at now.
         * fileSize and md5 stay null, so the writers can leave them out.
         */
        public MDCartItem() {
            itemId = "";
            uri = "";
            uriFallBack = "";
            preview = "";
            source = Source.Local;
            cartIdx = "";
            photoId = "";
            lastSelectSize = "";
            pendingTag = "";
            imageWidth = 0;
            imageHeight = 0;
            fileSize = null;
            md5 = null;
            force4x6Paid = 0;
            photoCreateTime = System.currentTimeMillis();
            addedTime = 0;
            face = null;
            faces = null;
            slazzerPhoto = false;
        }

        /**
         * Reads in exactly the order writeToParcel writes. Any exception stops reading and leaves
         * the remaining fields at their defaults. Upsell data is then reloaded from files rather
         * than carried in the parcel.
         */
        private MDCartItem(Parcel in) {
            try {
                itemId = in.readString();
                uri = in.readString();
                uriFallBack = in.readString();
                preview = in.readString();
                uploadInfo = (UploadInfo) in.readSerializable();
                extraSource = in.readString();
                sizeCode = in.readString();
                int sourceOrdinal = in.readInt();
                // -1 stands for a null source and any other value is an ordinal, so the order of
                // the Source enum must be the same on both sides.
                source = sourceOrdinal == -1 ? null : Source.values()[sourceOrdinal];
                cartIdx = in.readString();
                photoId = in.readString();
                lastSelectSize = in.readString();
                pendingTag = in.readString();
                imageWidth = in.readInt();
                imageHeight = in.readInt();
                clientOri = in.readInt();
                fileSize = in.readString();
                md5 = in.readString();
                force4x6Paid = in.readInt();
                photoCreateTime = in.readLong();

                int sizeCountsSize = in.readInt();
                for (int i = 0; i < sizeCountsSize; i++) {
                    setCount(in.readString(), in.readInt());
                }

                int exifMetasSize = in.readInt();
                for (int i = 0; i < exifMetasSize; i++) {
                    String key = in.readString();
                    new MDImageMeta();
                    exifMetas.put(key, (MDImageMeta) in.readParcelable(MDImageMeta.class.getClassLoader()));
                }

                int selectedCountsSize = in.readInt();
                for (int i = 0; i < selectedCountsSize; i++) {
                    setSelectedCount(in.readString(), in.readInt());
                }

                // Booleans travel as single bytes, and any non-zero value means true.
                justForUpsell = in.readByte() != 0;
                justForPreview = in.readByte() != 0;
                useQuantityRecord = in.readInt();
                faceX = in.readDouble();
                faceY = in.readDouble();
                addedTime = in.readLong();
                reserved = in.readInt();
                face = in.readParcelable(WDFace.class.getClassLoader());
                faces = new ArrayList<>();
                in.readTypedList(faces, WDFace.CREATOR);
                filtered = in.readByte() != 0;
                slazzerPhoto = in.readByte() != 0;
                if (!TextUtils.isEmpty(itemId)) {
                    loadUpsellingData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A lighter form of toJsonFull, without per-size entries, upload progress, the preview
         * flag, file size or md5.
         */
        public org.json.JSONObject toJsonBasic() {
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            try {
                jsonObject.put("itemID", this.getItemId());
                if (!TextUtils.isEmpty(getCartIdx()))
                    jsonObject.put("CartIdx", getCartIdx());
                jsonObject.put("itemUploadCartID", uploadInfo.uploadCartId);
                jsonObject.put("itemUploadTime", uploadInfo.itemUploadTime);
                jsonObject.put("selectPhotoTime", uploadInfo.selectPhotoTime);
                jsonObject.put("timestampForUpload", String.valueOf(uploadInfo.uploadTimestamp));
                jsonObject.put("timestampForDownload", String.valueOf(uploadInfo.downloadTimestamp));
                jsonObject.put("timestampSelected", String.valueOf(uploadInfo.selectedTime));
                jsonObject.put("timestampFetched", String.valueOf(uploadInfo.fetchedTimestamp));
                jsonObject.put("uploadCompleted", String.valueOf(uploadInfo.completed));
                if (!TextUtils.isEmpty(uploadInfo.guid))
                    jsonObject.put("guid", uploadInfo.guid);
                jsonObject.put("photoCreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(photoCreateTime)));
                if(uploadInfo.source!=null){
                    jsonObject.put("kCartPhotoSource", uploadInfo.source.name());
                }else{
                    jsonObject.put("kCartPhotoSource", Source.Local.name());
                }
                jsonObject.put("uri", getUri());
                jsonObject.put("uriFallBack", getUriFallBack());
                jsonObject.put("preview", getPreview());

                jsonObject.put("imageWidth", getImageWidth());
                jsonObject.put("imageHeight", getImageHeight());

                jsonObject.put("force4x6Paid", getForce4x6Paid());

                // lastSelectSize carries sizeCode, and the JSON constructor reads it back into
                // sizeCode, so the two ends stay paired.
                jsonObject.put("lastSelectSize", getSizeCode());
                jsonObject.put("photoid", getPhotoId());
                jsonObject.put("isJustForUpsell", isJustForUpsell());
                jsonObject.put("useQuantityRecord", getUseQuantityRecord());
                jsonObject.put("client_ori", clientOri);
                jsonObject.put("isFilted", isFiltered());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * The item file format. Every print size key becomes a top-level object with count, finish
         * and, when set, its edit meta, next to fixed keys for ids, upload state, timestamps, uri,
         * dimensions and flags.
         */
        public org.json.JSONObject toJsonFull() {
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            try {
                List<String> sizeKeys = getSizeKeys();
                for (String key : sizeKeys) {
                    org.json.JSONObject json = new org.json.JSONObject();
                    json.put(MDCart.COUNT_KEY, getCountForSize(key));
                    json.put("finish", getFinish(key));
                    MDImageMeta info = getExifMeta(key);
                    if (info != null) {
                        json.put("relativeZoom", info.relativeZoom);
                        json.put("rotate", info.rotate);
                        json.put("relativeOffsetX", info.relativeOffsetX);
                        json.put("relativeOffsetY", info.relativeOffsetY);
                        json.put("flipped", info.flipped);
                        json.put("flippedV", info.flippedV);
                        // The file keeps the raw filterEffect, while the order JSON only sends a
                        // grayed boolean.
                        json.put("filterEffect", info.filterEffect);
                        json.put("bdr", info.bdr);
                    }
                    jsonObject.put(key, json);
                }
                jsonObject.put("itemID", this.getItemId());
                if (!TextUtils.isEmpty(getCartIdx()))
                    jsonObject.put("CartIdx", getCartIdx());
                jsonObject.put("itemUploadCartID", uploadInfo.uploadCartId);
                jsonObject.put("itemUploadTime", uploadInfo.itemUploadTime);
                jsonObject.put("selectPhotoTime", uploadInfo.selectPhotoTime);
                jsonObject.put("timestampForUpload", String.valueOf(uploadInfo.uploadTimestamp));
                jsonObject.put("timestampForDownload", String.valueOf(uploadInfo.downloadTimestamp));
                jsonObject.put("timestampSelected", String.valueOf(uploadInfo.selectedTime));
                jsonObject.put("timestampFetched", String.valueOf(uploadInfo.fetchedTimestamp));
                jsonObject.put("uploadCompleted", String.valueOf(uploadInfo.completed));
                jsonObject.put("uploadProgress", String.valueOf(uploadInfo.progress));
                if (!TextUtils.isEmpty(uploadInfo.guid))
                    jsonObject.put("guid", uploadInfo.guid);
                jsonObject.put("photoCreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(photoCreateTime)));
                if(uploadInfo.source!=null){
                    jsonObject.put("kCartPhotoSource", uploadInfo.source.name());
                }else{
                    jsonObject.put("kCartPhotoSource", Source.Local.name());
                }
                jsonObject.put("uri", getUri());
                jsonObject.put("uriFallBack", getUriFallBack());
                jsonObject.put("preview", getPreview());

                jsonObject.put("imageWidth", getImageWidth());
                jsonObject.put("imageHeight", getImageHeight());

                jsonObject.put("force4x6Paid", getForce4x6Paid());

                jsonObject.put("lastSelectSize", getSizeCode());
                jsonObject.put("photoid", getPhotoId());
                jsonObject.put("isJustForUpsell", isJustForUpsell());
                jsonObject.put("isJustForPreview", isJustForPreview());
                jsonObject.put("useQuantityRecord", getUseQuantityRecord());
                jsonObject.put("client_ori", clientOri);
                if (fileSize != null)
                    jsonObject.put("file_size", fileSize);
                if (md5 != null)
                    jsonObject.put("md5", md5);
                jsonObject.put("isFilted", isFiltered());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Appends the item id: cart_upselling_data_ with id 9f3 names the file
         * cart_upselling_data_9f3. An empty key is returned unchanged.
         */
        private String prefixedKey(String key) {
            if (TextUtils.isEmpty(key)) return key;
            else {
                return key + itemId;
            }
        }
        public HashSet<String> getUpsellingData() {
            return upsellingData;
        }

        public HashMap<String, Boolean> getUpsellingResults() {
            return upsellingResults;
        }

        public HashMap<String, HashMap<String, Boolean>> getUpsellingFinalResults() {
            return upsellingFinalResults;
        }

        /**
         * Adds the id, copies the set to the shared DataCache key, then writes the per-item file.
         * The set is never empty after an add, so the file is written rather than deleted.
         */
        public void addUpsellingItem(String upsellingId) {
            if (upsellingData == null) {
                upsellingData = new HashSet<>();
            }
            upsellingData.add(upsellingId);
            saveUpsellingData(upsellingData);
            if (upsellingData != null && upsellingData.size() > 0) {
                FileStorage.saveSerializableObjectToFile(AppConfig.getApplication(), upsellingData, prefixedKey("cart_upselling_data_"));
            } else {
                FileStorage.deleteFile(AppConfig.getApplication(), prefixedKey("cart_upselling_data_"));
            }
        }

        /**
         * Records a choice, and when a final-result map already exists for that upsell, marks it
         * modified and copies the choice into it, before writing the results file.
         */
        private void putUpsellingResult(String upsellingId, boolean select) {
            if (upsellingResults == null) {
                upsellingResults = new HashMap<>();
            }
            upsellingResults.put(upsellingId, select);

            if (upsellingFinalResults != null) {
                HashMap<String, Boolean> result = upsellingFinalResults.get(upsellingId);
                if (result != null) {
                    result.put(MDCart.MODIFIED_KEY, true);
                    result.put(SELECTED_KEY, select);
                }
            }

            if (upsellingResults != null && upsellingResults.size() > 0) {
                FileStorage.saveSerializableObjectToFile(AppConfig.getApplication(), upsellingResults, prefixedKey("cart_upselling_result_"));
            } else {
                FileStorage.deleteFile(AppConfig.getApplication(), prefixedKey("cart_upselling_result_"));
            }
        }

        /**
         * Replaces the whole final-result map for one upsell. modified is true only if a plain
         * result was recorded first, which is why the JSON constructor puts results before final
         * results.
         */
        public void setUpsellingFinalResult(String upsellingId, boolean selectable, boolean
                select, boolean disabled) {
            if (upsellingFinalResults == null) {
                upsellingFinalResults = new HashMap<>();
            }

            HashMap<String, Boolean> result = new HashMap<>();
            result.put(DISABLED_KEY, disabled);
            result.put(MODIFIED_KEY, upsellingResults != null && upsellingResults.containsKey(upsellingId));
            result.put(SELECTABLE_KEY, selectable);
            result.put(SELECTED_KEY, select);
            upsellingFinalResults.put(upsellingId, result);

            if (upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
                FileStorage.saveSerializableObjectToFile(AppConfig.getApplication(), upsellingFinalResults, prefixedKey("cart_upselling_final_result_"));
            } else {
                FileStorage.deleteFile(AppConfig.getApplication(), prefixedKey("cart_upselling_final_result_"));
            }
        }

        /**
         * One DataCache key is shared by all items, so it holds the set of whichever item saved
         * last.
         */
        private void saveUpsellingData(HashSet<String> data) {
            DataCache.instance().putSerializable("CartItemBoxCheckState_", data);
        }

        /**
         * Each of the three files is read independently. A missing file, or a failed read or cast,
         * keeps the current collection.
         */
        private void loadUpsellingData() {

            try {
                Object storedDataObject = FileStorage.readSerializableObjectFromFile(AppConfig.getApplication(), prefixedKey("cart_upselling_data_"));
                if (storedDataObject != null) {
                    upsellingData = (HashSet<String>) storedDataObject;
                }
            } catch (Exception e) {
            }

            try {
                //upsellingResults
                Object storedDataObject = FileStorage.readSerializableObjectFromFile(AppConfig.getApplication(), prefixedKey("cart_upselling_result_"));
                if (storedDataObject != null) {
                    upsellingResults = (HashMap<String, Boolean>) storedDataObject;
                }
            } catch (Exception e) {
            }
            try {
                Object storedDataObject = FileStorage.readSerializableObjectFromFile(AppConfig.getApplication(), prefixedKey("cart_upselling_final_result_"));
                if (storedDataObject != null) {
                    upsellingFinalResults = (HashMap<String, HashMap<String, Boolean>>) storedDataObject;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Clears all three collections and their files, then writes the now-empty id set to the
         * shared cache key.
         */
        public void clearAllUpsellingData() {
            clearUpsellingData();
            clearUpsellingResults();
            clearUpsellingFinalResult();
            saveUpsellingData(upsellingData);
        }

        public void clearUpsellingData() {
            if (upsellingData != null) {
                upsellingData.clear();
            }
            FileStorage.deleteFile(AppConfig.getApplication(), prefixedKey("cart_upselling_data_"));
        }

        public void clearUpsellingFinalResult() {
            if (upsellingFinalResults != null) {
                upsellingFinalResults.clear();
            }
            FileStorage.deleteFile(AppConfig.getApplication(), prefixedKey("cart_upselling_final_result_"));
        }

        private void clearUpsellingResults() {
            if (upsellingResults != null) {
                upsellingResults.clear();
            }
            FileStorage.deleteFile(AppConfig.getApplication(), prefixedKey("cart_upselling_result_"));
        }
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order matches the Parcel constructor. Finishes, background ids, upsell edit
         * metas, overflow flags and upsell data are not parcelled; on read, upsell data comes back
         * from files.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            try {

                dest.writeString(itemId);
                dest.writeString(uri);
                dest.writeString(uriFallBack);
                dest.writeString(preview);
                dest.writeSerializable(uploadInfo);
                dest.writeString(extraSource);
                dest.writeString(sizeCode);
                dest.writeInt(source == null ? -1 : source.ordinal());

                dest.writeString(cartIdx);
                dest.writeString(photoId);
                dest.writeString(lastSelectSize);
                dest.writeString(pendingTag);

                dest.writeInt(imageWidth);
                dest.writeInt(imageHeight);

                dest.writeInt(clientOri);
                dest.writeString(fileSize);
                dest.writeString(md5);
                dest.writeInt(force4x6Paid);
                dest.writeLong(photoCreateTime);

                // Each map is written as its size followed by key and value pairs, which is the
                // shape the reader's loops expect.
                dest.writeInt(sizeCounts.size());
                for (Map.Entry<String, Integer> entry : sizeCounts.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeInt(entry.getValue());
                }

                //
                dest.writeInt(exifMetas.size());
                for (Map.Entry<String, MDImageMeta> entry : exifMetas.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeParcelable(entry.getValue(), flags);
                }

                //
                dest.writeInt(selectedCounts.size());
                for (Map.Entry<String, Integer> entry : selectedCounts.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeInt(entry.getValue());
                }

                dest.writeByte((byte) (justForUpsell ? 1 : 0));
                dest.writeByte((byte) (justForPreview ? 1 : 0));
                dest.writeInt(useQuantityRecord);
                dest.writeDouble(faceX);
                dest.writeDouble(faceY);
                dest.writeLong(addedTime);
                dest.writeInt(reserved);

                dest.writeParcelable(face, flags);
                dest.writeTypedList(faces);
                dest.writeByte((byte) (filtered ? 1 : 0));

                dest.writeByte((byte) (slazzerPhoto ? 1 : 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Starts from the no-argument defaults and overrides only keys that are present and
         * non-null. An exception stops parsing and leaves all later keys at their defaults.
         */
        public MDCartItem(org.json.JSONObject json) {
            this();
            try {
                if (!json.isNull("useQuantityRecord"))
                    useQuantityRecord = json.getInt("useQuantityRecord");
                if (!json.isNull("itemID"))
                    itemId = json.getString("itemID");
                if (!json.isNull("CartIdx"))
                    cartIdx = json.getString("CartIdx");
                if (!json.isNull("itemUploadCartID"))
                    uploadInfo.uploadCartId = json.optString("itemUploadCartID");
                if (!json.isNull("itemUploadTime"))
                    uploadInfo.itemUploadTime = json.getString("itemUploadTime");
                if (!json.isNull("selectPhotoTime"))
                    uploadInfo.selectPhotoTime = json.getString("selectPhotoTime");
                if (!json.isNull("timestampForDownload"))
                    uploadInfo.downloadTimestamp = Long.valueOf(json.getString("timestampForDownload"));
                if (!json.isNull("timestampForUpload"))
                    uploadInfo.uploadTimestamp = Long.valueOf(json.getString("timestampForUpload"));
                if (!json.isNull("timestampSelected"))
                    uploadInfo.selectedTime = Long.valueOf(json.getString("timestampSelected"));
                if (!json.isNull("timestampFetched"))
                    uploadInfo.fetchedTimestamp = Long.valueOf(json.getString("timestampFetched"));
                if (!json.isNull("uploadProgress"))
                    uploadInfo.progress = Float.valueOf(json.getString("uploadProgress"));
                if (!json.isNull("uploadCompleted")) {
                    //Make sure the single completed upload only supports in recent 14 days.
                    SimpleDateFormat uploadDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    // itemUploadTime must already be read, which the code above does. Days are
                    // counted as whole days since upload: 20 days ago gives 20 > 14, so the upload
                    // is treated as not done, while 14 days and 23 hours truncates to 14 and keeps
                    // the stored flag. A time that does not parse throws to the outer catch, so
                    // every key after it keeps its default.
                    if (uploadInfo.itemUploadTime == null) {
                        uploadInfo.completed = false;
                    } else {
                        Date uploadedDate = uploadDateFormatter.parse(uploadInfo.itemUploadTime);
                        long intervalDays = (new Date().getTime() - uploadedDate.getTime()) / (1000 * 60 * 60 * 24);
                        if (intervalDays > 14)
                            uploadInfo.completed = false;
                        else
                            uploadInfo.completed = Boolean.valueOf(json.getString("uploadCompleted"));
                    }
                }

                if (!json.isNull("guid"))
                    uploadInfo.guid = json.optString("guid");
                // The source may be stored as an ordinal or as a name. A name is matched ignoring
                // case, and an unknown name leaves uploadInfo.source as it was; the item's own
                // source then copies it.
                if (!json.isNull("kCartPhotoSource")) {
                    String fromStr = json.getString("kCartPhotoSource");
                    try {
                        uploadInfo.source = Source.values()[Integer.parseInt(fromStr)];
                    } catch (Exception ex) {
                        try {
                            for (Source source : Source.values()) {
                                if (source.name().compareToIgnoreCase(fromStr) == 0) {
                                    uploadInfo.source = source;
                                    break;
                                }
                            }
                        } catch (Exception ex1) {
                            uploadInfo.source = Source.Local;
                        }
                    }
                    source = uploadInfo.source;
                }
                if (!json.isNull("uri")) {
                    uri = json.getString("uri");
                }
                if (!json.isNull("uriFallBack")) {
                    uriFallBack = json.getString("uriFallBack");
                }
                if (!json.isNull("preview")) {
                    preview = json.getString("preview");
                }
                if (!json.isNull("photoid"))
                    photoId = json.getString("photoid");

                // Both dimensions must be present, and the size is set without writing the item
                // file.
                if (!json.isNull("imageWidth") && !json.isNull("imageHeight"))
                    setImageSize(json.getInt("imageWidth"), json.getInt("imageHeight"), false);

                if (!json.isNull("force4x6Paid"))
                    setForce4x6Paid(json.getInt("force4x6Paid"));

                if (!json.isNull("lastSelectSize"))
                    setSizeCode(json.getString("lastSelectSize"));

                if (!json.isNull("isJustForUpsell"))
                    justForUpsell = json.optBoolean("isJustForUpsell", false);

                if (!json.isNull("isJustForPreview"))
                    justForPreview = json.optBoolean("isJustForPreview", false);

                if (!json.isNull("isFilted"))
                    filtered = json.optBoolean("isFilted", false);

                // Parsed with the same pattern the writers use; a failed parse keeps the
                // construction time.
                if(!json.isNull("photoCreateTime")){
                    try{
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = formatter.parse(json.optString("photoCreateTime"));
                        if(date!=null){
                            photoCreateTime = date.getTime();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                if (!json.isNull("file_size")) {
                    fileSize = json.optString("file_size");
                }
                if (!json.isNull("md5")) {
                    md5 = json.optString("md5");
                }
                // A missing orientation becomes -1, which the order JSON leaves out.
                if (!json.isNull("client_ori")) {
                    clientOri = json.getInt("client_ori");
                } else {
                    clientOri = -1;
                }

                //Load the cached face detection result.
                WDFaceResult faceResult = FaceDetector.getInstance().getCachedResult(itemId);
                // Without a face center, faceX and faceY become -1; the face lists are copied
                // either way.
                if(faceResult!=null){
                    PointF face = faceResult.getFacesCenter();
                    List<WDFace> faceDetected = faceResult.getFaces();
                    WDFace selectedFace = faceResult.getMainFace();
                    if (face != null) {
                        setFaceX(face.x);
                        setFaceY(face.y);
                    } else {
                        setFaceX(-1);
                        setFaceY(-1);
                    }
                    setFaces(faceDetected); setFace(selectedFace);
                }

                // Stored upsell files are loaded and then cleared together with their files, so
                // the arrays and maps in this JSON fully replace what was on disk and are written
                // back through the normal setters.
                if(!TextUtils.isEmpty(itemId)){
                    loadUpsellingData();

                    clearAllUpsellingData();
                    org.json.JSONArray arrayAccept = json.optJSONArray("upsellings");
                    if (arrayAccept != null) {
                        for (int index = 0; index < arrayAccept.length(); index++) {
                            addUpsellingItem(arrayAccept.getString(index));
                        }
                    }

                    // Results are replayed before final results, so setUpsellingFinalResult can
                    // see them when it sets modified.
                    org.json.JSONObject result = json.optJSONObject("upselling_results");
                    if (result != null) {
                        Iterator<String> resultIt = result.keys();
                        while (resultIt.hasNext()) {
                            String name = resultIt.next();
                            putUpsellingResult(name, JsonSupport.optBoolean(result, name, true));
                        }
                    }

                    org.json.JSONObject resultFinal = json.optJSONObject(UPSELLING_FINAL_RESULT_KEY);
                    if (resultFinal != null) {
                        Iterator<String> resultFinalIt = resultFinal.keys();
                        while (resultFinalIt.hasNext()) {
                            String id = resultFinalIt.next();
                            org.json.JSONObject upselling = resultFinal.optJSONObject(id);
                            if (upselling != null) {
                                setUpsellingFinalResult(id,
                                        JsonSupport.optBoolean(upselling, MDCart.SELECTABLE_KEY, true),
                                        JsonSupport.optBoolean(upselling, MDCart.SELECTED_KEY, true),
                                        JsonSupport.optBoolean(upselling, MDCart.DISABLED_KEY, true));
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ids that start with JALLATOR are used unchanged. Source.Dropbox and
         * Source.DropboxListAll hash the low-res path, and all other sources hash the full path. A
         * null photo gives null.
         */
        public static String getItemIDByPhoto(Photo photo) {
            if (photo == null)
                return null;
            if (photo.id != null && photo.id.startsWith("JALLATOR")) {
                return photo.id;
            } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll)
                return HashUtils.getStringHash(photo.lowResPath);
            else
                return HashUtils.getStringHash(photo.path);
        }

        /**
         * Mixing in the current millisecond makes each call unique, so the id identifies one pick
         * rather than one photo.
         */
        public static String getItemIDByPhotoAndTime(Photo photo) {
            return HashUtils.getStringHash(getItemIDByPhoto(photo) + System.currentTimeMillis());
        }

        /**
         * Saves a print count and flags a count of 10 or more in countOverflow once per size. It
         * always resets that size's finish to MATTE, replacing an earlier GLOSSY choice, and
         * writes the file only when asked.
         */
        public void setCountAndSave(String sizeKey, int count, boolean saveItemFile) {
            if (!countOverflow.containsKey(sizeKey) && count >= 10) {
                countOverflow.put(sizeKey, true);
            }
            setCount(sizeKey, count);
            // the replaced key is not used; the finish is stored under the original key
            sizeKey.replace('x', '×');
            finishes.put(sizeKey, MATTE_FINISH);

            if (saveItemFile) {
                MDCart.getInstance().saveCartItem(MDCartItem.this);
            }
        }

        public void setCount(String size, int count) {
            sizeCounts.put(size, count);
        }

        public void setSelectedCount(String size, int count) {
            selectedCounts.put(size, count);
        }

        public void removeSelectedCount(String size) {
            selectedCounts.remove(size);
        }

        /**
         * A null or unknown key counts as 0.
         */
        public int getSelectedCount(String product) {
            if (product == null) {
                return 0;
            }
            Integer count = selectedCounts.get(product);
            if (count == null) {
                return 0;
            } else {
                return count.intValue();
            }
        }

        public List<String> getSelectedKeys() {
            String[] sizeStr = selectedCounts.keySet().toArray(new String[]{});
            ArrayList<String> sizes = new ArrayList<String>();
            //Add items
            Collections.addAll(sizes, sizeStr);

            return sizes;
        }

        /**
         * Filters the selected keys through the upsell manager's test for the category. A type
         * without a case, such as ALL, returns every selected key. A null type throws, as any
         * switch on a null enum does.
         */
        public List< String > getKeysForCategory(ProductType productType) {
            String [] sizeStr = selectedCounts.keySet().toArray( new String[]{} );
            ArrayList<String> sizes = new ArrayList<String>();

            switch (productType) {
                case FRAME:
                    for (String size : sizeStr) {
                        if (MyDealsUpsellManager.getInstance().isFrameKey(size))
                            sizes.add(size);
                    }
                    break;
                case EASEL:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isEaselKey(size))
                            sizes.add(size);
                    }
                    break;
                case CANVAS_SHIP:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isCanvasKey(size))
                            sizes.add(size);
                    }
                    break;
                case TSHIRT:
                    for (String size : sizeStr) {
                        if (MyDealsUpsellManager.getInstance().isTshirtKey(size))
                            sizes.add(size);
                    }
                    break;
                case PILLOW:
                    for (String size : sizeStr) {
                        if (MyDealsUpsellManager.getInstance().isPillowKey(size))
                            sizes.add(size);
                    }
                    break;
                case PLATE:
                    for (String size : sizeStr) {
                        if (MyDealsUpsellManager.getInstance().isPlateKey(size))
                            sizes.add(size);
                    }
                    break;
                case WALLFRAME:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isWallFrameKey(size))
                            sizes.add(size);
                    }
                    break;
                case POSTER:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isPosterKey(size))
                            sizes.add(size);
                    }
                    break;
                case TOTE:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isToteKey(size))
                            sizes.add(size);
                    }
                    break;
                case GIFTBOX:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isGiftBoxKey(size))
                            sizes.add(size);
                    }
                    break;
                case MUG:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isMugKey(size))
                            sizes.add(size);
                    }
                    break;
                case ACRYLIC:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isAcrylicKey(size))
                            sizes.add(size);
                    }
                    break;
                case ORNAMENT:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isOrnamentKey(size))
                            sizes.add(size);
                    }
                    break;
                case JOURNAL:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isJournalKey(size))
                            sizes.add(size);
                    }
                    break;
                case GROCERY:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isGroceryKey(size))
                            sizes.add(size);
                    }
                    break;
                case PUZZLE:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isPuzzleKey(size))
                            sizes.add(size);
                    }
                    break;
                case MAGNET:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isMagnetKey(size))
                            sizes.add(size);
                    }
                    break;
                case BLANKET:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isBlanketKey(size))
                            sizes.add(size);
                    }
                    break;
                case MASK:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isMaskKey(size))
                            sizes.add(size);
                    }
                    break;
                case POPSOCKET:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isPopSocketKey(size))
                            sizes.add(size);
                    }
                    break;
                case DYNAMIC:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isDynamicKey(size))
                            sizes.add(size);
                    }
                    break;
                case TILE:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isTileKey(size))
                            sizes.add(size);
                    }
                    break;
                case WOODENHEART:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isWoodenHeartKey(size))
                            sizes.add(size);
                    }
                    break;
                case PHOTOBUNDLE:
                    for(String size:sizeStr){
                        if(MyDealsUpsellManager.getInstance().isPhotoBundleKey(size))
                            sizes.add(size);
                    }
                    break;
                default:
                    sizes = (ArrayList<String>) getSelectedKeys();
                    break;
            }
            return sizes;
        }

        /**
         * Clears upsell selections only; print counts and metas stay.
         */
        public void clearCounts() {
            selectedCounts.clear();
        }

        /**
         * initEditor runs before the meta is read, and the helper's frame dimensions are stored
         * with the meta. A null helper or a null meta leaves any earlier meta for the key in
         * place.
         */
        public void setEditHelperMeta(String sizeKey, MDPhotoEditHelper editHelper) {
            if (sizeKey == null)
                return;
            if (editHelper != null) {
                editHelper.initEditor();
                MDImageMeta info = editHelper.getMeta();
                if(info!=null) {
                    info.frameDimensions = editHelper.getFrameDimensions();
                    imageMetas.put(sizeKey, info);
                }
            }
        }

        public MDImageMeta getImageMeta(String sizeKey) {
            if (sizeKey == null) {
                return null;
            }
            return imageMetas.get(sizeKey);
        }

        public void removeImageMeta(String sizeKey) {
            imageMetas.remove(sizeKey);
        }

        public void setCountWithEditHelper(String sizeKey, int count, MDPhotoEditHelper editHelper) {
            setSelectedCount(sizeKey, count);
            setEditHelperMeta(sizeKey, editHelper);
        }

        /**
         * A null meta leaves any earlier meta for the key in place.
         */
        public void setCountWithMeta(String sizeKey, int count, MDImageMeta meta) {
            setSelectedCount(sizeKey, count);
            if (meta != null) {
                imageMetas.put(sizeKey, meta);
            }
        }

        public void removeSizeData(String sizeKey) {
            removeSelectedCount(sizeKey);
            removeImageMeta(sizeKey);
        }

        /**
         * Get the meta info uses valid for print, by merging meta info.
         */
        public MDImageMeta getMergedImageMeta(String usedSize) {
            // A counted size returns its own print meta, which can be null. Otherwise the counted
            // sizes are scanned: any one without meta gives null, and if all have meta, a copy of
            // the first one met in HashMap order is returned. With no counted size at all, the
            // result is null.
            if (hasCount(usedSize))
                return getExifMeta(usedSize);
            MDImageMeta imageInfo = null;
            for (String sizeKey : getSizeKeys()) {
                if (hasCount(sizeKey)) {
                    MDImageMeta info = getExifMeta(sizeKey);
                    if (info == null)
                        return null;
                    if (imageInfo == null)
                        imageInfo = new MDImageMeta(info);
                }
            }
            return imageInfo;
        }

        public int getForce4x6Paid() {
            return force4x6Paid;
        }

        public void setForce4x6Paid(int requestPaid) {
            force4x6Paid = requestPaid;
        }

        /**
         * The product SKU, unit price and discount of an item the app hands over; -1 when not
         * known.
         */
        private String sku;
        private double price = -1;
        private double discount = -1;

        public void setSku(String sku) {
            this.sku = sku;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        /**
         * Writes the item file only when asked, so callers that change several fields can save
         * once.
         */
        public void setImageSize(int width, int height, boolean saveItemFile) {
            imageWidth = width;
            imageHeight = height;
            if (saveItemFile) {
                MDCart.getInstance().saveCartItem(MDCartItem.this);
            }
        }

        public int getImageWidth() {
            return imageWidth;
        }

        public int getImageHeight() {
            return imageHeight;
        }

        /**
         * ImageUtils decides whether the image is square, and landscape and portrait both exclude
         * square; a 1000x1000 photo is neither.
         */
        public boolean isSquare() {
            return ImageUtils.getImageShape(imageWidth, imageHeight) == ImageUtils.ImageShape.SQUARE;
        }

        public boolean isLandscape() {
            if (isSquare()) {
                return false;
            }
            return imageWidth > imageHeight;
        }

        public boolean isPortrait() {
            if (isSquare()) {
                return false;
            }
            return imageWidth < imageHeight;
        }

        public int getCountForSize(String sizeKey) {
            Integer count = sizeCounts.get(sizeKey);
            return (count == null) ? 0 : count.intValue();
        }

        /**
         * With print sizes 4x6:2 and 5x7:1 and one selected product of 1, false gives 3 and true
         * gives 4.
         */
        public int getTotalCount(boolean includeUpsellingItems) {
            int total = 0;
            List<String> sizes = getSizeKeys();
            for (String size : sizes) {
                total += getCountForSize(size);
            }
            if (includeUpsellingItems) {
                List<String> upsells = getSelectedKeys();
                for (String size : upsells) {
                    total += getSelectedCount(size);
                }
            }
            return total;
        }

        /**
         * Any finish other than MATTE, compared ignoring case, is stored as GLOSSY: matte gives
         * MATTE and satin gives GLOSSY. A null finish throws.
         */
        public void setFinish(String sizeKey, String finish) {

            if (finish.equalsIgnoreCase(MDCart.MATTE_FINISH)) {
                finishes.put(sizeKey, MDCart.MATTE_FINISH);
            } else {
                finishes.put(sizeKey, MDCart.GLOSSY_FINISH);
            }

        }

        public void setBackgroundId(String sizeKey, String bgId) {
            backgroundIds.put(sizeKey, bgId);
        }

        public String getBackgroundId(String sizeKey) {
            return backgroundIds.get(sizeKey);
        }

        /**
         * A size without a stored finish reports MATTE. forceMatte only changes the answer for
         * sizes stored as GLOSSY.
         */
        public String getFinish(String sizeKey) {
            if (finishes.containsKey(sizeKey)) {
                if (forceMatte)
                    return MDCart.MATTE_FINISH;
                else
                    return finishes.get(sizeKey);
            } else {
                return MDCart.MATTE_FINISH;
            }
        }

        public List<String> getSizeKeys() {
            String[] sizeStr = sizeCounts.keySet().toArray(new String[]{});
            ArrayList<String> sizes = new ArrayList<String>();
            //Add items
            Collections.addAll(sizes, sizeStr);

            return sizes;
        }

        /**
         * True only for a size that has a stored count above zero.
         */
        public boolean hasCount(String sizeKey) {
            return (sizeCounts != null && sizeCounts.containsKey(sizeKey) && sizeCounts.get(sizeKey) > 0);
        }

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            // A file that does not exist for the new id leaves the matching collection as it was,
            // so data from an earlier id can remain.
            this.itemId = itemId;
            // load upselling data after itemId is set.
            loadUpsellingData();
        }

        public String getItemIdAlt() {
            return this.itemId;
        }

        public UploadInfo getUploadInfo() {
            return uploadInfo;
        }

        public void setUploadInfo(UploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        /**
         * Logs and stores the meta, then writes the item file into the current cart's folder. A
         * null meta throws at the log call before anything is stored.
         */
        public void setExifMeta(String size, MDImageMeta imageInfo) {
            //Persist.
            Logger.i("Exif", imageInfo.toString());
            exifMetas.put(size, imageInfo);
            MDCart.getInstance().saveCartItem(MDCartItem.this);
        }

        public MDImageMeta getExifMeta(String size) {
            if (!exifMetas.containsKey(size)) {
                return null;
            }
            return exifMetas.get(size);
        }

        public String getUri() {
            return uri;
        }

        public String getUriFallBack() {
            return uriFallBack;
        }

        /**
         * The file is rewritten only while the current cart contains an item with this id.
         */
        public void setUriFallBack(String uriFallBack) {
            this.uriFallBack = uriFallBack;
            if (MDCart.getInstance().findItemById(this.itemId) != null)
                MDCart.getInstance().saveCartItem(MDCartItem.this);
        }

        /**
         * The presence check uses the itemId argument, not this item's id, while the file written
         * is this item's.
         */
        public void setUri(String uri, String itemId) {
            this.uri = uri;
            if (MDCart.getInstance().findItemById(itemId) != null)
                MDCart.getInstance().saveCartItem(MDCartItem.this);
        }

        public String getPreview() {
            return preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public Source getSource() {
            return source;
        }

        /**
         * The name of the source the photo was picked from, as the picker reports it.
         */
        public void setSourceName(String sourceName) {
            this.extraSource = sourceName;
        }

        /**
         * The photo's file name.
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Marks the photo as the one picked for the design on show.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Marks a photo the app put in the cart itself (the saved design preview).
         */
        public void setAutoAdded(boolean autoAdded) {
            this.autoAdded = autoAdded;
        }

        /**
         * Marks a photo that is turned to suit the product's shape (blankets).
         */
        public void setAutoRotate(boolean autoRotate) {
            this.autoRotate = autoRotate;
        }

        public boolean isAutoRotate() {
            return autoRotate;
        }

        /**
         * Marks a photo that a design uses.
         */
        public void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

        public String getCartIdx() {
            return cartIdx;
        }

        public void setCartIdx(String cartIdx) {
            this.cartIdx = cartIdx;
        }

        public String getPhotoId() {
            return photoId;
        }

        public void setPhotoId(String id, boolean saveItemFile) {
            photoId = id;
            if (saveItemFile) {
                MDCart.getInstance().saveCartItem(MDCartItem.this);
            }
        }

        public String getLastSelectSize() {
            return lastSelectSize;
        }

        public void setLastSelectSize(String lastSelectSize) {
            this.lastSelectSize = lastSelectSize;
        }

        public void setPendingTag(String tag) {
            this.pendingTag = tag;
        }

        public boolean isJustForUpsell() {
            return justForUpsell;
        }

        /**
         * Writes the item file immediately, unlike setFiltered.
         */
        public void setJustForUpsell(boolean justForUpsell) {
            this.justForUpsell = justForUpsell;
            MDCart.getInstance().saveCartItem(MDCartItem.this);
        }

        public boolean isJustForPreview() {
            return justForPreview;
        }

        public void setJustForPreview(boolean justForPreview) {
            this.justForPreview = justForPreview;
            MDCart.getInstance().saveCartItem(MDCartItem.this);
        }

        public boolean isFiltered() {
            return filtered;
        }

        public void setFiltered(boolean filtered) {
            this.filtered = filtered;
        }

        public long getPhotoCreateTime() {
            return photoCreateTime;
        }
        public String getFilePsize() {
            return fileSize;
        }
        public String getMd5(){
            return md5;
        }

        public int getUseQuantityRecord() {
            return useQuantityRecord;
        }

        public void setUseQuantityRecord(int useQuantityFlag) {
            this.useQuantityRecord = useQuantityFlag;
        }

        private int useQuantityRecord;
        public double getFaceX() { return faceX; }
        public void setFaceX(double faceX) { this.faceX = faceX; }

        public double getFaceY() { return faceY; }
        public void setFaceY(double faceY) { this.faceY = faceY; }

        /**
         * A result without a face center keeps the previous faceX and faceY, unlike the JSON
         * constructor, which sets them to -1. The face lists are replaced either way.
         */
        public void setFaceResult(WDFaceResult faceResult) {
            if (faceResult == null)
                return;
            if (faceResult.getFacesCenter() != null) {
                faceX = faceResult.getFacesCenter().x;
                faceY = faceResult.getFacesCenter().y;
            }
            face = faceResult.getMainFace();
            faces = faceResult.getFaces();
        }
        public WDFace getFace() {
            return face;
        }

        public void setFace(WDFace face) {
            this.face = face;
        }

        public List<WDFace> getFaces() {
            return faces;
        }

        public void setFaces(List<WDFace> faces) {
            this.faces = faces;
        }

        public boolean hasFace() { return face != null; }

        public boolean isSlazzerPhoto() { return slazzerPhoto; }

        /**
         * Both overloads start from an empty RectF. They differ only in taking the slot as a size
         * or as pixel width and height.
         */
        public MDPhotoEditHelper createEditHelper(String sizeCode, SizeF slotSize, SizeF photoSize, MDPhotoEditHelper.ImageDimensions frameDimensions, boolean detectFaces){
            DefaultPhotoEditHelper editHelper = new DefaultPhotoEditHelper(sizeCode, slotSize, photoSize, new RectF(0,0,0,0), frameDimensions);
            return initEditHelper(editHelper, frameDimensions, detectFaces);
        }

        public MDPhotoEditHelper createEditHelper(String sizeCode, float pixelSizeWidth, float pixelSizeHeight, SizeF photoSize, MDPhotoEditHelper.ImageDimensions frameDimensions, boolean detectFaces){
            DefaultPhotoEditHelper editHelper = new DefaultPhotoEditHelper(sizeCode, pixelSizeWidth, pixelSizeHeight, photoSize, new RectF(0,0,0,0), frameDimensions);
            return initEditHelper(editHelper, frameDimensions, detectFaces);
        }

        /**
         * A frame with non-zero width and height gets face handling: the item is attached when a
         * main face is known, then detection and init run. Without usable dimensions, only init
         * runs.
         */
        public MDPhotoEditHelper initEditHelper(MDPhotoEditHelper mdPhotoEditHelper, MDPhotoEditHelper.ImageDimensions frameDimensions, boolean detectFaces) {
            boolean hasImageDimensions = frameDimensions != null
                    && frameDimensions.getWidth() != 0.0f
                    && frameDimensions.getHeight() != 0.0f;
            if (hasImageDimensions) {
                if (hasFace())
                    mdPhotoEditHelper.attachItem(this);
                mdPhotoEditHelper.detectFaces();
                mdPhotoEditHelper.initEditor();
            } else {
                Logger.e("MDCart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
                mdPhotoEditHelper.initEditor();
            }
            return mdPhotoEditHelper;
        }
    }

    /**
     * Upload state of one item. It is serialised whole into the parcel, and the bitmap cache is
     * transient, so it is never carried.
     */
    public static class UploadInfo implements Serializable {
        /**
         * A fixed id means the Java serialisation runtime checks this value instead of computing
         * one from the class shape.
         */
        private static final long serialVersionUID = 4590611596963273762L;

        /**
         * The item file stores progress as a string, and the JSON constructor reads it back with
         * Float.valueOf.
         */
        public float progress = 0.f;
        public boolean completed = false;
        public int attempts = 0;
        public boolean flagged = false;
        public String itemUploadTime;
        public Source source;
        private transient SoftReference<Bitmap> bitmapRef = null;

        public long selectedTime;

        public long uploadTimestamp;
        public long downloadTimestamp;

        public long fetchedTimestamp;
        public String selectPhotoTime;
        public String uploadCartId;
        public String guid;
        /** The product type the photo was picked for, by name. */
        public String productType;

        /**
         * The three timestamps share one reading of the clock, and selectPhotoTime is that value
         * as a string.
         */
        public UploadInfo() {
            this.uploadTimestamp = this.selectedTime = this.downloadTimestamp = System.currentTimeMillis();
            this.fetchedTimestamp = 0;
            this.selectPhotoTime = String.valueOf(this.selectedTime);
            this.uploadCartId = "";
            this.guid = "";
        }

        /**
         * Clears progress, completion and the upload's identity, but keeps the timestamps and
         * source.
         */
        public void resetUploadInfo() {
            this.progress = 0.f;
            this.completed = false;
            this.attempts = 0;
            this.flagged = false;
            this.itemUploadTime = null;
            this.uploadCartId = "";
            this.guid = "";
        }

        /**
         * An upload is reset when it belongs to another cart and the item carries no referral key
         * recorded here, or when the item carries a key this cart did not record. Example:
         * uploaded under cart A while cart B is current, with cartIdx R0 recorded here, so the
         * upload is kept. It then counts as valid only when completed and given an upload time.
         */
        public boolean isUploadValid(MDCartItem cartItem) {
            if (!TextUtils.isEmpty(this.uploadCartId) && !this.uploadCartId.equalsIgnoreCase(MDCart.getInstance().getCartGuid())
                    && (TextUtils.isEmpty(cartItem.getCartIdx()) || !MDCart.getInstance().hasReferredCart(cartItem.getCartIdx()))) {
                resetUploadInfo();
            }
            if (!TextUtils.isEmpty(cartItem.getCartIdx()) && !MDCart.getInstance().hasReferredCart(cartItem.getCartIdx())) {
                resetUploadInfo();
            }
            return completed && !TextUtils.isEmpty(itemUploadTime);
        }

        /**
         * A null source becomes Local.
         */
        public void setSource(Source source) {
            if (source == null) {
                this.source = Source.Local;
            } else {
                this.source = source;
            }
        }

        /**
         * Returns null once the soft reference has been cleared under memory pressure, even if a
         * bitmap was set.
         */
        public Bitmap getBitmap() {
            return bitmapRef == null ? null : bitmapRef.get();
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmapRef = new SoftReference<Bitmap>(bitmap);
        }
    }
}
