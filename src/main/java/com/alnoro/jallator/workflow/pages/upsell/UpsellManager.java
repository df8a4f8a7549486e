/*
 * Keeps the process-wide state of an upsell flow that follows a print order: the deals offered and
 * chosen, the upsell order id, where the flow came from, payment details and per-product deeplink
 * data. One instance is created on first use and shared by every caller. Most state lives in
 * fields, but the order id, the pending flag, the last product type, per-type upsell data and the
 * consumed deeplink history are also written to PreferenceStore, and getters fall back to those
 * stored values when memory is empty. A flow typically runs startUpsell, then selectUpsellItem,
 * then either submitOrder or a no-upsell report through requestResetPay, and ends in
 * leaveUpsellMode, resetState or reset. Server replies reach callers through UpsellCallback, and
 * Cart, MyDealsFacade and the product repositories are reset or updated along the way.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.app.Activity;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.AlertDialogHelper;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.template.JournalTemplateStore;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.journal.mc.McNotebookSkuProvider;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskRepository;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugLimit;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugUpsellModel;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleRepository;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.McPopSocketManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Class for managing MyDeals upsell process.
 *
 */
public class UpsellManager {

    private static final String TAG = "c";

    /**
     * Created by the first getInstance call and then returned to every later caller.
     */
    private static UpsellManager instance;

    /**
     * Set by startUpsell. currentIndex finds it in upsellList by equals, which is how
     * hasNextUpsell, loadNextUpsell and showNext step through the list from it.
     */
    private MyDealsUpsellManager.UpsellItem currentUpsell;
    /**
     * Ordered deals on offer. selectUpsellItem moves or drops the entry whose product type matches
     * a selection. getProduct, loadUpsells and the next-upsell walk all read it.
     */
    private ArrayList<MyDealsUpsellManager.UpsellItem> upsellList = new ArrayList<>();
    /**
     * Each chosen item is kept once, because selectUpsellItem checks contains (equals) before
     * adding. clearUpsellData empties it.
     */
    private ArrayList<MyDealsUpsellManager.UpsellItem> selectedUpsells = new ArrayList<>();
    /**
     * Static, and mirrored in storage under "fp_last_product_type" by startUpsell and
     * leaveUpsellMode. selectUpsellItem uses it to clear the cart's upsells of the previous type
     * and to decide whether a matched item is re-appended.
     */
    private static ProductType lastProductType = null;

    /**
     * Set through setOrderListener or setUpsellParams and cleared in leaveUpsellMode. While it is
     * set, setOrderId copies each new order id into it as the template id.
     */
    private UpsellParams upsellParams;

    private UpsellRefreshListener upsellRefreshListener;

    public interface UpsellRefreshListener {

        public void onRefresh();
    }



    private boolean showAfterPcuNoThanks = true; // Decide whether to show mydeals after no thanks pcu

    /**
     * Written with its default here and by applyAbTestConfig; both flags are replaced together
     * whenever a config is applied.
     */
    private boolean showAfterPbPcuClick = false; // Decide whether to show mydeals after a pb pcu click

    private boolean inUpsellMode = false;

    /**
     * When true, and the source is neither a deeplink nor a drawer with no order id,
     * getUpsellScreenType yields SPLIT_FIRST_ORDER. clearUpsellData sets it to false directly,
     * without telling the facade.
     */
    private boolean myDealsEnabled = false;
    /**
     * getOrderId falls back to the stored "upsell_order_id" when this is null, so a null here does
     * not mean the flow has no order id.
     */
    private String orderId; // Upsell order id
    /**
     * Static. It is evicted and set to null in clearUpsellData and clearCache, each of which
     * checks for null first.
     */
    private static LruCache<String, Object> cache; // Cache released with the upsell data
    /**
     * Cleared by clearUpsellData and by updateCartForSource.
     */
    private boolean resetNeeded = false;

    /**
     * A/B test for mydeals
     */
    public enum AbTestVariation {
        VARIATION_A,
        VARIATION_B,
        VARIATION_C
    }

    /**
     * Stays null until applyAbTestConfig has run.
     */
    private AbTestVariation abTestVariation;

    /**
     * Cart item id. This is the current cart item user is editing
     */
    private String cartItemId = null;

    /**
     * Url parameters.
     */
    private HashMap<String, String> urlParams = new HashMap<>();

    /**
     * Source of the current upsell flow.
     */
    private UpsellSource upsellSource = UpsellSource.NORMAL;
    private String deeplinkSource = null;
    private String referralCode = null; // referral code

    /**
     * Flag names map to true once markFlagShown is called. A name that was never marked reads as
     * not shown.
     */
    private Map<String, Boolean> flagsShown = new HashMap<>();
    private String promoCode = null;

    private boolean hasPendingChange = false;
    /**
     * Starts as an empty string, not null, so callers of getCartType get "" before any
     * setCartType.
     */
    private String cartType = "";
    /**
     * addDeeplinkHistory first merges the stored "historyDeeplinkUrls" set into this one, so both
     * the field and the stored set only grow across calls.
     */
    private Set<String> deeplinkHistory = new HashSet<>(); // Consumed deeplink urls

    private String referrer;
    private CheckoutFactory.PaymentMethod paymentMethod = null;
    /**
     * Written by startUpsellWithUrl after startUpsell has run.
     */
    private String sourceUrl;

    private UpsellManager() {

    }

    /**
     * Lazy creation with no locking: the first caller creates the instance and every later call
     * returns that same object.
     */
    public static UpsellManager getInstance() {
        if (null == instance) {
            instance = new UpsellManager();
        }
        return instance;
    }

    /**
     * @return currentUpsell
     */
    public MyDealsUpsellManager.UpsellItem getCurrentUpsell() {
        return currentUpsell;
    }

    /**
     * @return cartItem
     */
    public Cart.CartItem getCartItem() {
        // With no id set the cart is not consulted at all. Otherwise the result is whatever
        // Cart.findItemById returns for that id.
        if (cartItemId != null) {
            return Cart.getInstance().findItemById(cartItemId);
        }
        return null;
    }

