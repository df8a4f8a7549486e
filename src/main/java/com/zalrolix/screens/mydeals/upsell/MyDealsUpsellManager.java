/*
 * Holds one shared catalog of sku products and one list of deals, both filled from server JSON.
 * parseProducts fills the catalog by key, and parseUpsellItem builds deals whose products are
 * either looked up in that catalog by key or read from inline objects, so parseProducts must run
 * before parseDeals for key-listed products to be kept. parseDeals and addUpsellItem register
 * deals and pass them to UpsellSession, the first as deal orders and the second as the current
 * product and order. Products and deals keep their JSON as text so they survive Java
 * serialization, and a long set of prefix predicates sorts sku codes into product families.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.text.TextUtils;

import com.alnoro.jallator.ProductController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog of My Deals: the products (skus) the server lists under "products", keyed by sku
 * key, and the upsell deals built from the deal lists. The product families are told apart by the
 * prefix of the sku code.
 */
public class MyDealsUpsellManager {
    /**
     * Created lazily by getInstance; every caller shares its catalog and deal list.
     */
    private static MyDealsUpsellManager instance;

    /**
     * Insertion-ordered, so findProduct's scan by id returns the earliest-read product when
     * several share an id.
     */
    private final Map<String, UpsellProduct> products = new LinkedHashMap<>();
    /**
     * Deals in registration order; parseDeals replaces an entry in place when a deal with the same
     * non-empty id arrives again.
     */
    private final List<UpsellItem> upsellItems = new ArrayList<>();

    public static MyDealsUpsellManager getInstance() {
        if (instance == null) {
            instance = new MyDealsUpsellManager();
        }
        return instance;
    }

    private MyDealsUpsellManager() {
    }

    /**
     * Reads every sku of the "products" object; true when at least one was read.
     */
    public boolean parseProducts(JSONObject jsonProducts) {
        if (jsonProducts == null) {
            return false;
        }
        // Counts objects read in this call, overwrites of existing keys included; entries from
        // earlier calls are kept, so repeated calls merge into the catalog.
        int count = 0;
        for (Iterator<String> it = jsonProducts.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject json = jsonProducts.optJSONObject(key);
            // Non-object values, such as a bare string under a key, are skipped and not counted.
            if (json != null) {
                products.put(key, new UpsellProduct(key, json));
                count++;
            }
        }
        return count > 0;
    }

    public void clearProducts() {
        products.clear();
    }

    /**
     * isLoaded, isSkuMapReady and isActive all return this same test: the catalog holds at least
     * one product.
     */
    public boolean isDataLoaded() {
        return !products.isEmpty();
    }

    public boolean isLoaded() {
        return isDataLoaded();
    }

    public boolean isSkuMapReady() {
        return isDataLoaded();
    }

    public boolean isActive() {
        return isDataLoaded();
    }

    public UpsellProduct getProduct(String skuKey) {
        if (skuKey == null) {
            return null;
        }
        return products.get(skuKey);
    }

    public UpsellProduct getSkuInfo(String skuKey) {
        return getProduct(skuKey);
    }

