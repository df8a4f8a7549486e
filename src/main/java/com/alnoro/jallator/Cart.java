/*
 * Keeps the order being built, as CartItem objects that hold per-size print counts, finishes, crop
 * edits and upsell counts, together with promo codes, shipping choice, address-validation results
 * and upsell selections. CartRegistry lazily builds one Cart per CartType, and getInstance returns
 * the one for the current type. Most cart-level state is mirrored into PreferenceStore keys or
 * serialized files so that loadCart can rebuild it. Each item is written as a JSON cache file in a
 * directory named after the current cart id. exportCartFor gathers everything into a gzipped JSON
 * submission file, and splitOrder, copyOrder and restoreReorder move the items onto a fresh cart
 * id while recording the earlier id as a reference.
 */
package com.alnoro.jallator;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.utilities.networking.UserPreferences;
import com.alnoro.jallator.workflow.pages.edit.EditSize;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.edit.SlotEditHelper;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.database.FileStorage;
import com.alnoro.wrenda.commonlibrary.database.JsonFileUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampOrderInfo;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the cart id, items, four promo codes, subtotal, discount total, three flags, shipping
 * address and reorder id cross a Parcel. A parcelled copy keeps field defaults for everything
 * else, including the upsell maps, address validation, shipping method and the app reference.
 * Apart from the cart GUID key, which is prefixed with the CartType name, the PreferenceStore keys
 * used here are plain strings, so every cart type reads and writes the same promo, shipping and
 * address entries.
 */
public class Cart implements Parcelable {

    /**
     * Filled by the first call to getSupportedSizes and held for the rest of the process. The
     * shown code never clears it, so a later change to the controller's list is not seen here.
     */
    public static List<String> supportedSizes = null;

    public static String CART_ITEMS_DIR = "/CartItems/";

    /**
     * Key inside each upsellingFinalResults entry: setUpsellingResult sets it to true, and
     * putUpsellingFinal sets it to whether a result was already recorded for that id.
     */
    public static String MODIFIED_KEY = "modified";
    /**
     * Shipping method values. SHIP_STANDARD is the default for a new cart and the fallback when no
     * method is saved, and splitOrder forces it for US locales.
     */
    public static String SHIP_STANDARD = "stdship";
    public static String SHIP_EXPRESS = "expship";
    /**
     * PreferenceStore key holding the string set of selected upselling ids. It is written by
     * saveUpsellings and read by loadUpsellingSet.
     */
    public static String PHOTO_BOX_CHECK_STATE_KEY = "photoBoxCheckState";
    public static String COUNT_KEY = "count";
    public static String COUNT_ALT_KEY = "count";
    public static String MCOUNT_KEY = "mcount";

    /**
     * Only these two finish values are stored. setFinish maps anything that is not matte
     * (case-insensitively) to glossy.
     */
    public static String FINISH_MATTE = "MATTE";
    public static String FINISH_GLOSSY = "GLOSSY";
    public static String SQUARE_PROMPT_KEY = "square_photo_has_prompt";
    public static String SQUARE_UPGRADE_KEY = "squre_need_upgrade";

    /**
     * When true, getFinish reports matte for every size that already has a finish entry and writes
     * matte for glossy sizes that have none. createNewCart resets it to false.
     */
    public static boolean forceMatte = false;

    /**
     * Holds the same string as the literal preference key that addRefCartId, loadRefCartIds and
     * clearRefCartIds use.
     */
    public static String REF_CART_IDS_KEY = "refCartIDs";
    /**
     * Export key for an item's cartIdx. The cache format writes the same value under "CartIdx"
     * instead.
     */
    public static String CART_IDX_KEY = "cartIdx";

    public static String FORCE_FILL_KEY = "force_fp_photo_fill";
    public static String FACE_DETECTION_KEY = "fp_facedetection_on";

    /**
     * Boolean preference set by copyOrder and restoreReorder through markCopyOrderStored, and
     * removed by clearCopyOrderStored.
     */
    public static String COPY_ORDER_STORED_KEY = "CopyOrder_stored";

    public static String ID_KEY = "id";
    public static String FIRST_NAME_KEY = "firstName";
    public static String LAST_NAME_KEY = "lastName";
    public static String INMATE_KEY = "inmate";
    public static String IS_PRISON_KEY = "is_prison";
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

    public static String SSS_PROMO_CODE_KEY = "sssPromoCode";

    public static String UTM_CAMPAIGN_KEY = "utm_campaign";
    public static String UTM_KEY = "utm";

    /**
     * Keys that restoreReorder reads and that exportCartFor writes for the upselling final-result
     * maps. Each missing flag defaults to true on restore.
     */
    public static String UPSELLING_FINAL_RESULT_KEY = "upselling_final_result";
    public static String SELECTABLE_KEY = "selectable";
    public static String SELECTED_KEY = "selected";
    public static String DISABLED_KEY = "disabled";

    /**
     * Read once when the class is initialised, then refreshed by resetCart and resetForUpsell.
     */
    public static boolean rememberSwitchValue = AccountManager.getRememberSwitchValue();

    public static String CART_VERSION = "4.0";

    /**
     * Ids of upsellings that were offered. The set is mirrored both to the preference string set
     * and to the "cart_upselling_data" file, and exportCartFor sends it as "upsellings".
     */
    private HashSet<String> upsellings = new HashSet<String>();
    /**
     * Upselling id to the user's selected state, saved to "cart_upselling_result" on every change.
     */
    private HashMap<String, Boolean> upsellingResults = new HashMap<String, Boolean>();
    /**
     * Upselling id to a map of disabled, modified, selectable and selected flags, saved to
     * "cart_upselling_final_result" by putUpsellingFinal.
     */
    private HashMap<String, HashMap<String, Boolean>> upsellingFinalResults = new HashMap<String, HashMap<String, Boolean>>();

    /**
     * Uppercase random UUID from createNewCart or the saved GUID. Besides identifying the cart, it
     * names the directory that holds item cache files, so changing it moves where new caches are
     * written.
     */
    private String cartId;
    /**
     * The constructor replaces this with NetworkRequests.getVersionName(). Only a parcelled copy
     * keeps "1.0".
     */
    private String clientVersion = "1.0";
    /**
     * Vector so single add and remove calls are synchronized. Readers go through getItems, which
     * returns a snapshot.
     */
    private Vector<CartItem> items;
    /**
     * Four promo code sources. getActivePromoCode prefers promoCode, then deepLinkPromoCode, then
     * notificationPromoCode, then overlayPromoCode. Each setter persists its code under its own
     * preference key and removes the key when given an empty code.
     */
    private String promoCode;
    private String overlayPromoCode;
    private String deepLinkPromoCode;
    private String notificationPromoCode;
    private String sssPromoCode;
    /**
     * Compared against System.currentTimeMillis() / 1000 in exportCartFor, so it is in seconds. 0
     * means no expiry was stored.
     */
    private long sssPromoExpireTime = 0L;
    /**
     * When true, exportCartFor leaves the sss code out even if it is valid. Clearing the code
     * through setSssPromo also clears this flag.
     */
    private boolean sssPromoDisabled = false;
    private String shippingMethod = SHIP_STANDARD;
    /**
     * -1 means no countdown. It is loaded from and cleared in preferences.
     */
    private long countdownEndTime = -1L;

    /**
     * Each addAppsFlyerData call appends to this array but overwrites the single preference value,
     * so after a reload the array holds only the last saved object.
     */
    public JSONArray appsFlyerData = new JSONArray();


    private ShippingAddress shippingAddress;

    /**
     * Restored by loadScreenIndex from the saved target name. INDEX_INVALID means none is set.
     */
    NavigationTracker.NavigationTarget screenIndex = NavigationTracker.NavigationTarget.INDEX_INVALID;


    /**
     * Context used to resolve cache paths. Only the main constructor sets it.
     */
    private PurpleRainApp app;