    /**
     * Reset cartItemId, urlParams
     */
    public void clearCartItem() {
        // The url parameters belong to the edited cart item, so they are dropped together with its
        // id; leaveUpsellMode relies on this.
        cartItemId = null;
        urlParams.clear();
    }


    /**
     * Set user selected upsellItem and move or remove it in the upsell item list
     *
     * @param item
     */
    public void selectUpsellItem(UpsellItem item) {
        // The facade gets the item even when it is null; only after that does a null item end the
        // method.
        MyDealsFacade.getInstance().setUpsellListener(item);

        if (item == null) {
            return;
        }

        // Runs for every non-null selection, before the offer list or the cart's upsells change.
        Cart.getInstance().resetPrices();

        // save upsell item into selected upsell list
        if (!selectedUpsells.contains(item)) {
            selectedUpsells.add(item);
        }

        // It should remove only if the product was added to cart, so we just use product type for comparison;
        // the matching item goes to the end of the list unless the last product was a gift box
        for (UpsellItem upsellItem : upsellList) {
            // Items are matched by product type, not identity, so the first listed item of the
            // same type is the one moved or dropped, even if it is a different object.
            if (upsellItem.getProductType() != item.getProductType()) {
                continue;
            }
            // The break right after the change ends the for-each, so the ArrayList iterator never
            // advances past the modification. Example: list [MUG, BLANKET, MASK], a BLANKET item
            // is chosen and lastProductType is MUG, giving [MUG, MASK, BLANKET]. If
            // lastProductType is null or GIFTBOX, the result is [MUG, MASK].
            upsellList.remove(upsellItem);
            if (UpsellManager.lastProductType != null && lastProductType != ProductType.GIFTBOX) {
                upsellList.add(upsellItem);
            }
            break;
        }

        // The previous product's cart upsells are cleared before the new product's model is reset.
        // In a deeplink flow that product's stored upsell data is also consumed, so it is emptied
        // and not picked up again.
        if (UpsellManager.lastProductType != null) {
            Cart.getInstance().clearUpsellsFor(UpsellManager.lastProductType);

            if (upsellSource != null && UpsellSource.isFromDeeplink(upsellSource)) {
                consumeUpsellData(UpsellManager.lastProductType);
            }
        }

        // Only the first product's upsell type is checked. The ifs are independent, so a type that
        // several checks accept resets each matching model.
        if (item.getProducts() != null && item.getProducts().size() > 0) {
            if (MyDealsFacade.isMugUpsellType(item.getProducts().get(0).getUpsellType())) {
                MugUpsellModel.getInstance().reset();
            }
            if (MyDealsFacade.isJournalUpsellType(item.getProducts().get(0).getUpsellType())) {
                JournalManager.getInstance().clearJournal();
            }
            if (MyDealsFacade.isBlanketUpsellType(item.getProducts().get(0).getUpsellType())) {
                BlanketCartModel.getInstance().clear();
            }
            if (MyDealsFacade.isMaskUpsellType(item.getProducts().get(0).getUpsellType())) {
                MaskRepository.getInstance().clear();
            }
            if (MyDealsFacade.isPopSocketUpsellType(item.getProducts().get(0).getUpsellType())) {
                PopSocketRepository.getInstance().clear();
            }
            if (MyDealsFacade.isPillowUpsellType(item.getProducts().get(0).getUpsellType())) {
                DreamyCartModel.getInstance().clear();
            }
            if (MyDealsFacade.isPhotoBundleType(item.getProducts().get(0).getUpsellType())) {
                PhotoBundleRepository.getInstance().clear();
            }
        }
    }


    /**
     * The id goes to three places: memory, the template id of upsellParams, and storage. A null
     * removes the stored key, so getOrderId then returns "" instead of an older id.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
        if (this.upsellParams != null) {
            this.upsellParams.setTemplateId(orderId);
        }
        if (this.orderId == null) {
            PreferenceStore.instance().remove("upsell_order_id");
        } else {
            PreferenceStore.instance().put("upsell_order_id", this.orderId);
        }
    }


    /**
     * Check if the upsell type is a known upsell product type
     */
    public boolean isUpsellProductType(String upsellType) {
        // True when any facade check or the deals manager accepts the type. The || chain stops at
        // the first match.
        if (MyDealsFacade.isGiftBoxUpsellType(upsellType)
                || MyDealsFacade.isFrameUpsellType(upsellType)
                || MyDealsFacade.isEaselUpsellType(upsellType)
                || MyDealsFacade.isCanvasUpsellType(upsellType)
                || MyDealsFacade.isPhotoBookUpsellType(upsellType)
                || MyDealsFacade.isTShirtUpsellType(upsellType)
                || MyDealsFacade.isPillowUpsellType(upsellType)
                || MyDealsFacade.isPlateUpsellType(upsellType)
                || MyDealsFacade.isWallFrameUpsellType(upsellType)
                || MyDealsFacade.isPosterUpsellType(upsellType)
                || MyDealsFacade.isToteUpsellType(upsellType)
                || MyDealsFacade.isMugUpsellType(upsellType)
                || MyDealsFacade.isAcrylicUpsellType(upsellType)
                || MyDealsFacade.isOrnamentUpsellType(upsellType)
                || MyDealsFacade.isJournalUpsellType(upsellType)
                || MyDealsFacade.isGroceryUpsellType(upsellType)
                || MyDealsFacade.isPuzzleUpsellType(upsellType)
                || MyDealsFacade.isMagnetUpsellType(upsellType)
                || MyDealsFacade.isBlanketUpsellType(upsellType)
                || MyDealsFacade.isMaskUpsellType(upsellType)
                || MyDealsFacade.isPopSocketUpsellType(upsellType)
                || MyDealsFacade.isHolidayCardUpsellType(upsellType)
                || MyDealsFacade.isPhotoBookGifUpsellType(upsellType)
                || MyDealsFacade.isPhotoTileUpsellType(upsellType)
                || MyDealsFacade.isPhotoTileGifUpsellType(upsellType)
                || MyDealsFacade.isComboPbPtPCAUpsellType(upsellType)
                || MyDealsFacade.isFreeTileUpsellType(upsellType)
                || MyDealsFacade.isINKUpsellType(upsellType)
                || MyDealsFacade.isFCUpsellType(upsellType)
                || MyDealsFacade.isInkStampUpsellType(upsellType)
                || MyDealsFacade.isWoodenHeartType(upsellType)
                || MyDealsFacade.isPhotoBundleType(upsellType)
                || MyDealsFacade.isGiftPCAType(upsellType)

                || MyDealsUpsellManager.getInstance().isDealsUpsellType(upsellType)) {
            return true;
        }
        return false;
    }