    /**
     * By sku key first, then by the product id the deals refer to.
     */
    public UpsellProduct findProduct(String id) {
        UpsellProduct product = getProduct(id);
        // A null id ends here with null, since getProduct returns null for it.
        if (product != null || id == null) {
            return product;
        }
        // getId falls back to the key when "id" is empty, so a product without an id can still
        // match by its key here.
        for (UpsellProduct p : products.values()) {
            if (id.equals(p.getId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Builds a deal from its JSON; null when it lists no products. Products given by key are
     * looked up in the catalog, products given as objects are read in place.
     */
    public UpsellItem parseUpsellItem(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Each entry is either an inline product object or a string sku key into the catalog.
        JSONArray array = json.optJSONArray("products");
        if (array == null || array.length() == 0) {
            return null;
        }
        UpsellItem item = new UpsellItem(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject productJson = array.optJSONObject(i);
            UpsellProduct product;
            if (productJson != null) {
                // The key is "sku", else "key", else the empty string; the inline product is built
                // for this deal only and never added to the catalog.
                String key = productJson.optString("sku", productJson.optString("key"));
                product = new UpsellProduct(key, productJson);
            } else {
                // A key the catalog does not hold, or a non-string entry, yields null and the
                // entry is dropped.
                product = getProduct(array.optString(i));
            }
            if (product != null) {
                item.products.add(product);
            }
        }
        // A deal whose entries all failed to resolve gives null, the same as one with no products.
        if (item.products.isEmpty()) {
            return null;
        }
        return item;
    }

    /**
     * Each deal of the list that parses is registered and handed to the session as a deal order.
     */
    public void parseDeals(JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            UpsellItem item = parseUpsellItem(array.optJSONObject(i));
            if (item != null) {
                // indexOfDeal returns -1 for an empty id, so deals without an id are never
                // replaced and each parse of one adds a new entry.
                int index = indexOfDeal(item.getId());
                if (index >= 0) {
                    upsellItems.set(index, item);
                } else if (!upsellItems.contains(item)) {
                    upsellItems.add(item);
                }
                // Every parsed deal goes to the session, whether it was added or replaced an
                // earlier one.
                UpsellSession.getInstance().addDealOrder(item);
            }
        }
    }

    private int indexOfDeal(String id) {
        // An empty or null id never matches, even against registered deals whose id is also empty.
        if (TextUtils.isEmpty(id)) {
            return -1;
        }
        for (int i = 0; i < upsellItems.size(); i++) {
            if (id.equals(upsellItems.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Registers the upsell about to be shown and makes it the session's current product and
     * order, which the upsell screens open for.
     */
    public void addUpsellItem(UpsellItem item) {
        // Registration is by identity, so passing the same instance twice adds it once.
        if (item != null && !upsellItems.contains(item)) {
            upsellItems.add(item);
        }
        // The deal becomes current only when a product type can be derived from its "type" or its
        // first product's sku; otherwise it is just registered.
        if (item != null && item.getProductType() != null) {
            setCurrentUpsell(item);
        }
    }

    /**
     * The registered deal with the id of the given JSON (its "post_upsell" object when it has one);
     * a deal parsed from it when none is registered.
     */
    public UpsellItem findUpsell(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A wrapper holding a "post_upsell" object is looked up by that inner object's id, not its
        // own.
        JSONObject upsell = json.optJSONObject("post_upsell") != null ? json.optJSONObject("post_upsell") : json;
        String id = upsell.optString("id", null);
        if (id != null) {
            for (UpsellItem item : upsellItems) {
                if (id.equals(item.getId())) {
                    return item;
                }
            }
        }
        // The parsed fallback is not registered, so repeated calls with an unregistered id build a
        // new deal each time.
        return parseUpsellItem(upsell);
    }

    public void setCurrentUpsell(UpsellItem item) {
        // item must not be null; its product type may be null when this is called directly rather
        // than through addUpsellItem.
        UpsellSession.getInstance().setProductAndOrder(item.getProductType(), item);
    }

    public String getUpsellName(String upsellProductType) {
        // Null for a key missing from the catalog; the empty string for a product without "name".
        UpsellProduct product = getProduct(upsellProductType);
        return product != null ? product.getProductName() : null;
    }

    /** The deal product of a cart key; a print size of the cart (easel prints too) is a normal print. */
    public ProductType getUpsellDetailFor(String upsellProductType) {
        // The cart's print-size lookup is tried first, so any key the cart knows as a size
        // resolves to NORMAL_PRINT before ProductType.fromKey is consulted.
        if (ProductController.sharedController().findSize(upsellProductType) != null) {
            return ProductType.NORMAL_PRINT;
        }
        return ProductType.fromKey(upsellProductType);
    }

    public boolean matchesUpsell(String upsellType, ProductType productType) {
        // A null product type never matches, even when the key resolves to nothing either.
        return productType != null && productType == getUpsellDetailFor(upsellType);
    }

    public boolean matchesProductType(String key, ProductType productType) {
        return matchesUpsell(key, productType);
    }

    public boolean isDealsUpsellType(String upsellType) {
        return ProductType.fromKey(upsellType) != null;
    }

    static JSONObject parse(String text) {
        try {
            // Null text gives an empty object rather than null, so callers can read defaults from
            // the result without a null check.
            return text != null ? new JSONObject(text) : new JSONObject();
        } catch (org.json.JSONException e) {
            // Malformed text also gives an empty object, so a product or deal rebuilt from bad
            // text reads as all defaults.
            return new JSONObject();
        }
    }

    private static boolean startsWith(String code, String... prefixes) {
        // Null or empty codes belong to no family.
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        // Only the code is lowercased; prefixes must be given in lowercase, so "Canvas_8x10"
        // becomes "canvas_8x10" and matches "canvas".
        String lower = code.toLowerCase(Locale.US);
        for (String prefix : prefixes) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public boolean isShipping(String code) { return startsWith(code, "exp_shipping", "shipping"); }
    /**
     * A "photobook_gif" code also passes this test, so to tell the two apart test isPhotoBookGif
     * first.
     */
    public boolean isPhotoBook(String code) { return startsWith(code, "photobook"); }
    public boolean isPhotoBookGif(String code) { return startsWith(code, "photobook_gif"); }
    public boolean isPhotoTile(String code) { return startsWith(code, "phototile"); }
    public boolean isComboPbPtPca(String code) { return startsWith(code, "combo_pb_pt_pca"); }
    public boolean isTshirt(String code) { return startsWith(code, "tshirt"); }
    public boolean isTShirt(String code) { return isTshirt(code); }
    public boolean isPlate(String code) { return startsWith(code, "plate"); }
    public boolean isWallFrame(String code) { return startsWith(code, "wallframe"); }
    public boolean isPillow(String code) { return startsWith(code, "pillow"); }
    public boolean isCanvas(String code) { return startsWith(code, "canvas"); }
    public boolean isEasel(String code) { return startsWith(code, "easel"); }
    public boolean isPoster(String code) { return startsWith(code, "poster"); }
    public boolean isTote(String code) { return startsWith(code, "tote"); }
    public boolean isMug(String code) { return startsWith(code, "mug"); }
    public boolean isAcrylic(String code) { return startsWith(code, "acrylic"); }
    public boolean isGrocery(String code) { return startsWith(code, "grocery"); }
    public boolean isJournal(String code) { return startsWith(code, "journal"); }
    public boolean isPuzzle(String code) { return startsWith(code, "puzzle"); }
    /**
     * Matches only at the start, so "phototile_8x8" is not a tile here but "tile_8x8" is.
     */
    public boolean isTile(String code) { return startsWith(code, "tile"); }
    public boolean isFreeTile(String code) { return startsWith(code, "free_tile", "freetile"); }
    public boolean isCoaster(String code) { return startsWith(code, "coaster"); }
    public boolean isBlanket(String code) { return startsWith(code, "blanket"); }
    public boolean isMask(String code) { return startsWith(code, "mask"); }
    public boolean isDynamic(String code) { return startsWith(code, "dynamic"); }
    public boolean isPopsocket(String code) { return startsWith(code, "popsocket"); }
    public boolean isPopSocket(String code) { return isPopsocket(code); }
    public boolean isPhotoBundle(String code) { return startsWith(code, "photobundle"); }
    public boolean isOrnament(String code) { return startsWith(code, "ornament"); }
    public boolean isWoodenHeart(String code) { return startsWith(code, "woodenheart"); }
    public boolean isSign(String code) { return startsWith(code, "sign"); }
    public boolean isTague(String code) { return startsWith(code, "tague"); }
    /**
     * Also true for "foil_heart" and "foil_poster" codes, which isFoilHeart and isFoilPoster pick
     * out.
     */
    public boolean isFoil(String code) { return startsWith(code, "foil"); }
    public boolean isFoilHeart(String code) { return startsWith(code, "foil_heart", "foilheart"); }
    public boolean isFoilPoster(String code) { return startsWith(code, "foil_poster", "foilposter"); }
    public boolean isPhoneCase(String code) { return startsWith(code, "phonecase", "phone_case"); }
    public boolean isFridgeMagnet(String code) { return startsWith(code, "fridge_magnet", "fridgemagnet"); }
    /**
     * "fridge_magnet" codes do not start with "magnet" and fail this test.
     */
    public boolean isMagnet(String code) { return startsWith(code, "magnet"); }
    public boolean isImpression(String code) { return startsWith(code, "impression"); }
    public boolean isPhotoKnitwear(String code) { return startsWith(code, "knitwear", "photo_knitwear"); }
    public boolean isPhotoSocks(String code) { return startsWith(code, "socks", "photo_socks"); }
    public boolean isGiftBox(String code) { return startsWith(code, "giftbox"); }
    /**
     * Every "gift" prefix except giftbox: "giftcard" passes, "giftbox_small" does not.
     */
    public boolean isGiftPca(String code) { return startsWith(code, "gift") && !isGiftBox(code); }
    public boolean isInk(String code) { return startsWith(code, "inkcards", "ink_"); }
    public boolean isInkStamp(String code) { return startsWith(code, "stamp"); }
    public boolean isFc(String code) { return startsWith(code, "fc"); }
    /**
     * Also true for "frame" codes of other families, but not for "wallframe" codes, which start
     * differently.
     */
    public boolean isFrame(String code) { return startsWith(code, "frame"); }

    /**
     * These key variants apply the same prefix tests to sku keys as the code variants above.
     */
    public boolean isAcrylicKey(String key) { return isAcrylic(key); }
    public boolean isBlanketKey(String key) { return isBlanket(key); }
    public boolean isCanvasKey(String key) { return isCanvas(key); }
    public boolean isDynamicKey(String key) { return isDynamic(key); }
    public boolean isEaselKey(String key) { return isEasel(key); }
    public boolean isFrameKey(String key) { return isFrame(key); }
    public boolean isGiftBoxKey(String key) { return isGiftBox(key); }
    public boolean isGroceryKey(String key) { return isGrocery(key); }
    public boolean isJournalKey(String key) { return isJournal(key); }
    public boolean isMagnetKey(String key) { return isMagnet(key); }
    public boolean isMaskKey(String key) { return isMask(key); }
    public boolean isMugKey(String key) { return isMug(key); }
    public boolean isOrnamentKey(String key) { return isOrnament(key); }
    public boolean isPhotoBundleKey(String key) { return isPhotoBundle(key); }
    public boolean isPillowKey(String key) { return isPillow(key); }
    public boolean isPlateKey(String key) { return isPlate(key); }
    public boolean isPopSocketKey(String key) { return isPopsocket(key); }
    public boolean isPosterKey(String key) { return isPoster(key); }
    public boolean isPuzzleKey(String key) { return isPuzzle(key); }
    public boolean isTileKey(String key) { return isTile(key); }
    public boolean isToteKey(String key) { return isTote(key); }
    public boolean isTshirtKey(String key) { return isTshirt(key); }
    public boolean isWallFrameKey(String key) { return isWallFrame(key); }
    public boolean isWoodenHeartKey(String key) { return isWoodenHeart(key); }

    /**
     * A product whose print area is not square, going by its catalog size.
     */
    public boolean isNonSquareProduct(String key) {
        UpsellProduct product = getProduct(key);
        // Width and height are compared as text, so "8" and "8.0" count as different; an empty or
        // missing width, or a key missing from the catalog, gives false.
        return product != null && !TextUtils.isEmpty(product.getWidth())
                && !product.getWidth().equals(product.getHeight());
    }

    /**
     * Keys of the rectangular template families.
     */
    public boolean isNonSquareTemplate(String key) {
        // Goes only by key prefix, without consulting the catalog.
        return isCanvas(key) || isEasel(key) || isFrame(key);
    }

    /**
     * Print-like products that need a landscape photo with 4x6 meta.
     */
    public boolean isLandscapeMetaProduct(String key) {
        return isMagnet(key) || isPhotoTile(key);
    }

    public boolean isPortraitProduct(String key) {
        return isTshirt(key) || isTote(key) || isJournal(key);
    }

    public boolean isPortraitTemplate(String key) {
        // Any key containing "portrait" anywhere, lowercased first, so "Canvas_Portrait" passes.
        return key != null && key.toLowerCase(Locale.US).contains("portrait");
    }

    /**
     * Taller than wide, going by the catalog size.
     */
    public boolean isPortraitLayout(String key) {
        UpsellProduct product = getProduct(key);
        if (product == null) {
            return false;
        }
        // Height "10" and width "8" give true; a missing or non-numeric size throws
        // NumberFormatException, which is caught and read as false.
        try {
            return Float.parseFloat(product.getHeight()) > Float.parseFloat(product.getWidth());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Products whose size differs by region, so the photo orientation follows the region.
     */
    public boolean isRegionOrientedProduct(String key) {
        return isPoster(key) || isWallFrame(key);
    }

    /**
     * One sku of the catalog, read from its JSON.
     */
    public static class UpsellProduct implements java.io.Serializable {
        /**
         * The sku key is fixed at construction and is the fallback for the sku, id, product id and
         * template key.
         */
        private final String key;
        /**
         * Snapshot of the JSON taken at construction; later changes to the object from toJson are
         * not in it and are lost across serialization.
         */
        private final String jsonText;
        /**
         * Transient, so it is null after deserialization until json() rebuilds it from jsonText.
         */
        private transient JSONObject json;
        /**
         * This and the fields below are set by callers, not read from the JSON, and only photoUrl
         * and imageName fall back to JSON values.
         */
        private Thickness thickness;
        private String ctaButtonName;
        private String ctaButtonUrl;
        private String photoUrl;
        private String imageName;

        public UpsellProduct(String key, JSONObject json) {
            this.key = key;
            this.json = json != null ? json : new JSONObject();
            this.jsonText = this.json.toString();
        }

        private String str(String name) {
            // Missing keys read as the empty string, never null, which is why the getters test
            // emptiness rather than null.
            return json().optString(name, "");
        }

        /**
         * The JSON, read again from its text after the object was serialized.
         */
        private JSONObject json() {
            if (json == null) {
                json = parse(jsonText);
            }
            return json;
        }

        /**
         * For key "canvas_8x10" and JSON without "sku", returns "canvas_8x10".
         */
        public String getSku() { return TextUtils.isEmpty(str("sku")) ? key : str("sku"); }
        public String getSkuKey() { return key; }
        public String getKey() { return key; }
        public String getSkuCode() { return getSku(); }
        public String getCode() { return getSku(); }
        public String getProductCode() { return TextUtils.isEmpty(str("product_code")) ? getSku() : str("product_code"); }
        public String getProductKey() { return key; }
        public String getItemKey() { return key; }
        public String getTemplateKey() { return TextUtils.isEmpty(str("template_key")) ? key : str("template_key"); }
        public String getMappedSkuKey() { return str("mapped_sku"); }
        public String getId() { return TextUtils.isEmpty(str("id")) ? key : str("id"); }
        public String getProductId() { return TextUtils.isEmpty(str("product_id")) ? key : str("product_id"); }
        public String getVariantId() { return str("variant_id"); }
        public String getProductName() { return str("name"); }
        public String getDescription() { return str("description"); }
        public boolean isBundle() { return json().optBoolean("bundle", false); }
        /**
         * A value set with setPhotoUrl overrides "photo_url"; setting it back to null restores the
         * JSON value.
         */
        public String getPhotoUrl() { return photoUrl != null ? photoUrl : str("photo_url"); }
        public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
        public String getImageName() { return imageName != null ? imageName : str("image_name"); }
        public void setImageName(String imageName) { this.imageName = imageName; }
        public String getName() { return getProductName(); }
        public String getUpsellType() { return TextUtils.isEmpty(str("upsell_type")) ? getTypeName() : str("upsell_type"); }
        public String getTypeName() { return str("type"); }
        /**
         * "product_type" wins; otherwise "type", and the empty string when both are missing.
         */
        public String getProductType() { return TextUtils.isEmpty(str("product_type")) ? str("type") : str("product_type"); }
        public String getCollectionName() { return str("collection"); }
        public String getImageUrl() { return str("image_url"); }
        public String getGifUrl() { return str("gif_url"); }
        public String getImageWidth() { return str("image_width"); }
        public String getImageHeight() { return str("image_height"); }
        public String getWidth() { return str("width"); }
        public String getHeight() { return str("height"); }
        public String getWidthString() { return getWidth(); }
        public String getHeightString() { return getHeight(); }
        /**
         * Falls back to "width"; for JSON with only {"width": "8"} this returns "8".
         */
        public String getSizeWidth() { return TextUtils.isEmpty(str("size_width")) ? getWidth() : str("size_width"); }
        public String getSizeHeight() { return TextUtils.isEmpty(str("size_height")) ? getHeight() : str("size_height"); }
        /**
         * Missing ratios read as 1.0 and missing offsets as 0.
         */
        public float getWidthRatio() { return (float) json().optDouble("width_ratio", 1.0); }
        public float getHeightRatio() { return (float) json().optDouble("height_ratio", 1.0); }
        public float getOffsetX() { return (float) json().optDouble("offset_x", 0); }
        public float getOffsetY() { return (float) json().optDouble("offset_y", 0); }
        public String getSizeCode() { return str("size_code"); }
        public String getDepthCode() { return str("depth_code"); }
        public String getFinishCode() { return str("finish_code"); }
        public String getFinish() { return str("finish"); }
        public String getCutType() { return str("cut_type"); }
        public String getMeasurement() { return str("measurement"); }
        public String getShowDialog() { return str("show_dialog"); }
        public String getShowDialogFlag() { return getShowDialog(); }
        public boolean isFullScreen() { return json().optBoolean("full_screen", false); }
        public boolean isFullscreenImage() { return isFullScreen(); }
        public boolean hasWelcomePage() { return json().optBoolean("welcome_page", false); }

        /**
         * Size key to number of photo slots, from "slots".
         */
        public Map<String, Integer> getSlotMap() {
            // A new map on each call, in the order the "slots" keys are iterated.
            Map<String, Integer> map = new LinkedHashMap<>();
            JSONObject slots = json().optJSONObject("slots");
            if (slots != null) {
                for (Iterator<String> it = slots.keys(); it.hasNext(); ) {
                    String size = it.next();
                    // A non-numeric slot count reads as 0.
                    map.put(size, slots.optInt(size));
                }
            }
            return map;
        }

        /**
         * The offers of "offers", each with its title, code, coupon, price and pages.
         */
        public List<UpsellOffer> getOffers() {
            // A new list of new offers on each call, so changes to an offer are not kept between
            // calls.
            List<UpsellOffer> offers = new ArrayList<>();
            JSONArray array = json().optJSONArray("offers");
            if (array == null) {
                return offers;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                UpsellOffer offer = new UpsellOffer();
                offer.data = o;
                offer.setTitle(o.optString("title"));
                offer.setDescription(o.optString("description"));
                offer.setCode(o.optString("code"));
                offer.setCoupon(o.optString("coupon"));
                // A missing price reads as Double.MIN_VALUE, and the same for "add_another_price".
                offer.setNormalPrice(o.optDouble("price", Double.MIN_VALUE));
                offer.setAddAnotherPrice(o.optDouble("add_another_price", Double.MIN_VALUE));
                // A missing page count reads as 8.
                offer.setPages(o.optInt("pages", 8));
                // Each offer points back to the product it came from.
                offer.setVariant(this);
                offers.add(offer);
            }
            return offers;
        }

        /**
         * Skus sort by width, then by height.
         */
        public Float getPrimarySortKey() { return (float) json().optDouble("width", 0); }
        /**
         * Missing or non-numeric sizes sort as 0, ahead of every positive size.
         */
        public Float getSecondarySortKey() { return (float) json().optDouble("height", 0); }

        public String getCtaButtonName() {
            return ctaButtonName;
        }

        public void setCtaButtonName(String ctaButtonName) {
            this.ctaButtonName = ctaButtonName;
        }

        public String getCtaButtonUrl() {
            return ctaButtonUrl;
        }

        public void setCtaButtonUrl(String ctaButtonUrl) {
            this.ctaButtonUrl = ctaButtonUrl;
        }

        /**
         * The backgrounds the product offers, from "backgrounds".
         */
        public List<BackgroundInfo> getBackgrounds() {
            List<BackgroundInfo> list = new ArrayList<>();
            // Non-object entries are skipped; a new list is built on each call.
            JSONArray array = json().optJSONArray("backgrounds");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    list.add(BackgroundInfo.fromJson(o));
                }
            }
            return list;
        }

        public Thickness getThickness() {
            return thickness;
        }

        public void setThickness(Thickness thickness) {
            this.thickness = thickness;
        }

        public JSONObject toJson() {
            // The live object, so changes to it show in the getters until the product is
            // serialized.
            return json();
        }

        /**
         * A background of a product: a plain colour, or an image (by print size, with its original
         * url), with its title; selected marks the one in use, skip one the user chose not to use.
         */
        public static class BackgroundInfo implements java.io.Serializable {
            public String backgroundId;
            public String title;
            public String color;
            public String imageUrl;
            public String originalUrl;
            public Map<String, String> urlsBySize;
            public boolean selected;
            public boolean skip;

            public static BackgroundInfo fromJson(JSONObject json) {
                BackgroundInfo info = new BackgroundInfo();
                // Missing fields read as null here, unlike the product getters, which read them as
                // the empty string.
                info.backgroundId = json.optString("background_id", null);
                info.title = json.optString("title", null);
                info.color = json.optString("color", null);
                info.imageUrl = json.optString("image_url", null);
                info.originalUrl = json.optString("original_url", null);
                JSONObject sizes = json.optJSONObject("urls");
                // urlsBySize stays null when there is no "urls" object; selected and skip start
                // false.
                if (sizes != null) {
                    info.urlsBySize = new HashMap<>();
                    for (Iterator<String> it = sizes.keys(); it.hasNext(); ) {
                        String size = it.next();
                        info.urlsBySize.put(size, sizes.optString(size));
                    }
                }
                return info;
            }
        }
    }

    /**
     * One deal: its texts and images and the products it sells.
     */
    public static class UpsellItem implements java.io.Serializable {
        /**
         * Same text snapshot as in UpsellProduct, rebuilt lazily by json() after deserialization.
         */
        private final String jsonText;
        private transient JSONObject json;
        /**
         * Filled by parseUpsellItem in the order of the deal's "products" array and serialized
         * with the deal.
         */
        final List<UpsellProduct> products = new ArrayList<>();

        public UpsellItem(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
            this.jsonText = this.json.toString();
        }

        private String str(String name) {
            return json().optString(name, "");
        }

        /**
         * The JSON, read again from its text after the object was serialized.
         */
        private JSONObject json() {
            if (json == null) {
                json = parse(jsonText);
            }
            return json;
        }

        public String getId() { return str("id"); }
        public String getIdentifier() { return TextUtils.isEmpty(str("identifier")) ? getId() : str("identifier"); }
        public String getTitle() { return str("title"); }
        public String getSubtitle() { return str("subtitle"); }
        public String getDetailText() { return str("detail"); }
        public String getPriceText() { return str("price_text"); }
        public String getImageName() { return str("image_name"); }
        public String getPhotoUrl() { return str("photo_url"); }
        public String getPreviewUrl() { return str("preview_url"); }
        public String getBannerUrl() { return str("banner_url"); }
        public String getBackgroundUrl() { return str("background_url"); }
        public String getBadgeUrl() { return str("badge_url"); }
        public String getSourceTag() { return str("source"); }
        public String getSourceUrl() { return str("source_url"); }
        public String getCurrencyCode() { return str("currency_code"); }
        public String getImageSize() { return str("image_size"); }
        /**
         * An explicit "badge" boolean wins; without one, a non-empty "badge_url" turns the badge
         * on.
         */
        public boolean hasBadge() { return json().optBoolean("badge", !TextUtils.isEmpty(getBadgeUrl())); }
        /**
         * has() tells an absent margin from a margin of 0, since getBannerMargin reads both as 0.
         */
        public boolean hasBannerMargin() { return json().has("banner_margin"); }
        public int getBannerMargin() { return json().optInt("banner_margin"); }
        public boolean hasBannerTopMargin() { return json().has("banner_top_margin"); }
        public int getBannerTopMargin() { return json().optInt("banner_top_margin"); }

        public List<UpsellProduct> getProducts() {
            return products;
        }

        public UpsellProduct getProduct() {
            // The first product decides getProductType when "type" gives none, and every parsed
            // deal has at least one product.
            return products.isEmpty() ? null : products.get(0);
        }

        /**
         * From the deal's "type", else from the code of its first product.
         */
        public ProductType getProductType() {
            ProductType type = ProductType.fromKey(str("type"));
            if (type == null && getProduct() != null) {
                // With "type" missing and a first product with sku "mug_11oz", "mug_11oz" is what
                // goes to fromKey.
                type = ProductType.fromKey(getProduct().getSku());
            }
            return type;
        }

        /**
         * The page templates of the deal, from "templates".
         */
        public List<com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate> getTemplates() {
            // Built anew on each call from the "templates" array, in array order.
            List<com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate> templates = new ArrayList<>();
            JSONArray array = json().optJSONArray("templates");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    templates.add(com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate.fromJson(array.optJSONObject(i)));
                }
            }
            return templates;
        }

        /**
         * The layout template of a dynamic deal, from "template"; null without one.
         */
        public com.zalrolix.screens.mydeals.list.DynamicLayoutGroup getTemplate() {
            // Parsed anew on each call, so changes to a returned group are not kept; null when
            // "template" is missing or not an object.
            return com.zalrolix.screens.mydeals.list.DynamicLayoutGroup.fromJson(json().optJSONObject("template"));
        }

        public JSONObject getTemplateData() {
            return json().optJSONObject("template");
        }

        public UpsellItem getDetails() {
            return this;
        }

        public UpsellItem getDetail() {
            return this;
        }

        public String getName() {
            // "name" first, then "title", and the empty string when both are missing.
            return TextUtils.isEmpty(str("name")) ? getTitle() : str("name");
        }

        public JSONObject toJson() {
            return json();
        }
    }
}
