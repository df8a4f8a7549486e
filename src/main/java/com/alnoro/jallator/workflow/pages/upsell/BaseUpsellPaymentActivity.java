/*
 * Base activity for upsell checkout screens. It reads the product, original order id, MyDeals flag
 * and payment method from the launching intent, restores the checkout mode after recreation, and
 * loads a Braintree token to build the fragment that runs 3D Secure checks. continueCheckout and
 * proceedToNextStep pick the next screen (upsell cart, upsell page, uploading progress or address
 * book) from the cart contents and the state held in the UpsellManager, MyDealsFacade, Cart and
 * UploadQueue singletons. Payments go through CheckoutFactory by card or by nonce; results come
 * back through onResult, onPaymentFailed and the Braintree listeners. checkoutMode,
 * savedCheckoutWay and awaitingThreeDSecure carry the payment state between these calls:
 * payWithCreditCard must run before the 3D Secure step, because start3DSecureVerification and
 * onNonceCreated rely on the mode it saved.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreeRequestCodes;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecurePostalAddress;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.UpsellRouter;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.OrderSubmitter;
import com.alnoro.jallator.utilities.networking.UpsellHandler;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.payment.BasePaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.journal.mc.McNotebookSkuProvider;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mug.MugManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.McPopSocketManager;
import com.zalrolix.ui.BraintreeDeviceData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Base class for upsell checkout activities.
 *
 * @see BasePaymentActivity
 */
public abstract class BaseUpsellPaymentActivity extends BasePaymentActivity implements UpsellManager.UpsellCallback {

    /**
     * Built lazily by the order listener's getUpsell the first time it is asked for, then handed
     * back on every later call.
     */
    private UpsellHandler requestHelper;
    /**
     * Created on the first startOrderSubmission call, together with its listener. Later calls
     * reuse the same submitter and only submit again.
     */
    private OrderSubmitter orderSubmitter;
    /**
     * Stays null until loadBraintreeToken gets a non-empty token and initBraintree succeeds. While
     * it is null, onPromoApplied returns at once and requestPaymentNonce only hides the progress,
     * so no 3D Secure check can start.
     */
    private BraintreeFragment braintreeFragment;

    /**
     * Copy of checkoutMode taken in payWithCreditCard before any payment path changes it.
     * start3DSecureVerification copies it back into checkoutMode, and onNonceCreated chooses how
     * to submit the nonce from it. When it is null, a created nonce only hides the progress.
     */
    protected CheckoutFactory.CheckoutType savedCheckoutWay;

    /**
     * Holds the last value passed to checkoutForOrderType.
     */
    protected boolean forceCardPayment = false;
    /**
     * True from start3DSecureVerification until a nonce, an error or a 3D Secure cancel arrives.
     * Outside the US, onPaymentError reads it to decide whether to fall back to a nonce checkout
     * with an empty nonce.
     */
    protected boolean awaitingThreeDSecure = false;
    /**
     * Set to true by the nonce callback, by the error callback and by a 3D Secure cancel. Nothing
     * in this class sets it back to false.
     */
    protected boolean nonceHandled = false;

    /**
     * Set when the activity was recreated from a saved state.
     */
    protected boolean restored = false;