    /**
     * Handled like appsFlyerData: appended in memory, with only the last object kept in
     * preferences.
     */
    JSONArray branchData = new JSONArray();

    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel parcel) {
            return new Cart(parcel);
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    /**
     * One photo in the cart. It records how many prints to make for each size, the finish and crop
     * edit for each size, separate upsell counts and edits, upload sync state, face data and
     * retro-caption settings. It round-trips through toJson and the JSON constructor for the cache
     * file, and through writeToParcel and the Parcel constructor.
     */
    public static class CartItem implements Parcelable {

        /**
         * Tolerance for isNearSquare. Width-to-height ratios from 0.9 to 1.1 count as square.
         */
        private static float SCALE_EPSILON = 0.1f;

        /**
         * Names the cache file ("<itemId>.psl") and is the key used by findItemById and the face
         * detector cache.
         */
        private String itemId;
        private String uri;
        private String uriFallback;
        /**
         * addPrintPhotoItem and addJallaTorPhotoItem store their timestamp argument here.
         */
        private String preview;
        /**
         * Stays null for items made with the no-argument constructor until a caller assigns it.
         * The JSON constructor and the add methods always set it.
         */
        private ItemSyncInfo syncInfo;

        private String extraInfo;

        /**
         * Records which size was chosen last. The value is saved in the cache JSON and in the
         * parcel.
         */
        public String getLastSelectSize() {
            return lastSelectSize;
        }

        public void setLastSelectSize(String lastSelectSize) {
            this.lastSelectSize = lastSelectSize;
        }

        private String lastSelectSize;

        /**
         * addPrintPhotoItem stores Source.DropboxListAll as Source.Dropbox here and in syncInfo.
         */
        private Source source;
        /**
         * Key into the cart's refCartIds that names the earlier cart the item came from.
         * splitOrder and copyOrder set it, and validateSync uses it to decide whether old upload
         * state still counts.
         */
        private String cartIdx = "";
        private String photoId;
        private String itemPath;
        private String extraTag;
        /**
         * Pixel size of the source photo. isNearSquare and isWide read it, and prepareEditHelper
         * takes its own image size from ImageInfo instead.
         */
        private int width, height;
        /**
         * Orientation tag from the photo, where -1 means unknown. exportCartFor leaves out
         * negative values and rewrites 0 as 1.
         */
        private int clientOri = -1;
        /**
         * Both are copied from the photo as strings. null leaves the matching key out of the
         * export.
         */
        private String fileSize;
        private String md5;
        /**
         * Marks items that exist only to carry upsells. getActiveItems skips them, and
         * removeSelectedItems and copyOrder remove them.
         */
        private boolean justForUpsell = false;
        /**
         * 1 when the item uses one unit of the account's free quota, 0 otherwise.
         * getRemainingFreeCount adds these values across all items.
         */
        private int useQuantityRecord;
        private int force4x6Paid;

        public long getPhotoCreateTime() {
            return photoCreateTime;
        }

        /**
         * Milliseconds since the epoch. The cache and export store it as "yyyy-MM-dd HH:mm:ss", so
         * a reload keeps only whole seconds.
         */
        private long photoCreateTime;

        /**
         * Size name to print count. A key whose count is 0 still counts as a size in getSizes and
         * toJson.
         */
        private HashMap<String, Integer> counts = new HashMap<String, Integer>();
        /**
         * Size name to FINISH_MATTE or FINISH_GLOSSY. getFinish fills in missing entries as it
         * reads them.
         */
        private HashMap<String, String> finishes = new HashMap<String, String>();
        /**
         * Crop, rotation, filter and border for each print size or wall slot, kept apart from
         * upsellEditMetas.
         */
        private HashMap<String, PhotoEditHelper.ImageMeta> editMetas = new HashMap<String, PhotoEditHelper.ImageMeta>();
        /**
         * Sizes whose count first reached the auto-size threshold in setSizeCountAndAdd. It is not
         * parcelled or cached.
         */
        private HashMap<String, Boolean> autoSized = new HashMap<String, Boolean>();
        /**
         * Upsell product code to count, with its own edits in upsellEditMetas. getTotalCount adds
         * these only when asked.
         */
        private HashMap<String, Integer> upsellCounts = new HashMap<String, Integer>();
        private HashMap<String, PhotoEditHelper.ImageMeta> upsellEditMetas = new HashMap<String, PhotoEditHelper.ImageMeta>();

        /**
         * Centre of the detected faces as a ratio of the image. Both values are -1 when no face
         * was found.
         */
        private double faceX = -1;
        private double faceY = -1;
        /**
         * The no-argument constructor overwrites this initial value with 0. addPrintPhotoItem
         * later sets it from the photo's modification time.
         */
        private long modifiedTime = System.currentTimeMillis();
        private int version = 0;

        private WDFace face;
        private List<WDFace> faces;
        /**
         * Items marked filtered are left out of every export. The cache stores the flag as
         * "isFilted".
         */
        private boolean filtered = false;

        private String location;
        private String retroDate;
        private boolean showLocation = true;
        private boolean showDate = true;
        private double latitude;
        private double longitude;
        private String font;
        private String fontTitle;
        private String borderColor;
        private String borderName;
        private boolean retroApplyAll = false;

        /**
         * Gives every string field an empty or null default and takes the creation time as
         * photoCreateTime. syncInfo, counts and edits start empty, and the fields declared without
         * a value keep their Java defaults.
         */
        public CartItem() {
            useQuantityRecord = 0;

            this.itemId = "";
            this.uri = "";
            this.uriFallback = "";
            this.preview = "";
            this.source = Source.Local;
            this.cartIdx = "";

            this.photoId = "";
            this.itemPath = "";
            this.extraTag = "";
            this.width = 0;
            this.height = 0;

            this.fileSize = null;
            this.md5 = null;
            this.force4x6Paid = 0;
            this.photoCreateTime = System.currentTimeMillis();
            this.modifiedTime = 0;

            this.face = null;
            this.faces = null;

            this.location = null;
            this.showLocation = true;
            this.showDate = true;
            this.latitude = 0;
            this.longitude = 0;

            this.font = null;
            this.fontTitle = null;
            this.borderColor = null;
            this.borderName = null;

            this.retroApplyAll = false;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so both methods must change
         * together. finishes, autoSized and upsellEditMetas are not in the parcel, so a copy
         * recomputes finishes through getFinish. An exception stops reading, leaves the remaining
         * fields at their defaults, and is only printed.
         */
        private CartItem(Parcel parcel) {
            try {
                this.itemId = parcel.readString();
                this.uri = parcel.readString();
                this.uriFallback = parcel.readString();
                this.preview = parcel.readString();
                this.syncInfo = (ItemSyncInfo) parcel.readSerializable();
                this.extraInfo = parcel.readString();
                this.lastSelectSize = parcel.readString();
                int source = parcel.readInt();
                // Source is stored as its ordinal, with -1 meaning null, so reordering the Source
                // enum changes which value a parcel decodes to.
                this.source = (source == -1) ? null : Source.values()[source];
                this.cartIdx = parcel.readString();

                this.photoId = parcel.readString();
                this.itemPath = parcel.readString();
                this.extraTag = parcel.readString();
                this.width = parcel.readInt();
                this.height = parcel.readInt();
                this.clientOri = parcel.readInt();

                this.fileSize = parcel.readString();
                this.md5 = parcel.readString();
                this.force4x6Paid = parcel.readInt();
                this.photoCreateTime = parcel.readLong();

                // Each map is stored as its entry count followed by key and value pairs, matching
                // the loops in writeToParcel.
                int countSize = parcel.readInt();
                for (int i = 0; i < countSize; i++) {
                    String key = parcel.readString();
                    int value = parcel.readInt();
                    this.setSizeCount(key, value);
                }

                countSize = parcel.readInt();
                for (int i = 0; i < countSize; i++) {
                    String key = parcel.readString();
                    PhotoEditHelper.ImageMeta value = new PhotoEditHelper.ImageMeta();
                    value = parcel.readParcelable(PhotoEditHelper.ImageMeta.class.getClassLoader());
                    this.editMetas.put(key, value);
                }

                countSize = parcel.readInt();
                for (int i = 0; i < countSize; i++) {
                    String key = parcel.readString();
                    int value = parcel.readInt();
                    this.setUpsellCount(key, value);
                }

                this.justForUpsell = parcel.readByte() != 0;
                this.useQuantityRecord = parcel.readInt();
                this.faceX = parcel.readDouble();
                this.faceY = parcel.readDouble();
                this.modifiedTime = parcel.readLong();
                this.version = parcel.readInt();

                this.face = parcel.readParcelable(WDFace.class.getClassLoader());
                // The list is always created, so after unparcelling faces is never null even if
                // the writer had null.
                this.faces = new ArrayList<WDFace>();
                parcel.readTypedList(this.faces, WDFace.CREATOR);

                this.filtered = parcel.readByte() != 0;

                this.location = parcel.readString();
                this.retroDate = parcel.readString();
                this.showLocation = parcel.readByte() != 0;
                this.showDate = parcel.readByte() != 0;
                this.latitude = parcel.readDouble();
                this.longitude = parcel.readDouble();

                this.font = parcel.readString();
                this.fontTitle = parcel.readString();
                this.borderColor = parcel.readString();
                this.borderName = parcel.readString();

                this.retroApplyAll = parcel.readByte() != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebuilds an item from the cache JSON that toJson writes. Size objects are read only for
         * names in the supported-size list, so counts for any other size are dropped. Everything
         * sits inside one try, so the first malformed value ends parsing and leaves the remaining
         * fields at their constructor defaults.
         */
        public CartItem(JSONObject json) {
            this();

            try {
                List<String> mSupportedSizes = getSupportedSizes();
                // A fresh ItemSyncInfo stamps all three timestamps with the current time until the
                // JSON supplies them.
                this.syncInfo = new ItemSyncInfo();

                for (String sizeName : mSupportedSizes) {
                    if (!json.isNull(sizeName)) {
                        JSONObject sizeObject = json.getJSONObject(sizeName);
                        if (sizeObject == null)
                            continue;
                        // parseSize sets the count, the finish and, when relativeZoom is present,
                        // the edit meta for this size without writing the cache.
                        if (!Cart.parseSize(this, sizeName, sizeObject)) {
                            ErrorReporter.error("Failed to parse size " + sizeName + "to json.");
                        }
                    }
                }

                if (!json.isNull("useQuantityRecord")) {
                    this.useQuantityRecord = json.getInt("useQuantityRecord");
                }

                if (!json.isNull("itemID")) {
                    this.itemId = json.getString("itemID");
                }

                if (!json.isNull("CartIdx")) {
                    this.cartIdx = json.getString("CartIdx");
                }

                if (!json.isNull("itemUploadCartID")) {
                    this.syncInfo.uploadCartId = json.optString("itemUploadCartID");
                }

                if (!json.isNull("itemUploadTime")) {
                    this.syncInfo.uploadTime = json.getString("itemUploadTime");
                }

                if (!json.isNull("selectPhotoTime")) {
                    this.syncInfo.selectPhotoTime = json.getString("selectPhotoTime");
                }

                if (!json.isNull("timestampForDownload")) {
                    // toJson stores the timestamps as strings, so Long.valueOf parses them. A
                    // non-numeric value throws and ends parsing through the outer catch.
                    this.syncInfo.timestampForDownload = Long.valueOf(json.getString("timestampForDownload"));
                }

                if (!json.isNull("timestampForUpload")) {
                    this.syncInfo.timestampForUpload = Long.valueOf(json.getString("timestampForUpload"));
                }

                if (!json.isNull("timestampSelected")) {
                    this.syncInfo.timestampSelected = Long.valueOf(json.getString("timestampSelected"));
                }

                if (!json.isNull("timestampFetched")) {
                    this.syncInfo.timestampFetched = Long.valueOf(json.getString("timestampFetched"));
                }

                if (!json.isNull("uploadProgress")) {
                    this.syncInfo.uploadProgress = Float.valueOf(json.getString("uploadProgress"));
                }

                // uploadCompleted is taken from the JSON only when an upload time exists and is
                // recent enough. A missing upload time forces false.
                if (!json.isNull("uploadCompleted")) {
                    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    if (this.syncInfo.uploadTime == null) {
                        this.syncInfo.uploadCompleted = false;
                    } else {
                        Date uploadTime = mSimpleDateFormat.parse(this.syncInfo.uploadTime);
                        // Whole days since the upload, using integer division by the milliseconds
                        // in a day. An upload 14 days and 23 hours ago gives 14 and keeps the
                        // stored flag, while 15 days ago gives 15 and resets it.
                        long differenceInDays = (new Date().getTime() - uploadTime.getTime()) / 86400000L;
                        // uploads older than 14 days are treated as not uploaded
                        if (differenceInDays > 14) {
                            this.syncInfo.uploadCompleted = false;
                        } else {
                            this.syncInfo.uploadCompleted = Boolean.valueOf(json.getString("uploadCompleted"));
                        }
                    }
                }

                if (!json.isNull("guid")) {
                    this.syncInfo.guid = json.optString("guid");
                }

                // The source is accepted as a numeric ordinal first, then as a case-insensitive
                // enum name, which is the form toJson writes. A name that matches nothing leaves
                // syncInfo.source null, and the item's source is copied from it either way.
                if (!json.isNull("kCartPhotoSource")) {
                    String mPhotoSource = json.getString("kCartPhotoSource");
                    try {
                        this.syncInfo.source = Source.values()[Integer.parseInt(mPhotoSource)];
                    } catch (Exception err) {
                        try {
                            for (Source src : Source.values()) {
                                if (src.name().compareToIgnoreCase(mPhotoSource) == 0) {
                                    this.syncInfo.source = src;
                                    break;
                                }
                            }
                        } catch (Exception exception) {
                            this.syncInfo.source = Source.Local;
                        }
                    }
                    this.source = this.syncInfo.source;
                }
                if (!json.isNull("uri")) {
                    this.uri = json.getString("uri");
                }
                if (!json.isNull("uriFallBack")) {
                    this.uriFallback = json.getString("uriFallBack");
                }
                if (!json.isNull("preview")) {
                    this.preview = json.getString("preview");
                }
                if (!json.isNull("photoid")) {
                    this.photoId = json.getString("photoid");
                }

                if (!json.isNull("imageWidth") && !json.isNull("imageHeight")) {
                    // Passing false skips saveItemCache while the item is still being loaded.
                    this.setImageSize(json.getInt("imageWidth"), json.getInt("imageHeight"), false);
                }

                if (!json.isNull("force4x6Paid")) {
                    this.setForce4x6Paid(json.getInt("force4x6Paid"));
                }

                if (!json.isNull("lastSelectSize")) {
                    this.setLastSelectSize(json.getString("lastSelectSize"));
                }

                if (!json.isNull("isJustForUpsell")) {
                    this.justForUpsell = json.optBoolean("isJustForUpsell", false);
                }

                if (!json.isNull("isFilted")) {
                    this.filtered = json.optBoolean("isFilted", false);
                }

                if (!json.isNull("photoCreateTime")) {
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                        Date date = formatter.parse(json.optString("photoCreateTime"));
                        if (date != null) {
                            this.photoCreateTime = date.getTime();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!json.isNull("file_size")) {
                    this.fileSize = json.optString("file_size");
                }

                if (!json.isNull("md5")) {
                    this.md5 = json.optString("md5");
                }

                // A missing orientation maps to -1, which the export treats as unknown.
                if (!json.isNull("client_ori")) {
                    this.clientOri = json.getInt("client_ori");
                } else {
                    this.clientOri = -1;
                }

                // Face data is not part of the JSON. It comes from the face detector's cache for
                // this itemId, and when that cache has no entry the item keeps no face and faceX
                // and faceY stay at -1.
                WDFaceResult faceInfo = FaceDetector.getInstance().getCachedResult(this.itemId);
                if (faceInfo != null) {
                    PointF faceRatio = faceInfo.getFacesCenter();
                    List<WDFace> faces = faceInfo.getFaces();
                    WDFace face = faceInfo.getMainFace();
                    if (faceRatio != null) {
                        this.setFaceX(faceRatio.x);
                        this.setFaceY(faceRatio.y);
                    } else {
                        this.setFaceX(-1);
                        this.setFaceY(-1);
                    }
                    this.setFaces(faces);
                    this.setFace(face);
                }

                if (!json.isNull("location")) {
                    this.location = json.optString("location");
                }

                if (!json.isNull("retro_date")) {
                    this.retroDate = json.optString("retro_date");
                }

                if (!json.isNull("show_location")) {
                    this.showLocation = json.optBoolean("show_location");
                }

                if (!json.isNull("show_date")) {
                    this.showDate = json.optBoolean("show_date");
                }

                if (!json.isNull("latitude")) {
                    this.latitude = json.optDouble("latitude", 0);
                }

                if (!json.isNull("longitude")) {
                    this.longitude = json.optDouble("longitude", 0);
                }

                if (!json.isNull("font")) {
                    this.font = json.optString("font");
                }

                if (!json.isNull("fontName")) {
                    this.fontTitle = json.optString("fontName");
                }

                if (!json.isNull("border_color")) {
                    this.borderColor = json.optString("border_color");
                }

                if (!json.isNull("border_name")) {
                    this.borderName = json.optString("border_name");
                }

                if (!json.isNull("retroApplyAll")) {
                    this.retroApplyAll = json.optBoolean("retroApplyAll");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Produces the cache form that the JSON constructor reads. Every size key in counts is
         * written, including zero counts. Finish is left out for easel sizes, and calling
         * getFinish here can add default entries to finishes. A failure part-way through returns
         * the partly filled object.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                List<String> sizes = getSizes();

                for (String sizeName : sizes) {
                    JSONObject sizeObject = new JSONObject();
                    sizeObject.put("count", this.getCount(sizeName));

                    if (!ProductController.isEaselType(sizeName)) {
                        sizeObject.put("finish", this.getFinish(sizeName));
                    }
                    // Edit fields are written only when this size has an edit meta. On reload,
                    // parseSize rebuilds the meta only if relativeZoom is present.
                    PhotoEditHelper.ImageMeta em = this.getEditMeta(sizeName);
                    if (em != null) {
                        sizeObject.put("relativeZoom", em.relativeZoom);
                        sizeObject.put("rotate", em.rotate);
                        sizeObject.put("relativeOffsetX", em.relativeOffsetX);
                        sizeObject.put("relativeOffsetY", em.relativeOffsetY);
                        sizeObject.put("flipped", em.flipped);
                        sizeObject.put("filterEffect", em.filterEffect);
                        sizeObject.put("bdr", em.border);
                    }
                    json.put(sizeName, sizeObject);
                }

                json.put("itemID", this.getItemId());

                // Written only when set, because the JSON constructor treats a missing key as no
                // reference cart.
                if (!TextUtils.isEmpty(this.getCartIdx()))
                    json.put("CartIdx", this.getCartIdx());

                json.put("itemUploadCartID", this.syncInfo.uploadCartId);
                json.put("itemUploadTime", this.syncInfo.uploadTime);
                if (!TextUtils.isEmpty(this.syncInfo.guid)) {
                    json.put("guid", this.syncInfo.guid);
                }
                json.put("selectPhotoTime", this.syncInfo.selectPhotoTime);

                // Timestamps and the completion flag are written as strings to match the
                // Long.valueOf and Boolean.valueOf parsing on load.
                json.put("timestampForUpload", String.valueOf(this.syncInfo.timestampForUpload));
                json.put("timestampForDownload", String.valueOf(this.syncInfo.timestampForDownload));
                json.put("timestampSelected", String.valueOf(this.syncInfo.timestampSelected));
                json.put("timestampFetched", String.valueOf(this.syncInfo.timestampFetched));
                json.put("uploadCompleted", String.valueOf(this.syncInfo.uploadCompleted));

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                // Formatted in the default locale to second precision. For example, a time of
                // 10:15:30.750 is read back as 10:15:30.000.
                json.put("photoCreateTime", formatter.format(new Date(this.photoCreateTime)));

                // The enum name is written, and a null source is saved as Local, so a reload never
                // yields a null source from this key.
                if (this.syncInfo.source != null) {
                    json.put("kCartPhotoSource", this.syncInfo.source.name());
                } else {
                    json.put("kCartPhotoSource", Source.Local.name());
                }

                json.put("uri", this.getUri());
                json.put("uriFallBack", this.getUriFallback());
                json.put("preview", this.getPreview());
                json.put("imageWidth", this.getWidth());
                json.put("imageHeight", this.getHeight());
                json.put("force4x6Paid", this.getForce4x6Paid());
                json.put("lastSelectSize", this.getLastSelectSize());
                json.put("photoid", this.getPhotoId());
                json.put("isJustForUpsell", this.isJustForUpsell());
                json.put("useQuantityRecord", this.getUseQuantity());
                json.put("client_ori", this.clientOri);
                json.put("isFilted", this.isFiltered());
                json.put("location", this.getLocation());
                json.put("retro_date", this.getRetroDate());
                json.put("show_location", this.isShowLocation());
                json.put("show_date", this.isShowDate());
                json.put("latitude", this.getLatitude());
                json.put("longitude", this.getLongitude());

                json.put("font", this.getFont());
                json.put("fontName", this.getFontTitle());
                json.put("border_color", this.getBorderColor());
                json.put("border_name", this.getBorderName());

                json.put("retroApplyAll", this.isRetroApplyAll());


            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * Forgets which sizes crossed the auto-size threshold, so the next setSizeCountAndAdd may
         * mark them again.
         */
        public void clearAutoSized() {
            this.autoSized.clear();
        }

        public boolean isAutoSized(String sizeName) {
            if (!autoSized.containsKey(sizeName))
                return false;
            return this.autoSized.get(sizeName).booleanValue();
        }

        /**
         * Sets the count for a size and resets its finish from the glossy size list. The size is
         * marked auto-sized the first time the count reaches 10, or 40 for wallet sizes. For
         * example, a count of 12 marks a regular size but not a wallet size. The mark is never
         * removed here. With saveItem true the item's cache file is rewritten.
         */
        public void setSizeCountAndAdd(String sizeName, int count, boolean saveItem) {
            int nSize = 10;
            if (ProductController.isWalletType(sizeName)) {
                nSize = 40;
            }
            if (!this.autoSized.containsKey(sizeName) && count >= nSize) {
                this.autoSized.put(sizeName, true);
            }
            this.setSizeCount(sizeName, count);

            sizeName.replace('x', (char) 0x00D7);
            // The finish is reset on every call, so an earlier setFinish for this size is
            // overwritten.
            List<String> array = ProductController.sharedController().getGlossySizes();
            if (array.contains(sizeName)) {
                this.finishes.put(sizeName, Cart.FINISH_GLOSSY);
            } else {
                this.finishes.put(sizeName, Cart.FINISH_MATTE);
            }
            if (saveItem) {
                Cart.getInstance().saveItemCache(this);
            }
        }

        /**
         * Only stores the count. It does not touch autoSized or the finish and does not write the
         * cache.
         */
        public void setSizeCount(String sizeName, int count) {
            this.counts.put(sizeName, count);
        }

        public void setUpsellCount(String sizeName, int count) {
            this.upsellCounts.put(sizeName, count);
        }

        public void removeUpsellCount(String sizeName) {
            this.upsellCounts.remove(sizeName);
        }

        /**
         * Returns 0 for a null name and for any code without an entry.
         */
        public int getUpsellCount(String sizeName) {
            if (sizeName == null) {
                return 0;
            }
            Integer count = this.upsellCounts.get(sizeName);
            if (count == null) {
                return 0;
            } else {
                return count.intValue();
            }
        }

        /**
         * Snapshot of the upsell codes in HashMap order, not the order they were added. Changing
         * the returned list does not change the item.
         */
        public List<String> getUpsellSizes() {
            Object[] keys = this.upsellCounts.keySet().toArray(new String[0]);
            List<String> sizes = new ArrayList<String>();
            Collections.addAll(sizes, (String[]) keys);
            return sizes;
        }

        /**
         * Keeps the upsell codes that the matching MyDealsFacade predicate accepts for the given
         * product type. Any other type, including null, returns all upsell codes. The final branch
         * casts getUpsellSizes() to ArrayList, which depends on that method returning an
         * ArrayList.
         */
        public List<String> getUpsellSizesFor(ProductType type) {
            Object[] keys = this.upsellCounts.keySet().toArray(new String[0]);
            ArrayList<String> sizes = new ArrayList<String>();
            if (type == ProductType.FRAME) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isFrameUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.EASEL) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isEaselUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.CANVAS_SHIP) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isCanvasUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.TSHIRT) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isTShirtUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.PILLOW) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isPillowUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.PLATE) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isPlateUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.WALLFRAME) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isWallFrameUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.POSTER) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isPosterUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.TOTE) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isToteUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.GIFTBOX) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isGiftBoxUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.MUG) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isMugUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.ACRYLIC) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isAcrylicUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.ORNAMENT) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isOrnamentUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.JOURNAL) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isJournalUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.GROCERY) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isGroceryUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.PUZZLE) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isPuzzleUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.MAGNET) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isMagnetUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.BLANKET) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isBlanketUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.MASK) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isMaskUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.POPSOCKET) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isPopSocketUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.TILE) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isFreeTileUpsellType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.WOODENHEART) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isWoodenHeartType(key)) {
                        sizes.add(key);
                    }
                }
            } else if (type == ProductType.PHOTOBUNDLE) {
                for (String key : (String[]) keys) {
                    if (MyDealsFacade.isPhotoBundleType(key)) {
                        sizes.add(key);
                    }
                }
            } else {
                sizes = (ArrayList<String>) getUpsellSizes();
            }
            return sizes;
        }

        /**
         * Removes every upsell count and upsell edit. Print counts and print edits stay.
         */
        public void clearUpsells() {
            this.upsellCounts.clear();
            this.upsellEditMetas.clear();
        }

        /**
         * Reads upsell edits. getEditMeta reads print edits; the two maps are separate.
         */
        public PhotoEditHelper.ImageMeta getUpsellEditMeta(String sizeName) {
            if (sizeName == null) {
                return null;
            }
            return this.upsellEditMetas.get(sizeName);
        }

        public void removeUpsellEdit(String sizeName) {
            this.upsellEditMetas.remove(sizeName);
        }

        public int getForce4x6Paid() {
            return this.force4x6Paid;
        }

        public void setForce4x6Paid(int value) {
            this.force4x6Paid = value;
        }

        /**
         * This overload always rewrites the cache file. Use the three-argument form with false
         * while loading.
         */
        public void setImageSize(int nWidth, int nHeight) {
            setImageSize(nWidth, nHeight, true);
        }


        public void setImageSize(int nWidth, int nHeight, boolean saveItem) {
            this.width = nWidth;
            this.height = nHeight;
            if (saveItem) {
                Cart.getInstance().saveItemCache(this);
            }
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        /**
         * Uses the width-to-height ratio against 1 ± SCALE_EPSILON. For example, 1000×1050 gives
         * 0.952 and is square, while 1000×1200 gives 0.833 and is not. A zero height returns false
         * instead of dividing by zero.
         */
        public boolean isNearSquare() {
            if (this.height == 0)
                return false;
            float mRatio = (float) this.width / (float) this.height;
            if (mRatio >= 1.0f - SCALE_EPSILON && mRatio <= 1.0f + SCALE_EPSILON) {
                return true;
            }
            return false;
        }

        /**
         * A near-square image is never wide, even when its width is slightly larger than its
         * height.
         */
        public boolean isWide() {
            if (this.isNearSquare()) {
                return false;
            }
            return this.width > this.height;
        }

        public int getCount(String sizeName) {
            Integer count = this.counts.get(sizeName);
            if (count == null)
                return 0;
            return count;
        }

        /**
         * Adds all print counts and, when includeUpsells is true, all upsell counts. For example,
         * 4x6 with 2, 5x7 with 1 and one upsell with 3 gives 3 without upsells and 6 with them.
         */
        public int getTotalCount(boolean includeUpsells) {
            int total = 0;
            List<String> sizes = this.getSizes();
            for (String sizeName : sizes) {
                total += this.getCount(sizeName);
            }
            if (includeUpsells) {
                sizes = this.getUpsellSizes();
                for (String sizeName : sizes) {
                    total += this.getUpsellCount(sizeName) * 1;
                }
            }
            return total;
        }

        /**
         * Returns the live map, so changes made by the caller change this item.
         */
        public HashMap<String, String> getFinishMap() {
            return this.finishes;
        }

        /**
         * The finish must not be null. Anything other than matte, compared case-insensitively, is
         * stored as glossy.
         */
        public void setFinish(String sizeName, String finish) {
            if (finish.equalsIgnoreCase(Cart.FINISH_MATTE)) {
                this.finishes.put(sizeName, Cart.FINISH_MATTE);
            } else {
                this.finishes.put(sizeName, Cart.FINISH_GLOSSY);
            }
        }

        /**
         * Reading has side effects. A size with no entry gets a default written in, which is
         * glossy for sizes in the glossy list unless forceMatte is set, and matte otherwise. A
         * stored matte for a size in the glossy list is overwritten with glossy when forceMatte is
         * off. With forceMatte on and an entry present, matte is returned but the stored value is
         * left unchanged.
         */
        public String getFinish(String sizeName) {
            List<String> mGlossySizes = ProductController.sharedController().getGlossySizes();

            if (this.finishes.containsKey(sizeName)) {
                if (Cart.forceMatte) {
                    return Cart.FINISH_MATTE;
                }
                if (mGlossySizes.contains(sizeName)) {
                    this.finishes.put(sizeName, Cart.FINISH_GLOSSY);
                }
                return this.finishes.get(sizeName);
            } else {
                if (mGlossySizes.contains(sizeName)) {
                    if (Cart.forceMatte) {
                        this.finishes.put(sizeName, Cart.FINISH_MATTE);
                        return Cart.FINISH_MATTE;
                    }
                    this.finishes.put(sizeName, Cart.FINISH_GLOSSY);
                    return Cart.FINISH_GLOSSY;
                } else {
                    this.finishes.put(sizeName, Cart.FINISH_MATTE);
                    return Cart.FINISH_MATTE;
                }
            }
        }


        /**
         * Snapshot of the count keys, including sizes whose count is 0, in HashMap order.
         */
        public List<String> getSizes() {
            Object[] keys = this.counts.keySet().toArray(new String[0]);
            List<String> mSizes = new ArrayList<String>();
            Collections.addAll(mSizes, (String[]) keys);
            return mSizes;
        }

        /**
         * Sum of print counts, skipping null or empty size names. Upsell counts are not included.
         */
        public int getSizeTotal() {
            int count = 0;
            List<String> sizes = this.getSizes();
            for (String sizeName : sizes) {
                if (sizeName == null || sizeName.isEmpty()) {
                    continue;
                }
                count += this.getCount(sizeName);
            }
            return count;
        }

        /**
         * True only when the size has an entry and its count is above zero.
         */
        public boolean hasCount(String sizeName) {
            if (this.counts == null)
                return false;
            return this.counts.containsKey(sizeName) && this.counts.get(sizeName).intValue() > 0;
        }

        public String getItemId() {
            return this.itemId;
        }

        public String getItemIdValue() {
            return this.itemId;
        }

        public ItemSyncInfo getSyncInfo() {
            return this.syncInfo;
        }

        /**
         * Stores the edit and immediately rewrites the cache file. value must be non-null, because
         * it is logged with toString first.
         */
        public void putEditMeta(String sizeOrWall, PhotoEditHelper.ImageMeta value) {
            Logger.i("Exif", value.toString());
            this.editMetas.put(sizeOrWall, value);
            Cart.getInstance().saveItemCache(this);
        }

        /**
         * Stores the edit without writing the cache. parseSize and restorePhotoFrames use it while
         * rebuilding items.
         */
        public void setEditMetaNoSave(String sizeOrWall, PhotoEditHelper.ImageMeta value) {
            this.editMetas.put(sizeOrWall, value);
        }

        /**
         * Rewrites the cache file only when an edit was actually removed.
         */
        public void removeEditMeta(String sizeOrWall) {
            if (this.editMetas.containsKey(sizeOrWall)) {
                this.editMetas.remove(sizeOrWall);
                Cart.getInstance().saveItemCache(this);
            }
        }

        /**
         * Reads print edits only. Upsell edits are read through getUpsellEditMeta.
         */
        public PhotoEditHelper.ImageMeta getEditMeta(String sizeOrWall) {
            if (!this.editMetas.containsKey(sizeOrWall)) {
                return null;
            }
            return this.editMetas.get(sizeOrWall);
        }


        public String getUri() {
            return this.uri;
        }

        public String getUriFallback() {
            return this.uriFallback;
        }

        /**
         * The cache is written for this item only when an item with cartItemID is found in the
         * current cart, so items not yet added do not create cache files.
         */
        public void setUri(String value, String cartItemID) {
            this.uri = value;

            CartItem mItem = Cart.getInstance().findItemById(cartItemID);
            if (mItem != null) {
                Cart.getInstance().saveItemCache(this);
            }
        }

        /**
         * The cache is written only when an item with this item's id is already in the current
         * cart.
         */
        public void setUriFallback(String value) {
            this.uriFallback = value;

            CartItem mItem = Cart.getInstance().findItemById(this.itemId);
            if (mItem != null) {
                Cart.getInstance().saveItemCache(this);
            }
        }

        public String getPreview() {
            return this.preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public Source getSource() {
            return this.source;
        }

        public String getCartIdx() {
            return this.cartIdx;
        }

        public void setCartIdx(String idx) {
            this.cartIdx = idx;
        }

        public String getPhotoId() {
            return this.photoId;
        }

        /**
         * With saveItem true the cache file is rewritten. addItemFromCache passes false while it
         * is still loading.
         */
        public void setPhotoId(String id, boolean saveItem) {
            this.photoId = id;
            if (saveItem) {
                Cart.getInstance().saveItemCache(this);
            }
        }

        public String getItemPath() {
            return this.itemPath;
        }

        public void setItemPath(String value) {
            this.itemPath = value;
        }

        public void setExtraTag(String tag) {
            this.extraTag = tag;
        }

        public boolean isJustForUpsell() {
            return this.justForUpsell;
        }

        public boolean isFiltered() {
            return this.filtered;
        }

        public String getFileSize() {
            return this.fileSize;
        }

        public String getMd5() {
            return this.md5;
        }

        public int getUseQuantity() {
            return this.useQuantityRecord;
        }

        public void setUseQuantity(int value) {
            this.useQuantityRecord = value;
        }

        public double getFaceX() {
            return this.faceX;
        }

        public void setFaceX(double value) {
            this.faceX = value;
        }

        public double getFaceY() {
            return this.faceY;
        }

        public void setFaceY(double value) {
            this.faceY = value;
        }

        public long getModifiedTime() {
            return this.modifiedTime;
        }

        public WDFace getFace() {
            return face;
        }

        public void setFace(WDFace value) {
            face = value;
        }

        public List<WDFace> getFaces() {
            return faces;
        }

        public void setFaces(List<WDFace> value) {
            faces = value;
        }

        public String getLocation() {
            return location;
        }

        /**
         * A location string that starts with the "retroGeocodeFailCount=" marker counts as no
         * location. For example, "retroGeocodeFailCount=2" gives null, while any other text is
         * returned unchanged.
         */
        public String getLocationIfValid() {
            if (location != null && location.startsWith("retroGeocodeFailCount="))
                return null;
            return location;
        }

        public void setLocation(String value) {
            location = value;
        }

        public String getRetroDate() {
            return retroDate;
        }

        public void setRetroDate(String value) {
            retroDate = value;
        }

        public boolean isShowLocation() {
            return showLocation;
        }

        /**
         * Like setShowDate, this writes the cache only when saveItem is true.
         */
        public void setShowLocation(boolean value, boolean saveItem) {
            showLocation = value;
            if (saveItem) {
                Cart.getInstance().saveItemCache(this);
            }
        }

        public boolean isShowDate() {
            return showDate;
        }

        public void setShowDate(boolean value, boolean saveItem) {
            showDate = value;
            if (saveItem) {
                Cart.getInstance().saveItemCache(this);
            }
        }

        public boolean isRetroApplyAll() {
            return retroApplyAll;
        }

        public void setRetroApplyAll(boolean value) {
            retroApplyAll = value;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getFont() {
            return font;
        }

        public void setFont(String value) {
            font = value;
        }

        public String getFontTitle() {
            return fontTitle;
        }

        public void setFontTitle(String value) {
            fontTitle = value;
        }

        public String getBorderColor() {
            return borderColor;
        }

        public void setBorderColor(String value) {
            borderColor = value;
        }

        public String getBorderName() {
            return borderName;
        }

        public void setBorderName(String value) {
            borderName = value;
        }

        /**
         * True once a main face was set, either from the detector cache in the JSON constructor or
         * through setFace.
         */
        public boolean hasFace() {
            return this.face != null;
        }


        /**
         * Ids already prefixed with JALLATOR are used as they are. Other ids are a hash of the
         * path; Dropbox photos hash the low-resolution path. A null photo gives null.
         */
        public static String getItemIDByPhoto(Photo photo) {
            if (photo == null)
                return null;
            if (photo.id != null && photo.id.startsWith("JALLATOR")) {
                return photo.id;
            } else {
                return HashUtils.getStringHash((photo.from != Source.Dropbox && photo.from != Source.DropboxListAll) ? photo.path : photo.lowResPath);
            }

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes in the fixed order that the Parcel constructor reads, so a field added here must
         * be read at the same point there. Maps are written as a count followed by key and value
         * pairs. Booleans are written as single bytes, and the source as its ordinal or -1.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flag) {
            try {
                parcel.writeString(this.itemId);
                parcel.writeString(this.uri);
                parcel.writeString(this.uriFallback);
                parcel.writeString(this.preview);
                parcel.writeSerializable(this.syncInfo);
                parcel.writeString(this.extraInfo);
                parcel.writeString(this.lastSelectSize);
                parcel.writeInt((this.source == null) ? -1 : this.source.ordinal());
                parcel.writeString(this.cartIdx);

                parcel.writeString(this.photoId);
                parcel.writeString(this.itemPath);
                parcel.writeString(this.extraTag);
                parcel.writeInt(this.width);
                parcel.writeInt(this.height);
                parcel.writeInt(this.clientOri);

                parcel.writeString(this.fileSize);
                parcel.writeString(this.md5);
                parcel.writeInt(this.force4x6Paid);
                parcel.writeLong(this.photoCreateTime);

                // finishes, autoSized and upsellEditMetas are not parcelled, so a parcelled copy
                // loses them.
                int countSize = this.counts.size();
                parcel.writeInt(countSize);
                for (Map.Entry<String, Integer> entry : this.counts.entrySet()) {
                    parcel.writeString(entry.getKey());
                    parcel.writeInt(entry.getValue().intValue());
                }

                countSize = this.editMetas.size();
                parcel.writeInt(countSize);
                for (Map.Entry<String, PhotoEditHelper.ImageMeta> entry : this.editMetas.entrySet()) {
                    parcel.writeString(entry.getKey());
                    parcel.writeParcelable(entry.getValue(), flag);
                }

                countSize = this.upsellCounts.size();
                parcel.writeInt(countSize);
                for (Map.Entry<String, Integer> entry : this.upsellCounts.entrySet()) {
                    parcel.writeString(entry.getKey());
                    parcel.writeInt(entry.getValue().intValue());
                }

                parcel.writeByte((byte) (this.justForUpsell ? 1 : 0));
                parcel.writeInt(this.useQuantityRecord);

                parcel.writeDouble(this.faceX);
                parcel.writeDouble(this.faceY);
                parcel.writeLong(this.modifiedTime);
                parcel.writeInt(this.version);

                parcel.writeParcelable(this.face, flag);

                parcel.writeTypedList(this.faces);

                parcel.writeByte((byte) (this.filtered ? 1 : 0));

                parcel.writeString(this.location);
                parcel.writeString(this.retroDate);
                parcel.writeByte((byte) (this.showLocation ? 1 : 0));
                parcel.writeByte((byte) (this.showDate ? 1 : 0));
                parcel.writeDouble(this.latitude);
                parcel.writeDouble(this.longitude);
                parcel.writeString(this.font);
                parcel.writeString(this.fontTitle);
                parcel.writeString(this.borderColor);
                parcel.writeString(this.borderName);

                parcel.writeByte((byte) (this.retroApplyAll ? 1 : 0));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
            @Override
            public CartItem createFromParcel(Parcel source) {
                return new CartItem(source);
            }

            @Override
            public CartItem[] newArray(int size) {
                return new CartItem[size];
            }
        };

        /**
         * Builds a default crop for one print size unless the stored edit is already non-default.
         * The old default is removed and the cache rewritten. A preview box of about 400 by 400 dp
         * is sized to the print's aspect ratio, a PhotoEditHelper runs face detection on that
         * geometry, and the resulting meta is stored, which writes the cache again. Nothing
         * happens for an empty size name or an image with no width or height.
         */
        public void prepareEditHelper(String sizeName, PhotoEditHelper.ImageInfo imageInfo, boolean doFaceDetect) {
            if (TextUtils.isEmpty(sizeName) || imageInfo == null || imageInfo.getWidth() == 0 || imageInfo.getHeight() == 0) {
                Logger.e("Cart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
                return;
            }

            PhotoEditHelper.ImageMeta meta = getEditMeta(sizeName);
            // A non-default meta, as judged by isDefaultValue, means the user's edit is kept and
            // nothing is recomputed.
            if (meta != null) {
                if (!meta.isDefaultValue(doFaceDetect)) {
                    Logger.e("Cart", "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()");
                    return;
                }
            }
            removeEditMeta(sizeName);
            Logger.d("Cart", "initEditInfo--->Do face detection!");

            // The size name must be known to ProductController, because its print width and height
            // are used directly.
            ProductController.SizeController sizeInfo = ProductController.sharedController().getSizeInfo(sizeName);
            float printWidth = sizeInfo.printWidth;
            float printHeight = sizeInfo.printHeight;

            int baseWidth = JsonUtils.dipToPixels(400);
            int baseHeight = JsonUtils.dipToPixels(400);

            float initialWidth;
            float initialHeight;

            // For near-square images and non-wallet portrait prints, the box is the full base
            // width and a height scaled by the print ratio. For example, a 4×6 print gives 400 by
            // about 267 dp, and the print size passed on below becomes 6 by 4.
            if (!ProductController.isWalletType(sizeInfo.sizeName) && PhotoEditHelper.isAlmostSquareBitmap(imageInfo.getWidth(), imageInfo.getHeight()) && printWidth < printHeight) {
                initialWidth = baseWidth;
                initialHeight = initialWidth * printWidth / printHeight;
            } else {
                // orient the print size like the image
                if ((imageInfo.getWidth() > imageInfo.getHeight() && printWidth < printHeight) || (imageInfo.getWidth() < imageInfo.getHeight() && printWidth > printHeight)) {
                    // For example, a 3000×2000 image with a 4×6 print swaps the print to 6×4. Then
                    // wideWidth is 6·base and narrowHeight is 4·base, so initialHeight becomes
                    // 4·base/6, giving a box of about 400 by 267 dp.
                    float temp = printHeight;
                    printHeight = printWidth;
                    printWidth = temp;
                }

                initialHeight = baseHeight;
                float wideWidth = printWidth * initialHeight;
                initialWidth = baseWidth;
                float narrowHeight = printHeight * initialWidth;

                if (wideWidth > narrowHeight) {
                    initialHeight = narrowHeight / printWidth;
                } else {
                    initialWidth = wideWidth / printHeight;
                }

                // The swap back, together with EditSize(printHeight, printWidth) below, hands the
                // print size to the helper in the image's orientation again.
                float temp = printHeight;
                printHeight = printWidth;
                printWidth = temp;
            }

            // An empty rectangle that detectFaces fills in.
            RectF faceRect = new RectF(0, 0, 0, 0);
            PhotoEditHelper photoHelper = new PhotoEditHelper();
            photoHelper.setViewSize(new EditSize(initialWidth, initialHeight));
            photoHelper.setFaceRect(faceRect);
            photoHelper.setPrintSize(new EditSize(printHeight, printWidth));
            photoHelper.setSizeName(sizeInfo.sizeName);
            photoHelper.setImageInfo(imageInfo);

            // Passing the item lets the helper use faces already found for this photo.
            if (hasFace()) {
                photoHelper.setFaceItem(this);
            }

            photoHelper.detectFaces();

            photoHelper.updateEditMeta();
            // putEditMeta also writes the cache, so a successful run rewrites the cache twice,
            // once on removal and once here.
            putEditMeta(sizeName, photoHelper.getImageMeta());
        }

        /**
         * Wraps the slot geometry in a SlotEditHelper with an empty face rectangle and delegates
         * to the other overload. The result is not stored on the item.
         */
        public PhotoEditHelper createEditHelper(String sizeOrWall, EditSize baseScaleSize, EditSize baseScaleSizeRender, PhotoEditHelper.ImageInfo decodeSize, boolean doFaceDetect) {
            RectF faceRect = new RectF(0, 0, 0, 0);
            return createEditHelper(new SlotEditHelper(sizeOrWall, baseScaleSize, baseScaleSizeRender, faceRect, decodeSize), decodeSize, doFaceDetect);
        }

        /**
         * With missing image dimensions the helper still gets updateEditMeta but no face
         * detection. Otherwise the item's faces are offered first and detection runs before the
         * meta is computed.
         */
        public PhotoEditHelper createEditHelper(PhotoEditHelper photoHelper, PhotoEditHelper.ImageInfo imageInfo, boolean doFaceDetect) {
            if (imageInfo == null || imageInfo.getWidth() == 0 || imageInfo.getHeight() == 0) {
                Logger.e("Cart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
                photoHelper.updateEditMeta();
                return photoHelper;
            }

            if (this.hasFace()) {
                photoHelper.setFaceItem(this);
            }

            photoHelper.detectFaces();

            photoHelper.updateEditMeta();
            return photoHelper;
        }
    }

    /**
     * Entry in the order history list, which addOrderEntry saves as the "order_list" file through
     * Java serialization. A plain entry is identified by its OrderSummary order id, a hidden entry
     * by its holiday card order id, and an archived entry by its ink stamp order id. No
     * serialVersionUID is declared, so changing this class's fields changes the serialized form,
     * and loadOrderList then fails to read older files and returns null.
     */
    public static class OrderEntry implements Serializable {
        public String getOrderId() {
            return orderIdValue;
        }

        public void setOrderId(String value) {
            orderIdValue = value;
        }

        public String getCartId() {
            return cartIdValue;
        }

        public void setCartId(String value) {
            cartIdValue = value;
        }

        public OrderSummary getShoppingCart() {
            return shoppingCart;
        }

        public void setShoppingCart(OrderSummary value) {
            shoppingCart = value;
        }

        public MDHolidayCardSummary getHolidayCard() {
            return holidayCard;
        }

        public void setHolidayCard(MDHolidayCardSummary value) {
            holidayCard = value;
        }

        public void setInkStamp(InkStampOrderInfo value) {
            inkStamp = value;
        }

        public InkStampOrderInfo getInkStamp() {
            return inkStamp;
        }

        private String cartIdValue = null;
        private String orderIdValue = null;
        private OrderSummary shoppingCart;
        private MDHolidayCardSummary holidayCard;
        private InkStampOrderInfo inkStamp;
        /**
         * Hidden and archived entries are kept in the saved list but left out of getVisibleOrders.
         */
        private boolean hidden = false;
        private boolean archived;
        private String orderInfo;
        private String payMethod;

        /** The payment response the order was placed with, as JSON text. */
        public String getOrderInfo() {
            return orderInfo;
        }

        public void setOrderInfo(String value) {
            orderInfo = value;
        }

        public void setPayMethod(String value) {
            payMethod = value;
        }

        public String getPayMethod() {
            return payMethod;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean value) {
            hidden = value;
        }

        public void setArchived(boolean value) {
            this.archived = value;
        }

        public boolean isArchived() {
            return this.archived;
        }
    }

    /**
     * Upload state of one item. It travels through writeSerializable in the item parcel, and its
     * fields are copied into and out of the cache JSON by CartItem. The explicit serialVersionUID
     * keeps parcels readable when compatible fields are added.
     */
    public static class ItemSyncInfo implements Serializable {
        private final static long serialVersionUID = 4590611596963273762L;

        /**
         * All three timestamps take the same current time, and selectPhotoTime is that time in
         * milliseconds as a string.
         */
        public ItemSyncInfo() {
            this.uploadProgress = 0;
            this.uploadCompleted = false;
            this.timestampSelected = this.timestampForUpload = this.timestampForDownload = System.currentTimeMillis();
            this.timestampFetched = 0;
            this.selectPhotoTime = String.valueOf(this.timestampSelected);
            this.state = 0;
            this.inProgress = false;
            this.uploadCartId = "";
            this.guid = "";
        }

        /**
         * Resets upload progress, completion, upload time, upload cart id and guid. The
         * timestamps, selectPhotoTime and source are kept.
         */
        public void clearSyncState() {
            this.uploadProgress = 0;
            this.uploadCompleted = false;
            this.state = 0;
            this.inProgress = false;
            this.uploadTime = null;
            this.uploadCartId = "";
            this.guid = "";
        }

        public float uploadProgress;
        public boolean uploadCompleted;
        public long timestampSelected;
        public long timestampForUpload, timestampForDownload, timestampFetched;
        public String selectPhotoTime;
        public int state;
        public Source source;
        public boolean inProgress;
        /**
         * Upload time in "yyyyMMddHHmmss" form, which the CartItem JSON constructor parses to
         * age-check the upload.
         */
        public String uploadTime;
        public String uploadCartId;
        public String guid;

        /**
         * Clears upload state that belongs to another cart, then reports whether the upload is
         * complete and has a time. An upload recorded under a different cart id is dropped unless
         * the item's cartIdx names a reference cart of the current cart. A cartIdx that is not
         * among the reference carts drops it in any case. For example, with uploadCartId "A",
         * current cart "B" and cartIdx "R0" present in refCartIds, the state is kept. This method
         * changes the item, so callers that only check still clear state.
         */
        public boolean validateSync(CartItem item) {
            if (!TextUtils.isEmpty(this.uploadCartId) && !this.uploadCartId.equalsIgnoreCase(Cart.getInstance().getCartId())) {
                if (TextUtils.isEmpty(item.getCartIdx()) || !Cart.getInstance().hasRefCart(item.getCartIdx())) {
                    this.clearSyncState();
                }
            }

            if (!TextUtils.isEmpty(item.getCartIdx()) && !Cart.getInstance().hasRefCart(item.getCartIdx())) {
                this.clearSyncState();
            }

            if (this.uploadCompleted && !TextUtils.isEmpty(uploadTime)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public String getCartId() {
        return this.cartId;
    }

    /**
     * Reads fields in the order writeToParcel writes them. The leading int is the format version
     * and is read and discarded. The address is rebuilt with the current account email. app stays
     * null, and mCartType keeps its NormalPrint default.
     */
    private Cart(Parcel parcel) {
        parcel.readInt();
        this.cartId = parcel.readString();
        this.items = new Vector<CartItem>(parcel.readArrayList(CartItem.class.getClassLoader()));
        this.promoCode = parcel.readString();
        this.subtotal = parcel.readDouble();
        this.discountTotal = parcel.readDouble();
        // The flag order validated, upsellFlag, isReorder must match the array written in
        // writeToParcel.
        boolean[] flags = new boolean[3];
        parcel.readBooleanArray(flags);
        this.validated = flags[0];
        this.upsellFlag = flags[1];
        this.isReorder = flags[2];
        try {
            String addressJson = parcel.readString();
            if (addressJson != null) {
                this.shippingAddress = ShippingAddress.obtain(AccountManager.getEmail(), new JSONObject(addressJson));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.overlayPromoCode = parcel.readString();
        this.deepLinkPromoCode = parcel.readString();
        this.notificationPromoCode = parcel.readString();
        this.reorderId = parcel.readString();
    }

    /**
     * Does not set cartId, which happens in loadCart. It only looks up the saved GUID to report a
     * brand-new cart to NavigationTracker. The key is the type name plus "CartGUID", for example
     * "MyDealFromDrawerCartGUID", and NormalPrint also checks the unprefixed "CartGUID" key.
     */
    private Cart(PurpleRainApp appRef, CartType cartTypeVal) {
        mCartType = cartTypeVal;
        app = appRef;

        items = new Vector<CartItem>();
        clientVersion = NetworkRequests.getVersionName();


        String savedGUID = PreferenceStore.instance().getString(cartTypeVal + "CartGUID", "-1");


        if (savedGUID.equals("-1") && CartType.NormalPrint == cartTypeVal) {
            savedGUID = PreferenceStore.instance().getString("CartGUID", "-1");
        }


        if (savedGUID.equals("-1")) {
            NavigationTracker.getInstance().trackCartChange("Null", NavigationTracker.ReorderReason.REASON_NEW_CART);
        }

        loadScreenIndex();
    }

    /**
     * A saved screen name is turned back into its target. Anything empty gives INDEX_INVALID.
     */
    public void loadScreenIndex() {
        String mScreenIdx = PreferenceStore.instance().getString("MarketCollect_ScreenIndex", null);
        if (!TextUtils.isEmpty(mScreenIdx)) {
            screenIndex = NavigationTracker.NavigationTarget.fromString(mScreenIdx);
        } else {
            screenIndex = NavigationTracker.NavigationTarget.INDEX_INVALID;
        }
    }

    /**
     * The first call for a cart type builds that cart and runs loadCart inside the registry lock,
     * so it reads preferences and files.
     */
    public static Cart getInstance() {
        return CartRegistry.getCurrentCart();
    }

    /**
     * The constant names are used as the prefix of each cart's GUID preference key, so renaming
     * one makes an existing cart unreachable.
     */
    public enum CartType {
        NormalPrint, PCUFromDeekLink, MyDealFromDrawer;
    }


    private CartType mCartType = CartType.NormalPrint;


    /**
     * Holds one lazily built Cart per CartType. setCurrentCartType only changes which cart
     * getInstance returns and does not build one. Creation is guarded by the Cart.class lock, but
     * currentType and the reset are not.
     */
    public static class CartRegistry {

        private static Cart cartNormal;
        private static Cart cartPcu;
        private static Cart cartMyDeal;
        private static CartType currentType = CartType.NormalPrint;

        public static void setCurrentCartType(CartType cartType) {
            currentType = cartType;
        }


        /**
         * Checks the normal, my-deal and deep-link carts in that order, and building each one
         * loads it. A call therefore creates all three carts when none matches, and returns null
         * in that case.
         */
        public static Cart findCartByCardId(String cartId) {
            Cart cart = null;
            cart = getCartForType(CartType.NormalPrint);
            if (cart.getCartId().equals(cartId)) {
                return cart;
            }

            cart = getCartForType(CartType.MyDealFromDrawer);
            if (cart.getCartId().equals(cartId)) {
                return cart;
            }

            cart = getCartForType(CartType.PCUFromDeekLink);
            if (cart.getCartId().equals(cartId)) {
                return cart;
            }

            return null;
        }

        static Cart getCurrentCart() {
            return getCartForType(currentType);
        }

        private static Cart getCartForType(CartType type) {
            synchronized (Cart.class) {
                switch (type) {
                    case PCUFromDeekLink:
                        if (cartPcu == null) {
                            cartPcu = new Cart(PurpleRainApp.getLastInstance(), CartType.PCUFromDeekLink);
                            cartPcu.loadCart();
                        }
                        return cartPcu;

                    case MyDealFromDrawer:
                        if (cartMyDeal == null) {
                            cartMyDeal = new Cart(PurpleRainApp.getLastInstance(), CartType.MyDealFromDrawer);
                            cartMyDeal.loadCart();
                        }
                        return cartMyDeal;

                    default:
                        if (cartNormal == null) {
                            cartNormal = new Cart(PurpleRainApp.getLastInstance(), CartType.NormalPrint);
                            cartNormal.loadCart();
                        }
                        return cartNormal;
                }
            }


        }


        /**
         * Only drops the reference for the current type. The next getInstance builds a new Cart
         * and reloads it from the saved GUID and preferences, so changes made afterwards to the
         * dropped object stay out of memory except for what they persisted.
         */
        static void resetCurrentCart() {
            CartType cartType = currentType;
            switch (cartType) {
                case PCUFromDeekLink:
                    cartPcu = null;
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
     * Uses the saved GUID for this type, copying a NormalPrint cart's unprefixed GUID to its
     * prefixed key. With no saved GUID ("-1") a new cart is created. Otherwise the cart id, promo
     * codes, last address, address validation, overlay and photo-count flags, upselling state,
     * reference carts, shipping method, countdown and attribution data are restored. Items are not
     * read in this method.
     */
    public void loadCart() {
        String savedGUID = PreferenceStore.instance().getString(mCartType + "CartGUID", "-1");

        if (savedGUID.equals("-1") && CartType.NormalPrint == mCartType) {
            savedGUID = PreferenceStore.instance().getString("CartGUID", "-1");

            if (!savedGUID.equals("-1")) {
                PreferenceStore.instance().putString(mCartType + "CartGUID", savedGUID);
            }
        }


        if (savedGUID.equals("-1")) {
            createNewCart();
        } else {
            this.cartId = savedGUID;

            clearAutoSizedPlaceholder();
            loadPromoCodes();
            loadLastShippingAddress();
            loadAddressValidation();
            loadOverlayShown();
            loadInitialPhotoCount();
            loadUpsellingState();

            // The upsell flag is always reset on load. It is not persisted.
            this.upsellFlag = false;

            loadRefCartIds();

            loadShippingMethod();

            loadCountdownEnd();

            loadBranchData();

            loadAppsFlyerData();
        }
    }

    private void clearAutoSizedPlaceholder() {
    }


    /**
     * Starts a new cart id and clears shipping, address validation, upselling files, countdown,
     * prices, overlay state, navigation tracking and screen index. Items, promo codes, reference
     * carts and the in-memory attribution arrays are left in place, which the split, copy and
     * reorder flows rely on to carry items over. Item caches written after this call go under the
     * new id's directory.
     */
    public void createNewCart() {
        cartId = UUID.randomUUID().toString().toUpperCase();
        PreferenceStore.instance().putString(mCartType + "CartGUID", cartId);

        setUpsellFlag(false);
        clearLastShippingAddress();
        clearAddressValidation();
        clearUpsellingFiles();
        clearShippingMethod();
        clearCountdown();
        forceMatte = false;

        clearAppsFlyerData();


        resetPrices();

        setOverlayShown(false);
        setInitialPhotoCount(0);

        NavigationTracker.getInstance().reset();

        clearScreenIndex();

    }

    /**
     * Persists under the type-prefixed key, so loadCart uses this id from now on.
     */
    public void setCartId(String cartId) {
        this.cartId = cartId;
        PreferenceStore.instance().putString(mCartType + "CartGUID", this.cartId);
    }

    /**
     * Exported as "force_fp_photo_fill". loadCart and createNewCart both reset it to false.
     */
    @Deprecated
    public boolean isUpsellFlagSet() {
        return upsellFlag;
    }

    public void setUpsellFlag(boolean value) {
        this.upsellFlag = value;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The leading 1 is the format version, which the Parcel constructor reads and skips. The
     * address is sent as a JSON string, or null when none is set.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // parcel format version
        parcel.writeInt(1);

        parcel.writeString(this.cartId);
        parcel.writeList(this.items);
        parcel.writeString(this.promoCode);
        parcel.writeDouble(this.subtotal);
        parcel.writeDouble(this.discountTotal);
        boolean[] array = {this.validated, this.upsellFlag, this.isReorder};
        parcel.writeBooleanArray(array);
        parcel.writeString(this.shippingAddress == null ? null : this.shippingAddress.jsonExport().toString());
        parcel.writeString(this.overlayPromoCode);
        parcel.writeString(this.deepLinkPromoCode);
        parcel.writeString(this.notificationPromoCode);
        parcel.writeString(this.reorderId);
    }

    public void setOverlayPromoCode(String code) {
        this.overlayPromoCode = code;
        if (TextUtils.isEmpty(code)) {
            PreferenceStore.instance().remove("cart_promo_overlay_code");
        } else {
            PreferenceStore.instance().putString("cart_promo_overlay_code", code);
        }
    }

    public void setDeepLinkPromoCode(String code) {
        this.deepLinkPromoCode = code;
        if (TextUtils.isEmpty(code)) {
            PreferenceStore.instance().remove("cart_deepLink_promo_code");
        } else {
            PreferenceStore.instance().putString("cart_deepLink_promo_code", code);
        }
    }

    public void setNotificationPromoCode(String code) {
        this.notificationPromoCode = code;
        if (TextUtils.isEmpty(code)) {
            PreferenceStore.instance().remove("cart_notification_promo_code");
        } else {
            PreferenceStore.instance().putString("cart_notification_promo_code", code);
        }
    }


    public void setPromoCode(String code) {
        this.promoCode = code;
        if (TextUtils.isEmpty(code)) {
            PreferenceStore.instance().remove("cart_promo_code");
        } else {
            PreferenceStore.instance().putString("cart_promo_code", code);
        }
    }

    /**
     * Never returns null. A null or empty code gives "".
     */
    public String getPromoCode() {
        if (TextUtils.isEmpty(this.promoCode))
            return "";
        return this.promoCode;
    }

    public String getSssPromoCode() {
        return this.sssPromoCode;
    }

    /**
     * expiredTime is in seconds, matching the check in exportCartFor. Clearing the code also
     * clears the disabled flag. Setting a code leaves any saved disabled flag in place.
     */
    public void setSssPromo(String code, long expiredTime) {
        this.sssPromoCode = code;
        this.sssPromoExpireTime = expiredTime;
        if (TextUtils.isEmpty(code)) {
            PreferenceStore.instance().remove("cart_sss_promo_code");
            PreferenceStore.instance().remove("cart__sss_promo_code_expired_time");
            this.sssPromoDisabled = false;
            PreferenceStore.instance().remove("cart_is_sss_promo_code_disabled");
        } else {
            PreferenceStore.instance().putString("cart_sss_promo_code", code);
            PreferenceStore.instance().putLong("cart__sss_promo_code_expired_time", expiredTime);
        }
    }

    public void setSssPromoDisabled(boolean disabled) {
        this.sssPromoDisabled = disabled;
        PreferenceStore.instance().putBoolean("cart_is_sss_promo_code_disabled", disabled);
    }

    /**
     * Priority is user code, then deep link, then notification, then overlay, and "" when all are
     * empty. exportCartFor uses a different order when no user code is set.
     */
    public String getActivePromoCode() {
        if (!TextUtils.isEmpty(this.promoCode)) {
            return this.promoCode;
        }
        if (!TextUtils.isEmpty(this.deepLinkPromoCode)) {
            return this.deepLinkPromoCode;
        }
        if (!TextUtils.isEmpty(this.notificationPromoCode)) {
            return this.notificationPromoCode;
        }
        if (!TextUtils.isEmpty(this.overlayPromoCode)) {
            return this.overlayPromoCode;
        }
        return "";
    }

    public String getDeepLinkPromoCode() {
        return this.deepLinkPromoCode;
    }

    public boolean hasOverlayPromo() {
        if (overlayPromoCode != null && !overlayPromoCode.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads only keys that exist, so a missing key leaves the field at its current value. The sss
     * disabled flag and expiry are read only when a non-empty sss code was saved.
     */
    private void loadPromoCodes() {
        if (PreferenceStore.instance().contains("cart_promo_overlay_code")) {
            this.overlayPromoCode = PreferenceStore.instance().getString("cart_promo_overlay_code", "");
        }
        if (PreferenceStore.instance().contains("cart_deepLink_promo_code")) {
            this.deepLinkPromoCode = PreferenceStore.instance().getString("cart_deepLink_promo_code", "");
        }
        if (PreferenceStore.instance().contains("cart_notification_promo_code")) {
            this.notificationPromoCode = PreferenceStore.instance().getString("cart_notification_promo_code", "");
        }
        if (PreferenceStore.instance().contains("cart_promo_code")) {
            this.promoCode = PreferenceStore.instance().getString("cart_promo_code", "");
        }
        if (PreferenceStore.instance().contains("cart_sss_promo_code")) {
            this.sssPromoCode = PreferenceStore.instance().getString("cart_sss_promo_code", "");
            if (!TextUtils.isEmpty(this.sssPromoCode)) {
                this.sssPromoDisabled = PreferenceStore.instance().getBoolean("cart_is_sss_promo_code_disabled", false);
                this.sssPromoExpireTime = PreferenceStore.instance().getLong("cart__sss_promo_code_expired_time", 0L);
            } else {
                this.sssPromoDisabled = false;
            }
        }
    }

    /**
     * Each setter removes its preference key when given null.
     */
    private void clearPromos() {
        setOverlayPromoCode(null);
        setNotificationPromoCode(null);
        setDeepLinkPromoCode(null);
        setPromoCode(null);
        setSssPromo(null, 0L);
    }

    public void resetSharedState() {
        DeepLinkManager.sharedController().clearAll();
    }

    public void setShippingMethod(String value) {
        this.shippingMethod = value;
        PreferenceStore.instance().putString("cart_shipping_method", value);
    }

    public String getShippingMethod() {
        return this.shippingMethod;
    }

    public void loadShippingMethod() {
        this.shippingMethod = PreferenceStore.instance().getString("cart_shipping_method", SHIP_STANDARD);
    }

    /**
     * Removes only the saved value. The in-memory method stays until loadShippingMethod runs.
     */
    public void clearShippingMethod() {
        PreferenceStore.instance().remove("cart_shipping_method");
    }

    /**
     * A null address is ignored. A clone is stored, a tracking event is sent and the address JSON
     * is saved for loadLastShippingAddress.
     */
    public void setShippingAddress(ShippingAddress address) {
        if (address != null) {
            shippingAddress = address.clone();
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "put: " + address.toString(), "", 1L, true);
            PreferenceStore.instance().putString("last_shipping_address", address.jsonExport().toString());
        }
    }

    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    /**
     * A parse failure is reported and the address keeps its previous value.
     */
    private void loadLastShippingAddress() {
        String savedString = PreferenceStore.instance().getString("last_shipping_address", "");
        if (!savedString.isEmpty()) {
            try {
                shippingAddress = ShippingAddress.obtain(AccountManager.getEmail(), new JSONObject(savedString));
            } catch (JSONException e) {
                ErrorReporter.sendExceptionToGA(e, "savedString: " + savedString);
            }
        }
    }

    private void clearLastShippingAddress() {
        PreferenceStore.instance().remove("last_shipping_address");
    }

    /**
     * Searches a snapshot and returns the first match, skipping null entries and items whose field
     * is null. The photo-id and item-id searches below work the same way.
     */
    public CartItem findItemByUri(String uri) {
        if (uri == null)
            return null;

        List<CartItem> items = this.getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem item = null;
            try {
                item = items.get(i);
            } catch (Exception e) {
            }
            if (item == null || item.uri == null) {
                continue;
            }
            if (item.uri.equals(uri)) {
                return item;
            }
        }
        return null;
    }

    public CartItem findItemByPhotoId(String photoId) {
        List<CartItem> items = this.getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem item = null;
            try {
                item = items.get(i);
            } catch (Exception e) {
            }
            if (item == null || item.photoId == null) {
                continue;
            }
            if (item.photoId.equals(photoId)) {
                return item;
            }
        }
        return null;
    }

    public CartItem findItemById(String itemId) {
        List<CartItem> items = this.getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem item = null;
            try {
                item = items.get(i);
            } catch (Exception e) {
            }
            if (item == null || item.itemId == null) {
                continue;
            }
            if (item.itemId.equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * -1 means no adjustment has been set, the same value resetPrices uses.
     */
    public void setPriceAdjustment(double delta) {
        this.priceAdjustment = delta;
    }

    public void setPriceTotal(double priceTotal) {
        this.priceTotal = priceTotal;
    }

    public double getPriceTotal() {
        return this.priceTotal;
    }

    /**
     * An unmodifiable copy taken when called. Later adds and removes are not seen, but the
     * CartItem objects are shared.
     */
    public List<CartItem> getItems() {
        return Collections.unmodifiableList(new ArrayList<CartItem>(this.items));
    }

    public void clearPendingRemovals() {
        if (this.pendingRemovals != null) {
            this.pendingRemovals.clear();
        }
    }

    /**
     * Locks on the pending list itself while removing.
     */
    public void removeFromPending(CartItem item) {
        if (this.pendingRemovals == null) {
            return;
        }
        synchronized (this.pendingRemovals) {
            this.pendingRemovals.remove(item);
        }
    }

    /**
     * Free quota left after all items' useQuantityRecord values. For example, a free count of 5
     * and three items using 1 each gives 2. The result can be negative.
     */
    public int getRemainingFreeCount() {
        int used = 0;
        for (CartItem item : this.getItems()) {
            used += item.useQuantityRecord;
        }
        return AccountManager.getFreeCount() - used;
    }

    /**
     * Sum of the given size's print count over all items. Items without that size add 0.
     */
    public int countForSize(String sizeName) {
        int total = 0;
        List<CartItem> items = this.getItems();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                CartItem item = items.get(i);
                total += item.getCount(sizeName);
            }
        }
        return total;
    }

    /**
     * Items that exist only for upsells are excluded. This reads the live vector rather than a
     * getItems snapshot.
     */
    public List<CartItem> getActiveItems() {
        ArrayList<CartItem> activeSet = new ArrayList<CartItem>();
        for (CartItem item : this.items) {
            if (item.isJustForUpsell())
                continue;
            activeSet.add(item);
        }
        return activeSet;
    }

    /**
     * Removes every item flagged justForUpsell through the current cart's removeItem, which
     * deletes each cache file and broadcasts a cart update.
     */
    public void removeSelectedItems() {
        for (CartItem item : this.getItems()) {
            if (item.isJustForUpsell()) {
                getInstance().removeItem(item);
            }
        }
    }

    public int getItemCount() {
        if (this.getItems() != null)
            return this.getItems().size();
        return 0;
    }

    /**
     * Sum of getSizeTotal over items, so upsell counts are excluded.
     */
    public int getTotalQuantity() {
        int total = 0;
        for (CartItem item : this.getItems()) {
            total += item.getSizeTotal();
        }
        return total;
    }

    /**
     * The experiment model's tab value is used as a size name. The result is true when any item
     * has a positive print count for it, and false for a null model.
     */
    private boolean hasSizesSaleItems(FPABTestRepository.ABTestModel abTestModel) {
        if (abTestModel == null) {
            return false;
        }
        List<CartItem> items = this.getItems();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                CartItem item = items.get(i);
                if (item != null && item.counts != null) {
                    Integer discountedSelectedCount = item.counts.get(abTestModel.getTab());
                    if (discountedSelectedCount != null && discountedSelectedCount > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Drops the registry reference first, so the next getInstance builds a fresh cart. The
     * remaining steps clear this instance's items, reference carts, prices, reorder state,
     * shipping, promos, upselling files and attribution preferences. Cache files, the cart id and
     * the order list are not touched.
     */
    public void resetCart() {
        CartRegistry.resetCurrentCart();
        if (this.items != null) {
            synchronized (this.items) {
                this.items.clear();
            }
        }

        clearRefCartIds();
        rememberSwitchValue = AccountManager.getRememberSwitchValue();
        BaseGalleryProvider.clearLatestSelectInfo();
        this.resetPrices();
        UpsellManager.getInstance().setUpsellType(null);
        this.isReorder = false;
        this.reorderId = null;

        this.clearShippingMethod();
        this.clearPromos();
        this.clearUpsellingFiles();

        clearBranchData();
        clearAppsFlyerData();
    }

    /**
     * Lighter reset: drops the registry reference and clears prices and the upsell type, keeping
     * items, promos and shipping.
     */
    public void resetForUpsell() {
        CartRegistry.resetCurrentCart();
        rememberSwitchValue = AccountManager.getRememberSwitchValue();
        this.resetPrices();
        UpsellManager.getInstance().setUpsellType(null);
    }

    /**
     * -1 marks prices as unknown, and exportCartFor writes priceTotal only when it is above
     * -0.001.
     */
    public void resetPrices() {
        this.priceTotal = -1;
        this.priceAdjustment = -1;
    }

    /**
     * Returns the static list shared by all cart instances.
     */
    public LinkedList<OrderEntry> getOrderList() {
        return orderList;
    }

    /**
     * Adds or replaces an order history entry and saves the whole list. A plain entry needs an
     * order id, a hidden one a holiday card id and an archived one an ink stamp id, and otherwise
     * nothing is added. An existing entry with the same id is replaced at the same position, so
     * with [A(1), B(2)], adding another order 2 removes B and inserts the new entry at index 1.
     * The latest order id is saved whenever the entry's shopping cart has one.
     */
    public void addOrderEntry(OrderEntry entry) {
        OrderSummary newOrder = entry.getShoppingCart();
        MDHolidayCardSummary holidayCard = entry.getHolidayCard();
        InkStampOrderInfo inkStamp = entry.getInkStamp();

        boolean missingHolidayId = holidayCard == null || holidayCard.orderID == null;
        boolean missingStampId = inkStamp == null || inkStamp.orderId == null;

        if (!entry.isHidden() && !entry.isArchived() && (newOrder == null || newOrder.orderId == null)) {
            return;
        }

        if (entry.isHidden() && missingHolidayId) {
            return;
        }

        if (entry.isArchived() && missingStampId) {
            return;
        }

        int index = -1;
        // Hidden is checked before archived, so an entry flagged both is matched by holiday card
        // id.
        if (entry.isHidden()) {
            for (int i = 0; i < orderList.size(); ++i) {
                OrderEntry tempEntry = orderList.get(i);
                MDHolidayCardSummary tempHoliday = tempEntry.getHolidayCard();
                if (tempHoliday != null && tempHoliday.orderID != null && tempHoliday.orderID.equals(holidayCard.orderID)) {
                    index = i;
                    orderList.remove(tempEntry);
                    break;
                }
            }
        } else if (entry.isArchived()) {
            for (int i = 0; i < orderList.size(); i++) {
                OrderEntry tempEntry = orderList.get(i);
                InkStampOrderInfo tempStamp = tempEntry.getInkStamp();
                if (tempStamp != null && tempStamp.orderId != null && tempStamp.orderId.equals(inkStamp.orderId)) {
                    index = i;
                    orderList.remove(tempEntry);
                    break;
                }
            }
        } else {
            for (int i = 0; i < orderList.size(); ++i) {
                OrderEntry tempEntry = orderList.get(i);
                OrderSummary tempOrder = tempEntry.getShoppingCart();
                if (tempOrder != null && tempOrder.orderId != null && tempOrder.orderId.equals(newOrder.orderId)) {
                    index = i;
                    orderList.remove(tempEntry);
                    break;
                }
            }
        }


        // After a removal the index is always within the shortened list, so a replaced entry keeps
        // its slot and a new one goes to the end.
        if (index >= 0 && index <= orderList.size()) {
            orderList.add(index, entry);
        } else {
            orderList.add(entry);
        }
        //save order id
        if (entry.shoppingCart != null && !TextUtils.isEmpty(entry.shoppingCart.orderId)) {
            PreferenceStore.instance().putString("user_latest_order_id", entry.shoppingCart.orderId);
        }
        FileStorage.saveSerializableObjectToFile(PurpleRainApp.getLastInstance(), orderList, "order_list");
    }

    /**
     * On success the static list is replaced and returned. A missing or unreadable file returns
     * null and leaves the current list.
     */
    public LinkedList<OrderEntry> loadOrderList() {
        try {
            LinkedList<OrderEntry> result = (LinkedList<OrderEntry>) FileStorage.readSerializableObjectFromFile(PurpleRainApp.getLastInstance(), "order_list");
            if (result != null) {
                orderList = result;
                return orderList;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public LinkedList<OrderEntry> getVisibleOrders() {
        if (orderList == null) {
            return null;
        }
        LinkedList<OrderEntry> result = new LinkedList<OrderEntry>();
        for (OrderEntry entry : orderList) {
            if (entry.hidden == false && entry.archived == false) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Empties the shared list and deletes its file.
     */
    public void clearOrders() {
        orderList.clear();
        FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "order_list");
    }

    public CartItem addPrintPhoto(String localfile, String path, String timestamp, Photo photo) {
        return this.addPrintPhotoItem(localfile, path, timestamp, photo, true);
    }

    /**
     * Returns the existing item when one has the same photo id. Otherwise it builds an item with
     * one print of the first supported size, copies size, orientation, times, checksum and
     * location from the photo, adds it, decides the free-quota flag and writes its cache once all
     * fields are set. Face detection runs only when saveItem is true.
     */
    public CartItem addPrintPhotoItem(String localfile, String path, String timestamp, Photo photo, boolean saveItem) {
        CartItem anItem = this.findItemByPhotoId(photo.id);
        if (anItem == null) {
            anItem = new CartItem();
            anItem.itemId = CartItem.getItemIDByPhoto(photo);
            anItem.photoId = photo.id;
            anItem.uri = localfile;
            anItem.uriFallback = path;
            anItem.source = photo.from == Source.DropboxListAll ? Source.Dropbox : photo.from;
            anItem.preview = timestamp;
            anItem.syncInfo = new ItemSyncInfo();
            anItem.syncInfo.source = photo.from == Source.DropboxListAll ? Source.Dropbox : photo.from;
            anItem.syncInfo.timestampFetched = photo.timestampFetched;

            // The supported-size list must not be empty. Passing false here defers the cache write
            // to the end of the method.
            List<String> mSupportedSizes = getSupportedSizes();
            // Add the first supported size.
            anItem.setSizeCountAndAdd(mSupportedSizes.get(0), 1, false);
            anItem.width = photo.width;
            anItem.height = photo.height;
            anItem.clientOri = photo.tag_orientation;
            anItem.photoCreateTime = photo.timestamp;
            // The photo's last-modified time is used when positive, and the other modified stamp
            // otherwise.
            anItem.modifiedTime = photo.lastmodified > 0 ? photo.lastmodified : photo.latestmodifieditemstamp;

            anItem.fileSize = photo.size;
            anItem.md5 = photo.checkSum;

            if (photo.latLong != null) {
                anItem.latitude = photo.latLong[0];
                anItem.longitude = photo.latLong[1];
            }

            this.addItem(anItem);

            // Near-square photos never take free quota. For example, with 3 free prints and two
            // items each using 1, a new non-square photo gets 1 and the next one gets 0.
            if (this.getRemainingFreeCount() > 0 && !anItem.isNearSquare()) {
                anItem.setUseQuantity(1);
            } else {
                // Don't occupy free quota
                anItem.setUseQuantity(0);
            }

            if (!this.saveItemCache(anItem)) {
                ErrorReporter.error("can't create cart item cache file with carititem:" + anItem.uri);
            }

            if (saveItem) {
                FaceDetector.getInstance().detectFaces(photo);
            }
        }
        return anItem;
    }

    public CartItem addJallaTorPhoto(String localfile, String path, String timestamp, Photo photo) {
        return this.addJallaTorPhotoItem(localfile, path, timestamp, photo, true);
    }

    /**
     * JallaTor photos are looked up by item id instead of photo id. The cache is written when
     * the first size is set and again at the end, so the last write holds the size and quota.
     */
    public CartItem addJallaTorPhotoItem(String localfile, String path, String timestamp, Photo photo, boolean saveItem) {
        CartItem anItem = this.findItemById(photo.id);
        if (anItem == null) {
            anItem = new CartItem();
            anItem.itemId = CartItem.getItemIDByPhoto(photo);
            anItem.uri = localfile;
            anItem.uriFallback = path;
            // Source is fixed to JallaTor whatever photo.from says. photoId is not set, so it
            // stays "" and findItemByPhotoId cannot find this item.
            anItem.source = Source.JallaTor;
            anItem.preview = timestamp;
            anItem.syncInfo = new ItemSyncInfo();
            anItem.syncInfo.source = Source.JallaTor;
            anItem.syncInfo.timestampFetched = photo.timestampFetched;

            List<String> mSupportedSizes = getSupportedSizes();
            // Add the first supported size.
            anItem.setSizeCountAndAdd(mSupportedSizes.get(0), 1, true);
            // Unlike addPrintPhotoItem, no creation time, modified time or location is copied, so
            // photoCreateTime stays the construction time.
            anItem.width = photo.width;
            anItem.height = photo.height;
            anItem.clientOri = photo.tag_orientation;

            anItem.fileSize = photo.size;
            anItem.md5 = photo.checkSum;

            this.addItem(anItem);

            if (this.getRemainingFreeCount() > 0 && !anItem.isNearSquare()) {
                anItem.setUseQuantity(1);
            } else {
                // Don't occupy free quota
                anItem.setUseQuantity(0);
            }

            if (!this.saveItemCache(anItem)) {
                ErrorReporter.error("can't create cart item cache file with carititem:" + anItem.uri);
            }

            if (saveItem) {
                FaceDetector.getInstance().detectFaces(photo);
            }
        }
        return anItem;
    }

    /**
     * CartItem does not override equals, so only the same object is rejected as a duplicate. Two
     * items for the same photo are both accepted.
     */
    public boolean addItem(CartItem item) {
        if (this.items.contains(item)) {
            return false;
        }
        synchronized (this.items) {
            return this.items.add(item);
        }
    }

    /**
     * null when no item has that id.
     */
    public ItemSyncInfo getSyncInfo(String itemId) {
        CartItem anItem = this.findItemById(itemId);
        if (anItem != null) {
            return anItem.syncInfo;
        }
        return null;
    }

    /**
     * Looks up by photo id despite the parameter's use in the name. It deletes the cache file and
     * removes the item without the cart-update broadcast that removeItem sends.
     */
    public boolean removeItemById(String photoId) {
        CartItem anItem = this.findItemByPhotoId(photoId);
        if (anItem != null) {
            synchronized (this.items) {
                deleteCartCache(anItem.getItemId());
                return this.items.remove(anItem);
            }
        }
        return false;
    }

    /**
     * Deletes the item's cache file, removes it and broadcasts "cart_date_updated". It returns
     * true even when the item was not in the cart. A null item throws inside the try and gives
     * false.
     */
    public boolean removeItem(CartItem anItem) {
        try {
            synchronized (this.items) {
                deleteCartCache(anItem.getItemId());
                this.items.remove(anItem);

                Intent mIntent = new Intent();
                mIntent.setAction("cart_date_updated");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(mIntent);

                return true;
            }
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * An index out of range throws inside the try and gives false. Otherwise the cache is deleted,
     * the item removed and the broadcast sent.
     */
    public boolean removeItemAt(int index) {
        try {
            CartItem anItem = this.items.get(index);
            if (anItem != null) {
                synchronized (this.items) {
                    deleteCartCache(anItem.getItemId());
                    this.items.remove(index);

                    Intent mIntent = new Intent();
                    mIntent.setAction("cart_date_updated");
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(mIntent);
                }
            }
            return true;
        } catch (Exception err) {
        }
        return false;
    }

    /**
     * Items with no print count are ignored, so an empty cart or one with only upsell items
     * returns true.
     */
    public boolean areAllItemsSquare() {
        List<CartItem> items = this.getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem anItem = items.get(i);
            int total = 0;
            for (String sizeName : anItem.getSizes()) {
                if (sizeName == null || sizeName.isEmpty()) {
                    continue;
                }
                total += anItem.getCount(sizeName);
            }
            if (total == 0)
                continue;
            if (!anItem.isNearSquare())
                return false;
        }
        return true;
    }

    /**
     * True only when the cart has at least one item and every item's sync info validates, and,
     * when patching is enabled with patched items, each patched item validates too. validateSync
     * may clear upload state along the way. An exception reports the error and returns whether all
     * items had validated before it.
     */
    public boolean isUpsellReady() {
        boolean result = true;
        boolean allSynced = false;
        try {
            List<CartItem> items = this.getItems();

            int i = 0;
            while (i < items.size()) {
                ItemSyncInfo info = items.get(i).syncInfo;
                if (info == null || !info.validateSync(items.get(i))) {
                    break;
                }
                i++;
            }
            if (i == items.size() && i > 0) {
                allSynced = true;

                if (MyDealsUpsellManager.getInstance().isPatchEnabled() && MyDealsUpsellManager.getInstance().hasPatchedItems()) {
                    List<CartItem> updatedItems = MyDealsUpsellManager.getInstance().getPatchedItems();
                    for (CartItem item : updatedItems) {
                        ItemSyncInfo info = item.getSyncInfo();
                        if (info == null || !info.validateSync(item)) {
                            return false;
                        }
                    }
                }

                return true;
            }
            return false;
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
            result = allSynced;
        }
        return result;
    }


    /**
     * With a null type every item is checked. Otherwise only items holding a positive upsell for
     * that type are checked. An empty selection returns false.
     */
    public boolean isCompletedFor(ProductType productType) {

        boolean result = false;
        try {
            List<CartItem> pcuItems = null;
            if (productType != null) {
                pcuItems = getItemsFor(productType);
            } else {
                pcuItems = getItems();
            }


            int i = 0;
            while (i < pcuItems.size()) {
                ItemSyncInfo info = pcuItems.get(i).syncInfo;
                if (info == null) {
                    break;
                }
                if (!info.validateSync(pcuItems.get(i))) {
                    break;
                }
                i++;
            }
            if (i == pcuItems.size() && i > 0) {
                result = true;
                return result;
            }

        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
        return result;

    }

    /**
     * Builds an item from the exported cart format, where sizes sit under "sizes" and the source
     * under "itemSource". Only supported size names are read. The item is added without writing a
     * cache file, which restoreReorder does afterwards. Missing "sizes" throws, is reported, and
     * returns false.
     */
    public boolean addItemFromExport(JSONObject json) {
        if (json == null)
            return false;
        boolean success = false;
        try {
            List<String> mSupportedSizes = getSupportedSizes();

            CartItem anItem = new CartItem();
            anItem.syncInfo = new ItemSyncInfo();
            JSONObject sizeMap = json.getJSONObject("sizes");

            for (String sizeName : mSupportedSizes) {
                if (sizeMap.isNull(sizeName))
                    continue;
                JSONObject size = sizeMap.getJSONObject(sizeName);
                if (size == null)
                    continue;
                if (!parseSize(anItem, sizeName, size)) {
                    ErrorReporter.error("Failed to parse size " + sizeName + "to json.");
                }
                // Retro settings are stored per size in the export but held once per item, so the
                // last retro size read wins.
                if (ProductController.isRetroType(sizeName)) {
                    if (!size.isNull("location"))
                        anItem.location = size.optString("location");
                    if (!size.isNull("retro_date"))
                        anItem.retroDate = size.optString("retro_date");
                    anItem.showLocation = JsonSupport.optBoolean(size, "location_switch_on", true);
                    anItem.showDate = JsonSupport.optBoolean(size, "date_switch_on", true);

                    if (!size.isNull("font"))
                        anItem.font = size.optString("font");
                    if (!size.isNull("font_title"))
                        anItem.fontTitle = size.optString("font_title");
                    if (!size.isNull("border_color"))
                        anItem.borderColor = size.optString("border_color");
                    if (!size.isNull("color_title"))
                        anItem.borderName = size.optString("color_title");
                }
            }

            if (!json.isNull("useQuantityRecord")) {
                anItem.useQuantityRecord = json.getInt("useQuantityRecord");
            }

            if (!json.isNull("itemID")) {
                anItem.itemId = json.getString("itemID");
            }

            // Any upload time in the export marks the upload complete.
            if (!json.isNull("itemUploadTime")) {
                anItem.syncInfo.uploadCompleted = true;
                anItem.syncInfo.uploadTime = json.getString("itemUploadTime");
            }
            if (!json.isNull("guid")) {
                anItem.syncInfo.guid = json.getString("guid");
            }


            if (!json.isNull("itemSource")) {
                String mPhotoSource = json.getString("itemSource");
                try {
                    anItem.syncInfo.source = Source.values()[Integer.parseInt(mPhotoSource)];
                } catch (Exception err) {
                    try {
                        for (Source src : Source.values()) {
                            if (src.name().compareToIgnoreCase(mPhotoSource) == 0) {
                                anItem.syncInfo.source = src;
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        anItem.syncInfo.source = Source.Local;
                    }
                }
            }
            // Stays null when the export has no usable source.
            anItem.source = anItem.syncInfo.source;

            success = this.addItem(anItem);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return success;
    }

    /**
     * Rebuilds an item from its cache JSON. When the cache had no photo id, the uri is used so
     * photo-id lookups still find the item.
     */
    public boolean addItemFromCache(JSONObject json) {
        if (json == null)
            return false;

        boolean success = false;

        try {
            CartItem anItem = new CartItem(json);

            if (TextUtils.isEmpty(anItem.getPhotoId())) {
                anItem.setPhotoId(anItem.getUri(), false);
            }

            success = this.addItem(anItem);
        }
        catch(Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

        return success;
    }


    /**
     * Reads one size object into the item without saving. A missing count gives 0, and a missing
     * finish takes the glossy-list default. An edit meta is built only when relativeZoom is
     * present. Both "grayed" and "filterEffect" set the filter, and "filterEffect" is read second,
     * so it wins: grayed true with filterEffect 0 ends as 0.
     */
    private static boolean parseSize(CartItem item, String sizeName, JSONObject size) {
        if (size == null)
            return false;

        boolean result = false;
        try {
            int count = 0;

            if (!size.isNull("count")) {
                count = size.getInt("count");
            }

            if (!size.isNull("finish")) {
                item.setFinish(sizeName, size.getString("finish"));
            } else {
                List<String> mGlossySizes = ProductController.sharedController().getGlossySizes();
                if (mGlossySizes.contains(sizeName)) {
                    item.setFinish(sizeName, Cart.FINISH_GLOSSY);
                } else {
                    item.setFinish(sizeName, Cart.FINISH_MATTE);
                }
            }

            item.setSizeCount(sizeName, count);

            if (!size.isNull("relativeZoom")) {
                PhotoEditHelper.ImageMeta em = new PhotoEditHelper.ImageMeta();
                em.relativeZoom = (float) size.getDouble("relativeZoom");

                if (!size.isNull("rotate")) {
                    em.rotate = (float) size.getDouble("rotate");
                }

                if (!size.isNull("grayed")) {
                    if (size.getBoolean("grayed")) {
                        em.filterEffect = PhotoEditHelper.ImageMeta.FILTER_GRAY;
                    } else {
                        em.filterEffect = PhotoEditHelper.ImageMeta.FILTER_NONE;
                    }
                }

                if (!size.isNull("relativeOffsetX")) {
                    em.relativeOffsetX = (float) size.getDouble("relativeOffsetX");
                }

                if (!size.isNull("relativeOffsetY")) {
                    em.relativeOffsetY = (float) size.getDouble("relativeOffsetY");
                }

                if (!size.isNull("flipped")) {
                    em.flipped = size.getBoolean("flipped");
                }
                if (!size.isNull("filterEffect")) {
                    em.filterEffect = size.getInt("filterEffect");
                }
                if (!size.isNull("bdr")) {
                    em.border = (float) size.getDouble("bdr");
                }

                item.setEditMetaNoSave(sizeName, em);
            }
            result = true;
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
        return result;
    }

    /**
     * Gives "<files>/CartItems/<current cart id>/<itemId>.psl". The directory comes from
     * Cart.getInstance(), not from the cart the item belongs to, so after createNewCart the same
     * item maps to a new path. The external or internal cache directory is used only when the
     * files path is empty.
     */
    public static String getCartCachePath(Context context, String itemId) {
        String cartCachePath = context.getFileStreamPath("CartItems").getPath();
        if (cartCachePath == null || cartCachePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !JsonUtils.isExternalStorageRemovable()) {
                cartCachePath = JsonUtils.getExternalCacheDir(context).getPath();
            } else {
                cartCachePath = context.getCacheDir().getPath();
            }
        }
        cartCachePath += "/" + Cart.getInstance().getCartId() + "/";
        return new String(cartCachePath + itemId + ".psl");
    }

    /**
     * Frame data shares the current cart's cache directory, under "photoFrame/photoFrames.json".
     */
    public static String getPhotoFramesCachePath(Context context) {
        String photoFrameCachePath = context.getFileStreamPath("CartItems").getPath();
        if (photoFrameCachePath == null || photoFrameCachePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !JsonUtils.isExternalStorageRemovable()) {
                photoFrameCachePath = JsonUtils.getExternalCacheDir(context).getPath();
            } else {
                photoFrameCachePath = context.getCacheDir().getPath();
            }
        }
        photoFrameCachePath += "/" + Cart.getInstance().getCartId() + "/";
        return new String(photoFrameCachePath + "photoFrame/photoFrames.json");
    }

    public static List<String> getSupportedSizes() {
        if (supportedSizes == null) {
            supportedSizes = ProductController.sharedController().getSupportedSizeList();
        }
        return supportedSizes;
    }


    /**
     * Reads Cart.getInstance() rather than this object. It is true only when there is at least one
     * item and at least one print count across all items.
     */
    public boolean hasPhotosPlaced() {
        Cart currentCart = Cart.getInstance();
        List<Cart.CartItem> items = currentCart.getItems();
        int size = items.size();
        int photoCount = 0;
        for (int i = 0; i < items.size(); i++) {
            CartItem item = items.get(i);
            for (String s : item.getSizes()) {
                photoCount += item.getCount(s);
            }
        }
        if (size == 0 || photoCount == 0)
            return false;
        return true;

    }


    /**
     * Failures are reported, not thrown, so callers go on to remove the item even when the file
     * remains.
     */
    private void deleteCartCache(String itemId) {
        try {
            String path = Cart.getCartCachePath(this.app, itemId);
            File cacheFile = new File(path);
            if (cacheFile.exists() && cacheFile.isFile()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Serialises the item with toJson and writes it to its cache path. It returns false on any
     * failure, including a missing app context.
     */
    public boolean saveItemCache(CartItem anItem) {
        boolean result = false;
        try {
            JSONObject json = anItem.toJson();
            String path = Cart.getCartCachePath(this.app, anItem.getItemId());
            result = JsonFileUtils.saveJSONToFile(path, json);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return result;
    }

    /**
     * Maps "itemId" plus a separator character plus "sizeName" to that size's border, or 0 when
     * the size has no edit. Easel sizes are skipped. restorePhotoFrames reads the same keys.
     */
    public JSONObject getBorderDataJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            List<CartItem> items = this.getItems();
            for (CartItem item : items) {
                List<String> sizeNames = item.getSizes();
                if (sizeNames == null) {
                    continue;
                }
                String itemId = item.getItemId();
                for (String sizeName : sizeNames) {
                    if (ProductController.isEaselType(sizeName)) {
                        continue;
                    }
                    float value = 0;
                    PhotoEditHelper.ImageMeta ei = item.getEditMeta(sizeName);
                    if (ei != null) {
                        value = ei.border;
                    }
                    String key = String.format("%s\uff0d%s", itemId, sizeName);
                    json.put(key, value);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return json;
    }

    public boolean savePhotoFrames(JSONObject frames) {
        if (frames == null)
            return false;
        boolean result = false;
        try {
            String path = Cart.getPhotoFramesCachePath(this.app);
            result = JsonFileUtils.saveJSONToFile(path, frames);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return result;
    }

    /**
     * Sets the border on each matching print size, creating an edit meta when none exists, without
     * writing item caches. It returns true for any non-null input, even when an exception stopped
     * it part-way.
     */
    public boolean restorePhotoFrames(JSONObject json) {
        if (json == null)
            return false;
        try {
            List<CartItem> items = this.getItems();
            for (CartItem item : items) {
                List<String> sizeNames = item.getSizes();
                if (sizeNames == null) {
                    continue;
                }
                String itemId = item.getItemId();
                for (String sizeName : sizeNames) {
                    if (ProductController.isEaselType(sizeName)) {
                        continue;
                    }
                    String key = String.format("%s\uff0d%s", itemId, sizeName);
                    if (!json.isNull(key)) {
                        PhotoEditHelper.ImageMeta ei = item.getEditMeta(sizeName);
                        if (ei == null) {
                            ei = new PhotoEditHelper.ImageMeta();
                        }
                        ei.border = (float) json.getDouble(key);
                        item.setEditMetaNoSave(sizeName, ei);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return true;
    }

    public void loadPhotoFrames() {
        try {
            JSONObject json = JsonFileUtils.getJSONFormFile(Cart.getPhotoFramesCachePath(this.app));
            this.restorePhotoFrames(json);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Removes only the first gift-box upsell code found, and only when a gift-box item is set.
     */
    public void removeGiftBoxUpsell() {
        if (this.giftBoxItem != null) {
            for (String sizeName : this.giftBoxItem.getUpsellSizes()) {
                if (MyDealsFacade.isGiftBoxUpsellType(sizeName)) {
                    this.giftBoxItem.removeUpsellCount(sizeName);
                    return;
                }
            }
        }
    }

    /**
     * The whole reference map is saved on every addition.
     */
    public void addRefCartId(String key, String refCartId) {
        try {
            if (this.refCartIds == null) {
                this.refCartIds = new JSONObject();
            }
            this.refCartIds.put(key, refCartId);
            PreferenceStore.instance().putString("refCartIDs", this.refCartIds.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is read when no map was saved, so the current map stays. A malformed value is
     * printed and ignored.
     */
    public void loadRefCartIds() {
        String saved = PreferenceStore.instance().getString("refCartIDs", null);
        if (!TextUtils.isEmpty(saved)) {
            try {
                this.refCartIds = new JSONObject(saved);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only the saved copy. The in-memory map keeps its keys until the object is dropped.
     */
    public void clearRefCartIds() {
        PreferenceStore.instance().remove("refCartIDs");
    }

    /**
     * These two totals and validated are carried only through the parcel.
     */
    private double subtotal = 0.0;
    private double discountTotal = 0.0;
    private Vector<CartItem> pendingRemovals = new Vector<CartItem>();
    private double priceAdjustment = -1;
    private double priceTotal = -1;
    private boolean validated = false;

    private CartItem giftBoxItem = null;


    public boolean isOrderSplit() {
        return orderSplit;
    }

    // set once the current cart has been split into a new one
    private boolean orderSplit = false;

    private boolean upsellFlag = false;

    public void resetSplit() {
        this.orderSplit = false;
        MyDealsFacade.getInstance().setUpsellActive(false);
    }

    /**
     * Moves the current items onto a new cart id once per split. The new reference key is "R" plus
     * the number of existing references, so with R0 present the key is R1 and maps to the current
     * cart id. Items with no cartIdx are tagged with that key, promos are cleared, a new cart is
     * created and each item's cache is rewritten under the new id. US carts are forced to standard
     * shipping. The upsell flow is cleared even when the split already happened.
     */
    public boolean splitOrder() {
        clearUpsellFlow();
        if (this.orderSplit) {
            return true;
        }
        boolean result = true;
        try {
            String currentCartId = getInstance().getCartId();
            if (this.refCartIds == null) {
                this.refCartIds = new JSONObject();
            }
            // Keys stay unique only while references are added and never removed one at a time,
            // because the next key comes from the count.
            String refKey = String.format(Locale.getDefault(), "R%d", this.refCartIds.length());
            addRefCartId(refKey, currentCartId);
            List<CartItem> items = getInstance().getItems();
            for (CartItem item : items) {
                if (TextUtils.isEmpty(item.getCartIdx())) {
                    item.setCartIdx(refKey);
                }
            }
            getInstance().clearPromos();
            NavigationTracker.getInstance().trackCartChange(getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_UPSELL_SPLITORDER);
            getInstance().createNewCart();
            // Runs after createNewCart so the cache files land in the new cart id's directory.
            for (CartItem item : items) {
                saveItemCache(item);
            }
            if (LocaleUtils.isUS()) {
                getInstance().setShippingMethod(SHIP_STANDARD);
            }
            MyDealsFacade.getInstance().setUpsellActive(true);
            this.orderSplit = true;
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Empties product, size, source and shown state in UpsellManager before its flow reset.
     */
    private void clearUpsellFlow() {
        UpsellManager.getInstance().setUpsellProduct("");
        UpsellManager.getInstance().setUpsellSize("");
        UpsellManager.getInstance().setUpsellShown(false);
        UpsellManager.getInstance().setUpsellFrom("");
        UpsellManager.getInstance().resetUpsellFlow();
    }

    /**
     * Like splitOrder, but it also marks the copy as stored, drops the gift-box upsell, removes
     * upsell-only items and strips upsells from the rest before switching to a new cart id. It is
     * not guarded by orderSplit and does not set it, so each call adds another reference key.
     */
    public boolean copyOrder() {
        boolean result = true;
        try {
            String currentCartId = getInstance().getCartId();
            if (this.refCartIds == null) {
                this.refCartIds = new JSONObject();
            }
            String refKey = String.format(Locale.getDefault(), "R%d", this.refCartIds.length());
            addRefCartId(refKey, currentCartId);
            markCopyOrderStored();
            removeGiftBoxUpsell();
            for (CartItem item : getInstance().getItems()) {
                if (item.isJustForUpsell()) {
                    getInstance().removeItem(item);
                    getInstance().removeFromPending(item);
                    continue;
                }
                if (TextUtils.isEmpty(item.getCartIdx())) {
                    item.setCartIdx(refKey);
                }
                item.clearUpsells();
            }
            // Taken after the removals, so only the remaining items get new cache files.
            List<CartItem> items = getInstance().getItems();
            getInstance().clearPromos();
            NavigationTracker.getInstance().trackCartChange(getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_COPYORDER);
            getInstance().createNewCart();
            for (CartItem item : items) {
                saveItemCache(item);
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
            result = false;
        }
        return result;
    }

    public void markCopyOrderStored() {
        PreferenceStore.instance().putBoolean(COPY_ORDER_STORED_KEY, true);
    }

    public boolean isCopyOrderStored() {
        boolean stored = false;
        try {
            stored = PreferenceStore.instance().getBoolean(COPY_ORDER_STORED_KEY, false);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
        return stored;
    }

    public void clearCopyOrderStored() {
        try {
            if (PreferenceStore.instance().contains(COPY_ORDER_STORED_KEY)) {
                PreferenceStore.instance().remove(COPY_ORDER_STORED_KEY);
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Rebuilds the cart from a reorder payload in the exported cart format (sizes, itemSource and
     * so on are read by addItemFromExport). The new cart takes the reorder's cart id instead of a
     * generated one, so createNewCart runs first and setCartId overrides its id. A missing items
     * array throws, and the method returns false after the earlier steps have already run.
     */
    public boolean restoreReorder(JSONObject json) {
        boolean result = false;
        try {
            String reorderCartId = json.optString("cartID");
            JSONArray itemArray = json.optJSONArray("items");
            getInstance().markCopyOrderStored();
            getInstance().clearPromos();
            // is_reorder defaults to true when the payload has no such key.
            getInstance().isReorder = JsonUtils.optBoolean(json, "is_reorder", true);
            getInstance().reorderId = json.optString("reorder_id");
            NavigationTracker.getInstance().trackCartChange(getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_REORDER);
            // Items already in the cart are not cleared here and stay alongside the restored ones.
            getInstance().createNewCart();
            getInstance().setCartId(reorderCartId);
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJson = (JSONObject) itemArray.get(i);
                if (addItemFromExport(itemJson)) {
                    // lastElement is the item addItemFromExport just added, because success means
                    // it was appended.
                    saveItemCache(this.items.lastElement());
                }
            }
            // Upselling state is wiped before the payload's ids, results and final results are
            // replayed, so nothing from the previous cart survives.
            getInstance().clearUpsellingState();
            JSONArray upsellingIds = json.optJSONArray("upsellings");
            if (upsellingIds != null) {
                for (int i = 0; i < upsellingIds.length(); i++) {
                    addUpsellingId(upsellingIds.getString(i));
                }
            }
            JSONObject results = json.optJSONObject("upselling_results");
            if (results != null) {
                Iterator<String> keys = results.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    setUpsellingResult(key, JsonUtils.optBoolean(results, key, true));
                }
            }
            JSONObject finalResults = json.optJSONObject(UPSELLING_FINAL_RESULT_KEY);
            if (finalResults != null) {
                Iterator<String> keys = finalResults.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject finalResult = finalResults.optJSONObject(key);
                    if (finalResult != null) {
                        putUpsellingFinal(key, JsonUtils.optBoolean(finalResult, SELECTABLE_KEY, true),
                                JsonUtils.optBoolean(finalResult, SELECTED_KEY, true),
                                JsonUtils.optBoolean(finalResult, DISABLED_KEY, true));
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.error(e.toString());
        }
        return result;
    }

    /**
     * Writes arbitrary JSON to an item's cache path under the current cart id and returns false on
     * any failure.
     */
    public boolean saveCacheJson(String itemId, JSONObject json) {
        boolean result;
        try {
            result = JsonFileUtils.saveJSONToFile(getCartCachePath(this.app, itemId), json);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.sendExceptionToGA(e);
            result = false;
        }
        return result;
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    /**
     * The flag is persisted so loadOverlayShown restores it. exportCartFor sends it as
     * "is_view_select_photo_overlay".
     */
    public void setOverlayShown(boolean shown) {
        this.overlayShown = shown;
        PreferenceStore.instance().putBoolean("selectPhoto_OverlayShown", shown);
    }

    public void loadOverlayShown() {
        this.overlayShown = PreferenceStore.instance().getBoolean("selectPhoto_OverlayShown", false);
    }

    public int getInitialPhotoCount() {
        return initialPhotoCount;
    }

    /**
     * Persisted so loadInitialPhotoCount restores it. It is exported as "aos_before", and
     * createNewCart resets it to 0.
     */
    public void setInitialPhotoCount(int count) {
        this.initialPhotoCount = count;
        PreferenceStore.instance().putInt("selectPhoto_InitialCount", count);
    }

    public void loadInitialPhotoCount() {
        this.initialPhotoCount = PreferenceStore.instance().getInt("selectPhoto_InitialCount", 0);
    }

    /**
     * false when no reference map exists or the key is absent.
     */
    public boolean hasRefCart(String key) {
        return this.refCartIds != null && this.refCartIds.has(key);
    }

    /**
     * An item is added once for every matching upsell code with a positive count, so an item
     * holding two matching codes appears twice.
     */
    public List<CartItem> getItemsFor(ProductType productType) {
        List<CartItem> result = new ArrayList<CartItem>();
        List<CartItem> items = this.getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem item = items.get(i);
            List<String> upsellSizes = item.getUpsellSizes();
            for (int j = 0; j < upsellSizes.size(); j++) {
                if (item.getUpsellCount(upsellSizes.get(j)) > 0 && MyDealsFacade.getInstance().matchesUpsell(upsellSizes.get(j), productType)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * As with getItemsFor, an item appears once for each positive upsell code it holds.
     */
    public List<CartItem> getItemsWithUpsells() {
        List<CartItem> result = new ArrayList<CartItem>();
        List<CartItem> items = this.getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem item = items.get(i);
            List<String> upsellSizes = item.getUpsellSizes();
            for (int j = 0; j < upsellSizes.size(); j++) {
                if (item.getUpsellCount(upsellSizes.get(j)) > 0) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Only upsell-only items that have no upsell codes left are removed. Ids are collected first
     * so removal does not disturb the loop over candidates.
     */
    public void removeEmptyUpsellItems(List<CartItem> candidates) {
        List<String> itemIds = new ArrayList<String>();
        for (int i = 0; i < candidates.size(); i++) {
            CartItem item = candidates.get(i);
            if (item.justForUpsell && item.getUpsellSizes().isEmpty()) {
                itemIds.add(item.itemId);
            }
        }
        synchronized (this.items) {
            for (String itemId : itemIds) {
                removeItem(findItemById(itemId));
            }
        }
    }

    /**
     * True when some item holds an upsell count for the product code.
     */
    public boolean containsProduct(String productCode) {
        for (CartItem item : getItems()) {
            if (item.getUpsellCount(productCode) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every item's cache file again.
     */
    public void saveCart() {
        // Useful after changing items with the no-save setters.
        for (CartItem item : getItems()) {
            saveItemCache(item);
        }
    }

    /**
     * Removes whole items holding any positive upsell, including their print counts. Duplicate ids
     * from getItemsWithUpsells look up null on the second pass, which removeItem turns into false.
     */
    public void removeUpsellItems() {
        List<String> itemIds = new ArrayList<String>();
        List<CartItem> upsellItems = getItemsWithUpsells();
        for (int i = 0; i < upsellItems.size(); i++) {
            itemIds.add(upsellItems.get(i).itemId);
        }
        synchronized (this.items) {
            for (String itemId : itemIds) {
                removeItem(findItemById(itemId));
            }
        }
    }

    /**
     * Removes entire items that hold a positive upsell for the type, including their print counts
     * and any other upsells.
     */
    public void removeItemsFor(ProductType productType) {
        for (CartItem item : getItemsFor(productType)) {
            removeItem(item);
        }
    }

    /**
     * Removes only the upsell counts and edits for this type and keeps the items.
     */
    public void clearUpsellsFor(ProductType productType) {
        for (CartItem item : getItemsFor(productType)) {
            for (String sizeName : item.getUpsellSizesFor(productType)) {
                item.removeUpsellCount(sizeName);
                item.removeUpsellEdit(sizeName);
            }
        }
    }

    /**
     * Exported only when both the flag is set and the id is non-empty.
     */
    private boolean isReorder = false;
    private String reorderId;

    private boolean overlayShown = false;

    private int initialPhotoCount = 0;

    private String footnotes;
    private String dpvFootnotes;

    /**
     * Address validation results restored by loadAddressValidation and sent in
     * address_validation_result.
     */
    private JSONObject originalAddress;
    private JSONObject correctedAddress;
    private JSONArray errorFields;
    private boolean correctionsAccepted = false;
    private int addressRetryCount = 0;

    private String dpvMatchCode;

    /**
     * A new object starts at 0, while clearAddressValidation sets -1. addAddressValidation writes
     * it only when it is 0 or more.
     */
    private int correctionsMode;

    private JSONArray additionalLogs;

    /**
     * Maps keys such as "R0" to earlier cart ids. Items point at these through cartIdx.
     */
    private JSONObject refCartIds = new JSONObject();


    /**
     * Static, so every cart type and instance shares one order history.
     */
    private static LinkedList<OrderEntry> orderList = new LinkedList<OrderEntry>();


    /**
     * Each file is read on its own. A missing or unreadable file leaves the matching in-memory
     * collection unchanged.
     */
    private void loadUpsellingState() {
        try {
            HashSet<String> loadUpsellings = (HashSet<String>) FileStorage.readSerializableObjectFromFile(PurpleRainApp.getLastInstance(), "cart_upselling_data");
            if (loadUpsellings != null) {
                this.upsellings = loadUpsellings;
            }
        } catch (Exception e) {
        }

        try {
            HashMap<String, Boolean> results = (HashMap<String, Boolean>) FileStorage.readSerializableObjectFromFile(PurpleRainApp.getLastInstance(), "cart_upselling_result");
            if (results != null) {
                this.upsellingResults = results;
            }
        } catch (Exception e) {
        }

        try {
            HashMap<String, HashMap<String, Boolean>> final_results = (HashMap<String, HashMap<String, Boolean>>) FileStorage.readSerializableObjectFromFile(PurpleRainApp.getLastInstance(), "cart_upselling_final_result");
            if (final_results != null) {
                this.upsellingFinalResults = final_results;
            }
        } catch (Exception e) {
        }

    }


    private void saveUpsellings(HashSet<String> result) {
        PreferenceStore.instance().putStringSet(PHOTO_BOX_CHECK_STATE_KEY, result);
    }


    /**
     * Copies the stored set, so changes to the result do not touch the preference's own set.
     */
    private HashSet<String> loadUpsellingSet() {
        return new HashSet<String>(PreferenceStore.instance().getStringSet(PHOTO_BOX_CHECK_STATE_KEY, new HashSet<String>()));
    }


    /**
     * Fills from preferences only when the in-memory set is empty.
     */
    public void loadUpsellings() {
        if (this.upsellings.size() <= 0) {
            this.upsellings = this.loadUpsellingSet();
        }
    }

    /**
     * Adds or removes the id in the preference set, not in this.upsellings, and records the choice
     * through setUpsellingResult, which also marks any final result as modified.
     */
    public void setUpsellingSelected(String upsellingId, boolean selected) {
        HashSet<String> result = this.loadUpsellingSet();
        if (selected) {
            if (!result.contains(upsellingId)) {
                result.add(upsellingId);
            }
            setUpsellingResult(upsellingId, selected);
        } else {
            if (result.contains(upsellingId)) {
                result.remove(upsellingId);
            }
            setUpsellingResult(upsellingId, selected);
        }
        saveUpsellings(result);
    }

    /**
     * Empties the upselling set, results and final results together with their files, and saves
     * the now-empty set to preferences.
     */
    public void clearUpsellingState() {
        clearUpsellings();
        this.clearUpsellingResultsFile();
        this.clearFinalUpsellings();
        this.saveUpsellings(this.upsellings);

        this.clearUpsellingFiles();

    }

    public void clearUpsellings() {
        if (this.upsellings != null) {
            this.upsellings.clear();
        }
        FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_data");
    }


    public void clearFinalUpsellings() {
        if (this.upsellingFinalResults != null) {
            this.upsellingFinalResults.clear();
        }
        FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_final_result");
    }

    private void clearUpsellingResultsFile() {
        if (this.upsellingResults != null) {
            this.upsellingResults.clear();
        }
        FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_result");
    }

    private void clearUpsellingFiles() {
        FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_data");
        FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_result");
        FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_final_result");
    }


    /**
     * Records the choice and marks any existing final result for the id as modified with the new
     * selected value. The results file is rewritten, or deleted when the map is empty.
     */
    private void setUpsellingResult(String upsellingId, boolean selected) {

        if (this.upsellingResults == null) {
            this.upsellingResults = new HashMap<String, Boolean>();
        }
        this.upsellingResults.put(upsellingId, Boolean.valueOf(selected));

        if (this.upsellingFinalResults != null) {
            HashMap<String, Boolean> item = this.upsellingFinalResults.get(upsellingId);
            if (item != null) {
                item.put(MODIFIED_KEY, true);
                item.put(SELECTED_KEY, selected);
            }
        }

        if (this.upsellingResults != null && this.upsellingResults.size() > 0) {
            FileStorage.saveSerializableObjectToFile(PurpleRainApp.getLastInstance(), this.upsellingResults, "cart_upselling_result");
        } else {
            FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_result");
        }
    }

    /**
     * Keeps only results whose ids are in the active set. A null set empties the map in memory and
     * returns before the file is touched, so the saved results file keeps its old entries.
     */
    public void pruneUpsellingResults(Set<String> activeUpsellingIds) {
        if (this.upsellingResults != null) {
            if (activeUpsellingIds == null) {
                this.upsellingResults.clear();
                return;
            } else {
                Iterator<String> iterator = this.upsellingResults.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!activeUpsellingIds.contains(key)) {
                        iterator.remove();
                    }
                }
            }
        }

        if (this.upsellingResults == null || this.upsellingResults.size() <= 0) {
            FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_result");
            return;
        }
        FileStorage.saveSerializableObjectToFile(PurpleRainApp.getLastInstance(), this.upsellingResults, "cart_upselling_result");
    }


    /**
     * Stores a fresh flag map for the id, replacing any earlier one. modified is true when a user
     * result was already recorded for the id. The whole map is then saved.
     */
    public void putUpsellingFinal(String upsellingId, boolean selectable, boolean selected, boolean isDisabled) {
        if (this.upsellingFinalResults == null) {
            this.upsellingFinalResults = new HashMap<String, HashMap<String, Boolean>>();
        }
        HashMap<String, Boolean> item = new HashMap<String, Boolean>();

        item.put(DISABLED_KEY, isDisabled);
        boolean modified = this.upsellingResults != null && this.upsellingResults.containsKey(upsellingId);
        item.put(MODIFIED_KEY, modified);
        item.put(SELECTABLE_KEY, selectable);
        item.put(SELECTED_KEY, selected);

        this.upsellingFinalResults.put(upsellingId, item);

        if (this.upsellingFinalResults == null || this.upsellingFinalResults.size() <= 0) {
            FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_final_result");
            return;
        }
        FileStorage.saveSerializableObjectToFile(PurpleRainApp.getLastInstance(), this.upsellingFinalResults, "cart_upselling_final_result");
    }


    /**
     * Path of the gzipped submission file, which is empty when building the export failed,
     * together with the JSON that was built.
     */
    public static class ExportResult {
        private String path;
        private org.json.simple.JSONObject json;

        public ExportResult(String path, org.json.simple.JSONObject json) {
            this.path = path;
            this.json = json;
        }

        public String getPath() {
            return this.path;
        }
    }

    /**
     * Exports the normal print order.
     */
    public ExportResult exportCart() {
        return this.exportCartFor(ProductType.NORMAL_PRINT);
    }

    /**
     * Builds the submission JSON for one product type. Normal print sends every item's print sizes
     * plus its upsells. Other types send only the upsells for that type. Promo, address, upselling
     * and attribution data are added, and the result is written as UTF-8 gzip to a temp file in
     * the app's submit directory. Failures are tracked rather than thrown.
     */
    public ExportResult exportCartFor(ProductType productType) {
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
        org.json.simple.JSONArray items = null;
        try {
            jsonObject.put("clientVersion", this.clientVersion);
            jsonObject.put("cartVersion", "1.3");
            jsonObject.put("os", DeviceUtils.getOSInfo());
            jsonObject.put("fpSpaceColor", Price.getSpaceColor());

            if (this.isReorder && !TextUtils.isEmpty(this.reorderId)) {
                jsonObject.put("is_reorder", this.isReorder);
                jsonObject.put("reorder_id", this.reorderId);
            }

            // One counter per Source value, indexed by ordinal minus Local's ordinal.
            int[] sourceCounts = new int[Source.values().length];

            jsonObject.put("locale", LocaleUtils.LocalIdentifier());

            UpsellSource upsellSource = UpsellManager.getInstance().getUpsellSource();

            // Promo fields are sent for normal print or for upsells from the drawer or a deep
            // link. With no user code, the later puts win, so overlay beats notification, which
            // beats deep link. For example, deep link "A" with overlay "B" sends "B" as overlay,
            // while getActivePromoCode would return "A". A user code always wins.
            if (productType == ProductType.NORMAL_PRINT || UpsellSource.isFromDrawer(upsellSource) || UpsellSource.isFromDeeplink(upsellSource))
            {
                if (TextUtils.isEmpty(this.promoCode) && !TextUtils.isEmpty(this.deepLinkPromoCode)) {
                    jsonObject.put("promoCode", this.deepLinkPromoCode);
                    jsonObject.put("promoType", "deeplink");
                }
                if (TextUtils.isEmpty(this.promoCode) && !TextUtils.isEmpty(this.notificationPromoCode)) {
                    jsonObject.put("promoCode", this.notificationPromoCode);
                    jsonObject.put("promoType", "notification_promocode");
                }
                if (TextUtils.isEmpty(this.promoCode) && !TextUtils.isEmpty(this.overlayPromoCode)) {
                    jsonObject.put("promoCode", this.overlayPromoCode);
                    jsonObject.put("promoType", "overlay");
                }
                if (!TextUtils.isEmpty(this.promoCode)) {
                    jsonObject.put("promoCode", this.promoCode);
                    jsonObject.put("promoType", "user");
                }

                FPABTestRepository.ABTestModel abTestModel = FPABTestRepository.getABTestModel("select_sizes_sale_experiment");

                // check if sssPromoCode is available
                if (!TextUtils.isEmpty(sssPromoCode) && !sssPromoDisabled) {
                    // only when the cart holds sizes-sale items
                    if (hasSizesSaleItems(abTestModel)) {
                        // if a baseline, we don't need the promo code, unnecessary to send to server
                        if (!FPABTestRepository.isVariationBaseline("select_sizes_sale_experiment")) {
                            // check that the promo code has not expired
                            long currentTime = System.currentTimeMillis() / 1000;
                            // Both sides are in seconds. An expiry of 1000 with the current time
                            // at 1000 still sends the code, while 1001 does not.
                            if (currentTime <= sssPromoExpireTime) {
                                jsonObject.put(Cart.SSS_PROMO_CODE_KEY, sssPromoCode);
                            }
                        }
                    }
                }

                // log overlay info
                try {
                    JSONObject overLogInfo = UserPreferences.getInstance().getOverlayLoggingInfo();
                    if (overLogInfo != null) {
                        jsonObject.put("promoOverlayLoggingInfo", overLogInfo);
                    }
                } catch (Exception e) {
                }


            }
            // upselling log
            try{
                // The upsell session data is stored under whatever key the session gives, and is
                // skipped when either is null.
                JSONObject upsellSession = UpsellSession.getInstance().getSessionData();
                if(upsellSession != null){
                    String key = UpsellSession.getInstance().getSessionKey();
                    if(key != null){
                        jsonObject.put(key, upsellSession);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // A campaign-specific method overrides the cart's own method only for deep-link canvas
            // orders.
            String resolvedShipping = this.resolveShippingMethod(productType, upsellSource);
            if (!TextUtils.isEmpty(resolvedShipping)) {
                jsonObject.put("shippingMethod", resolvedShipping);
            } else {
                jsonObject.put("shippingMethod", this.shippingMethod);
            }

            // A shipping address must be set. With none, this throws, and the outer catch returns
            // an ExportResult with an empty path.
            jsonObject.put("ShippingAddress", this.shippingAddress.jsonExport());

            jsonObject.put("force_fp_photo_fill", this.upsellFlag);

            jsonObject.put("cartID", this.getCartId());

            if(this.screenIndex != NavigationTracker.NavigationTarget.INDEX_INVALID) {
                JSONObject jsonScreen = new JSONObject();
                jsonScreen.put("screen_index", screenIndex.ordinal());
                jsonScreen.put("screen_name", screenIndex.getName());
            }

            // Sent only when at least one reference cart exists.
            if (this.refCartIds != null && this.refCartIds.length() > 0) {
                jsonObject.put("refCartIDs", this.refCartIds);
            }

            items = new org.json.simple.JSONArray();
            jsonObject.put("items", items);
            for (CartItem item : this.getItems()) {
                // && binds tighter than ||, so filtered items are always skipped and, for normal
                // print only, items with no print count are skipped too.
                if (item.isFiltered() || productType == ProductType.NORMAL_PRINT && item.getTotalCount(false) == 0) {
                    continue;
                }

                org.json.simple.JSONObject cartItem = new org.json.simple.JSONObject();
                if (productType != ProductType.NORMAL_PRINT) {
                    this.addUpsellItems(cartItem, productType, item);
                } else {
                    List<String> sizeNames = item.getSizes();
                    for (String sizeName : sizeNames) {
                        org.json.simple.JSONObject size = new org.json.simple.JSONObject();

                        // Zero-count sizes stay in the cache but are left out of the export.
                        int count = item.getCount(sizeName);
                        if (count <= 0)
                            continue;
                        size.put("count", count);

                        if (!ProductController.isEaselType(sizeName)) {
                            size.put("finish", item.getFinish(sizeName));
                        }
                        // The caption joins the location and the date text with a newline, for
                        // example "Harbor" and "Summer" give "Harbor\nSummer". The date alone is
                        // used when no valid location is shown. The switch flags are written as
                        // the integer 0 or the string "1".
                        if (ProductController.isRetroType(sizeName)) {
                            String location = null;
                            String retroDate = null;
                            if (item.isShowLocation() && !TextUtils.isEmpty(item.getLocation())) {
                                location = item.getLocationIfValid();
                            }
                            if (item.isShowDate() && !TextUtils.isEmpty(item.getRetroDate())) {
                                retroDate = item.getRetroDate();
                            }

                            if (TextUtils.isEmpty(location)) {
                                size.put("caption", retroDate);
                            } else {
                                size.put("caption", location + (TextUtils.isEmpty(retroDate) ? "" : "\n" + retroDate));
                            }
                            size.put("location", item.getLocationIfValid());
                            size.put("retro_date", item.getRetroDate());
                            size.put("date_switch_on", TextUtils.isEmpty(retroDate) ? 0 : "1");
                            size.put("location_switch_on", TextUtils.isEmpty(location) ? 0 : "1");
                            size.put("font", item.getFont());
                            size.put("font_title", item.getFontTitle());
                            size.put("border_color", item.getBorderColor());
                            size.put("color_title", item.getBorderName());

                            // A border color that fails to parse yields Integer.MIN_VALUE and a
                            // fixed gray caption color. Otherwise the caption color is derived
                            // from the border color.
                            int color = DeviceUtils.colorWithHexString(item.getBorderColor());
                            if (color == Integer.MIN_VALUE) {
                                size.put("font_color", "#5a5a5a");
                            } else {
                                int fontColor = DeviceUtils.getTextColorByBgColor(color);
                                String fontColorHex = DeviceUtils.hexStringForColor(fontColor);
                                size.put("font_color", fontColorHex);
                            }
                        }

                        PhotoEditHelper.ImageMeta meta = item.getEditMeta(sizeName);
                        this.putEditMeta(size, meta);
                        // The size key is written with the 0x00D7 character replaced by a plain
                        // 'x'.
                        cartItem.put(sizeName.replace((char) 0x00D7, 'x'), size);
                    }


                    // Each pass adds the same upsell codes for the deal's product type, so repeats
                    // overwrite the same keys.
                    List<String> upsells = item.getUpsellSizes();
                    for (String upsellName : upsells) {
                        this.addUpsellItems(cartItem, MyDealsFacade.getInstance().getUpsellDetail(), item);
                    }
                }

                // Items that produced no size or upsell entry are not added to the items array.
                if (cartItem.size() > 0) {
                    org.json.simple.JSONObject myItem = new org.json.simple.JSONObject();
                    items.add(myItem);
                    myItem.put("sizes", cartItem);
                    myItem.put("itemID", item.getItemId());
                    myItem.put("itemUploadTime", item.syncInfo.uploadTime);
                    if (!TextUtils.isEmpty(item.syncInfo.guid)) {
                        myItem.put("guid", item.syncInfo.guid);
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                    myItem.put("photoCreateTime", formatter.format(new Date(item.getPhotoCreateTime())));


                    // An orientation of 0 is sent as 1, and the item's own field is changed too.
                    // Negative values are left out.
                    if (item.clientOri >= 0) {
                        if (item.clientOri == 0) {
                            item.clientOri = 1;
                        }
                        myItem.put("client_ori", item.clientOri);
                    }

                    if (item.fileSize != null) {
                        myItem.put("file_size", item.fileSize);
                    }

                    if (item.md5 != null) {
                        myItem.put("md5", item.md5);
                    }

                    if (!TextUtils.isEmpty(item.getCartIdx()))
                        myItem.put(CART_IDX_KEY, item.getCartIdx());

                    Source source = item.getSyncInfo().source;
                    if (source == null) {
                        source = Source.Local;
                    }
                    // Only exported items are counted, with a null source counted as Local.
                    ++sourceCounts[source.ordinal() - Source.Local.ordinal()];
                    myItem.put("itemSource", source.name().toLowerCase());

                    if (!TextUtils.isEmpty(UpsellSession.getInstance().getOrderSource())) {
                        myItem.put("source", UpsellSession.getInstance().getOrderSource());
                    }

                }
            }

            // Write price total to JSONObject. Only write when valid.
            if (this.getPriceTotal() > -0.001f) {
                // Calculate total price with accurate 2 decimals
                String priceTotal = String.format(Locale.US, "%.2f", this.getPriceTotal());

                // Convert String type to Float, instead of Double!
                try {
                    // Formatting rounds half up, so 12.345 becomes "12.35", which is then sent as
                    // a float. If parsing fails the string is sent instead.
                    float fPriceTotal = Float.parseFloat(priceTotal);
                    jsonObject.put("priceTotal", fPriceTotal);
                } catch (Exception e) {
                    jsonObject.put("priceTotal", priceTotal);
                }
            }

            // Every source except Unknown is listed, including those with a count of 0.
            if (productType == ProductType.NORMAL_PRINT) {
                Map<String, Integer> countForSources = new HashMap<String, Integer>();
                Source[] sourceArray = Source.values();
                for (int i = 0; i < sourceArray.length; ++i) {
                    Source source = sourceArray[i];
                    if (source != Source.Unknown) {
                        countForSources.put(source.name().toLowerCase(), sourceCounts[source.ordinal() - Source.Local.ordinal()]);
                    }
                }
                jsonObject.put("countForEachSources", new JSONObject(countForSources));//change from simple json to org json

                if (this.upsellings != null && this.upsellings.size() > 0) {
                    jsonObject.put("upsellings", new ArrayList<String>(this.upsellings));
                    jsonObject.put("debug_upsellings", "upsellings size :" + this.upsellings.size());
                    jsonObject.put("debug_upsellings_log", this.upsellings.toString());
                } else {
                    jsonObject.put("debug_upsellings", "upsellings empty");
                }
                if (this.upsellingResults != null && this.upsellingResults.size() > 0) {
                    jsonObject.put("upselling_results", this.upsellingResults);
                }

                if (this.upsellingFinalResults != null && this.upsellingFinalResults.size() > 0) {
                    jsonObject.put(UPSELLING_FINAL_RESULT_KEY, this.upsellingFinalResults);
                }

            } else {
                // For other product types the upsell session's product keys are sent in session
                // order.
                ArrayList<UpsellItem> pcuItems = UpsellSession.getInstance().getUpsellItems();
                org.json.simple.JSONArray pcuArray = new org.json.simple.JSONArray();
                for (UpsellItem upsellItem : pcuItems) {
                    pcuArray.add(upsellItem.getProductType().getKey());
                }
                jsonObject.put("pcu_order", pcuArray);
            }

            addAddressValidation(jsonObject);

            jsonObject.put("upsellType", UserAttributes.getInstance().getUpsellType());
            org.json.simple.JSONObject abTestExperiments = new org.json.simple.JSONObject();

            // Always sent as an empty object.
            jsonObject.put("abTestType", abTestExperiments);

            if (this.appsFlyerData != null && this.appsFlyerData.length() > 0) {
                jsonObject.put("appsflyer_data", this.appsFlyerData);
            }

            String sharedUtm = DeepLinkManager.sharedController().getUtmCampaign();
            if (!TextUtils.isEmpty(sharedUtm)) {
                jsonObject.put(UTM_KEY, sharedUtm);
            }

            String sharedInit = DeepLinkManager.sharedController().getInitiateUtm();
            if (!TextUtils.isEmpty(sharedInit)) {
                jsonObject.put("initiate_utm", sharedInit);
            }

            if (this.branchData != null && this.branchData.length() > 0) {
                jsonObject.put("branch_data", this.branchData);
            }

            jsonObject.put("is_view_select_photo_overlay", this.isOverlayShown());
            jsonObject.put("aos_before", this.getInitialPhotoCount());
            // The activity URL's "from" parameter is added only when one of these campaign checks
            // matches the product type, or when the deal source's activity is active.
            if (((productType == ProductType.CANVAS_SHIP) || (productType == ProductType.DYNAMIC)) && HomeAnimatorUtils.isMcRibDeluxe() ||
                    (productType == ProductType.BLANKET) && HomeAnimatorUtils.isMcBlanket() ||
                    (productType == ProductType.MASK) && HomeAnimatorUtils.isMcMask() ||
                    (productType == ProductType.POPSOCKET) && HomeAnimatorUtils.isMcPopSocket() ||
                    (productType == ProductType.MAGNET) && HomeAnimatorUtils.isMcMagnetBday() ||
                    (productType == ProductType.PILLOW) && DreamyProductManager.getInstance().isActive() ||
                    McActivityManager.getInstance().isActivityActive(MyDealsFacade.getInstance().getDealSource())) {
                McActivityManager activityManager = McActivityManager.getInstance();
                String activityUrl = activityManager.getActivityUrl();
                String from = DeviceUtils.urlGetParameters(activityUrl).get("from");
                if (!TextUtils.isEmpty(from)) {
                    jsonObject.put("from", from);
                }
            }

            // Normal print appends patch data only when patching is enabled with patched items.
            // Other types always append order data.
            if(productType == ProductType.NORMAL_PRINT) {
                if (MyDealsUpsellManager.getInstance().isPatchEnabled() && MyDealsUpsellManager.getInstance().hasPatchedItems()) {
                    MyDealsUpsellManager.getInstance().appendPatchData(jsonObject);
                }
            }
            else{
                MyDealsUpsellManager.getInstance().appendOrderData(jsonObject);
            }



            // The file goes to the submit directory when the app has one, and to the system temp
            // directory otherwise.
            File saveFile = null;
            Writer wr = null;
            String cartPath = PurpleRainApp.getLastInstance().getSubmitDirectory();
            if (cartPath != null) {
                saveFile = File.createTempFile("purplerainSubmit", ".gz", new File(cartPath));
            } else {
                saveFile = File.createTempFile("purplerainSubmit", ".gz");
            }
            // A write failure is tracked and the path is still returned, so the file may be empty
            // or partial.
            try {
                wr = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(saveFile)), "UTF-8");
                jsonObject.writeJSONString(wr);
                wr.flush();
            } catch (Exception e) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "Cart File Created Failed", "" + UrlConfig.getInstallID() + e.getMessage(), 1L);
            } finally {
                if (wr != null) {
                    wr.close();
                }
            }

            return new ExportResult(saveFile.getAbsolutePath(), jsonObject);
        } catch (Exception e) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "Cart Json failed", "" + UrlConfig.getInstallID() + e.getMessage(), 1L);
            return new ExportResult("", jsonObject);

        }

    }

    /**
     * Adds whichever validation fields are set. corrections_accepted is added only when at least
     * one earlier field was written, and retry always is. For example, a new object with nothing
     * loaded has correctionsMode 0 and writes corrections_mode 0, corrections_accepted 0 and
     * retry. After clearAddressValidation the mode is -1, so only retry is written.
     */
    private void addAddressValidation(org.json.simple.JSONObject jsonObject) {
        JSONObject item = new JSONObject();
        try {
            if (null != this.originalAddress)
                item.put("original_address", this.originalAddress);
            if (0 <= this.correctionsMode)
                item.put("corrections_mode", this.correctionsMode);
            if (!TextUtils.isEmpty(this.dpvMatchCode))
                item.put("dpv_match_code", this.dpvMatchCode);
            if (null != this.correctedAddress)
                item.put("corrected_address", this.correctedAddress);
            if (!TextUtils.isEmpty(this.footnotes))
                item.put("footnotes", this.footnotes);
            if (!TextUtils.isEmpty(this.dpvFootnotes))
                item.put("dpvfootnotes", this.dpvFootnotes);
            if (null != this.errorFields)
                item.put("error_fields", this.errorFields);
            if (0 < item.length()) {
                item.put("corrections_accepted", this.correctionsAccepted ? 1 : 0);
            }
            if (null != this.additionalLogs)
                item.put("additional_logs", this.additionalLogs);

            item.put("retry", this.addressRetryCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonObject.put("address_validation_result", item);
    }

    /**
     * Writes one entry per upsell code with a positive count. A null type collects codes for every
     * product type in the upsell session. An active pillow product takes its count from the
     * selected pillow instead of the item. Photo bundles get a copy of the print edits, and other
     * codes get their own upsell edit plus a frame style when a frame size is known.
     */
    private void addUpsellItems(org.json.simple.JSONObject cartItem, ProductType productType, CartItem item) {
        List<String> upsells;
        if (productType == null) {
            upsells = new ArrayList<String>();
            ArrayList<UpsellItem> pcuItems = UpsellSession.getInstance().getUpsellItems();
            for (UpsellItem upsellItem : pcuItems) {
                upsells.addAll(item.getUpsellSizesFor(upsellItem.getProductType()));
            }
        } else {
            upsells = item.getUpsellSizesFor(productType);
        }
        int total = 0;

        for (String upsellName : upsells) {
            int count = item.getUpsellCount(upsellName);
            total += count;
            if (this.isPillowUpsellFor(productType, upsellName)) {
                DreamyItem selectedPillow = DreamyCartModel.getInstance().getItem();
                if (selectedPillow != null) {
                    count = selectedPillow.getQuantity(selectedPillow.getProductId());
                }
            }
            if (count > 0) {
                org.json.simple.JSONObject size = new org.json.simple.JSONObject();
                size.put("count", count);
                if (this.isPhotoBundleFor(productType, upsellName)) {
                    // any failure leaves the bundle out of the export
                    try {
                        JSONObject result = new JSONObject();
                        JSONObject edits = new JSONObject();
                        // Bundles copy the item's print edits. The finish comes from whichever
                        // size is processed last, since the key is overwritten each time. A print
                        // size without an edit meta gets the neutral crop, and the bundle count is
                        // always 1.
                        for (String sizeName : item.getSizes()) {
                            result.put("finish", item.getFinish(sizeName));
                            PhotoEditHelper.ImageMeta metaFinish = item.getEditMeta(sizeName);
                            if (metaFinish == null) {
                                metaFinish = new PhotoEditHelper.ImageMeta();
                            }
                            JSONObject frame = new JSONObject();
                            frame.put("relativeZoom", metaFinish.relativeZoom);
                            frame.put("relativeOffsetX", metaFinish.relativeOffsetX);
                            frame.put("relativeOffsetY", metaFinish.relativeOffsetY);
                            frame.put("bdr", metaFinish.border);
                            frame.put("rotate", metaFinish.rotate);
                            frame.put("flipped", metaFinish.flipped);
                            frame.put("filterEffect", metaFinish.filterEffect);
                            if (metaFinish.frameSize != null) {
                                frame.put("frame_style", (metaFinish.frameSize.width > metaFinish.frameSize.height) ? "horizontal" : "vertical");
                            }
                            edits.put(sizeName, frame);
                        }
                        result.put("edits", edits);
                        result.put("count", 1);

                        cartItem.put(upsellName, result);
                    } catch (Exception e) {
                    }

                } else {
                    // The frame style is "horizontal" when the frame is wider than tall, and
                    // "vertical" otherwise, including when width equals height.
                    PhotoEditHelper.ImageMeta meta = item.getUpsellEditMeta(upsellName);
                    this.putEditMeta(size, meta);
                    if (meta != null && meta.frameSize != null) {
                        size.put("frame_style", (meta.frameSize.width > meta.frameSize.height) ? "horizontal" : "vertical");
                    }
                    cartItem.put(upsellName, size);
                }
            }
        }
    }

    /**
     * Puts the specified Edit Meta to the size.
     *
     * @param size The size to put the Edit Meta to
     * @param meta The Edit Meta object to put to the size
     */
    private void putEditMeta(org.json.simple.JSONObject size, PhotoEditHelper.ImageMeta meta) {
        Boolean notSet = false;
        Integer zero = 0;
        if (meta != null) {
            try {
                size.put("relativeZoom", meta.relativeZoom);
                size.put("rotate", meta.rotate);
                size.put("relativeOffsetX", meta.relativeOffsetX);
                size.put("relativeOffsetY", meta.relativeOffsetY);
                size.put("flipped", meta.flipped);
                // Only FILTER_GRAY is exported, as grayed true. Other filter values export as
                // grayed false, unlike the cache form, which keeps filterEffect.
                if (meta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
                    size.put("grayed", true);
                } else {
                    size.put("grayed", notSet);
                }
                size.put("bdr", meta.border);
                Logger.i("Editor info", size.toJSONString());
            } catch (Exception e) {
            }
        } else {
            // Without an edit the neutral crop is sent: zoom 1 and zero offset, rotation and
            // border.
            size.put("relativeZoom", 1);
            size.put("rotate", zero);
            size.put("relativeOffsetX", zero);
            size.put("relativeOffsetY", zero);
            size.put("flipped", notSet);
            size.put("grayed", notSet);
            size.put("bdr", zero);
        }
    }

    /**
     * Adds the id and saves the whole set to both the preference set and the "cart_upselling_data"
     * file.
     */
    public void addUpsellingId(String id) {
        if (this.upsellings == null) {
            this.upsellings = new HashSet<String>();
        }
        this.upsellings.add(id);
        this.saveUpsellings(this.upsellings);

        if (this.upsellings != null && this.upsellings.size() > 0) {
            FileStorage.saveSerializableObjectToFile(PurpleRainApp.getLastInstance(), this.upsellings, "cart_upselling_data");
        } else {
            FileStorage.deleteFile(PurpleRainApp.getLastInstance(), "cart_upselling_data");
        }
    }

    /**
     * Only deep-link canvas orders are affected. Four campaign activity models are checked in a
     * fixed order and the first non-empty shipping method is returned. null means the cart's own
     * method applies.
     */
    private String resolveShippingMethod(ProductType productType, UpsellSource upsellSource) {
        if (productType != null && upsellSource != null && productType == ProductType.CANVAS_SHIP
                && UpsellSource.isFromDeeplink(upsellSource)) {
            McActivityModel newRibModel = McActivityManager.getInstance().getActivityModel("mcrib_new_1902");
            if (newRibModel != null && !TextUtils.isEmpty(newRibModel.getShippingMethod())) {
                return newRibModel.getShippingMethod();
            }
            McActivityModel expRibModel = McActivityManager.getInstance().getActivityModel("mcrib_exp_1902");
            if (expRibModel != null && !TextUtils.isEmpty(expRibModel.getShippingMethod())) {
                return expRibModel.getShippingMethod();
            }
            McActivityModel newDeluxeModel = McActivityManager.getInstance().getActivityModel("deluxe_new_1904");
            if (newDeluxeModel != null && !TextUtils.isEmpty(newDeluxeModel.getShippingMethod())) {
                return newDeluxeModel.getShippingMethod();
            }
            McActivityModel expDeluxeModel = McActivityManager.getInstance().getActivityModel("deluxe_exp_1904");
            if (expDeluxeModel != null && !TextUtils.isEmpty(expDeluxeModel.getShippingMethod())) {
                return expDeluxeModel.getShippingMethod();
            }
        }
        return null;
    }

    /**
     * Matches a pillow upsell code for the pillow type or for ALL, and only while the pillow
     * product manager is active.
     */
    private boolean isPillowUpsellFor(ProductType productType, String sizeName) {
        return MyDealsFacade.isPillowUpsellType(sizeName) && (productType == ProductType.PILLOW
                || productType == ProductType.ALL)
                && DreamyProductManager.getInstance().isActive();
    }

    /**
     * Matches a photo bundle code for the bundle type or for ALL.
     */
    private boolean isPhotoBundleFor(ProductType productType, String sizeName) {
        return MyDealsFacade.isPhotoBundleType(sizeName) && (productType == ProductType.PHOTOBUNDLE
                || productType == ProductType.ALL);
    }

    /**
     * Each value is loaded on its own, and a missing key leaves its field unchanged. A malformed
     * JSON value is printed and skipped. correctionsMode keeps its current value when its key is
     * absent.
     */
    private void loadAddressValidation() {
        try {
            if (PreferenceStore.instance().contains("cart_orignal_address")) {
                this.originalAddress = new JSONObject(PreferenceStore.instance().getString("cart_orignal_address", null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (PreferenceStore.instance().contains("cart_corrected_address")) {
                this.correctedAddress = new JSONObject(PreferenceStore.instance().getString("cart_corrected_address", null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (PreferenceStore.instance().contains("cart_error_fields")) {
                this.errorFields = new JSONArray(PreferenceStore.instance().getString("cart_error_fields", null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.correctionsAccepted = PreferenceStore.instance().getBoolean("cart_is_corrected_accepted", false);

        try {
            if (PreferenceStore.instance().contains("cart_footnotes")) {
                this.footnotes = PreferenceStore.instance().getString("cart_footnotes", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (PreferenceStore.instance().contains("cart_dpvfootnotes")) {
                this.dpvFootnotes = PreferenceStore.instance().getString("cart_dpvfootnotes", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (PreferenceStore.instance().contains("cart_dev_match_mode")) {
                this.dpvMatchCode = PreferenceStore.instance().getString("cart_dev_match_mode", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (PreferenceStore.instance().contains("cart_corrections_mode")) {
                this.correctionsMode = PreferenceStore.instance().getInt("cart_corrections_mode", -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (PreferenceStore.instance().contains("additional_logs")) {
                this.additionalLogs = new JSONArray(PreferenceStore.instance().getString("additional_logs", null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.addressRetryCount = PreferenceStore.instance().getInt("cart_address_api_retry", 0);
    }

    /**
     * Resets every validation field, with the mode set to -1 so it is not exported, and removes
     * all matching preference keys.
     */
    private void clearAddressValidation() {
        this.originalAddress = null;
        this.correctedAddress = null;
        this.errorFields = null;
        this.correctionsAccepted = false;
        this.footnotes = null;
        this.dpvFootnotes = null;
        this.dpvMatchCode = null;
        this.correctionsMode = -1;
        this.additionalLogs = null;

        PreferenceStore.instance().remove("cart_orignal_address");
        PreferenceStore.instance().remove("cart_corrected_address");
        PreferenceStore.instance().remove("cart_error_fields");
        PreferenceStore.instance().remove("cart_is_corrected_accepted");
        PreferenceStore.instance().remove("cart_address_api_retry");
        PreferenceStore.instance().remove("cart_footnotes");
        PreferenceStore.instance().remove("cart_dpvfootnotes");
        PreferenceStore.instance().remove("cart_dev_match_mode");
        PreferenceStore.instance().remove("cart_corrections_mode");
        PreferenceStore.instance().remove("additional_logs");
    }

    /**
     * Empty or null data is ignored. Each object is appended in memory, but the preference keeps
     * only the latest one.
     */
    public void addAppsFlyerData(JSONObject data) {
        if (data != null && data.length() > 0) {
            this.appsFlyerData.put(data);
            PreferenceStore.instance().putString("appsflyer_data", data.toString());
        }
    }

    /**
     * Appends the saved object to the in-memory array through addAppsFlyerData, which saves the
     * same string again.
     */
    public void loadAppsFlyerData() {
        String savedData = PreferenceStore.instance().getString("appsflyer_data", "");
        if (TextUtils.isEmpty(savedData)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(savedData);
            this.addAppsFlyerData(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the saved copy. The in-memory array keeps its entries.
     */
    public void clearAppsFlyerData() {
        PreferenceStore.instance().remove("appsflyer_data");
    }

    /**
     * -1 means no countdown has been saved.
     */
    public void loadCountdownEnd() {
        this.countdownEndTime = PreferenceStore.instance().getLong("CART_COUNT_DOWN_END_TIME", -1L);
    }

    public void clearCountdown() {
        PreferenceStore.instance().remove("CART_COUNT_DOWN_END_TIME");
        this.countdownEndTime = -1L;
    }

    /**
     * Stores the target's name, which loadScreenIndex turns back into a target through fromString.
     */
    public void setScreenIndex(NavigationTracker.NavigationTarget target) {
        screenIndex = target;
        PreferenceStore.instance().putString("MarketCollect_ScreenIndex", target.getName());
    }

    public NavigationTracker.NavigationTarget getScreenIndex() {
        return screenIndex;
    }

    public void clearScreenIndex() {
        screenIndex = NavigationTracker.NavigationTarget.INDEX_INVALID;
        PreferenceStore.instance().remove("MarketCollect_ScreenIndex");
    }

    // branchData
    public void addBranchData(JSONObject data) {
        // Same rules as addAppsFlyerData: appended in memory, with only the latest object kept in
        // preferences.
        if (data != null && data.length() > 0) {
            this.branchData.put(data);
            PreferenceStore.instance().putString("branch_data", data.toString());
        }
    }

    public void loadBranchData() {
        String savedData = PreferenceStore.instance().getString("branch_data", "");
        if (TextUtils.isEmpty(savedData)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(savedData);
            this.addBranchData(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the saved copy. The in-memory array is unchanged.
     */
    public void clearBranchData() {
        PreferenceStore.instance().remove("branch_data");
    }

}