    public boolean isInUpsellMode() {
        return inUpsellMode;
    }

    public void setInUpsellMode(boolean inUpsellMode) {
        this.inUpsellMode = inUpsellMode;
    }

    public boolean isMyDealsEnabled() {
        return myDealsEnabled;
    }

    public void setMyDealsEnabled(boolean value) {
        myDealsEnabled = value;
        // Invalid session orders are pruned on every call, whether deals are being turned on or
        // off.
        UpsellSession.getInstance().removeInvalidUpsellOrders();

        MyDealsFacade.getInstance().setUpsellActive(value);
    }

    public boolean isShowAfterPcuNoThanks() {
        return showAfterPcuNoThanks;
    }

    /**
     * Get current used ABTestVariation
     *
     * @return
     */
    public AbTestVariation getAbTestVariation() {
        return abTestVariation;
    }

    /**
     * Apply ABTestVariation
     *
     * @param config
     */
    public void applyAbTestConfig(JSONObject config) {
        // A missing key defaults to "B" and matching ignores case. Any other value falls to A: "c"
        // gives VARIATION_C, while a present but empty value gives VARIATION_A.
        String value = config.optString("mydealsAbtest", "B");
        if (value.equalsIgnoreCase("A")) {
            abTestVariation = AbTestVariation.VARIATION_A;
        } else if (value.equalsIgnoreCase("B")) {
            abTestVariation = AbTestVariation.VARIATION_B;
        } else if (value.equalsIgnoreCase("C")) {
            abTestVariation = AbTestVariation.VARIATION_C;
        } else {
            abTestVariation = AbTestVariation.VARIATION_A;
        }

        // Each flag keeps its default (true, then false) when its key is missing from the config.
        showAfterPcuNoThanks = config.optBoolean("mydealsShowAfterPcuNoThanks", true);
        showAfterPbPcuClick = config.optBoolean("mydealsShowAfterPbPcuClick", false);
    }

