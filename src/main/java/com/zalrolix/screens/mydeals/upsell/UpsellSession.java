/*
 * Holds the process-wide state of a post-purchase deals and upsell flow and routes the user into
 * the screen that fits the chosen product. Callers use the single instance to load deals from a
 * drawer payload or a deals JSON, pick a product type and deal through setProductAndOrder or
 * selectProduct, and call startUpsellFlow with a checkout response to open the matching activity.
 * The flow type set through setFlowType drives the tracking source, the MDCart cart type and which
 * prompts show. Purchases move deals through addPurchasedOrder, and leaveUpsellMode,
 * clearUpsellData and reset each drop a different share of the state. The product type, order id,
 * pending flag, deep-link history and per-product upsell data are also written to DataCache, so
 * they outlive the in-memory fields.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.common.BackgroundTask;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateParser;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCartModel;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugUpsellModel;
import com.zalrolix.screens.mydeals.upsell.product.pca.GifDownloader;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDAnimationGifPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDComboPbPtPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDFCPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAReactiveActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDInkPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDPhotoBookPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoTileGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleRepository;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCache;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketRepository;
import com.zalrolix.screens.upload.UploadController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpsellSession {

    /**
     * Tag passed to Logger.d when leaveUpsellMode runs.
     */
    private static final String logTag = "h";

    /**
     * Created on the first getInstance call; the private constructor keeps every caller on this
     * one object.
     */
    private static UpsellSession instance = null;
    /**
     * Static, so it survives clearUpsellData and reset. getLastProductType refills it from
     * DataCache when it is null, and leaveUpsellMode sets it back to NORMAL_PRINT.
     */
    private static ProductType currentProductType = null;
    /**
     * Static and created lazily by getObjectCache. clearUpsellData evicts and drops it, so the
     * next getObjectCache call builds a new cache sized to the deals loaded at that moment.
     */
    private static LruCache<String, Object> objectCache = null;
    private com.alnoro.wrenda.commonlibrary.base.BaseCallback baseCallback;

    /**
     * In-memory pending flag. enterUpsellMode also writes a persisted "order_pending_upsell" flag,
     * which leaveUpsellMode clears again.
     */
    private boolean upsellPending = false;
    private String upsellOrderId;
    private String shippingMethod;

    /**
     * The deal being worked on. setProductAndOrder sets it, and startUpsellFlow writes CTA texts
     * onto its first product.
     */
    private MyDealsUpsellManager.UpsellItem currentUpsellOrder;
    /**
     * Deals still on offer. addPurchasedOrder moves a bought deal to the end of this list, and
     * removeInvalidUpsellOrders prunes express shipping upgrades from it while the order is split.
     */
    private ArrayList<MyDealsUpsellManager.UpsellItem> dealOrders = new ArrayList<>();
    /**
     * Deals bought in this session; addPurchasedOrder adds each one at most once.
     */
    private ArrayList<MyDealsUpsellManager.UpsellItem> purchasedOrders = new ArrayList<>();

    private boolean upsellEnabled = true;

    private boolean skipUpsell = false;

    private boolean upsellShown = false;

    private boolean splitOrder = false;

    private boolean showPcuPrompt = true;

    private boolean showDealsPrompt = false;

    /**
     * Holiday theme
     */
    private boolean holidayTheme = false;

    private boolean upsellVisible = true;

    private boolean inUpsellMode = false;

    /**
     * Item id of the single selected MDCart item. The item itself is looked up again in MDCart on
     * every read, so removals made in MDCart show through.
     */
    private String cartItemKey = null;
    /**
     * Maps an id chosen by the caller to an MDCart item id. The values are resolved against MDCart
     * on each read and are not held as objects.
     */
    private HashMap<String, String> cartItemsById = new HashMap<>();
    private ArrayList<String> cartItemIds = new ArrayList<>();

    public String getCurrentOrderId() {
        return currentUpsellOrder != null ? currentUpsellOrder.getId() : null;
    }

    public enum UpsellVariation {
        VARIATION_A,
        VARIATION_B,
        VARIATION_C,
    }

    private UpsellVariation variation;

    private String currencyCode;

    /**
     * Changed through setFlowTypeWithFlag, which also updates the tracking source, the cart type
     * and the prompt flags.
     */
    private UpsellSource flowType = UpsellSource.NORMAL;
    private UpsellUiState uiState = UpsellUiState.UINormal;

    //cache face detect result
    private WDFaceResult faceResult;
    /**
     * Photo URL read from the drawer payload. It is also the input of the background face
     * detection that fills faceResult.
     */
    private String photoUrl = null;
    //cache multi face detect results
    public List<String>                                 multiPhotoUrls    = new ArrayList<>();
    /**
     * A concurrent map, because each URL's detection runs in its own BackgroundTask and writes its
     * result here when it finishes.
     */
    public java.util.concurrent.ConcurrentHashMap<String, WDFaceResult> faceResultsByUrl =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * In-memory union of the URLs added in this process and those read back from DataCache on each
     * addDeeplinkHistory call.
     */
    private Set<String>  deeplinkHistory = new HashSet<>();
    /**
     * Derived from flowType by setTrackingSource, or taken from a push campaign by trackCampaign;
     * whichever runs last wins.
     */
    private String trackingSource = UpsellSource.NORMAL.getValue();

    public interface UpsellListener {
        void onUpsellResult(boolean success);

        void onUpsellFinished();
    }

    /**
     * Cleared by leaveUpsellMode, so finishUpsellListener does nothing after that call.
     */
    private UpsellListener upsellListener;

    private UpsellSession() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static UpsellSession getInstance() {
        if (instance == null) {
            instance = new UpsellSession();
        }

        return instance;
    }

    public MyDealsUpsellManager.UpsellItem getCurrentOrder() {
        return currentUpsellOrder;
    }

    /**
     * Returns a copy, so callers cannot change dealOrders through the result. A null or empty list
     * yields a new empty list.
     */
    public ArrayList<MyDealsUpsellManager.UpsellItem> getUpsellOrders() {
        if (dealOrders == null || dealOrders.size() <= 0) {
            return new ArrayList<>();
        }

        return new ArrayList<>(dealOrders);
    }

    /**
     * The entry capacity is fixed when the cache is created: the number of deals at that moment,
     * or 10 when none are loaded. With 4 deals loaded, the cache keeps 4 entries and evicts the
     * least recently used one on the fifth put. Loading more deals later does not grow it until
     * clearUpsellData drops the cache.
     */
    public LruCache<String, Object> getObjectCache() {
        if (objectCache == null) {
            int nNum = 10;
            if (dealOrders != null && dealOrders.size() > 0) {
                nNum = dealOrders.size();
            }

            objectCache = new LruCache<>(nNum);
        }

        return objectCache;
    }

    /**
     * Looks cartItemKey up in MDCart on each call. It returns null when no item was set; for an
     * item since removed from MDCart it returns whatever findItemById gives.
     */
    public MDCart.MDCartItem getCartItem() {
        if (cartItemKey != null) {
            return MDCart.getInstance().findItemById(cartItemKey);
        }

        return null;
    }

    /**
     * A null item is ignored, so this method cannot clear the key; clearCartState does that.
     */
    public void setCartItem(MDCart.MDCartItem cartItem) {
        if (cartItem != null) {
            this.cartItemKey = cartItem.getItemId();
        }
    }

    /**
     * Clears the single key, the id map and the id list. The MDCart items themselves are left in
     * place.
     */
    public void clearCartState() {
        cartItemKey = null;
        cartItemsById.clear();
        cartItemIds.clear();
    }

    /**
     * Resolves each stored item id through MDCart in the HashMap's iteration order, which need not
     * match insertion order. An entry whose item cannot be found adds whatever findItemById
     * returns for it.
     */
    public List<MDCart.MDCartItem> getCartItems() {
        if (cartItemsById != null) {
            ArrayList<String> cartIds = new ArrayList<>(cartItemsById.values());
            List<MDCart.MDCartItem> cartItems = new ArrayList<>();
            for (int i = 0; i < cartIds.size(); i++) {
                cartItems.add(MDCart.getInstance().findItemById(cartIds.get(i)));
            }

            return cartItems;
        }

        return null;
    }

    /**
     * Returns null when the id has no mapping; otherwise returns the MDCart lookup of the mapped
     * item id.
     */
    public MDCart.MDCartItem getCartItemById(String id) {
        if (cartItemsById == null || cartItemsById.get(id) == null) {
            return null;
        }

        return MDCart.getInstance().findItemById(cartItemsById.get(id));
    }

    /**
     * An empty id or a null item is ignored. A repeated id replaces the item stored earlier under
     * it.
     */
    public void putCartItem(String id, MDCart.MDCartItem cartItem) {
        if (cartItem == null || TextUtils.isEmpty(id)) return;

        this.cartItemsById.put(id, cartItem.getItemId());
    }

    /**
     * Counts the map entries whose item still resolves in MDCart. When the map is empty, it falls
     * back to the single selected item. For example, three mapped ids with one item since removed
     * from MDCart give 2, and an empty map with a resolvable cartItemKey gives 1.
     */
    public int countSelectedCartItems() {
        if (cartItemsById == null && getCartItem() != null) {
            return 1;
        }

        int nCartSize = cartItemsById.values().size();
        if ( nCartSize > 0 ) {
            int selectedCount = 0;
            Iterator<Map.Entry<String, String>> it = cartItemsById.entrySet().iterator();
            while (it.hasNext()) {
                String id = it.next().getKey();
                MDCart.MDCartItem cartItem = getCartItemById(id);
                if (cartItem != null) {
                    selectedCount++;
                }
            }

            return selectedCount;
        } else if (getCartItem() != null) {
            return 1;
        }

        return 0;
    }

    /**
     * Counts mapped entries without checking MDCart, so three ids with one item since removed
     * still give 3. With an empty map the result is 1 when cartItemKey is set, else 0.
     */
    public int getCartItemCount() {
        if (cartItemsById == null) {
            if (!TextUtils.isEmpty(cartItemKey) ) {
                return 1;
            }
        }

        if (cartItemsById.values().size() > 0) {
            return cartItemsById.values().size();
        }

        if (TextUtils.isEmpty(cartItemKey)) {
            return 0;
        }

        return 1;
    }

    /**
     * VARIATION_A reports no pending upsell and skips pruning. Any other variation, including none
     * set, prunes invalid deals first, so the answer reflects the list that remains.
     */
    public boolean hasPendingUpsell() {
        if (variation == UpsellVariation.VARIATION_A) {
            return false;
        }

        removeInvalidUpsellOrders();

        return dealOrders != null && dealOrders.size() > 0;
    }

    /**
     * Walks the list from the end, so a removal does not shift entries not yet visited. Deals are
     * pruned only while the order is split; each deal whose first product is the express shipping
     * upgrade is then removed. Returns whether anything was removed.
     */
    public boolean removeInvalidUpsellOrders() {
        boolean changed = false;

        for (int i = dealOrders.size() - 1; i >= 0; i--) {
            MyDealsUpsellManager.UpsellItem item = dealOrders.get(i);
            // No product type is passed, so the check rests only on the deal's first product sku.
            if (splitOrder && isExpShippingUpgrade(null, item)) {
                dealOrders.remove(item);
                changed = true;
            }
        }

        return changed;
    }

    public boolean isInUpsellMode() {
        return inUpsellMode;
    }

    public void setInUpsellMode(boolean inUpsellMode) {
        this.inUpsellMode = inUpsellMode;
    }

    /**
     * Records a purchase, reorders the deal list and resets the stored state of the bought
     * product. A null item is ignored.
     */
    public void addPurchasedOrder(MyDealsUpsellManager.UpsellItem upsellItem) {
        if (upsellItem == null) {
            return;
        }

        // In upsell mode a purchase hides the upsell until applyFlowSettings sets visibility
        // again.
        if (inUpsellMode) {
            setUpsellVisible(false);
        }

        if (!purchasedOrders.contains(upsellItem)) {
            purchasedOrders.add(upsellItem);
        }

        // Removing and re-adding moves the deal to the end: with [A, B, C] and A bought under MUG,
        // the list becomes [B, C, A]. Under GIFTBOX, or with no product type, A is dropped and the
        // list becomes [B, C].
        if (dealOrders.contains(upsellItem)) {
            dealOrders.remove(upsellItem);
            if (currentProductType != null && currentProductType != ProductType.GIFTBOX) {//exclude GIFTBOX type
                dealOrders.add(upsellItem);
            }
        }

        // The category counts of the current product type are cleared. In deep-link flows the
        // stored upsell data of that type is consumed as well.
        if (currentProductType != null) {
            MDCart.getInstance().clearCategoryCounts(currentProductType);
            if (flowType != null && UpsellSource.isFromDeeplink(flowType)) {
                consumeUpsellData(currentProductType);
            }
        }

        // Only the first product's sku decides which per-product models reset. A pillow sku resets
        // both PillowCache and DreamyCartModel, and a deal with no products resets nothing.
        List<MyDealsUpsellManager.UpsellProduct> products = upsellItem.getProducts();
        if (products != null && products.size() > 0) {
            MyDealsUpsellManager.UpsellProduct product = products.get(0);
            if (MyDealsUpsellManager.getInstance().isMug(product.getSku())) {
                MugUpsellModel.getInstance().reset();
            }
            if (MyDealsUpsellManager.getInstance().isPillow(product.getSku())) {
                PillowCache.getInstance().reset();
            }

            if (MyDealsUpsellManager.getInstance().isJournal(products.get(0).getSku())) {
                JournalManager.getInstance().clearJournal();
            }
            if (MyDealsUpsellManager.getInstance().isBlanket(products.get(0).getSku())) {
                BlanketCartModel.getInstance().clear();
            }
            if (MyDealsUpsellManager.getInstance().isMask(products.get(0).getSku())) {
                MaskCartModel.getInstance().clear();
            }
            if (MyDealsUpsellManager.getInstance().isJournal(products.get(0).getSku())) {
                JournalManager.getInstance().clearJournal();
            }
            if (MyDealsUpsellManager.getInstance().isPopsocket(products.get(0).getSku())) {
                PopSocketRepository.getInstance().clear();
            }
            if (MyDealsUpsellManager.getInstance().isPillow(products.get(0).getSku())) {
                DreamyCartModel.getInstance().clear();
            }
            if (MyDealsFacade.isPhotoBundleType(products.get(0).getSku())) {
                PhotoBundleRepository.getInstance().clear();
            }
            if (MyDealsUpsellManager.getInstance().isDynamic(products.get(0).getSku())) {
                DynamicItemRepository.getInstance().clear();
            }
        }
    }

    /**
     * Returns a copy of the purchased deals with the current deal appended when it is not already
     * among them. Purchased [A] with current B gives [A, B]; with current A it gives [A].
     */
    public ArrayList<MyDealsUpsellManager.UpsellItem> getPurchasedOrders() {
        ArrayList<MyDealsUpsellManager.UpsellItem> orders = new ArrayList<>(purchasedOrders);
        if (currentUpsellOrder != null) {
            if (!purchasedOrders.contains(currentUpsellOrder)) {
                orders.add(currentUpsellOrder);
            }
        }

        return orders;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    /**
     * Persists the id so getOrderId can still return it after the in-memory field is lost. A null
     * id removes the stored value.
     */
    public void setUpsellOrderId(String upsellOrderId) {
        this.upsellOrderId = upsellOrderId;
        if (upsellOrderId == null) {
            DataCache.instance().remove("mydealslib__upsell_order_id");
        } else {
            DataCache.instance().putString("mydealslib__upsell_order_id", this.upsellOrderId);
        }
    }

    /**
     * Evaluation stops at the first category check that accepts the sku.
     */
    public boolean isUpsellProduct(String skuCode) {
        return MyDealsUpsellManager.getInstance().isShipping(skuCode)
                || MyDealsUpsellManager.getInstance().isPhotoBook(skuCode)
                || MyDealsUpsellManager.getInstance().isPhotoTile(skuCode)
                || MyDealsUpsellManager.getInstance().isTshirt(skuCode)
                || MyDealsUpsellManager.getInstance().isPlate(skuCode)
                || MyDealsUpsellManager.getInstance().isWallFrame(skuCode)
                || MyDealsUpsellManager.getInstance().isPillow(skuCode)
                || MyDealsUpsellManager.getInstance().isCanvas(skuCode)
                || MyDealsUpsellManager.getInstance().isEasel(skuCode)
                || MyDealsUpsellManager.getInstance().isPoster(skuCode)
                || MyDealsUpsellManager.getInstance().isTote(skuCode)
                || MyDealsUpsellManager.getInstance().isMug(skuCode)
                || MyDealsUpsellManager.getInstance().isAcrylic(skuCode)
                || MyDealsUpsellManager.getInstance().isGrocery(skuCode)
                || MyDealsUpsellManager.getInstance().isJournal(skuCode)
                || MyDealsUpsellManager.getInstance().isPuzzle(skuCode)|| MyDealsUpsellManager.getInstance().isTile(skuCode)
                || MyDealsUpsellManager.getInstance().isCoaster(skuCode)
                || MyDealsUpsellManager.getInstance().isBlanket(skuCode)
                || MyDealsUpsellManager.getInstance().isMask(skuCode)
                || MyDealsUpsellManager.getInstance().isDynamic(skuCode)
                || MyDealsUpsellManager.getInstance().isPopsocket(skuCode)
                || MyDealsUpsellManager.getInstance().isPhotoBundle(skuCode)
                || MyDealsUpsellManager.getInstance().isOrnament(skuCode)
                || MyDealsUpsellManager.getInstance().isWoodenHeart(skuCode)
                || MyDealsUpsellManager.getInstance().isSign(skuCode)
                || MyDealsUpsellManager.getInstance().isTague(skuCode)
                || MyDealsUpsellManager.getInstance().isFoil(skuCode)
                || MyDealsUpsellManager.getInstance().isFoilHeart(skuCode)
                || MyDealsUpsellManager.getInstance().isFoilPoster(skuCode)
                || MyDealsUpsellManager.getInstance().isPhoneCase(skuCode)
                || MyDealsUpsellManager.getInstance().isFridgeMagnet(skuCode)
                || MyDealsUpsellManager.getInstance().isImpression(skuCode)
                || MyDealsUpsellManager.getInstance().isPhotoKnitwear(skuCode)
                || MyDealsUpsellManager.getInstance().isPhotoSocks(skuCode);


    }

    public boolean isUpsellShown() {
        return upsellShown;
    }

    public boolean isSplitOrder() {
        return splitOrder;
    }

    /**
     * Pruning on each change takes express shipping upgrades out of the deal list as soon as the
     * order becomes split.
     */
    public void setSplitOrder(boolean splitOrder) {
        this.splitOrder = splitOrder;

        removeInvalidUpsellOrders();
    }

    /**
     * Drawer and deep-link flows never show the PCU prompt, whatever the flag says.
     */
    public boolean shouldShowPcuPrompt() {
        if (UpsellSource.isFromDrawer(flowType) || UpsellSource.isFromDeeplink(flowType)) {
            return false;
        }

        return showPcuPrompt;
    }

    public void setShowPcuPrompt(boolean showPcuPrompt) {
        this.showPcuPrompt = showPcuPrompt;
    }

    /**
     * Drawer and deep-link flows never show the deals prompt, whatever the flag says.
     */
    public boolean shouldShowDealsPrompt() {
        if (UpsellSource.isFromDrawer(flowType) || UpsellSource.isFromDeeplink(flowType)) {
            return false;
        }

        return showDealsPrompt;
    }

    public void setShowDealsPrompt(boolean showDealsPrompt) {
        this.showDealsPrompt = showDealsPrompt;
    }

    public boolean isHolidayTheme() {
        return holidayTheme;
    }

    public boolean isUpsellVisible() {
        return upsellVisible;
    }

    public void setUpsellVisible(boolean visible) {
        this.upsellVisible = visible;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Also hands the code to ImageLoader.setBanner, so the banner follows each change.
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;

        ImageLoader.getInstance().setBanner(currencyCode);
    }

    public void setHolidayTheme(boolean holidayTheme) {
        this.holidayTheme = holidayTheme;
    }

    public boolean isUpsellEnabled() {
        return upsellEnabled;
    }

    /**
     * When the static field is null, it falls back to the persisted name. An unknown name makes
     * valueOf throw; the exception is caught and printed, and the result stays null. A value that
     * is read back is kept in the static field.
     */
    public ProductType getLastProductType() {
        if (currentProductType == null) {
            try {
                String lastProductType = DataCache.instance().getString("last_product_type", null);
                if (!TextUtils.isEmpty(lastProductType)) {
                    currentProductType = ProductType.valueOf(lastProductType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return currentProductType;
    }

    public ProductType getProductType() {
        return getLastProductType();
    }

    /**
     * Resets BaseTemplateManager on every selection. For DYNAMIC the deal must have at least one
     * product, whose product code becomes the product id of DynamicProductManager; any other type
     * resets that manager instead.
     */
    public void setProductAndOrder(ProductType productType, MyDealsUpsellManager.UpsellItem upsellItem) {
        currentProductType = productType;
        // The product type is persisted by name, which getLastProductType reads back. A null
        // productType throws here, after currentProductType has already been set to null.
        DataCache.instance().putString("last_product_type", currentProductType.name());
        currentUpsellOrder = upsellItem;

        BaseTemplateManager.getInstance().reset();

        // ProductType == DYNAMIC need prepare and update dynamic template
        if (currentProductType == ProductType.DYNAMIC) {
            DynamicTemplateParser.refreshGiftBlanketTemplatesIfEmpty(upsellItem);
            DynamicProductManager.getInstance()
                    .setProductId(upsellItem.getProducts().get(0).getProductCode());
        } else {
            DynamicProductManager.getInstance().reset();
        }
    }

    private String upsellSource;

    /**
     * The string source is kept apart from flowType; getOrderSource and getUpsellSource return it.
     */
    public void setProductAndOrderWithSource(ProductType productType, MyDealsUpsellManager.UpsellItem upsellItem, String upsellSource) {
        this.setProductAndOrder(productType, upsellItem);
        this.upsellSource = upsellSource;
    }

    /**
     * A null callback is ignored, so the one already set is kept.
     */
    public void setBaseCallback(com.alnoro.wrenda.commonlibrary.base.BaseCallback baseCallback) {
        if (baseCallback != null) {
            this.baseCallback = baseCallback;
        }
    }

    public com.alnoro.wrenda.commonlibrary.base.BaseCallback getBaseCallback() {
        return this.baseCallback;
    }

    public boolean hasShippingUpgrade(ProductType productType) {
        return isExpShippingUpgrade(productType, currentUpsellOrder);
    }

    /**
     * Returns true only when the deal's first product is a shipping sku equal to
     * "exp_shipping_up". A null deal, a missing or empty product list, or an exception during the
     * lookups gives false. The productType argument does not change the result.
     */
    private boolean isExpShippingUpgrade(ProductType productType, MyDealsUpsellManager.UpsellItem upsellOrder) {
        if (productType != null && productType == ProductType.GIFTBOX) {
            // GIFTBOX gets no special handling here
        }

        boolean expShipping = false;
        if (upsellOrder != null) {
            try {
                List<MyDealsUpsellManager.UpsellProduct> products = upsellOrder.getProducts();
                if (products != null && products.size() > 0) {
                    MyDealsUpsellManager.UpsellProduct product = products.get(0);
                    String sku = product.getSku();
                    if (MyDealsUpsellManager.getInstance().isShipping(sku)) {
                        if (sku.equals("exp_shipping_up")) {
                            expShipping = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return expShipping;
    }

    /**
     * Appends the deal as given, with no duplicate or null check.
     */
    public void addDealOrder(MyDealsUpsellManager.UpsellItem upsellItem) {
        dealOrders.add(upsellItem);
    }

    /**
     * Reloads the drawer deals first. Only when at least one deal is then loaded does it switch to
     * DEALS_FROM_DRAWER and open the deals list; otherwise it hands control back through
     * myDealsBack. CLEAR_TOP makes the launch reuse a deals list activity already in the back
     * stack.
     */
    public final void openMyDealsFromDrawer(Activity activity) {
        loadDrawerDeals();

        if (UpsellSession.getInstance().getUpsellOrders().size() > 0) {
            UpsellSession.getInstance().setFlowType(UpsellSource.DEALS_FROM_DRAWER);

            Intent intent = new Intent(activity, MyDealsListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(MyDealsResources.MyDealsAnimIds.enter, MyDealsResources.MyDealsAnimIds.exit);
        } else {
            MyDealsStatus.myDealsBack(null, null);
        }
    }

    /**
     * Uses the deals already loaded and does not reload them. The deals prompt is set after
     * setFlowType because applyFlowSettings, run inside it, turns that prompt off.
     */
    public final void openMyDealsNormal(Activity activity) {
        if (UpsellSession.getInstance().getUpsellOrders().size() > 0) {
            UpsellSession.getInstance().clearCartState();
            UpsellSession.getInstance().setFlowType(UpsellSource.NORMAL_DEALS);
            UpsellSession.getInstance().setShowDealsPrompt(true);

            Intent intent = new Intent(activity, MyDealsListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(MyDealsResources.MyDealsAnimIds.enter, MyDealsResources.MyDealsAnimIds.exit);
        } else {
            MyDealsStatus.myDealsBack(null, null);
        }
    }


    /**
     * Needs a "post_upsell" object with a non-null "products" entry and returns null otherwise, or
     * when MyDealsUpsellManager cannot parse it. postJson itself must not be null.
     */
    public MyDealsUpsellManager.UpsellItem parseUpsellOrder(JSONObject postJson) {
        JSONObject postUpsell = postJson.optJSONObject("post_upsell");
        if (postUpsell == null || !postUpsell.has("products") || postUpsell.isNull("products")) {
            return null;
        }

        MyDealsUpsellManager.UpsellItem upsellItem = MyDealsUpsellManager.getInstance().parseUpsellItem(postUpsell);
        if (upsellItem == null) {
            return null;
        }

        return upsellItem;
    }

    @Deprecated
    public final void startUpsell(Activity activity, JSONObject postJson) {
        startUpsellFlow(activity, null, postJson);
    }

    /**
     * Parses the deal, registers it with MyDealsUpsellManager, settles the flow type, then opens
     * the screen for the current product type. When no deal can be parsed it only calls
     * myDealsBack.
     */
    public final void startUpsellFlow(Activity activity, UpsellSource upsellSource, JSONObject postJson) {
        MyDealsUpsellManager.UpsellItem upsellItem = parseUpsellOrder(postJson);
        if (upsellItem == null) {
            MyDealsStatus.myDealsBack(null, null);
            return;
        }

        MyDealsUpsellManager.getInstance().addUpsellItem(upsellItem);

        // Without an explicit source, the flow becomes NORMAL_POST_PCU unless the facade's deal
        // source is an MC source; in that case the flow type is left as it was.
        if (upsellSource == null) {
            UpsellSource entry = MyDealsFacade.getInstance().getDealSource();
            if(!McActivityManager.getInstance().isMcSource(entry)){
                UpsellSession.getInstance().setFlowType(UpsellSource.NORMAL_POST_PCU);
            }
        } else {
            UpsellSession.getInstance().setFlowType(upsellSource);
        }

        // Any exception during routing is printed and swallowed, so no screen opens. This includes
        // the NullPointerException that a null currentProductType raises in the switch.
        try {
            String orderId = UpsellSession.getInstance().getOrderId();
            // This local shadows the field, so the intents below carry MDCart's shipping method
            // and not the session's.
            String shippingMethod = MDCart.getInstance().getShippingMethod();
            String ctaButtonName = "";
            String ctaButtonUrl = "";

            // Cannot throw here because parseUpsellOrder already confirmed the object exists. Both
            // CTA fields become "" when their keys are absent.
            JSONObject post_upsell = postJson.getJSONObject("post_upsell");
            if (post_upsell != null) {
                ctaButtonName = postJson.getJSONObject("post_upsell").optString("cta_button_name");
                ctaButtonUrl = postJson.getJSONObject("post_upsell").optString("cta_button_url");
            }

            Intent intent;
            // The switch reads the static currentProductType, which this method does not assign
            // itself.
            switch (currentProductType) {
                case HOLIDAY_CARD:
                    if (MDCardCacheManager.getInstance().hasPCUShown()) {
                        intent = new Intent(activity, MDHolidayCardActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivity(intent);
                    } else {
                        intent = new Intent(activity, MDFullScreenImageActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
                        intent.putExtra("INTENT_PARAM_SRCEEN", 0);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivity(intent);
                    }
                    break;
                case STAMP:
                    MyDealsStatus.myDealsGoFPUpsell(ProductType.STAMP, MyDealsSource.pcu, false, UpsellSource.CHECKOUT);
                    break;
                // Each PCU case writes the CTA onto the first product of the session's current
                // order, which need not be the deal parsed above. An empty name falls back to the
                // PCU default string, and an empty URL leaves the existing URL in place.
                case PHOTOBOOK:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcuDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, PhotoBookPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PHOTOTILE:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcuDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, TilesPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PHOTOBOOK_GIF:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcuDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, PhotoBookGifPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case ANIMATION_GIF:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcuDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, MDAnimationGifPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                // From this case on, an empty CTA name falls back to the PCA default string
                // instead of the PCU one.
                case PHOTOTILES_GIF:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcaDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, PhotoTileGifPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case COMBO_PB_PT_PCA:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcaDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, MDComboPbPtPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case INK:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcaDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, MDInkPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case FC:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcaDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, MDFCPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case GIFT:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcaDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, MDGiftPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    // The dialog flag is true only when getShowDialog returns exactly "1"; any
                    // other value, null included, gives false.
                    intent.putExtra("INTENT_PARAM_SHOW_DIALOG",
                            "1".equals(UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).getShowDialog()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case GIFT_GIF:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcaDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    intent = new Intent(activity, MDGiftPCAReactiveActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.putExtra("INTENT_PARAM_SHOW_DIALOG",
                            "1".equals(UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).getShowDialog()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case GIFT_VIDEO:
                    //set current part cta button to current order product model
                    if (!TextUtils.isEmpty(ctaButtonName)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonName(ctaButtonName);
                    } else {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0)
                                .setCtaButtonName(AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.pcaDefaultCtaName));
                    }
                    if (!TextUtils.isEmpty(ctaButtonUrl)) {
                        UpsellSession.getInstance().getCurrentOrder().getProducts().get(0).setCtaButtonUrl(ctaButtonUrl);
                    }

                    // No activity is started here; GifDownloader receives the activity and the
                    // product. The transition after the switch is still applied.
                    GifDownloader.getInstance().downloadGif(activity,
                            UpsellSession.getInstance().getCurrentOrder().getProducts().get(0));
                    break;
                // Passes the whole checkout JSON as the "orderInfo" string, together with the
                // shipping method and the product type.
                case PCA:
                    intent = new Intent(activity, MDPhotoBookPCAActivity.class);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                // The full-screen cases differ only in the screen number they pass, and each
                // product type in them passes a different one.
                case TSHIRT:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 2);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PILLOW:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 3);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PLATE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 4);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case WALLFRAME:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 5);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case CANVAS_SHIP:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 9);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case EASEL:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 8);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case POSTER:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 6);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case MUG:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 10);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case ACRYLIC:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 11);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case ORNAMENT:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 12);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case WOODENHEART:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 20);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case JOURNAL:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 13);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case GROCERY:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 14);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PUZZLE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 15);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case MAGNET:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 16);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case BLANKET:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 18);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case TOTE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 7);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case TILE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 17);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                // Uses the deal parsed in this call, not the session's current order, and looks
                // its config up by product code.
                case DYNAMIC: {
                    final MyDealsUpsellManager.UpsellProduct product = upsellItem.getProducts().get(0);
                    final String skuCode = product.getProductCode();
                    DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getProductConfigs().get(skuCode);
                    // When the template comes from the API, a progress dialog shows during the
                    // fetch. On success the templates are loaded, the dialog is dismissed and the
                    // screen opens; on failure the dialog is only dismissed and no screen opens.
                    // Without a config, or with a local template, the screen opens at once.
                    if (config != null && config.templateIsFromApi) {
                        final ProgressDialog progressDialog = showProgressDialog(activity);
                        DynamicTemplateManager.fetchDynamicTemplateIfNeed(
                                activity,
                                config,
                                product,
                                new ApiCallback() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        handleResult((JSONObject) data);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        dismissProgressDialog(progressDialog);
                                    }


                                    @Override
                                    public void onFinish() {
                                    }

                                    private void handleResult(JSONObject object){
                                        DynamicProductManager.getInstance().loadTemplates();
                                        dismissProgressDialog(progressDialog);
                                        launchUpsellActivity(activity, product, postJson, shippingMethod);
                                    }
                                }
                        );
                    } else {
                        launchUpsellActivity(activity, product, postJson, shippingMethod);
                    }
                    break;
                }
                // Other product types open MDUpsellActivity with the same extras as the
                // full-screen cases, but without a screen number.
                default:
                    intent = new Intent(activity, MDUpsellActivity.class);
                    intent.putExtra("orderInfo", postJson.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
            }
            // Runs right after the switch, so for an asynchronous DYNAMIC fetch it runs before the
            // callback starts any activity.
            activity.overridePendingTransition(MyDealsResources.MyDealsAnimIds.enter, MyDealsResources.MyDealsAnimIds.exit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(activity.getResources().getString(MyDealsResources.MyDealsStringIds.loadingMessage));
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * Does nothing when the dialog is null or no longer showing, so a second dismiss is harmless.
     */
    private void dismissProgressDialog(ProgressDialog mProgressDialog) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Opens the full-screen page with screen 24 when the product has a welcome page or its screen
     * config map has a "welcome" key; otherwise it opens the template activity.
     * INTENT_PARAM_FROM_MYDEALS is always false on this path.
     */
    private void launchUpsellActivity(
            Activity activity,
            MyDealsUpsellManager.UpsellProduct product,
            JSONObject postJson,
            String shippingMethod
    ) {
        Intent intent  = new Intent();
        HashMap<String, UpsellScreenConfig> hashMap = DynamicTemplateManager.getInstance().getScreensByProductId().get(product.getProductCode());
        if (product.hasWelcomePage() || (hashMap != null && hashMap.containsKey("welcome"))) {
            intent = new Intent(activity, MDFullScreenImageActivity.class);
            intent.putExtra("INTENT_PARAM_SRCEEN", 24);
        } else {
            intent = new Intent(activity, MDUpsellTemplateActivity.class);
        }
        intent.putExtra("orderInfo", postJson.toString());
        intent.putExtra("ShippingMethod", shippingMethod);
        intent.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
        intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
    }


    /**
     * Empties the deal and purchase lists, clears the split flag, drops the static cache and
     * leaves upsell mode. The current order, the cart state, the flow type and the product type
     * stay; reset clears the first three as well. System.gc only requests a collection.
     */
    public void clearUpsellData() {
        if (dealOrders != null) {
            dealOrders.clear();
        }
        if (purchasedOrders != null) {
            purchasedOrders.clear();
        }

        splitOrder = false;

        if (objectCache != null) {
            objectCache.evictAll();
            objectCache = null;
        }

        inUpsellMode = false;
        System.gc();
    }

    /**
     * Persists the pending flag under "order_pending_upsell".
     */
    private void setOrderPendingUpsell(boolean pendingUpsell) {
        DataCache.instance().putBoolean("order_pending_upsell", pendingUpsell);
    }

    /**
     * Returns the in-memory id first, then the persisted one, and "" when neither exists.
     */
    public String getOrderId() {
        if (upsellOrderId != null) {
            return upsellOrderId;
        }

        return DataCache.instance().getString("mydealslib__upsell_order_id", "");
    }

    public void setUpsellPending(boolean upsellPending) {
        this.upsellPending = upsellPending;
    }

    public boolean isUpsellPending() {
        return this.upsellPending;
    }

    /**
     * Sets both the in-memory and the persisted pending flags. inUpsellMode is a separate flag,
     * set only through setInUpsellMode.
     */
    public void enterUpsellMode() {
        setUpsellPending(true);
        setOrderPendingUpsell(true);
    }

    /**
     * Clears the persisted pending flag, the stored order id, the listener, the cart selection and
     * the local cart item id. It also resets the dynamic and MC managers and sets the product type
     * back to NORMAL_PRINT. The deal lists stay loaded; clearUpsellData drops them.
     */
    public void leaveUpsellMode() {
        Logger.d(logTag, "leaveUpsellMode");

        setOrderPendingUpsell(false);
        setUpsellOrderId(null);
        upsellListener = null;

        clearCartState();

        cartItemId = "";
        currentProductType = ProductType.NORMAL_PRINT;
        // Persisting the reset type keeps getLastProductType from restoring the previous product
        // after a restart.
        DataCache.instance().putString("last_product_type", currentProductType.name());

        setUpsellPending(false);

        DynamicProductManager.getInstance().reset();
        McActivityManager.getInstance().reset();
    }

    /**
     * Does nothing without a listener, for example after leaveUpsellMode.
     */
    public void finishUpsellListener() {
        if (upsellListener != null) {
            upsellListener.onUpsellFinished();
        }
    }

    public void setUpsellListener(UpsellListener listener) {
        this.upsellListener = listener;
    }

    /**
     * Returns without touching the loaded deals when the payload or its "list" array is missing or
     * empty. Otherwise it clears all upsell data before parsing, so deals from earlier loads do
     * not mix with the new ones.
     */
    public void loadDrawerDeals() {
        JSONObject postJson = MyDealsRepository.getInstance().loadMyDealsFromDrawerInfo();
        if (postJson == null || postJson.optJSONArray("list") == null || postJson.optJSONArray("list")
                .length() <= 0) {
            return;
        }

        UpsellSession.getInstance().clearUpsellData();

        JSONArray array = postJson.optJSONArray("list");
        // The flag is true only while parseDeals runs, and isLoading reports it.
        loading = true;
        MyDealsUpsellManager.getInstance().parseDeals(array);
        loading = false;
        // Face detection, theme and currency are applied only when the parse left at least one
        // deal.
        if (dealOrders.size() > 0) {
            photoUrl = postJson.optString("photoUrl");
            try {
                // Detection runs on a background task, so faceResult keeps its earlier value,
                // possibly null, until detection finishes; getFaceResult called right after
                // loading can still return that value.
                new BackgroundTask() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void doInBackground() {
                        FaceDetector faceDetector = FaceDetector.getInstance();
                        if (faceDetector != null) {
                            faceResult = faceDetector.detectFaces(photoUrl);
                        }
                    }

                    @Override
                    protected void onPostExecute() {

                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // multi face detect
            JSONArray array2 = postJson.optJSONArray("multi_photo_urls");
            if (array2 != null) {
                multiPhotoUrls.clear();
                for (int i = 0; i < array2.length(); i++) {
                    final String url = array2.optString(i);
                    multiPhotoUrls.add(url);
                    try {
                        new BackgroundTask() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected void doInBackground() {
                                FaceDetector faceDetector = FaceDetector.getInstance();
                                if (faceDetector != null) {
                                    WDFaceResult multiFaceResult = faceDetector.detectFaces(url);
                                    faceResultsByUrl.put(url, multiFaceResult);
                                }
                            }

                            @Override
                            protected void onPostExecute() {

                            }
                        }.start(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A theme of "holiday", in any case, turns the holiday theme on; a missing key counts
            // as "normal". The currency comes from "mydeals_banner", is "" when absent, and
            // reaches ImageLoader through setCurrencyCode.
            String theme = postJson.optString("mydeals_theme", "normal");
            UpsellSession.getInstance().setHolidayTheme(theme.equalsIgnoreCase("holiday"));
            String currencyCode = postJson.optString("mydeals_banner");
            UpsellSession.getInstance().setCurrencyCode(currencyCode);
        }
    }

    public WDFaceResult getFaceResult() {
        return faceResult;
    }

    public void setFaceResult(WDFaceResult result) {
        faceResult = result;
    }

    /**
     * Unlike loadDrawerDeals, it clears the data unconditionally, takes the deals from the
     * "mydeals" array and runs no face detection. postJson must not be null.
     */
    public void loadDealsFromJson(JSONObject postJson) {
        UpsellSession.getInstance().clearUpsellData();

        String theme = postJson.optString("mydeals_theme", "normal");
        UpsellSession.getInstance().setHolidayTheme(theme.equalsIgnoreCase("holiday"));
        String currencyCode = postJson.optString("mydeals_banner");
        UpsellSession.getInstance().setCurrencyCode(currencyCode);

        JSONArray array = postJson.optJSONArray("mydeals");
        MyDealsUpsellManager.getInstance().parseDeals(array);
    }

    public UpsellSource getFlowType() {
        return flowType;
    }

    /** Whether the upsell page shows its finalize step; UINormal unless a caller hides it. */
    public UpsellUiState getUiState() {
        return uiState;
    }

    /**
     * A null state becomes UINormal, so getUiState never returns null.
     */
    public void setUiState(UpsellUiState uiState) {
        this.uiState = uiState == null ? UpsellUiState.UINormal : uiState;
    }

    public void resetFlowType() {
        setFlowType(UpsellSource.NORMAL);
    }

    public void setFlowType(UpsellSource flowType) {
        setFlowTypeWithFlag(flowType, false);
    }

    /**
     * Stores the flow, sets the tracking source, picks the cart type, then applyFlowSettings
     * resets the prompts and may reset the cart. A null flowType throws in the tracking switch.
     * The cart type follows the string value: "drawer", "deeplink", or anything else, which
     * selects NormalPrint and restores the saved cart guid.
     */
    public void setFlowTypeWithFlag(UpsellSource flowType, boolean isBirthdayDeeplink) {
        this.flowType = flowType;

        setTrackingSource(flowType, isBirthdayDeeplink);

        if (flowType.getValue().equals("drawer")) {
            MDCart.CartRegistry.setCurrentCartType(MDCart.CartType.MyDealFromDrawer);
        } else if (flowType.getValue().equals("deeplink")) {
            MDCart.CartRegistry.setCurrentCartType(MDCart.CartType.PCUFromDeekLink);
        } else {
            MDCart.CartRegistry.setCurrentCartType(MDCart.CartType.NormalPrint);
            MDCart.getInstance().setCartGuidIfNotEmpty(MDCart.getInstance().getSavedCart());
        }

        applyFlowSettings();
    }

    /**
     * Any flow whose value is not "normal" resets the cart. Visibility follows whether the facade
     * holds an upsell token; the PCU prompt is turned on, the deals prompt off, and upsell mode is
     * left. A caller that wants the deals prompt must set it after this call.
     */
    public void applyFlowSettings() {
        if (flowType != null && !flowType.getValue().equals("normal")) {
            MDCart.getInstance().resetCart();
        }

        UpsellSession.getInstance().setUpsellVisible(MyDealsFacade.getInstance().hasUpsellToken());
        UpsellSession.getInstance().setShowPcuPrompt(true);
        UpsellSession.getInstance().setShowDealsPrompt(false);
        inUpsellMode = false;
    }

    // for tracking use
    private void setTrackingSource(UpsellSource flowType, boolean isBirthdayDeeplink) {
        switch (flowType) {
            case NORMAL:
                trackingSource = flowType.getValue();
                break;
            case PCU_FROM_DRAWER:
                if (isBirthdayDeeplink) {
                    trackingSource = "deeplink_from_birthday";
                } else {
                    trackingSource = "deeplink_from_drawer";
                }
                break;
            case PCU_FROM_DEEPLINK:
                trackingSource = "deeplink_from_mcmenu";
                break;
            case DEALS_FROM_DRAWER:
            case DEALS_FROM_DEEPLINK:
                trackingSource = "mydeals_drawer";
                break;
            case NORMAL_DEALS:
                trackingSource = "mydeals_after_pcu";
                break;
            case NORMAL_POST_PCU:
                trackingSource = "pcu";
                break;

        }
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Checks run in order: a deep-link flow gives NEW_ORDER, a drawer flow with no stored order id
     * gives NEW_ORDER, then a split order gives SPLIT_FIRST_ORDER, else NORMAL_ORDER. A drawer
     * flow with an order id on a split order therefore yields SPLIT_FIRST_ORDER.
     */
    public UpsellOrderType getOrderType() {
        // user pcu from deeplink
        if (UpsellSource.isFromDeeplink(getFlowType())) {
            return UpsellOrderType.NEW_ORDER;
        }

        if (UpsellSource.isFromDrawer(getFlowType()) && TextUtils.isEmpty(getOrderId())) {
            return UpsellOrderType.NEW_ORDER;
        }

        if (UpsellSession.getInstance().isSplitOrder()) {
            return UpsellOrderType.SPLIT_FIRST_ORDER;
        }

        return UpsellOrderType.NORMAL_ORDER;
    }

    public String getTrackingSource() {
        return trackingSource;
    }

    /**
     * Returns the same field as getShippingMethod.
     */
    public String getShippingMethodValue() {
        return shippingMethod;
    }

    public void setShippingMethod(String shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    public void addDeeplinkHistory(String mixpanelDeeplinkUrl) {
        // The whole set is written each time, joined with the URLs that earlier starts stored.
        deeplinkHistory.addAll(DataCache.instance().getStringSet("historyDeeplinkUrls", new HashSet<>()));
        deeplinkHistory.add(mixpanelDeeplinkUrl);
        // Saves a copy of the whole set under "historyDeeplinkUrls".
        DataCache.instance().putStringSet("historyDeeplinkUrls", new HashSet<>(deeplinkHistory));
    }

    /**
     * A null value does nothing. MUG data goes under "upsellData" and other types under
     * "upsellData_" plus the type name, while the timestamp key always carries the name, MUG
     * included. An empty string blanks the data and removes the timestamp. productType must not be
     * null.
     */
    public void saveUpsellData(ProductType productType, String upsellData) {
        if (upsellData != null) {
            if (ProductType.MUG == productType) {
                DataCache.instance().putString("upsellData", upsellData);
            } else {
                DataCache.instance().putString("upsellData_" + productType.name(), upsellData);
            }

            if (TextUtils.isEmpty(upsellData)) {
                DataCache.instance().remove("upsellData_ts_" + productType.name());
            } else {
                DataCache.instance().putLong("upsellData_ts_" + productType.name(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Uses the same key choice as saveUpsellData and returns "" when nothing is stored.
     */
    public String loadUpsellData(ProductType productType) {
        if (ProductType.MUG == productType) {
            return DataCache.instance().getString("upsellData", "");
        } else {
            return DataCache.instance().getString("upsellData_" + productType.name(), "");
        }
    }

    /**
     * Does nothing when no data is stored. In a deep-link flow the listed types keep their data
     * out of the deep-link history; every other case adds the data string to that history. Either
     * way the data is blanked and its timestamp removed. For example, MUG from a deep link is only
     * blanked, while POSTER from a deep link is added to the history and then blanked.
     */
    public void consumeUpsellData(ProductType productType) {
        String upsellData = loadUpsellData(productType);
        if (!TextUtils.isEmpty(upsellData)) {
            boolean canUse = false;
            if (flowType != null && UpsellSource.isFromDeeplink(flowType)) {
                if (ProductType.CANVAS_SHIP == productType || ProductType.MUG == productType
                        || ProductType.BLANKET == productType
                        || ProductType.MASK == productType
                        || ProductType.POPSOCKET == productType
                        || ProductType.PILLOW == productType) {
                    canUse = true;
                }
            }

            if (!canUse) {
                addDeeplinkHistory(upsellData);
            }

            saveUpsellData(productType, "");
        }
    }

    /**
     * Preloads the payload's photo into ImageLoader under the key from buildThumbnailCacheKey, at
     * 1000 by 1000, into a throwaway ImageView. It does nothing for a null payload or an empty
     * URL.
     */
    public void loadPhotoThumbnail(JSONObject postJson) {
        if (postJson == null) {
            return;
        }

        String photoUrl = postJson.optString("photoUrl");
        if (TextUtils.isEmpty(photoUrl)) {
            return;
        }

        String key = buildThumbnailCacheKey(photoUrl);

        ImageLoader.getInstance().displayImage(
                photoUrl,
                key,
                new ImageSize(1000, 1000),
                new ImageView(AppConfig.getApplication().getApplicationContext()),
                -1,
                null);
    }

    /**
     * The key is the hash of the guid and size query parameters joined together. It is null when
     * the URL is empty or either parameter is missing. For "?guid=abc&size=200" the hashed text is
     * "abc200", so URLs that differ only in other parameters share one key.
     */
    public String buildThumbnailCacheKey(String photoUrl) {
        if (TextUtils.isEmpty(photoUrl)) {
            return null;
        }

        String key = null;
        HashMap<String, String> map = DeviceUtils.urlGetParameters(photoUrl);
        String guid = map.get("guid");
        String size = map.get("size");
        if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(size)) {
            String raw = guid + size;
            key = HashUtils.getStringHash(raw);
        }

        return key;
    }

    private String cartItemId;

    /**
     * Adds the MDCart preview file as a photo item, marks it selected and auto-added, queues it
     * for upload and remembers its id. It returns "" when there is no path or the file does not
     * exist. Each call adds a new cart item.
     */
    public String addLocalPhotoToCart() {
        //we have local path , cart it.
        String localPath = MDCart.getInstance().getPreviewPath();
        if (TextUtils.isEmpty(localPath)) {
            return "";
        }

        File file = new File(localPath);
        if (!file.exists()) {
            return "";
        }

        Photo photo = new Photo();
        photo.name = file.getAbsolutePath();
        photo.id = "file://" + localPath;
        photo.path = "file://" + localPath;
        photo.from = Source.Local;
        MDCart.MDCartItem item = MDCart.getInstance().addPhotoCartItem(photo.path, null, photo.path, photo, false);
        item.setSelected(true);
        item.setAutoAdded(true);

        UploadController.sharedController().enqueue(item.getItemId());

        cartItemId = item.getItemId();

        return item.getItemId();
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes reach the session.
     */
    public ArrayList<String> getCartItemIds() {
        if (cartItemIds == null) {
            return new ArrayList<>();
        }
        return cartItemIds;
    }

    public String getLocalCartItemId() {
        return cartItemId;
    }

    /**
     * Set while the deals of the drawer are being loaded.
     */
    private boolean loading = false;

    /**
     * Set once the pre-upsell dialog was shown in this process.
     */
    public boolean preUpsellShown = false;

    private ShippingAddress shippingAddress;
    private String groupId;
    private String campaignSource;
    private ArrayList<Object> designedItems = new ArrayList<>();

    /**
     * getCurrentDeal, getCurrentItem, getPage and getUpsellData all return the same current order
     * as getCurrentOrder.
     */
    public MyDealsUpsellManager.UpsellItem getCurrentDeal() {
        return currentUpsellOrder;
    }

    public MyDealsUpsellManager.UpsellItem getCurrentItem() {
        return currentUpsellOrder;
    }

    public MyDealsUpsellManager.UpsellItem getPage() {
        return currentUpsellOrder;
    }

    public MyDealsUpsellManager.UpsellItem getUpsellData() {
        return currentUpsellOrder;
    }

    public ProductType getCurrentProduct() {
        return getProductType();
    }

    /**
     * The sku of the first product of the current order; null without one.
     */
    public String getCurrentSku() {
        // Reads getProduct on the order and returns null when the order or that product is
        // missing.
        if (currentUpsellOrder == null || currentUpsellOrder.getProduct() == null) {
            return null;
        }
        return currentUpsellOrder.getProduct().getSku();
    }

    public ArrayList<MyDealsUpsellManager.UpsellItem> getUpsellItems() {
        return getUpsellOrders();
    }

    public UpsellSource getSource() {
        return flowType;
    }

    public String getFlowName() {
        return trackingSource;
    }

    public String getOrderSource() {
        return upsellSource;
    }

    public String getUpsellSource() {
        return upsellSource;
    }

    /**
     * A deals flow opened by the loading page starts on the drawer's deals, read before the flow
     * type is set, as openMyDealsFromDrawer does.
     */
    public void setUpsellSource(UpsellSource source) {
        loadDrawerDeals();
        setFlowType(source);
    }

    /**
     * Items designed in this session share one group id, made when the product is chosen.
     */
    public String getGroupId() {
        // Creates a random UUID on first use and returns the same id until selectProduct or reset
        // clears it.
        if (groupId == null) {
            groupId = java.util.UUID.randomUUID().toString();
        }
        return groupId;
    }

    public ArrayList<Object> getDesignedItems() {
        return designedItems;
    }

    /**
     * Chooses a product and deal and starts a new design group.
     */
    public void selectProduct(ProductType productType, MyDealsUpsellManager.UpsellItem upsellItem) {
        // Clearing before setProductAndOrder makes the next getGroupId create a fresh id for this
        // product's designs.
        groupId = null;
        designedItems.clear();
        setProductAndOrder(productType, upsellItem);
    }

    /**
     * Drops the deals, the current order, the cart state and the flow back to NORMAL.
     */
    public void reset() {
        // Beyond clearUpsellData, it drops the current order, the string source, the group, the
        // designed items and the cart state. It then returns the flow to NORMAL, which selects the
        // NormalPrint cart type and reapplies the flow settings. The product type and the
        // persisted data remain.
        clearUpsellData();
        currentUpsellOrder = null;
        upsellSource = null;
        groupId = null;
        designedItems.clear();
        clearCartState();
        resetFlowType();
    }

    public void clearSelection() {
        clearCartState();
    }

    public void setShippingAddress(ShippingAddress address) {
        this.shippingAddress = address;
    }

    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    /**
     * Deals chain into the next one while upsell is on and not skipped.
     */
    public boolean isChainEnabled() {
        return upsellEnabled && !skipUpsell;
    }

    /**
     * Through hasPendingUpsell this call can prune deals as a side effect.
     */
    public boolean shouldShowPreUpsell() {
        return upsellEnabled && hasPendingUpsell();
    }

    /**
     * Counts as active while in upsell mode or while an upsell is pending.
     */
    public boolean isSessionActive() {
        return inUpsellMode || upsellPending;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * A campaign of a push message becomes the tracking source of the next flow.
     */
    public void trackCampaign(String src, String notificationType) {
        // With src "spring" and type "push" the tracking source becomes "push_spring"; with an
        // empty type it is just "spring". The next setFlowType with a listed source replaces it.
        campaignSource = src;
        trackingSource = TextUtils.isEmpty(notificationType) ? src : notificationType + "_" + src;
    }

    /**
     * The log of this upsell session for the order: flow, tracking source, deal and product.
     */
    public JSONObject getSessionData() {
        // Returns null without a current order. org.json's put removes the key for a null value,
        // so a missing flow, campaign or product type is left out rather than written as null.
        // "purchased" is the number of purchased deals.
        if (currentUpsellOrder == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("flow", flowType != null ? flowType.name() : null);
            json.put("tracking_source", trackingSource);
            json.put("campaign", campaignSource);
            json.put("deal_id", currentUpsellOrder.getId());
            json.put("product_type", currentProductType != null ? currentProductType.getKey() : null);
            json.put("purchased", purchasedOrders != null ? purchasedOrders.size() : 0);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The MC activity this flow belongs to: the current activity when the flow came through its
     * deep link with a from parameter, else null.
     */
    public String getMcInfo() {
        // Returns null unless McActivityManager reports a deep-link-with-from flow for the current
        // flow type.
        if (!McActivityManager.getInstance().isDeeplinkWithFrom(flowType)) {
            return null;
        }
        return McActivityManager.getInstance().getActivityName();
    }

    /**
     * A constant key, the same for every session.
     */
    public String getSessionKey() {
        return "upsell_session";
    }
}