    /**
     * The order of the steps matters: defaults are set first, intent extras override them, and
     * saved state overrides the checkout mode last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = savedInstanceState != null;

        // Default mode for a fresh start. On recreation it is replaced by the value stored in
        // onSaveInstanceState.
        checkoutMode = CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE;
        // The product defaults to MyDeals' current upsell detail. A non-null INTENT_PARAM_PRODUCT
        // extra replaces it below.
        orderType = MyDealsFacade.getInstance().getUpsellDetail();

        Logger.d("test mydeal", " product = " + orderType);

        // The extras are read in one try block. If a cast fails, for example a PayMethod extra of
        // another type, the stack trace is printed and the extras after the failing one are not
        // read, while fields assigned before it keep their new values.
        try {
            pendingFlag = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            Serializable product = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
            if (product != null)
                orderType = (ProductType) product;
            originalOrderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            // paymentMethod keeps the value inherited from the base class unless the intent
            // carries a PayMethod extra.
            if(getIntent().hasExtra("PayMethod")){
                paymentMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs last, so a saved checkout mode wins over both the default and anything the intent
        // set.
        if (savedInstanceState != null) {
            Logger.d("UpsellActivity","onCreate--->savedInstanceState != null");
            if (savedInstanceState.containsKey("INTENT_PARAM_CHECKOUT_WAY"))
                checkoutMode = (CheckoutFactory.CheckoutType) savedInstanceState.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
        }

        // Set up Braintree
        if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
            // Braintree is set up only when a session key exists. Otherwise braintreeFragment
            // stays null and the 3D Secure paths never start.
            loadBraintreeToken();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores checkoutMode under the same key onCreate reads back after recreation.
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
    }


    /**
     * Opens the payment page in upsell mode with the current order summary.
     */
    public final void openPaymentPage() {

        // Upsell mode is switched on before PaymentActivity starts. The order summary and the
        // upsellAsNewOrder flag are passed along with the product, order id and checkout mode.
        UpsellManager.getInstance().setInUpsellMode(true);
        Intent intent = new Intent(BaseUpsellPaymentActivity.this, PaymentActivity.class);
        intent.putExtra("OrderSummary", orderSummary);
        intent.putExtra("INTENT_PARAM_PRODUCT", orderType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", upsellAsNewOrder);
        startActivity(intent);
    }


    /**
     * Opens the target upsell activity for the current product.
     */
    public final void openUpsellCart() {

        // The target class comes from UpsellRouter. The product, order id, from-MyDeals flag and
        // PayMethod go under the same keys that onCreate of this class reads.
        Intent intent = new Intent(BaseUpsellPaymentActivity.this, UpsellRouter.getTargetUpsellActivity());

        intent.putExtra("INTENT_PARAM_PRODUCT", orderType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
        intent.putExtra("INTENT_PARAM_FROM_MYDEALS", pendingFlag);
        intent.putExtra("PayMethod",paymentMethod);

        startActivity(intent);
    }


    /**
     * Continue to checkout.
     *
     * @param timer A timer to cancel, may be null.
     */
    public void continueCheckout(Timer timer) {

        // A timer passed in is cancelled before any routing, so it cannot fire after the flow has
        // moved on.
        if (timer != null)
            timer.cancel();

        // When the screen was opened from MyDeals, all of the routing below is skipped and
        // proceedToNextStep decides the next step.
        if (!pendingFlag) {

            // GIFTBOX: as a new order, the mode switches to NORMAL and the upsell cart opens. In
            // upsell mode the order type checks out. Otherwise more than one pending deal pays at
            // the non-full price, and a credit-card payment method pays at the full price. If
            // neither holds, nothing happens.
            if (orderType == ProductType.GIFTBOX) {

                if (upsellAsNewOrder) {
                    checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setInUpsellMode(true);
                    openUpsellCart();
                } else {
                    if (UpsellManager.getInstance().isInUpsellMode()) {
                        checkoutForOrderType(true);
                    } else {
                        if (MyDealsFacade.getInstance().hasPendingUpsell() && MyDealsFacade.getInstance().getUpsellList().size() > 1) {
                            payWithCreditCard(false);
                        } else if (paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD){
                            payWithCreditCard(true);
                        }
                    }
                }
            } else {
                // Determine if there are any items in cart for the upsell product.
                int numOfDesignInCart = countCartItemsForProduct();
                // countCartItemsForProduct sums the upsell units of the product. Zero units ends
                // the flow through finishUpsellFlow.
                if (numOfDesignInCart > 0) {

                    // If there are deals in MyDeals and the A/B variation is not B, go to the upsell page.
                    if (MyDealsFacade.getInstance().hasPendingUpsell() && UpsellManager.getInstance().getAbTestVariation() != UpsellManager.AbTestVariation.VARIATION_B) {
                        openUpsellPage();
                        return;
                    }

                    // Collect the design(s) of the product in cart for queuing the upload task.
                    boolean canContinue = true;
                    // Single-design products (TSHIRT to PUZZLE) take only the first cart item of
                    // that type. MAGNET, BLANKET, MASK, POPSOCKET, TILE, WOODENHEART and
                    // PHOTOBUNDLE take every item. Any other type, or a type with no items, clears
                    // canContinue.
                    ArrayList<Cart.CartItem> items = new ArrayList<Cart.CartItem>();
                    if (orderType == ProductType.TSHIRT && Cart.getInstance().getItemsFor(ProductType.TSHIRT).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.TSHIRT).get(0));
                    } else if (orderType == ProductType.PILLOW && Cart.getInstance().getItemsFor(ProductType.PILLOW).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.PILLOW).get(0));
                    } else if (orderType == ProductType.PLATE && Cart.getInstance().getItemsFor(ProductType.PLATE).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.PLATE).get(0));
                    } else if (orderType == ProductType.WALLFRAME && Cart.getInstance().getItemsFor(ProductType.WALLFRAME).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.WALLFRAME).get(0));
                    } else if (orderType == ProductType.POSTER && Cart.getInstance().getItemsFor(ProductType.POSTER).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.POSTER).get(0));
                    } else if (orderType == ProductType.TOTE && Cart.getInstance().getItemsFor(ProductType.TOTE).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.TOTE).get(0));
                    } else if (orderType == ProductType.EASEL && Cart.getInstance().getItemsFor(ProductType.EASEL).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.EASEL).get(0));
                    } else if (orderType == ProductType.CANVAS_SHIP && Cart.getInstance().getItemsFor(ProductType.CANVAS_SHIP).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.CANVAS_SHIP).get(0));
                    } else if (orderType == ProductType.MUG && Cart.getInstance().getItemsFor(ProductType.MUG).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.MUG).get(0));
                    } else if (orderType == ProductType.ACRYLIC && Cart.getInstance().getItemsFor(ProductType.ACRYLIC).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.ACRYLIC).get(0));
                    } else if (orderType == ProductType.ORNAMENT && Cart.getInstance().getItemsFor(ProductType.ORNAMENT).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.ORNAMENT).get(0));
                    } else if (orderType == ProductType.JOURNAL && Cart.getInstance().getItemsFor(ProductType.JOURNAL).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.JOURNAL).get(0));
                    } else if (orderType == ProductType.GROCERY && Cart.getInstance().getItemsFor(ProductType.GROCERY).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.GROCERY).get(0));
                    } else if (orderType == ProductType.PUZZLE && Cart.getInstance().getItemsFor(ProductType.PUZZLE).size() > 0) {
                        items.add(Cart.getInstance().getItemsFor(ProductType.PUZZLE).get(0));
                    } else if (orderType == ProductType.MAGNET && Cart.getInstance().getItemsFor(ProductType.MAGNET).size() > 0) {
                        items.addAll(Cart.getInstance().getItemsFor(ProductType.MAGNET));
                    } else if (orderType == ProductType.BLANKET && Cart.getInstance().getItemsFor(ProductType.BLANKET).size() > 0) {
                        items.addAll(Cart.getInstance().getItemsFor(ProductType.BLANKET));
                    } else if (orderType == ProductType.MASK && Cart.getInstance().getItemsFor(ProductType.MASK).size() > 0) {
                        items.addAll(Cart.getInstance().getItemsFor(ProductType.MASK));
                    } else if (orderType == ProductType.POPSOCKET && Cart.getInstance().getItemsFor(ProductType.POPSOCKET).size() > 0) {
                        items.addAll(Cart.getInstance().getItemsFor(ProductType.POPSOCKET));
                    } else if (orderType == ProductType.TILE && Cart.getInstance().getItemsFor(ProductType.TILE).size() > 0) {
                        items.addAll(Cart.getInstance().getItemsFor(ProductType.TILE));
                    } else if (orderType == ProductType.WOODENHEART && Cart.getInstance().getItemsFor(ProductType.WOODENHEART).size() > 0) {
                        items.addAll(Cart.getInstance().getItemsFor(ProductType.WOODENHEART));
                    } else if (orderType == ProductType.PHOTOBUNDLE && Cart.getInstance().getItemsFor(ProductType.PHOTOBUNDLE).size() > 0) {
                        items.addAll(Cart.getInstance().getItemsFor(ProductType.PHOTOBUNDLE));
                    } else {
                        canContinue = false;
                    }

                    // No item of a handled type was collected, so the upsell cart opens without
                    // queuing any uploads.
                    if (!canContinue) {
                        openUpsellCart();
                        return;
                    }

                    // Determine the continuing page according to the item(s) syncing statuses in the cart.
                    boolean needClean = false;
                    // The first item whose sync state fails validateSync stops the loop. One stale
                    // item is enough to re-upload every collected item.
                    for (int i = 0; i < items.size(); i++) {
                        if (!items.get(i).getSyncInfo().validateSync(items.get(i))) {
                            needClean = true;
                            break;
                        }
                    }

                    // When every collected item is still in sync, the upsell cart opens and no
                    // uploads are queued.
                    if (!needClean) {
                        openUpsellCart();
                        return;
                    }

                    // Set uploading tasks to the cleared cart for the collected items.
                    for (Cart.CartItem item : items) {
                        // Sync state is cleared before the items are put back, so each queued
                        // upload starts from scratch.
                        item.getSyncInfo().clearSyncState();
                    }
                    // Selected items are removed and the upload queue emptied before the collected
                    // items are added back. The queue then holds exactly one upload per collected
                    // item id.
                    Cart.getInstance().removeSelectedItems();
                    UploadQueue.sharedController().clearAll();
                    for (Cart.CartItem item : items) {
                        Cart.getInstance().addItem(item);
                        UploadQueue.sharedController().queueUpload(item.getItemId());
                    }

                    // Jump to FBY uploading progress activity.
                    Bundle jumpBundle = new Bundle();
                    // orderInfo is the last response as a string, or an empty string when there is
                    // none. The other keys match those onCreate reads, plus OrderSummary and
                    // ShippingMethod.
                    jumpBundle.putSerializable("orderInfo", lastResponse == null ? "" : lastResponse.toString());
                    jumpBundle.putSerializable("OrderSummary", orderSummary);
                    jumpBundle.putSerializable("ShippingMethod", Cart.getInstance().getShippingMethod());
                    jumpBundle.putSerializable("INTENT_PARAM_FROM_MYDEALS", pendingFlag);
                    jumpBundle.putSerializable("INTENT_PARAM_PRODUCT", orderType);
                    jumpBundle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
                    jumpBundle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
                    jumpBundle.putSerializable("PayMethod", paymentMethod);
                    Intent intent = new Intent();
                    intent.putExtra("jumpParam", jumpBundle);
                    intent.setClass(BaseUpsellPaymentActivity.this, FBYUploadingProgressActivity.class);
                    startActivity(intent);

                    // Fades the uploading screen in over this one.
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    // The cart holds no upsell units for this product, so the flow ends instead of
                    // continuing to checkout.
                    finishUpsellFlow(timer);
                }
            }
        } else {
            proceedToNextStep();
        }
    }

    /**
     * Ends the upsell flow by the upsell source's name. "drawer" and "normal" either finish (from
     * MyDeals) or open the upsell page or report that no upsell is left, then clear the product's
     * cart item. "deeplink" resets the product's state, may return to StartActivity, clears the
     * matching deep link, leaves upsell mode and finishes. Any other name only cancels the timer.
     */
    public void finishUpsellFlow(Timer timer){
        if (timer != null)
            timer.cancel();
        // Java switches on the String value, so the names must match the case labels exactly.
        switch (UpsellManager.getInstance().getUpsellSource().getSourceName()) {

            case "drawer":
            case "normal":
                if (pendingFlag)
                    finish();
                else {
                    // Outside MyDeals, the upsell page opens only when deals are pending and the
                    // manager asks to show it after a no-thanks choice. Otherwise it reports that
                    // no upsell is left.
                    if (MyDealsFacade.getInstance().hasPendingUpsell() && UpsellManager.getInstance().isShowAfterPcuNoThanks()) {
                        openUpsellPage();
                    } else {
                        UpsellManager.getInstance().notifyNoUpsellAndClearOnSuccess(BaseUpsellPaymentActivity.this);
                    }
                }
                // Clear the cart of this product.
                UpsellManager.getInstance().clearCartItem();
                break;

            case "deeplink":

                // Each block compares MyDeals' upsell detail with one product, so only the block
                // for the current product runs.
                if (ProductType.MUG == MyDealsFacade.getInstance().getUpsellDetail()) {
                    MugManager.getInstance().reset();
                    // Deep link state and attribution are cleared only when the stored upsell data
                    // for this product is the current deep link. Any other pending deep link is
                    // left alone.
                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MUG))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }
                }
                if (ProductType.MAGNET == MyDealsFacade.getInstance().getUpsellDetail()) {
                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MAGNET))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }
                }

                if (ProductType.BLANKET == MyDealsFacade.getInstance().getUpsellDetail()) {
                    if (BlanketProductManager.getInstance().isActive()) {
                        BlanketProductManager.getInstance().reset();
                    }
                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.BLANKET))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }
                }
                if (ProductType.MASK == MyDealsFacade.getInstance().getUpsellDetail()) {
                    // Only an active mask helper is reset, and only then does the app return to
                    // StartActivity.
                    if (MaskMcProductHelper.getInstance().isActive()) {
                        MaskMcProductHelper.getInstance().reset();
                        // CLEAR_TOP brings back an existing StartActivity and drops the screens
                        // above it. The extra asks it not to jump on to photo selection.
                        Intent startPopActivity = new Intent(BaseUpsellPaymentActivity.this, StartActivity.class);
                        startPopActivity.addCategory(Intent.CATEGORY_DEFAULT);
                        startPopActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startPopActivity.putExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false);
                        startActivity(startPopActivity);
                        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MASK))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }
                }

                if (ProductType.JOURNAL == MyDealsFacade.getInstance().getUpsellDetail()) {
                    // The StartActivity jump happens only when the notebook came from a deep link,
                    // as McNotebookSkuProvider reports.
                    if (McNotebookSkuProvider.getInstance().isFromDeeplinkNotebook()) {
                        MaskMcProductHelper.getInstance().reset();
                        Intent startPopActivity = new Intent(BaseUpsellPaymentActivity.this, StartActivity.class);
                        startPopActivity.addCategory(Intent.CATEGORY_DEFAULT);
                        startPopActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startPopActivity.putExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false);
                        startActivity(startPopActivity);
                        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.JOURNAL))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }
                }

                if (ProductType.POPSOCKET == MyDealsFacade.getInstance().getUpsellDetail()) {
                    if (McPopSocketManager.getInstance().isActive()) {
                        McPopSocketManager.getInstance().reset();
                        Intent startPopActivity = new Intent(BaseUpsellPaymentActivity.this, StartActivity.class);
                        startPopActivity.addCategory(Intent.CATEGORY_DEFAULT);
                        startPopActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startPopActivity.putExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false);
                        startActivity(startPopActivity);
                        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.POPSOCKET))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }
                }

                if (ProductType.PILLOW == MyDealsFacade.getInstance().getUpsellDetail()) {
                    // The Dreamy state is reset only when active. Unlike the mask or popsocket
                    // blocks, no StartActivity jump follows.
                    if (DreamyProductManager.getInstance().isActive()) {
                        DreamyProductManager.getInstance().reset();
                    }

                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.PILLOW))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }
                }

                if (ProductType.CANVAS_SHIP == MyDealsFacade.getInstance().getUpsellDetail()) {
                    // When the deluxe flow is active, its state is reset and the app returns to
                    // StartActivity the same way as the other blocks.
                    if (McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
                        McRibDeluxeUpsellState.getInstance().reset();

                        Intent startPopActivity = new Intent(BaseUpsellPaymentActivity.this, StartActivity.class);
                        startPopActivity.addCategory(Intent.CATEGORY_DEFAULT);
                        startPopActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startPopActivity.putExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false);
                        startActivity(startPopActivity);
                        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                    if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.CANVAS_SHIP))) {
                        DeepLinkManager.sharedController().clearAll();
                        DeepLinkManager.sharedController().clearAttribution();
                    }

                }
                // Upsell mode is left and the activity finishes for every deeplink product,
                // whether or not a block above matched.
                UpsellManager.getInstance().leaveUpsellMode();

                finish();
                break;
        }


    }

    /**
     * Opens the address book, or the sign-in page if the user is not logged in.
     */
    public final void openAddressBook() {

        // A logged-in user gets the address book directly. Otherwise sign-in opens with the full
        // checkout state in jumpParam so the flow can resume after login.
        if (AccountManager.hasLogin()) {
            AccountManager.getAddressBook().show(BaseUpsellPaymentActivity.this);
        } else {
            Intent intent = new Intent(this, SigninActivity.class);

            Bundle jumpBundle = new Bundle();
            // The same bundle keys as the uploading jump in continueCheckout, with an empty
            // orderInfo when there is no last response.
            jumpBundle.putSerializable("orderInfo", lastResponse == null ? "" : lastResponse.toString());
            jumpBundle.putSerializable("OrderSummary", orderSummary);
            jumpBundle.putSerializable("ShippingMethod", Cart.getInstance().getShippingMethod());
            jumpBundle.putSerializable("INTENT_PARAM_FROM_MYDEALS", pendingFlag);
            jumpBundle.putSerializable("INTENT_PARAM_PRODUCT", orderType);
            jumpBundle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
            jumpBundle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
            jumpBundle.putSerializable("PayMethod", paymentMethod);
            intent.putExtra("jumpParam", jumpBundle);
            try {
                // SelectPage is 0 only for a deep-link source with CANVAS_SHIP or MUG as the
                // upsell detail, and 1 for everything else. If the check throws, the extra is left
                // unset.
                if (UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource()) && (MyDealsFacade.getInstance().getUpsellDetail() == ProductType.CANVAS_SHIP || MyDealsFacade.getInstance().getUpsellDetail() == ProductType.MUG)) {
                    intent.putExtra("SelectPage", 0);
                } else {
                    intent.putExtra("SelectPage", 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The sign-in screen gets the target page name as a plain string along with the
            // bundle.
            intent.putExtra("ForwardPage", "ShippingAddressActivity");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /***** Braintree 3D secure flow *****/

    /**
     * Checks whether the 3D Secure flow is needed.
     *
     * @return A flag indicating it needs to check 3D secure or not.
     */
    protected boolean need3DSecure() {
        // Both must hold. With 3DS disabled, or with no pending change in the upsell,
        // payWithCreditCard checks out by card directly.
        return Price.is3DSEnabled() && UpsellManager.getInstance().hasPendingChange();
    }

    /**
     * User wants to continue with credit card. Start checking workflow.
     */
    public final void payWithCreditCard(boolean isFullPrice) {

        // Saved before any branch runs, because checkoutWithCreditCard can switch the mode to
        // UPDATE_CART. Example: with mode UPSELL_ASK_PRICE, isFullPrice false and 3DS off, the
        // saved value is UPSELL_ASK_PRICE and the mode becomes UPDATE_CART.
        savedCheckoutWay = checkoutMode;
        if (!need3DSecure()) {
            checkoutWithCreditCard(true, isFullPrice);
        } else {
            // While deals are pending, a price request with empty card data goes out in
            // UPSELL_ASK_PRICE mode. Otherwise the referral code held by UpsellManager goes to
            // onPromoApplied, which starts the 3D Secure check or requests a fresh nonce.
            if (shouldShowUpsell()) {
                checkoutMode = CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE;
                CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "cc", "", "", "",
                        false, false, originalOrderId, false, false, orderType, false);
            } else {
                onPromoApplied(UpsellManager.getInstance().getReferralCode());
            }
        }
    }

    /**
     * Requests a 3D Secure nonce for the current cart type, or checks out directly when there is none.
     */
    public void requestPaymentNonce() {
        // With no cart type there is nothing to verify, so a nonce payment goes out at once in the
        // mode saved by payWithCreditCard. It passes the referral code, an empty nonce and the
        // promo code in the same order checkoutWithNonce uses.
        if (TextUtils.isEmpty(UpsellManager.getInstance().getCartType())) {
            CheckoutFactory.getCheckoutFactory(savedCheckoutWay).submitNoncePayment(this, UpsellManager.getInstance().getReferralCode(), "", UpsellManager.getInstance().getPromoCode(), AccountManager.getRechargeAgreementId(),
                    false, originalOrderId, null, AccountManager.isPolicyAccepted(), orderType, paymentMethod, isLegacyFlow(), true);
        } else {
            // The progress shown here is hidden by a failure, by an unavailable nonce, by a
            // missing fragment, or later by the Braintree callbacks.
            showProgress();
            JallaTorApi.getsInstance().getThreeDNonce(UpsellManager.getInstance().getCartType(), new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A null response is treated like an API error and shows the generic
                    // payment-failed dialog.
                    if (response == null) {
                        handlePaymentFailure(response);
                    } else {
                        // A missing key falls back to an empty nonce and to "not available", which
                        // takes the update-cart path below.
                        String paymentNonce = response.optString("3ds_nonce", "");
                        boolean isNonceAvailable = response.optBoolean("3ds_nonce_available", false);
                        if (isNonceAvailable) {
                            if (braintreeFragment != null) {
                                // The nonce is stored as the referral code so the later callbacks
                                // that read the referral code (nonce created, 3DS cancel, error
                                // fallback) use this value.
                                UpsellManager.getInstance().setReferralCode(paymentNonce);
                                start3DSecureVerification(paymentNonce);
                            } else {
                                // Without a Braintree fragment the check cannot run, so only the
                                // progress is hidden and no payment is sent.
                                dismissProgress();
                            }
                        } else {
                            dismissProgress();
                            // When the server has no nonce, the cart is checked out in UPDATE_CART
                            // mode without 3D Secure and the case is tracked as a 3DS error.
                            checkoutUpdateCart(true);
                            JallaTorApi.getsInstance().track3dsError("3D Secure nonce is not available");
                        }
                    }
                }

                @Override
                public void onError(JSONObject errorResponse) {

                    // On an API error, the progress is hidden and the payment failure is shown.
                    handlePaymentFailure(errorResponse);
                }
            });
        }
    }


    /**
     * Checks out again with the update-cart way.
     */
    private void checkoutUpdateCart(boolean force) {

        // The mode is set before submitting so the result callbacks see UPDATE_CART. The arguments
        // are the same as in the direct submission in requestPaymentNonce.
        checkoutMode = CheckoutFactory.CheckoutType.UPDATE_CART;
        CheckoutFactory.getCheckoutFactory(checkoutMode).submitNoncePayment(this, UpsellManager.getInstance().getReferralCode(), "",
                UpsellManager.getInstance().getPromoCode(), AccountManager.getRechargeAgreementId(),
                false, originalOrderId, null, AccountManager.isPolicyAccepted(), orderType, paymentMethod, isLegacyFlow(), true);
    }

    /**
     * Checks out with credit card number from <code>AccountManager</code>.
     */
    private void checkoutWithCreditCard(boolean forceCardPayment, boolean isFullPrice) {
        // A full-price payment keeps the current mode. Any other payment switches to UPDATE_CART
        // first.
        if(!isFullPrice) {
            checkoutMode = CheckoutFactory.CheckoutType.UPDATE_CART;
        }
        // The stored card number is masked before submission, and a null result becomes an empty
        // string.
        String cardNumber = maskCardNumber(AccountManager.getCCNumber());
        CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "cc", cardNumber == null ? "" : cardNumber, "",
                "", AccountManager.getRememberForUser(), false,originalOrderId, false, AccountManager.isPolicyAccepted(),orderType, forceCardPayment);

    }

    private void checkoutWithNonce(String cartType,
                                   String nonce,
                                   String refCode,
                                   PaymentMethodNonce paymentMethodNonce){
        // Every nonce checkout from here runs in UPDATE_CART mode. The arguments go through in
        // order: cart type, nonce, reference code, then the optional PaymentMethodNonce.
        checkoutMode = CheckoutFactory.CheckoutType.UPDATE_CART;
        if(paymentMethodNonce !=null) {
            CheckoutFactory.getCheckoutFactory(checkoutMode).submitNoncePayment(this, cartType, nonce, refCode, AccountManager.getRechargeAgreementId(),
                    false, originalOrderId, paymentMethodNonce, AccountManager.isPolicyAccepted(), orderType, paymentMethod, isLegacyFlow(), true);
        }else{
            CheckoutFactory.getCheckoutFactory(checkoutMode).submitNoncePayment(this, cartType, nonce, refCode, AccountManager.getRechargeAgreementId(),
                    false, originalOrderId, paymentMethodNonce, AccountManager.isPolicyAccepted(), orderType, paymentMethod, isLegacyFlow(), true);
        }
    }



    @Override
    public void onPromoApplied(String promoCode) {
        // Returns before showing progress when Braintree is not set up, so nothing happens and no
        // spinner is left behind.
        if (braintreeFragment == null) {
            return;
        }

        showProgress();
        // Once a 3D Secure check for this referral code was cancelled (see onPaymentErrorCode), a
        // fresh nonce is fetched instead of verifying the same code again. Example: first call
        // verifies code X; the user cancels; X is marked; the next call goes to
        // requestPaymentNonce.
        if (UpsellManager.getInstance().isFlagShown(UpsellManager.getInstance().getReferralCode())) {
            requestPaymentNonce();
        } else {
            start3DSecureVerification(promoCode);
        }
    }

    /**
     * Starts the 3D-Secure verification for the given nonce.
     */
    protected void start3DSecureVerification(String paymentNonce) {
        // Sets the mode back to the value saved by payWithCreditCard, undoing changes such as the
        // UPSELL_ASK_PRICE switch made for the price request.
        checkoutMode = savedCheckoutWay;
        awaitingThreeDSecure = true;
        // One empty postal address serves as both the billing address and the shipping address in
        // the additional information.
        ThreeDSecurePostalAddress address = new ThreeDSecurePostalAddress();

        ThreeDSecureAdditionalInformation additionalInformation = new ThreeDSecureAdditionalInformation().shippingAddress(address);

        // The amount is orderSummary.total turned into text, so a total of 12.5 becomes "12.5".
        // orderSummary must be set before this runs. Version 2 of 3D Secure is requested.
        ThreeDSecureRequest mThreeDSecureRequest = new ThreeDSecureRequest()
                .amount(orderSummary.total + "")
                .email(AccountManager.getEmail())
                .nonce(paymentNonce)
                .billingAddress(address)
                .versionRequested("2")
                .additionalInformation(additionalInformation);
        // The lookup result is passed straight back to continuePerformVerification. The final
        // nonce, error or cancel comes through the listeners added in initBraintree.
        ThreeDSecure.performVerification(braintreeFragment, mThreeDSecureRequest, (request, lookup) -> BaseUpsellPaymentActivity.this.continueThreeDSecure(request, lookup));
    }

    /**
     * Resumes 3D-Secure flow.
     *
     * @param request A 3D secure request.
     * @param lookup  A 3D secure lookup.
     */
    private void continueThreeDSecure(ThreeDSecureRequest request, ThreeDSecureLookup lookup) {
        ThreeDSecure.continuePerformVerification(braintreeFragment, request, lookup);
    }

    /**
     * Asks the backend for a Braintree client token. initBraintree runs only when the result flag
     * is true and the token is non-empty. Errors are ignored, which leaves braintreeFragment null.
     */
    protected void loadBraintreeToken() {
        JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (JsonUtils.optBoolean(response, NetworkRequests.RESULT_KEY, false)) {
                    if (!TextUtils.isEmpty(response.optString("token"))) {
                        initBraintree(response.optString("token"));
                    }
                }
            }

            @Override
            public void onError(JSONObject errorResponse) {

            }
        });
    }

    /**
     * Creates the Braintree fragment for this activity. An invalid token is printed and leaves the
     * fragment null, and then no listeners are added. On success it wires the nonce, error and
     * cancel callbacks and collects device data.
     */
    private void initBraintree(String token) {
        try {
            braintreeFragment = BraintreeFragment.newInstance(BaseUpsellPaymentActivity.this, token);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }

        if (braintreeFragment == null) {
            return;
        }

        // Each method reference is cast to one listener interface so addListener registers it for
        // that callback type only.
        braintreeFragment.addListener((PaymentMethodNonceCreatedListener) BaseUpsellPaymentActivity.this::onNonceCreated);
        braintreeFragment.addListener((BraintreeErrorListener) BaseUpsellPaymentActivity.this::onPaymentError);
        braintreeFragment.addListener((BraintreeCancelListener) BaseUpsellPaymentActivity.this::onPaymentErrorCode);
        BraintreeDeviceData.getDeviceDataCustom(braintreeFragment);
    }

    /**
     * Handles the callback for nonce was created.
     *
     * @param paymentMethodNonce A payment method nonce object.
     */
    private void onNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Every created nonce ends the 3D Secure wait and counts as handled before the mode is
        // checked.
        awaitingThreeDSecure = false;
        nonceHandled = true;
        if (savedCheckoutWay == null) {
            dismissProgress();
            return;
        }
        // UPDATE_CART submits through checkoutWithNonce, and UPSELL submits directly for
        // ProductType.ALL. Any other saved mode, such as UPSELL_ASK_PRICE or NORMAL, only hides
        // the progress.
        if (savedCheckoutWay == CheckoutFactory.CheckoutType.UPDATE_CART) {
            checkoutWithNonce(UpsellManager.getInstance().getReferralCode(), paymentMethodNonce.getNonce(), UpsellManager.getInstance().getPromoCode(), paymentMethodNonce);
        } else if (savedCheckoutWay == CheckoutFactory.CheckoutType.UPSELL) {
            // TextUtils.isEmpty treats null as empty, so a missing referral code is sent as an
            // empty string.
            String cartType = TextUtils.isEmpty(UpsellManager.getInstance().getReferralCode()) ? "" : UpsellManager.getInstance().getReferralCode();
            CheckoutFactory.getCheckoutFactory(savedCheckoutWay).submitNoncePayment(this, cartType, paymentMethodNonce.getNonce(), UpsellManager.getInstance().getPromoCode(), AccountManager.getRechargeAgreementId(),
                    false, originalOrderId, paymentMethodNonce, AccountManager.isPolicyAccepted(), ProductType.ALL, paymentMethod, isLegacyFlow(), true);
        } else {
            dismissProgress();
        }
    }

    // something wrong happened, callback Exception.
    private void onPaymentError(Exception error) {
        // Any Braintree error hides the progress and counts as handled.
        dismissProgress();
        nonceHandled = true;
        // In the US locale an error only ends the wait. Elsewhere, an error during a pending 3D
        // Secure check falls back to an update-cart nonce checkout with an empty nonce and
        // reference code. Errors outside that check change nothing more.
        if (LocaleUtils.isUS()) {
            awaitingThreeDSecure = false;
        } else if (awaitingThreeDSecure) {
            awaitingThreeDSecure = false;
            checkoutWithNonce(UpsellManager.getInstance().getReferralCode(), "", "", null);
        }
    }

    // Braintree flow was cancelled, request code available.
    private void onPaymentErrorCode(int requestCode) {
        dismissProgress();
        // Only the 3D Secure request code changes state. Any other cancel only dismisses the progress.
        if (requestCode == BraintreeRequestCodes.THREE_D_SECURE) {
            awaitingThreeDSecure = false;
            nonceHandled = true;
            // The referral code is marked so the next onPromoApplied fetches a new nonce instead
            // of verifying this code again.
            UpsellManager.getInstance().markFlagShown(UpsellManager.getInstance().getReferralCode());
            // An empty promo code takes the referral code's value. An existing promo code is kept.
            if (TextUtils.isEmpty(UpsellManager.getInstance().getPromoCode())) {
                UpsellManager.getInstance().setPromoCode(UpsellManager.getInstance().getReferralCode());
            }
        }
    }

    /**
     * Handles payment failure results.
     *
     * @param response A json response from backend server.
     */
    private void handlePaymentFailure(JSONObject response) {

        // Hides the progress in all cases. A response with a non-empty message shows that error. A
        // null response, or one without a message, shows the generic payment-failed dialog.
        dismissProgress();

        if (response != null) {
            if (!TextUtils.isEmpty(response.optString("message"))) {
                showPaymentError(response);
            } else {
                showPaymentFailedDialog();
            }
        } else {
            showPaymentFailedDialog();
        }
    }

    /**
     * Popup a dialog if payment failed happens.
     */
    public void showPaymentFailedDialog() {

        try {
            // The dialog cannot be cancelled, so only OK closes it. Any exception thrown while
            // building or showing it is reported to analytics instead of crashing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LocaleUtils.getString(R.string.DLG_TITLE_PAYMENT_FAILED));
            builder.setMessage(LocaleUtils.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT))
                    .setPositiveButton(R.string.TXT_OK, (dialog, id) -> dismissDialog(dialog, id));
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();

            dialog.show();
        } catch (Exception ex) {

            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Static helper used as the OK-button listener of the payment-failed dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
    /**** -------------------------------------- ****/

    /**
     * Checkout with different order type results.
     *
     * @param forceCardPayment A flag indicating it needs to check credit card or not.
     */
    public final void checkoutForOrderType(boolean forceCardPayment) {

        // The flag is stored on the field before the branch on the screen type.
        this.forceCardPayment = forceCardPayment;

        // SPLIT_FIRST_ORDER and NORMAL_ORDER send a card price request in UPSELL_ASK_PRICE mode
        // with the masked stored card. NEW_ORDER starts an order submission. Any other screen type
        // does nothing.
        switch (UpsellManager.getInstance().getUpsellScreenType()) {
            case SPLIT_FIRST_ORDER:
            case NORMAL_ORDER:
                String ccNumber = maskCardNumber(AccountManager.getCCNumber());
                checkoutMode = CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE;
                CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this,"cc", ccNumber == null ? "" : ccNumber,  "",  "",
                        AccountManager.getRememberForUser(),  false, originalOrderId,  false,  AccountManager.isPolicyAccepted(),
                        orderType,  false);
                break;
            case NEW_ORDER:
                startOrderSubmission();
                break;
            default:
                break;
        }
    }

    /**
     * Start a submission task for a new order
     */
    public void startOrderSubmission() {
        // The mode is set to UPSELL_ASK_PRICE on every call, including the resubmission from the
        // listener's submitOrder.
        checkoutMode = CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE;
        if (orderSubmitter == null) {
            orderSubmitter = new OrderSubmitter(orderType);
            orderSubmitter.setListener(new OrderSubmitter.OrderListener() {

                @Override
                public void onOrderError(int error) {
                    try {
                        // Error 11 goes to handleUploadRequired and error 12 to
                        // showNotificationDialog. Other codes are ignored. A failure while
                        // handling is reported to analytics.
                        if (11 == error) {
                            handleUploadRequired();
                        } else if (12 == error) {
                            showNotificationDialog();
                            return;
                        }
                    } catch (Exception ex) {
                        ErrorReporter.sendExceptionToGA(ex);
                    }
                }

                @Override
                public void showResult(boolean result, int errorNum, String noticeMsg, String infoMsg, boolean justClose) {
                    // The cart error dialog shows only when infoMsg is non-empty. The progress is
                    // hidden either way.
                    if (!TextUtils.isEmpty(infoMsg)) {
                        showCartErrorDialog(errorNum, noticeMsg, infoMsg);
                    }
                    dismissProgress();
                }

                @Override
                public void hideProgress() {
                }

                @Override
                public void setLoading(boolean loading) {
                }

                @Override
                public void submitOrder(boolean isPromoItemAdded) {
                    // Submits the order again through the same submitter.
                    startOrderSubmission();
                }

                @Override
                public void onOrderResponse(JSONObject response) {
                    // A successful order response goes to the base class's onPaymentSuccess with
                    // no payment method.
                    onPaymentSuccess(response, null);
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onDone() {
                }

                @Override
                public UpsellHandler getUpsell() {
                    if (requestHelper == null) {
                        requestHelper = new UpsellHandler();
                    }
                    return requestHelper;
                }
            });
        }
        // The progress is shown before each submission and is hidden by showResult, or by the
        // later result handlers.
        showProgress();
        orderSubmitter.submitOrder(false);
    }

    /**
     * Get items count in the shopping for a certain product.
     *
     * @return The count of items
     */
    protected final int countCartItemsForProduct() {

        // A null orderType counts over all active cart items, otherwise over the items of that
        // product. Each item adds its upsell count for every upsell size. Example: sizes S:2 and
        // M:1 on one item and L:3 on another give 6.
        int count = 0;
        List<Cart.CartItem> products;
        if (orderType == null){
            products = Cart.getInstance().getActiveItems();
        } else {
            products = Cart.getInstance().getItemsFor(orderType);
        }
        for (int i = 0; i < products.size(); i++) {
            Cart.CartItem item = products.get(i);
            List<String> sizes = item.getUpsellSizes();
            for (int j = 0; j < sizes.size(); j++) {
                count += item.getUpsellCount(sizes.get(j));
            }
        }
        return count;

    }


    /**
     * Proceed to the continuing order flow according to the order status.
     */
    public final void proceedToNextStep() {

        // When the product has an upsell, routing depends only on upsell mode and the new-order
        // flag, and no items are collected.
        if (UpsellManager.getInstance().hasUpsellFor(orderType)) {
            // Outside upsell mode and not as a new order, payment follows the same rule as the
            // GIFTBOX branch of continueCheckout: several pending deals pay at the non-full price,
            // and a credit-card method pays at the full price.
            if (!UpsellManager.getInstance().isInUpsellMode() && !upsellAsNewOrder) {
                if (MyDealsFacade.getInstance().hasPendingUpsell() && MyDealsFacade.getInstance().getUpsellList().size() > 1) {
                    payWithCreditCard(false);
                } else if (paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                    payWithCreditCard(true);
                }
            } else if (upsellAsNewOrder) {
                // As a new order, the upsell flow restarts while deals are pending. Otherwise the
                // manager reports that no upsell is left.
                if (MyDealsFacade.getInstance().hasPendingUpsell()) {
                    startUpsellFlow(false);
                } else {
                    UpsellManager.getInstance().notifyNoUpsellAndClearOnSuccess(BaseUpsellPaymentActivity.this);
                }

            } else {
                checkoutForOrderType(true);
            }
            return;
        }

        // Collect the design(s) of the product in cart for queuing the upload task.
        ArrayList<Cart.CartItem> items = new ArrayList<Cart.CartItem>();
        if (orderType == ProductType.TSHIRT && Cart.getInstance().getItemsFor(ProductType.TSHIRT).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.TSHIRT).get(0));
        } else if (orderType == ProductType.PILLOW && Cart.getInstance().getItemsFor(ProductType.PILLOW).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.PILLOW).get(0));
        } else if (orderType == ProductType.PLATE && Cart.getInstance().getItemsFor(ProductType.PLATE).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.PLATE).get(0));
        } else if (orderType == ProductType.WALLFRAME && Cart.getInstance().getItemsFor(ProductType.WALLFRAME).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.WALLFRAME).get(0));
        } else if (orderType == ProductType.POSTER && Cart.getInstance().getItemsFor(ProductType.POSTER).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.POSTER).get(0));
        } else if (orderType == ProductType.TOTE && Cart.getInstance().getItemsFor(ProductType.TOTE).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.TOTE).get(0));
        } else if (orderType == ProductType.EASEL && Cart.getInstance().getItemsFor(ProductType.EASEL).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.EASEL).get(0));
        } else if (orderType == ProductType.CANVAS_SHIP && Cart.getInstance().getItemsFor(ProductType.CANVAS_SHIP).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.CANVAS_SHIP).get(0));
        } else if (orderType == ProductType.MUG && Cart.getInstance().getItemsFor(ProductType.MUG).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.MUG).get(0));
        } else if (orderType == ProductType.ACRYLIC && Cart.getInstance().getItemsFor(ProductType.ACRYLIC).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.ACRYLIC).get(0));
        } else if (orderType == ProductType.ORNAMENT && Cart.getInstance().getItemsFor(ProductType.ORNAMENT).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.ORNAMENT).get(0));
        } else if (orderType == ProductType.WOODENHEART && Cart.getInstance().getItemsFor(ProductType.WOODENHEART).size() > 0) {
            items.addAll(Cart.getInstance().getItemsFor(ProductType.WOODENHEART));
        } else if (orderType == ProductType.PHOTOBUNDLE && Cart.getInstance().getItemsFor(ProductType.PHOTOBUNDLE).size() > 0) {
            items.addAll(Cart.getInstance().getItemsFor(ProductType.PHOTOBUNDLE));
        } else if (orderType == ProductType.JOURNAL && Cart.getInstance().getItemsFor(ProductType.JOURNAL).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.JOURNAL).get(0));
        } else if (orderType == ProductType.GROCERY && Cart.getInstance().getItemsFor(ProductType.GROCERY).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.GROCERY).get(0));
        } else if (orderType == ProductType.PUZZLE && Cart.getInstance().getItemsFor(ProductType.PUZZLE).size() > 0) {
            items.add(Cart.getInstance().getItemsFor(ProductType.PUZZLE).get(0));
        } else if (orderType == ProductType.MAGNET && Cart.getInstance().getItemsFor(ProductType.MAGNET).size() > 0) {
            items.addAll(Cart.getInstance().getItemsFor(ProductType.MAGNET));
        } else if (orderType == ProductType.BLANKET && Cart.getInstance().getItemsFor(ProductType.BLANKET).size() > 0) {
            items.addAll(Cart.getInstance().getItemsFor(ProductType.BLANKET));
        } else if (orderType == ProductType.MASK && Cart.getInstance().getItemsFor(ProductType.MASK).size() > 0) {
            items.addAll(Cart.getInstance().getItemsFor(ProductType.MASK));
        } else if (orderType == ProductType.POPSOCKET && Cart.getInstance().getItemsFor(ProductType.POPSOCKET).size() > 0) {
            items.addAll(Cart.getInstance().getItemsFor(ProductType.POPSOCKET));
        } else if (orderType == ProductType.TILE && Cart.getInstance().getItemsFor(ProductType.TILE).size() > 0) {
            items.addAll(Cart.getInstance().getItemsFor(ProductType.TILE));
        } else {
            // Nothing was collected: selected items are removed and the screen type decides.
            // NEW_ORDER opens the address book, and the two split or normal types open the upsell
            // cart.
            Cart.getInstance().removeSelectedItems();
            switch (UpsellManager.getInstance().getUpsellScreenType()) {
                case NEW_ORDER:
                    openAddressBook();
                    break;
                case SPLIT_FIRST_ORDER:
                case NORMAL_ORDER:
                    openUpsellCart();
                    break;
                default:
                    break;
            }
            return;
        }

        // Determine the continuing page according to the item(s) syncing statuses in the cart.
        boolean needClean = false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).getSyncInfo().validateSync(items.get(i))) {
                needClean = true;
                break;
            }
        }

        // All items are in sync, so the same screen-type routing applies without re-uploading.
        if (!needClean) {
            switch (UpsellManager.getInstance().getUpsellScreenType()) {
                case NEW_ORDER:
                    openAddressBook();
                    break;
                case SPLIT_FIRST_ORDER:
                case NORMAL_ORDER:
                    openUpsellCart();
                    break;
                default:
                    break;
            }
            return;
        }

        // Set uploading tasks to the cleared cart for the collected items.
        for (Cart.CartItem item : items) {
            // Clears sync state, empties the queue and re-adds items in the same order as
            // continueCheckout, so each collected item gets one fresh upload.
            item.getSyncInfo().clearSyncState();
        }
        Cart.getInstance().removeSelectedItems();
        UploadQueue.sharedController().clearAll();
        for (Cart.CartItem item : items) {
            Cart.getInstance().addItem(item);
            UploadQueue.sharedController().queueUpload(item.getItemId());
        }

        // The bundle is used only in the split and normal cases. NEW_ORDER opens the address book,
        // which builds its own bundle for sign-in.
        Bundle jumpBundle = new Bundle();
        jumpBundle.putSerializable("orderInfo", lastResponse == null ? "" : lastResponse.toString());
        jumpBundle.putSerializable("OrderSummary", orderSummary);
        jumpBundle.putSerializable("ShippingMethod", Cart.getInstance().getShippingMethod());
        jumpBundle.putSerializable("INTENT_PARAM_FROM_MYDEALS", pendingFlag);
        jumpBundle.putSerializable("INTENT_PARAM_PRODUCT", orderType);
        jumpBundle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
        jumpBundle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
        jumpBundle.putSerializable("PayMethod", paymentMethod);
        switch (UpsellManager.getInstance().getUpsellScreenType()) {
            case NEW_ORDER:
                openAddressBook();
                break;
            case SPLIT_FIRST_ORDER:
            case NORMAL_ORDER:
                // Jump to FBY uploading progress activity.
                Intent intent = new Intent();
                intent.putExtra("jumpParam", jumpBundle);
                intent.setClass(BaseUpsellPaymentActivity.this, FBYUploadingProgressActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                break;
            default:
                break;
        }
    }


    /**
     * Handles the separate-order result of onResult. A null reply shows a network error toast. On
     * success the account is updated from customerInfo, the summary is saved and
     * onCheckoutComplete runs. On failure the error is shown. A missing "result" key makes
     * getBoolean throw, and that exception is reported to analytics.
     */
    protected void handleUpsellResponse(JSONObject jsonObject) {

        try {
            if (jsonObject == null) {
                ToastMaker.makeText(this, LocaleUtils.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
                return;
            }

            // A true result means the first part was paid, so the rest continues as a new order
            // through onCheckoutComplete.
            if (jsonObject.getBoolean("result")) {  //success
                // Get the customerInfo to update AccountManager.
                JSONObject customerInfoObj = jsonObject.optJSONObject("customerInfo");
                AccountManager.updateDirectly(customerInfoObj);
                saveOrderSummary(jsonObject);
                // Payment response
                onCheckoutComplete();
            } else if (!jsonObject.getBoolean("result")) {
                // Handling error message
                showPaymentError(jsonObject);
            }
        } catch (Exception ex) {

            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Same checks as handleUpsellResponse, but a success ends in onPaymentResponseWithType with an
     * empty type instead of splitting the order.
     */
    private void handleAfterExecuteResponse(JSONObject jsonObject) {

        try {
            if (jsonObject == null) {
                ToastMaker.makeText(this, LocaleUtils.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
                return;
            }
            if (jsonObject.getBoolean("result")) {  //success
                // Get the customerInfo to update AccountManager.
                JSONObject customerInfoObj = jsonObject.optJSONObject("customerInfo");
                AccountManager.updateDirectly(customerInfoObj);
                saveOrderSummary(jsonObject);
                onPaymentResponseWithType(jsonObject, "");

            } else if (!jsonObject.getBoolean("result")) {
                // Handling error message
                showPaymentError(jsonObject);
            }
        } catch (Exception ex) {

            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Hides the progress, updates the free count from customerInfo, tracks any error, and routes
     * error 11 to upload handling and error 12 to the payment page, where it returns. Every other
     * case ends in the order error dialog for error 23, or in the payment error. A null reply
     * throws at has() and is reported to analytics.
     */
    @Override
    public final void onPaymentFailed(JSONObject jsonObject) {

        try {
            dismissProgress();
            onStepNext();

            if (jsonObject.has("customerInfo")) {
                JSONObject customerInfoObj = jsonObject.getJSONObject("customerInfo");
                if (customerInfoObj != null && customerInfoObj.has(AccountManager.FREE_COUNT_KEY)) {
                    // getInt throws when the value is not a number. The outer catch then reports
                    // it and skips the error handling below.
                    int freeCount = customerInfoObj.getInt(AccountManager.FREE_COUNT_KEY);
                    AccountManager.updateFreeCount(freeCount);
                }
            }

            if (jsonObject.has("error")) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "failed to pay1", "Error message " + jsonObject.optString("message") + ", isUpsellProceededAsNewOrder:" + upsellAsNewOrder + ", original_orderid" + originalOrderId, 1L);
                int errorId = jsonObject.getInt("error");
                // After handleUploadRequired, control still falls through to the dialog choice
                // below. Only error 12 returns early.
                if (11 == errorId) {
                    handleUploadRequired();
                } else if (12 == errorId) {
                    showNotificationDialog();
                    return;
                }
            }

            // optInt falls back to -1 when "error" is missing, so such replies go to
            // showPaymentError.
            if (23 == jsonObject.optInt("error", -1)) {
                showOrderErrorDialog(jsonObject);
            } else {
                showPaymentError(jsonObject);
            }
        } catch (Exception ex) {

            ErrorReporter.sendExceptionToGA(ex);
        }
    }


    /**
     * Popup a dialog in case of cart error. The dialog includes a title, a message and an <code>OK</code> button.
     *
     * @param errorNum The error id
     * @param title    The title of the error
     * @param message  The message of the error
     */
    private void showCartErrorDialog(final int errorNum, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An empty or null title is replaced by the localized cart error title.
        if (TextUtils.isEmpty(title)) {
            title = LocaleUtils.getString(R.string.DLG_TITLE_CART_ERROR);
        }
        // The dialog cannot be cancelled. The OK button passes the error number on, so the click
        // handler can pick its action.
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, (dialog, id) -> onCartErrorClick(errorNum, dialog, id))
                .setCancelable(false).create().show();
    }

    private void onCartErrorClick(int errorNum, DialogInterface dialog, int id) {
        // Open the address book for error 45.
        if (errorNum == 45) {
            AccountManager.getAddressBook().show(BaseUpsellPaymentActivity.this);
            finish();
        } else {
            // Any other error number only closes the dialog and keeps this screen open.
            dialog.dismiss();
        }
    }

    @Override
    protected void handleUploadRequired() {
        // HOLIDAY_CARD and STAMP use the base class's handling without change.
        if(orderType == ProductType.HOLIDAY_CARD ||orderType == ProductType.STAMP){
            super.handleUploadRequired();
            return;
        }
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        // When every cart item is active there is nothing upsell-only to upload, so nothing
        // happens.
        if(items.size()==Cart.getInstance().getActiveItems().size()){
            return;
        }
        // Only items marked as just for the upsell lose their sync state. Example: with three
        // items of which two are active, only the upsell-only item is marked for re-upload.
        for(Cart.CartItem item:items){
            if(item.isJustForUpsell()){
                item.getSyncInfo().clearSyncState();
            }
        }
        Bundle jumpBundle = new Bundle();
        jumpBundle.putSerializable("INTENT_PARAM_PRODUCT", orderType);
        jumpBundle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
        jumpBundle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
        jumpBundle.putSerializable("PayMethod", paymentMethod);

        // The queue is reset before the uploading screen opens. CLEAR_TOP drops the screens above
        // an existing uploading screen, and this activity finishes.
        UploadQueue.sharedController().reset();
        Intent intent = new Intent();
        intent.putExtra("jumpParam", jumpBundle);
        intent.setClass(BaseUpsellPaymentActivity.this, FBYUploadingProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

        finish();
    }


    @Override
    public final void showNotificationDialog() {
        // Opens PaymentActivity in upsell mode with the same extras as openPaymentPage, except for
        // the order summary.
        UpsellManager.getInstance().setInUpsellMode(true);
        Intent intent = new Intent(BaseUpsellPaymentActivity.this, PaymentActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", orderType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutMode);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", upsellAsNewOrder);

        startActivity(intent);
    }

    /**
     * The observable update, step back, step next and redirect callbacks do nothing here.
     * onStepNext is still called from onPaymentFailed.
     */
    @Override
    public final void onObservableUpdate(Observable observable, Object data) {

    }

    @Override
    public final void onStepBack() {

    }

    @Override
    public final void onComplete() {
        // Only shows the progress. The result handlers hide it later.
        showProgress();
    }

    @Override
    public final void onStepNext() {

    }

    @Override
    public final void onRedirectResponse(JSONObject jResult) {

    }

    @Override
    public final void onResult(JSONObject jsonObject) {
        Logger.d("UpsellActivity", "afterExecute");

        // A separate_order value of 1 means two payments. Example:
        // {"separate_order":1,"result":true} splits the order, and continueAsNewOrder hides the
        // progress. A missing key counts as 0.
        boolean isTwoPayment = jsonObject.optInt("separate_order", 0) == 1;
        if (isTwoPayment) {
            // On success continueAsNewOrder dismisses the progress after onCheckoutComplete;
            // otherwise it is dismissed here.
            handleUpsellResponse(jsonObject);
            if (!jsonObject.optBoolean("result", false)) {
                dismissProgress();
            }
        } else {
            dismissProgress();
            handleAfterExecuteResponse(jsonObject);
        }
    }

    @Override
    public void onPaymentResponseWithType(JSONObject jsonObject, String type) {
        // Only delegates, so the base class handles the typed payment response.
        super.onPaymentResponseWithType(jsonObject, type);
    }

    /**
     * The base class's untyped payment response is ignored in upsell checkout.
     */
    @Override
    public void onPaymentResponse(JSONObject response,
                                  CheckoutFactory.PaymentMethod paymentMethod) {

    }

    @Override
    public void onCheckoutComplete() {
        // The current mode is captured first, because the next line overwrites it with NORMAL.
        CheckoutFactory.CheckoutType currentCheckoutType = checkoutMode;
        checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
        upsellAsNewOrder = true;
        UpsellManager.getInstance().setInUpsellMode(true);
        // The cart is split after upsell mode and the new-order flag are set, then MyDeals is
        // enabled before the flow goes on.
        Cart.getInstance().splitOrder();
        UpsellManager.getInstance().setMyDealsEnabled(true);
        continueAsNewOrder(currentCheckoutType);
    }


    /**
     * The upsell is offered before paying only while deals are pending.
     */
    protected boolean shouldShowUpsell() {
        return MyDealsFacade.getInstance().hasPendingUpsell();
    }

    /**
     * Told the reply of an upsell price request (checkout's onPaymentSuccessNoop): the screen
     * updates its order summary and page from it.
     */
    protected void onOrderPlaced(JSONObject response) {
    }

    /**
     * The checkout base hands the price reply of an upsell (UPSELL_ASK_PRICE) here; the screen
     * takes it in onOrderPlaced.
     */
    @Override
    protected void onPaymentSuccessNoop(JSONObject result) {
        onOrderPlaced(result);
    }

    /**
     * The prices changed while paying: the payment is reported as failed, so it can be tried
     * again with the new prices.
     */
    @Override
    public void onPriceError() {
        showPaymentFailedDialog();
    }

    @Override
    public final void onOrderSkipped() {
        // A skipped order drops back to NORMAL checkout without any other change.
        checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
    }

    /**
     * Continue to the next step after a payment was completed.
     */
    protected void continueAsNewOrder(CheckoutFactory.CheckoutType currentCheckoutType) {

        // With an upsell for the product, the flow restarts while deals are pending, or the
        // manager reports that no upsell is left. Without one, the upsell cart opens. Either way
        // the event is tracked and the progress hidden.
        if (UpsellManager.getInstance().hasUpsellFor(orderType)) {
            if (MyDealsFacade.getInstance().hasPendingUpsell()) {
                startUpsellFlow(false);
            } else {
                UpsellManager.getInstance().notifyNoUpsellAndClearOnSuccess(BaseUpsellPaymentActivity.this);
            }
        } else {
            openUpsellCart();
        }

        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId" + originalOrderId, 1L);
        dismissProgress();
    }

    @Override
    protected void onDestroy() {
        // Listeners added in initBraintree are removed after the base teardown, so the fragment
        // stops calling into this activity. Failures are only printed.
        super.onDestroy();

        try {
            if (braintreeFragment != null) {
                List<BraintreeListener> listeners = braintreeFragment.getListeners();
                if (listeners != null && !listeners.isEmpty()) {
                    for (int i = 0; i < listeners.size(); i++) {
                        braintreeFragment.removeListener(listeners.get(i));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