    @Deprecated
    public ProductType getLastProductType() {
        // Reloads from storage only while the static is null. A missing key or a value that names
        // no constant makes valueOf throw; the trace is printed and null is returned.
        if (null == lastProductType) {
            try {
                String typeString = PreferenceStore.instance().get("fp_last_product_type", null);
                lastProductType = ProductType.valueOf(typeString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lastProductType;
    }

    public void startUpsell(ProductType type, UpsellItem forItem) {
        // The type must be non-null, because getTypeName is called on it before anything else is
        // stored.
        UpsellManager.lastProductType = type;
        PreferenceStore.instance().put("fp_last_product_type", lastProductType.getTypeName());

        currentUpsell = forItem;
        // Runs after the type and item are set, on every start of an upsell.
        JournalTemplateStore.getInstance().loadLastEditTemplateId();
    }

    public void startUpsellWithUrl(ProductType productType, UpsellItem item, String url) {
        startUpsell(productType, item);
        // Stored after startUpsell has finished, so the url is in place only once the type and
        // item have been set.
        sourceUrl = url;
    }

    public boolean hasUpsellFor(ProductType type) {
        MyDealsFacade facade = MyDealsFacade.getInstance();

        // The result depends on the facade's current upsell item, checked by isGiftBoxExpShipping.
        return isGiftBoxExpShipping(type, facade.getUpsellItem());
    }

    private boolean isGiftBoxExpShipping(ProductType type, MyDealsUpsellManager.UpsellItem upsellItem) {
        if (type == null || type == ProductType.GIFTBOX) {

        }
        // 检查组合item是否包含giftbox exp_shipping_up

        boolean isExpShipping = false;
        try {
            if (null != upsellItem) {
                // Only the first product is examined. True requires both the facade's gift-box
                // check and the exact, case-sensitive string "exp_shipping_up". A null item, a
                // null list or an empty list leaves it false.
                String upsellType = upsellItem.getProducts().get(0).getUpsellType();
                isExpShipping = MyDealsFacade.isGiftBoxUpsellType(upsellType) && upsellType.equals("exp_shipping_up");
            }
        } catch (Exception e) {
            // an item without products is not an express shipping gift box
        }
        return isExpShipping;
    }

    /**
     * Resets the offer state. myDealsEnabled is assigned directly here, so the session pruning and
     * the facade update done by setMyDealsEnabled do not happen.
     */
    public void clearUpsellData() {
        if (null != upsellList) {
            upsellList.clear();
        }
        if (null != selectedUpsells) {
            selectedUpsells.clear();
        }

        myDealsEnabled = false;

        if (null != cache) {
            cache.evictAll();
            cache = null;
        }
        resetNeeded = false;

        // System.gc is only a request, and the VM may ignore it.
        System.gc();
    }

    private void setPendingUpsell(boolean value) {
        // The deals' session keeps the same state in memory: their pages go on to the deal's cart while it is set.
        UpsellSession.getInstance().setUpsellPending(value);
        // isPendingUpsell reads only this stored value, not the session's copy.
        PreferenceStore.instance().put("order_pending_upsell", value);
    }

    private boolean isPendingUpsell() {
        return PreferenceStore.instance().get("order_pending_upsell", false);
    }

    /**
     * when no order id is in memory, get orderid from preference store
     *
     * @return
     */
    public String getOrderId() {
        if (orderId != null) {
            return orderId;
        }
        // When there is no id in memory and none stored, the result is "" rather than null.
        return PreferenceStore.instance().get("upsell_order_id", "");
    }

    public void markPendingUpsell() {
        setPendingUpsell(true);
    }

    /**
     * Ends the flow: the pending flag is cleared and the order id is removed from memory and
     * storage, so hasPendingUpsellOrder turns false. Listeners and the edited cart item are
     * dropped too.
     */
    public void leaveUpsellMode() {
        Logger.debug(TAG, "leaveUpsellMode");
        setPendingUpsell(false);
        setOrderId(null);
        setPaymentListener(null);
        setOrderListener(null);
        upsellRefreshListener = null;
        clearCartItem();
        // Set to NORMAL_PRINT rather than null. A later selectUpsellItem therefore clears
        // NORMAL_PRINT upsells from the cart and re-appends matched items.
        lastProductType = ProductType.NORMAL_PRINT;
        PreferenceStore.instance().put("fp_last_product_type", lastProductType.getTypeName());
    }

    public boolean hasPendingUpsellOrder() {
        // Both conditions are needed. An empty order id with the stored flag true gives false, and
        // so does an id of "42" with the flag false.
        return !TextUtils.isEmpty(getOrderId()) && isPendingUpsell();
    }

    public void notifyNoUpsellAndClearOnSuccess(UpsellCallback callback) {
        Logger.debug(TAG, "notifyNoUpsellAndClearIfSuccess");

        // Without a pending order nothing is sent and the callback is never called.
        String orderId = getOrderId();
        boolean hasPendingOrder = hasPendingUpsellOrder();

        if (hasPendingOrder) {
            // Passing true makes a successful reply also leave upsell mode.
            requestResetPay(callback, orderId, true);
        }

        Logger.debug("==================", "notifyNoUpsellAndClearIfSuccess");
    }

    public void notifyNoUpsellAndClearOnFailure(UpsellCallback callback) {
        Logger.debug(TAG, "notifyNoUpsellAndClearIfSuccess");

        String orderId = getOrderId();
        boolean hasPendingOrder = hasPendingUpsellOrder();

        if (hasPendingOrder) {
            // Passing false keeps the order id and the pending flag after the reply, so the order
            // stays pending.
            requestResetPay(callback, orderId, false);
        }

        Logger.debug("==================", "notifyNoUpsellAndClearIfSuccess");
    }

    /**
     * Reports to the server that no upsell is wanted for the order.
     */
    private void requestResetPay(final UpsellCallback callback, String orderId, final boolean clear) {
        Logger.debug(TAG, "request_ResetPay");

        if (null != callback) {
            // onComplete runs before the request is sent, so callers hear it before any reply;
            // onResult follows later on both the success and the error path.
            callback.onComplete();
        }

        JallaTorApi.getsInstance().sendNoUpsell(orderId, new JallaTorApi.ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Customer info is updated only when the reply's "result" is true. The callback
                // still gets the reply either way.
                if (jsonObject != null && jsonObject.optBoolean("result")) {
                    AccountManager.updateDirectly(jsonObject.optJSONObject("customerInfo"));
                }

                if (null != callback) {
                    callback.onResult(jsonObject);
                }

                // clear upsell mode
                if (clear) {
                    // Runs after onResult, so the callback can still read the order id and pending
                    // state before they are cleared.
                    leaveUpsellMode();
                }
            }

            @Override
            public void onError(JSONObject jsonObject) {
                // The error path never leaves upsell mode, whatever clear was.
                Logger.debug(TAG, jsonObject.toString());

                if (null != callback) {
                    callback.onResult(jsonObject);
                }
            }
        });
    }

    public void notifyUpsellListener() {
        // Nothing happens while no listener is set; leaveUpsellMode clears it.
        if (upsellRefreshListener != null) {
            upsellRefreshListener.onRefresh();
        }
    }


    public void setOrderListener(UpsellParams params) {
        this.upsellParams = params;
    }

    public void setShowMyDealsFromDeeplink() {
        // Stored rather than kept in memory; shouldShowMyDealsDrawer reads it back.
        PreferenceStore.instance().put("show_my_deals_from_deeplink", true);
    }

    private boolean isShowMyDealsFromDeeplink() {
        return PreferenceStore.instance().get("show_my_deals_from_deeplink", false);
    }

    public boolean shouldShowMyDealsDrawer() {
        // Needs a logged-in account and a non-empty "list" array in the drawer info. After that
        // the deeplink flag wins over the account setting. Example: logged in, list of 2 and flag
        // false, so the result follows isMyDealsFromDrawerEnabled.
        if (AccountManager.hasLogin()) {
            JSONObject mydeals = MyDealsRepository.getInstance().loadMyDealsFromDrawerInfo();
            if (mydeals!= null&& mydeals.optJSONArray("list")!= null&&
                    mydeals.optJSONArray("list").length() > 0) {
                if (isShowMyDealsFromDeeplink()) {
                    return true;
                }
                return AccountManager.isMyDealsFromDrawerEnabled();
            }
        }
        return false;
    }

    @Deprecated
    public UpsellSource getUpsellSource() {
        // Reads the facade's deal source, not the upsellSource field set by setUpsellSource.
        // getUpsellScreenType, isSplitFirstOrder, getEntry and getLaunchSource all see the
        // facade's value.
        return MyDealsFacade.getInstance().getDealSource();
    }

    public void resetUpsellSource() {
        setUpsellSource(UpsellSource.NORMAL);
    }

    /**
     * Set upsell order type
     *
     * @param type
     */
    public void setUpsellSource(UpsellSource type) {
        // The type must be non-null, since its name is read at once. Names are matched exactly:
        // "drawer", "deeplink", or anything else for a normal print.
        upsellSource = type;
        if (upsellSource.getName().equals("drawer")) {
            Cart.CartRegistry.setCurrentCartType(Cart.CartType.MyDealFromDrawer);
        } else if (upsellSource.getName().equals("deeplink")) {
            Cart.CartRegistry.setCurrentCartType(Cart.CartType.PCUFromDeekLink);
        } else {
            Cart.CartRegistry.setCurrentCartType(Cart.CartType.NormalPrint);
            // Empty upsell items are removed only in the normal-print branch; the other two
            // sources get a full cart reset in updateCartForSource instead.
            Cart.getInstance().removeEmptyUpsellItems(Cart.getInstance().getItems());
        }
        updateCartForSource();
    }

    public void updateCartForSource() {
        // Any source whose name is not "normal" resets the cart. For example, "drawer" leads to
        // resetCart, while "normal" or a null source leaves the cart as it is.
        if (null != upsellSource && !upsellSource.getName().equals("normal")) {
            Cart.getInstance().resetCart();

        }
        resetNeeded = false;
    }


    /**
     * Get upsell order screen type
     */
    public UpsellOrderType getUpsellScreenType() {
        // The order of the checks matters. A deeplink always gives NEW_ORDER. A drawer gives
        // NEW_ORDER when getOrderId, including its stored fallback, is empty. Only after that does
        // the deals flag choose SPLIT_FIRST_ORDER.
        if (UpsellSource.isFromDeeplink(getUpsellSource())) {
            return UpsellOrderType.NEW_ORDER;
        }

        if (UpsellSource.isFromDrawer(getUpsellSource()) && TextUtils.isEmpty(getOrderId())) {
            return UpsellOrderType.NEW_ORDER;
        }

        if (isMyDealsEnabled()) {
            return UpsellOrderType.SPLIT_FIRST_ORDER;
        }

        return UpsellOrderType.NORMAL_ORDER;
    }

    public boolean isSplitFirstOrder() {
        // A deeplink source already gives NEW_ORDER, so this is true only for a drawer source that
        // has an order id while deals are enabled.
        if (getUpsellScreenType() == UpsellOrderType.SPLIT_FIRST_ORDER) {
            if (UpsellSource.isFromDrawer(getUpsellSource()) || UpsellSource.isFromDeeplink(getUpsellSource())) {
                return true;
            }
        }
        return false;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void addDeeplinkHistory(String deeplinkUrl) {
        // The stored set is merged in first, so urls saved in an earlier run are kept. A copy of
        // the merged set is then written back. Adding a url that is already there changes nothing.
        deeplinkHistory.addAll(PreferenceStore.instance().getStringSet("historyDeeplinkUrls", new HashSet<>()));
        deeplinkHistory.add(deeplinkUrl);
        PreferenceStore.instance().putStringSet("historyDeeplinkUrls", new HashSet<>(deeplinkHistory));
    }

    /**
     * A null data value stores nothing. MUG uses the key "upsellData" and every other type
     * "upsellData_" plus its name, so a non-MUG type must be non-null.
     */
    public void saveUpsellData(ProductType type, String data) {
        if (null != data) {
            if (ProductType.MUG == type) {
                PreferenceStore.instance().put("upsellData", data);
            } else {
                PreferenceStore.instance().put("upsellData_" + type.name(), data);
            }

            // Empty data removes the timestamp. Non-empty data records the current epoch
            // milliseconds, which hasFreeUpsell uses for magnets.
            if (TextUtils.isEmpty(data)) {
                PreferenceStore.instance().remove("upsellData_ts_" + type.name());
            } else {
                PreferenceStore.instance().put("upsellData_ts_" + type.name(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Reads the same keys saveUpsellData writes. Missing data yields "", never null.
     */
    public String loadUpsellData(ProductType type) {
        String data = "";
        if (ProductType.MUG == type) {
            data = PreferenceStore.instance().get("upsellData", "");
        } else {
            data = PreferenceStore.instance().get("upsellData_" + type.name(), "");
        }
        return data;
    }

    public boolean hasFreeUpsell(ProductType productType) {
        // Without a login every type reports no free upsell.
        if (!AccountManager.hasLogin()) {
            return false;
        }

        boolean flag = false;

        if (ProductType.MUG == productType) {
            // && binds tighter than ||, so this reads (stored mug data and a free mug) or a free
            // shamrock. A free shamrock alone is therefore enough.
            if (!TextUtils.isEmpty(loadUpsellData(productType)) && AccountManager.hasFreeMug() || hasShamrockFree()) {
                flag = true;
            }
        } else if (ProductType.MAGNET == productType) {
            // The birthday activity model, when present, decides on its own; the stored data and
            // timestamp are not checked then.
            if (McActivityManager.getInstance().getActivityModel("mcmagnet_bday") != null) {
                return McActivityManager.getInstance().getActivityModel("mcmagnet_bday").isHasFree();
            } else {
                // The span is in milliseconds. Data saved 2 hours ago gives 7,200,000, which is
                // compared with getExpiredTimeForMagnetDrawer. A missing timestamp reads as 0, so
                // the span equals the current epoch time.
                long ts = PreferenceStore.instance().get("upsellData_ts_" + productType.name(), 0L);
                long span = System.currentTimeMillis() - ts;

                if (!TextUtils.isEmpty(loadUpsellData(productType)) && AccountManager.hasFreeMagnet() && span <= Price.getExpiredTimeForMagnetDrawer()) {
                    flag = true;
                }
            }

        }else if (ProductType.CANVAS_SHIP == productType) {
            flag = McRibDeluxeUpsellState.getInstance().hasFreeDeluxeCanvas();

        } else if (ProductType.BLANKET == productType) {
            flag = BlanketProductManager.getInstance().hasFree();
        } else if (ProductType.MASK == productType) {
            flag = MaskMcProductHelper.getInstance().hasFree();
        } else if (ProductType.JOURNAL == productType) {
            flag = McNotebookSkuProvider.getInstance().hasFree();
        } else if (ProductType.POPSOCKET == productType) {
            flag = McPopSocketManager.getInstance().hasFree();
        } else if (ProductType.PILLOW == productType) {
            flag = DreamyProductManager.getInstance().hasFree();
        } else if (ProductType.DYNAMIC == productType) {
            flag = DynamicUpsellState.getInstance().isActive();
        } else if (productType == null) {
            // A null type asks the activity manager for the model under a null name. Types with no
            // branch keep flag false.
            McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
            if (model != null) {
                if (model.isHasFree()) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Empty data does nothing. Otherwise the data goes into the deeplink history unless it is a
     * deeplink flow of one of the listed types, and then it is cleared, which also drops its
     * timestamp.
     */
    public void consumeUpsellData(ProductType type) {
        String data = loadUpsellData(type);
        if (!TextUtils.isEmpty(data)) {
            boolean skipHistory = false;
            if (null != upsellSource && UpsellSource.isFromDeeplink(upsellSource)) {
                if (ProductType.CANVAS_SHIP == type || ProductType.MUG == type || ProductType.BLANKET == type
                        || ProductType.MASK == type || ProductType.JOURNAL == type
                        || ProductType.POPSOCKET == type || ProductType.MAGNET == type
                        || ProductType.DYNAMIC == type || ProductType.PILLOW == type) {
                    skipHistory = true;
                }
            }
            if (!skipHistory) {
                addDeeplinkHistory(data);
            }
            // Saving "" rather than null is what clears the data, because saveUpsellData ignores
            // null.
            saveUpsellData(type, "");
        }
    }

    public MugLimit getMugLimit(ProductType type) {
        // The default is all. A limit is read only in a deeplink flow for MUG while the current
        // deeplink has a non-empty url.
        MugLimit limit = MugLimit.all;

        if (upsellSource != null && UpsellSource.isFromDeeplink(upsellSource) && ProductType.MUG == type
                && DeepLinkManager.sharedController().getCurrentDeepLink() != null
                && !TextUtils.isEmpty(DeepLinkManager.sharedController().getCurrentDeepLink().url)) {
            // The parameters are parsed from the current deeplink's url; a missing "limit" key or
            // an empty value keeps all.
            HashMap<String, String> params = DeepLinkManager.sharedController().urlGetParameters(
                    DeepLinkManager.sharedController().getCurrentDeepLink().url);
            if (params.containsKey("limit")) {
                String limitName = params.get("limit");
                if (!TextUtils.isEmpty(limitName)) {
                    // The value is lowercased to match MugLimit constant names; a value that names
                    // no constant leaves the limit at all.
                    try {
                        limit = MugLimit.valueOf(limitName.toLowerCase());
                    } catch (IllegalArgumentException e) {
                        limit = MugLimit.all;
                    }
                }
            }
        }

        return limit;
    }

    public boolean hasShamrockFree() {
        // The model is chosen by whether the account is a returning user; with no model the answer
        // is false.
        McActivityModel model = McActivityManager.getShamrockModel(AccountManager.isReturningUser());
        if (null != model) {
            return model.isHasFree();
        }
        return false;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setHasPendingChange(boolean hasPendingChange) {
        this.hasPendingChange = hasPendingChange;
    }

    public boolean hasPendingChange() {
        return this.hasPendingChange;
    }

    public String getCartType() {
        return cartType;
    }

    public void setCartType(String cartType) {
        this.cartType = cartType;
    }

    public void markFlagShown(String flag) {
        flagsShown.put(flag, true);
    }

    public boolean isFlagShown(String flag) {
        Boolean shown = flagsShown.get(flag);
        // An absent key gives null, which reads as false, so nothing is unboxed from null.
        return shown != null && shown.booleanValue();
    }

    public void clearFlags() {
        this.flagsShown.clear();
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void resetAllProducts() {
        // Clears the product models and resets the deluxe-canvas state and the blanket and pillow
        // managers, then removes the cart's selected items.
        MugUpsellModel.getInstance().reset();
        JournalManager.getInstance().clearJournal();
        BlanketCartModel.getInstance().clear();
        MaskRepository.getInstance().clear();
        DreamyCartModel.getInstance().clear();
        McRibDeluxeUpsellState.getInstance().reset();
        BlanketProductManager.getInstance().reset();
        DreamyProductManager.getInstance().reset();

        Cart.getInstance().removeSelectedItems();
    }

    static public void showConfirmationDlg(Activity activity) {
        // The default title comes from resources; a server-provided title replaces it only along
        // with a server message.
        String title = LocaleUtils.getString(R.string.DLG_TITLE_UPSELL_ORDER_COMPLETE);
        String message = null;

        OrderSummary summary = null;

        // Any failure reading the orders leaves summary null, which falls through to the welcome
        // text.
        try {
            LinkedList<Cart.OrderEntry> orders = Cart.getInstance().getOrderList();
            if (null != orders && orders.size() > 0) {
                // Only the first order in the list is consulted.
                summary = orders.get(0).getShoppingCart();
            }
        } catch (Exception ignore) {

        }

        // A non-empty completion message from the server is shown as is. Otherwise the welcome
        // text gets a minimum and a maximum shipping day.
        if (null != summary && !TextUtils.isEmpty(summary.orderCompleteMessage)) {
            message = summary.orderCompleteMessage;

            if (!TextUtils.isEmpty(summary.orderCompleteTitle)) {
                title = summary.orderCompleteTitle;
            }
        } else {
            // Matched with compareToIgnoreCase, so "express" in any case picks the express day
            // range. A null method or any other value uses the standard range.
            String method = Cart.getInstance().getShippingMethod();
            if (method == null) {
                message = String.format(
                        LocaleUtils.getString(R.string.TXT_UPSELL_WELCOME),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
            } else if (method.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {

                message = String.format(
                        LocaleUtils.getString(R.string.TXT_UPSELL_WELCOME),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
            } else {
                message = String.format(
                        LocaleUtils.getString(R.string.TXT_UPSELL_WELCOME),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
            }
        }

        // The dialog gets the chosen title and message together with 6000.
        AlertDialogHelper.show(activity, title, message, 6000);
    }

    static public void removePCUDeeplinkFromNormalWorkflow() {

        // Each listed product type is checked on its own. When its stored upsell data is the
        // current deeplink, the deeplink and its attribution are cleared, and later checks run
        // against the already cleared state.
        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MUG))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }

        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MAGNET))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }

        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.BLANKET))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }
        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MASK))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }
        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.POPSOCKET))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }
        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.PILLOW))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }

        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.CANVAS_SHIP))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }
        if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.DYNAMIC))) {
            DeepLinkManager.sharedController().clearAll();
            // reset the attribution module as well.
            DeepLinkManager.sharedController().clearAttribution();
        }

        // A match with the activity url clears the deeplink but leaves the attribution.
        if (DeepLinkManager.sharedController().isCurrentDeepLink(McActivityManager.getInstance().getUrl())){
            DeepLinkManager.sharedController().clearAll();
        }
    }

    public CheckoutFactory.PaymentMethod getPaymentListener() {
        return paymentMethod;
    }

    public void setPaymentListener(CheckoutFactory.PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Per-flow fields. resetUpsellFlow, resetPaymentState and resetState clear them in groups.
     */
    private boolean upsellShown = false;
    private boolean payAgain = false;
    private boolean proceedAsNewOrder = false;
    private String dealsOrigin;
    private String threeDsNonce;
    private String paymentToken;
    private String upsellProduct;
    private String upsellSize;
    private String upsellFrom;
    private String upsellTypeName;
    private MyDealsUpsellManager.UpsellItem upsellItem;
    private ProductType purchasedProductType;
    private Object purchasedDeal;
    /**
     * Holds one url per product type; setDeeplinkUrl keeps null types out and removes an entry
     * when given an empty url.
     */
    private final HashMap<ProductType, String> deeplinkUrls = new HashMap<>();

    /**
     * Like getLaunchSource, this passes through getUpsellSource, so it returns the facade's deal
     * source.
     */
    public UpsellSource getEntry() {
        return getUpsellSource();
    }

    public UpsellSource getLaunchSource() {
        return getUpsellSource();
    }

    public UpsellOrderType getOrderType() {
        // Same result as getUpsellScreenType.
        return getUpsellScreenType();
    }

    public boolean isSplitOrder() {
        return isSplitFirstOrder();
    }

    public void setUpsellParams(UpsellParams params) {
        // Same as setOrderListener, so the params also get each later order id as their template
        // id.
        setOrderListener(params);
    }

    public CheckoutFactory.PaymentMethod getPaymentMethod() {
        return getPaymentListener();
    }

    public void setPaymentMethod(CheckoutFactory.PaymentMethod paymentMethod) {
        setPaymentListener(paymentMethod);
    }

    /**
     * Without an upsell order id yet, the cart's id becomes it.
     */
    public void prepareOrderId() {
        // Empty includes the stored fallback, so a stored id from earlier is kept. A cart id
        // chosen here is also written to storage by setOrderId.
        if (TextUtils.isEmpty(getOrderId())) {
            setOrderId(Cart.getInstance().getCartId());
        }
    }

    /**
     * The print order the upsell goes with.
     */
    public String getOriginalOrderId() {
        // Same value as getOrderId, including the "" fallback.
        return getOrderId();
    }

    /**
     * The deal the order's response offered, kept for the payment.
     */
    public void setUpsellItem(MyDealsUpsellManager.UpsellItem item) {
        this.upsellItem = item;
    }

    public MyDealsUpsellManager.UpsellItem getUpsellItem() {
        return upsellItem;
    }

    public void setDealsOrigin(String origin) {
        this.dealsOrigin = origin;
    }

    public String getDealsOrigin() {
        return dealsOrigin;
    }

    public void setPayAgain(boolean payAgain) {
        this.payAgain = payAgain;
    }

    public boolean isPayAgain() {
        return payAgain;
    }

    public void setProceedAsNewOrder(boolean proceedAsNewOrder) {
        this.proceedAsNewOrder = proceedAsNewOrder;
    }

    /**
     * The upsell is paid as an order of its own: asked for, or so its order type says.
     */
    public boolean isUpsellAsNewOrder() {
        // For example, a deeplink source gives NEW_ORDER and so true even when proceedAsNewOrder
        // is false.
        return proceedAsNewOrder || getOrderType() == UpsellOrderType.NEW_ORDER;
    }

    /**
     * A pending upsell of a split order is turned into an order of its own when paying again.
     */
    public boolean shouldConvertUpsell() {
        // payAgain is set by setPayAgain and cleared by resetPaymentState, so after a reset this
        // is false.
        return payAgain && isSplitOrder();
    }

    public void setDeeplinkUrl(ProductType type, String url) {
        // A null type is ignored. An empty or null url removes the entry, so getDeeplinkUrl then
        // returns null.
        if (type == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            deeplinkUrls.remove(type);
        } else {
            deeplinkUrls.put(type, url);
        }
    }

    public String getDeeplinkUrl(ProductType type) {
        return deeplinkUrls.get(type);
    }

    /**
     * The product code of the type's upsell in the list; null when none offers it.
     */
    public String getProduct(ProductType type) {
        // The first listed item of the type with a non-null product wins; later items of that type
        // are not checked.
        for (MyDealsUpsellManager.UpsellItem item : upsellList) {
            if (item.getProductType() == type && item.getProduct() != null) {
                return item.getProduct().getProductCode();
            }
        }
        return null;
    }

    public void setUpsellType(String typeName) {
        this.upsellTypeName = typeName;
    }

    public void setUpsellProduct(String product) {
        this.upsellProduct = product;
    }

    public void setUpsellSize(String size) {
        this.upsellSize = size;
    }

    public void setUpsellFrom(String from) {
        this.upsellFrom = from;
    }

    public void markUpsellShown() {
        upsellShown = true;
    }

    public void setUpsellShown(boolean shown) {
        upsellShown = shown;
    }

    public boolean isUpsellShown() {
        return upsellShown;
    }

    /**
     * The order's deal no longer waits.
     */
    public void clearPendingUpsell() {
        setPendingUpsell(false);
    }

    /**
     * The upsell's own flags: shown, type, product, size and origin.
     */
    public void resetUpsellFlow() {
        upsellShown = false;
        upsellTypeName = null;
        upsellProduct = null;
        upsellSize = null;
        upsellFrom = null;
    }

    public void setThreeDsNonce(String nonce) {
        this.threeDsNonce = nonce;
    }

    public void setPaymentToken(String token) {
        this.paymentToken = token;
    }

    /**
     * The 3-D Secure nonce and the payment token are dropped.
     */
    public void resetPaymentState() {
        threeDsNonce = null;
        paymentToken = null;
        // payAgain is also cleared, so shouldConvertUpsell turns false after this.
        payAgain = false;
    }

    /**
     * The 3-D Secure nonce that the last cart update stored; the card payment is verified with it.
     */
    public String getThreeDSecureUrl() {
        // Returns the value stored by setThreeDsNonce, or null after resetPaymentState.
        return threeDsNonce;
    }

    /**
     * The upsell's details for the order request: its type, product, size, origin and deal.
     */
    public JSONObject getUpsellInfo() {
        JSONObject info = new JSONObject();
        try {
            // org.json's put with a null value leaves the key out, so unset fields are absent
            // rather than null. deal_id is added only while an upsell item is set.
            info.put("upsell_type", upsellTypeName);
            info.put("upsell_product", upsellProduct);
            info.put("upsell_size", upsellSize);
            info.put("upsell_from", upsellFrom);
            info.put("deals_origin", dealsOrigin);
            if (upsellItem != null) {
                info.put("deal_id", upsellItem.getId());
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public void setPurchasedDeal(ProductType productType, Object deal) {
        this.purchasedProductType = productType;
        this.purchasedDeal = deal;
    }

    public ProductType getPurchasedProductType() {
        return purchasedProductType;
    }

    public Object getPurchasedDeal() {
        return purchasedDeal;
    }

    /**
     * The MC activity the upsell started from.
     */
    public String getMcActivityId() {
        return McActivityManager.getInstance().getActivityName();
    }

    private int currentIndex() {
        // Gives -1 when there is no current item or it is not in the list.
        return currentUpsell == null ? -1 : upsellList.indexOf(currentUpsell);
    }

    public boolean hasNextUpsell() {
        // With no current item, -1 + 1 = 0, so a non-empty list has a "next" upsell. With 3 items
        // and the current one at index 2, 3 < 3 is false.
        return currentIndex() + 1 < upsellList.size();
    }

    /**
     * Another upsell order follows the current one.
     */
    public boolean hasNextOrder() {
        return hasPendingUpsellOrder() && hasNextUpsell();
    }

    /**
     * Makes the next upsell of the list current; nothing is sent, so the callback hears nothing.
     */
    public void loadNextUpsell(UpsellCallback callback) {
        if (!hasNextUpsell()) {
            return;
        }
        // The next item is taken from the current position; startUpsell then makes it current and
        // persists its type.
        MyDealsUpsellManager.UpsellItem next = upsellList.get(currentIndex() + 1);
        startUpsell(next.getProductType(), next);
    }

    /**
     * Shows the next upsell of the chain, or ends the chain, then closes the page.
     */
    public void showNext(Activity activity) {
        // Once loadNextUpsell has run, currentUpsell is the new item, so the extras describe the
        // next product. Without a next item the flow ends instead.
        if (hasNextUpsell()) {
            loadNextUpsell(null);
            android.content.Intent intent = new android.content.Intent(activity, FPFullScreenImageActivity.class);
            intent.putExtra("INTENT_PARAM_PRODUCT", currentUpsell.getProductType());
            intent.putExtra("INTENT_PARAM_SRCEEN", FPFullScreenImageActivity.screenOf(currentUpsell.getProductType()));
            activity.startActivity(intent);
        } else {
            leaveUpsellMode();
        }
        // The calling page is finished on both branches, after any new page has been started.
        activity.finish();
    }

    /**
     * The upsells of the current order, for the cart page; the page hears through onResult.
     */
    public void loadUpsells(UpsellCallback callback) {
        // Builds {"upsells": [ids]} from the in-memory list; an empty list gives an empty array.
        JSONObject result = new JSONObject();
        try {
            org.json.JSONArray ids = new org.json.JSONArray();
            for (MyDealsUpsellManager.UpsellItem item : upsellList) {
                ids.put(item.getId());
            }
            result.put("upsells", ids);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            // Called synchronously, and onComplete is never called here.
            callback.onResult(result);
        }
    }

    /**
     * Sends the upsell order with the print order's id and the payment details.
     */
    public void submitOrder(final UpsellCallback callback) {
        // onComplete runs before the request is sent.
        if (callback != null) {
            callback.onComplete();
        }
        HashMap<String, String> fields = new HashMap<>();
        // Comes from getOrderId, so it can be "" when no id was ever set.
        fields.put("original_order_id", getOrderId());
        // The nonce and the token are sent only when non-empty.
        if (!TextUtils.isEmpty(threeDsNonce)) {
            fields.put("three_ds_nonce", threeDsNonce);
        }
        if (!TextUtils.isEmpty(paymentToken)) {
            fields.put("payment_token", paymentToken);
        }
        // The upsell details go as one serialized JSON string.
        fields.put("upsell_info", getUpsellInfo().toString());
        JallaTorApi.getsInstance().checkoutUpsell(fields, new HashMap<>(), new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Success and error both reach onResult with the server JSON, so the callback has
                // to tell them apart from the reply itself.
                if (callback != null) {
                    callback.onResult(jsonObject);
                }
            }

            @Override
            public void onError(JSONObject jsonObject) {
                if (callback != null) {
                    callback.onResult(jsonObject);
                }
            }
        });
    }

    /**
     * Adds the upsell order to the cart's orders and tells the callback.
     */
    public void addOrderEntry(UpsellCallback callback) {
        Cart.OrderEntry entry = new Cart.OrderEntry();
        // The new entry carries the upsell order id as its cart id, including the "" fallback.
        entry.setCartId(getOrderId());
        Cart.getInstance().addOrderEntry(entry);
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Leaves the upsell without buying: the server hears no upsell is wanted, then the page closes.
     */
    public void exitUpsell(Activity activity) {
        // No callback is given, and the page closes without waiting for the request. Without a
        // pending order nothing is sent at all.
        notifyNoUpsellAndClearOnSuccess(null);
        activity.finish();
    }

    /**
     * Back to no upsell: the flow, payment and deal state and the upsell data are dropped.
     */
    public void resetState() {
        // The order id, the pending flag and the offer lists are left alone; reset adds
        // clearUpsellData for those lists.
        resetUpsellFlow();
        resetPaymentState();
        upsellItem = null;
        purchasedProductType = null;
        purchasedDeal = null;
        proceedAsNewOrder = false;
        dealsOrigin = null;
        deeplinkUrls.clear();
    }

    public void clearCache() {
        // The null check lets this run more than once.
        if (null != cache) {
            cache.evictAll();
            cache = null;
        }
    }

    /**
     * Per-flow state is cleared first, then the offer data, the deals flag and the cache.
     */
    public void reset() {
        resetState();
        clearUpsellData();
    }

    /**
     * Used by requestResetPay, submitOrder, addOrderEntry and loadUpsells.
     */
    public interface UpsellCallback {

        /**
         * Fired before a request is sent, or once an order entry has been added.
         */
        public void onComplete();

        /**
         * Gets the server reply on both success and error, or the id list from loadUpsells.
         */
        public void onResult(JSONObject result);
    }

}
