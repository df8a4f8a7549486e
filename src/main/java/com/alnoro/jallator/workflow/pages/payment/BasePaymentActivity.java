/*
 * Base for the checkout screens. It shows a blocking progress dialog while a payment request runs,
 * then takes the server's reply through onPaymentSuccess, onPaymentFailed or onRequestError and
 * decides where the user goes next. A successful reply is split first on checkoutMode and then on
 * its content: intermediate replies go to the abstract hooks onPaymentResponse or
 * onRedirectResponse. A finished order is stored as a Cart.OrderEntry, shared cart, promo and
 * session state is reset, and the upsell flow or a confirmation screen opens. The fields
 * orderType, checkoutMode, paymentMethod, orderSummary and originalOrderId, with the Cart,
 * UpsellManager and MyDealsFacade singletons, are the state these steps share, so they need to be
 * set before a payment is submitted. The validate methods send the user back when a cart is empty
 * or has no address, and a hidden five-second press on the toolbar subtitle can open the promo
 * code dialog.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.ShippingAddressManager;
import com.alnoro.jallator.Cart;
import com.zalrolix.AppSession;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.ABTestLoader;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.NetConnectionChangedReceiver;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.photocheck.PhotoCheckCoroutine;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.utilities.networking.PromoHelper;
import com.alnoro.jallator.utilities.networking.PromoUtils;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardConfirmActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellParams;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.data.InkStampUpdater;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.controller.HolidayCardController;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.holidaycard.data.HolidayCardUpdater;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.InkStampTracking;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampOrderInfo;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.ui.ActivityTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an Observer it forwards each update to onObservableUpdate, and as an ErrorDialogListener it
 * only dismisses the confirmed dialog. The overridden payment callbacks below (onPaymentSuccess,
 * onPaymentFailed, onRequestError) are where a submitted checkout's reply comes in.
 */
public abstract class BasePaymentActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener, PaymentResultListener, PaymentCallback, DateChangeListener, Observer {

	/**
	 * Chooses the branches taken in onPaymentSuccess, onPaymentFailed, onRequestError,
	 * showPaymentError and routeToOrderConfirm. NORMAL_PRINT also means the cart is emptied on
	 * success and failure analytics are sent. onPaymentSuccess overwrites it with HOLIDAY_CARD or
	 * STAMP when those checkout modes return an order id.
	 */
	protected ProductType orderType = ProductType.NORMAL_PRINT;
	/**
	 * Picks the CheckoutFactory used by startCreditCardCheckout and the first split in
	 * onPaymentSuccess. PRECHECK, UPSELL_ASK_PRICE and UPDATE_CART always return early there, and
	 * UPSELL returns early only when can_upsell is false. HOLIDAY_CARD and SELF_INK_STAMP have
	 * their own finished-order branches, and only NORMAL sends the order-placed tracking.
	 */
	protected CheckoutType checkoutMode = CheckoutType.NORMAL;

	/**
	 * Auth types matched against the reply's "type" field in onPaymentSuccess; a match means the
	 * payment still needs a redirect step, which is handed to onRedirectResponse. The first two
	 * constants are compared case-sensitively, the other three ignoring case.
	 */
	protected static String AUTH_PAYPAL="PaypalAuth";
	protected static String AUTH_SOFORT="SofortAuth";
	protected static String AUTH_SEPA="SEPAAuth";
	protected static String AUTH_KLARNA="KlarnaAuth";
	protected static String AUTH_3DSECURE="3DSecure";
	protected static String CANCEL_KEY="cancel";
	protected static String URL_KEY="url";
	protected static String HTML_KEY="html";

	protected static String PAY_ATTEMPT_KEY="pay_attempt";


	/**
	 * In this class resultKey serves only as the log tag for a finished order's reply, and typeKey
	 * names the reply field that holds the auth type.
	 */
	protected static String resultKey="result";
	protected static String typeKey="type";

	protected static String merchantErrorType="merchantError";
	protected static String clientVersionError="Client version incorrect";
	protected static String missingPhotosError="missingPhotosError";
	protected static String priceError="priceError";

    protected TextView subtitleView;
	/**
	 * Filled from the pay reply by saveOrderSummary. Its total drives isFreeOrder and the
	 * pay-again rule, and it is passed to analytics, the order confirmation and the promo code
	 * dialog. The holiday card and ink stamp branches declare a local of the same name, so they
	 * leave this field untouched.
	 */
	protected OrderSummary orderSummary = new OrderSummary();
	/**
	 * One dialog shared by showProgress, showConnectingProgress and startCreditCardCheckout.
	 * dismissProgress sets it back to null, so the next show builds a new one.
	 */
	protected ProgressDialog progressDialog = null;
	protected boolean pendingFlag = false;
	/**
	 * Set from TrackerHelper.isTestCard on every successful reply and passed on to the ecommerce
	 * tracking of the order.
	 */
	protected boolean testCard=false;
	/**
	 * True from a redirect-type reply until a finished order clears it. While it is true,
	 * onPaymentFailed calls onBackPressed to leave the redirect step.
	 */
	protected boolean awaitingRedirect = false;

	/**
	 * Read only when a finished order's status is empty and the non-print upsell case doesn't
	 * apply. When true, routeToOrderConfirm is skipped, so no confirmation screen is opened from
	 * here.
	 */
	protected boolean skipConfirm=false;

	protected JSONObject pendingOrder = null;
	protected NetConnectionChangedReceiver netReceiver = new NetConnectionChangedReceiver();
	protected JSONObject lastResponse;
	/**
	 * Id of the first paid order, carried into every UpsellParams and into the upsell tracking
	 * labels. onPaymentSuccess reads it back from UpsellManager after setOrderId, and the
	 * VARIATION_C path of processPaymentResult takes it from orderInfo.orderID.
	 */
	protected String originalOrderId;
	/**
	 * Taken from the reply's deeplink_url_add_another_canvas for non-print orders. It is handed to
	 * McActivityManager as referrer and to OrderConfirmActivity.actionStart.
	 */
	protected String deeplinkAddCanvasUrl;
    /**
     * Starts as CREDIT_CARD and is set to it again by startCreditCardCheckout. It goes into
     * UpsellParams, ecommerce tracking and UpsellManager, and the UK and IE pay-again rule applies
     * only while it is CREDIT_CARD.
     */
    protected PaymentMethod paymentMethod = PaymentMethod.CREDIT_CARD;
    /**
     * Set to false whenever an upsell goes on with the paid order. While false, a non-print order
     * with an empty status takes the upsell branch, and its value is written into the upsell
     * tracking labels.
     */
    protected boolean upsellAsNewOrder=false;
    /**
     * setupPromoLongPress does nothing while this is null, so the hidden promo press only exists
     * on screens that set it.
     */
    protected ViewGroup containerView = null;


	/**
	 * Gets replies that carry a non-empty payment_log_id, after the progress dialog is closed; the
	 * order-recording steps of onPaymentSuccess are skipped for them.
	 */
	public abstract void onPaymentResponse(JSONObject data, PaymentMethod paymentMode);
	/**
	 * Gets replies whose type is one of the redirect auth types, with awaitingRedirect already
	 * true and the payment method already given to UpsellManager.
	 */
	public abstract void onRedirectResponse(JSONObject data);
	/**
	 * Called when an ask-price, cart-update or upsell checkout can't upsell further, for a
	 * duplicate non-print order, and for a non-print order whose type MyDealsFacade doesn't
	 * support for upsell.
	 */
	public abstract void onCheckoutComplete();
	/**
	 * Receives every call made to update, with the same arguments.
	 */
	public abstract void onObservableUpdate(Observable observable, Object data);
	/**
	 * End of every precheck outcome. handlePrecheck calls it for a null reply, for no products and
	 * after a product list, and onRequestError and onPaymentFailed reach it through
	 * handlePrecheck(null).
	 */
	public abstract void onOrderSkipped();
	/**
	 * The server refused the order's prices (error 12): the cached prices are dropped so the next
	 * request prices the cart again.
	 */
	public void onPriceError() {
		Cart.getInstance().resetPrices();
	}
	/**
	 * No-op hook that onRequestError calls before dismissing progress.
	 */
	public void hideNotificationDialogIfNeeded(){}
	public abstract void onStepBack();
	public abstract void onStepNext();
	/**
	 * Same as dismissProgress. onPaymentFailed calls both, and the second call does nothing
	 * because the first already cleared the dialog.
	 */
	public void hideProgress() {
		dismissProgress();
	}
    public void showNotificationDialog(){}
    public boolean isLegacyFlow(){
        return false;
    }
    /**
     * Hook for UPSELL_ASK_PRICE success, called when the upsell is a new order, or when upselling
     * is allowed outside the free-order flow.
     */
    protected void onPaymentSuccessNoop(JSONObject result) {}
    /**
     * Hook for the free-order flow of UPSELL_ASK_PRICE. It is called with UpsellManager's referral
     * code after orderSummary is filled from the reply.
     */
    protected void onPromoApplied(String promocode){}

	/**
	 * The method set here is what later success handling passes to UpsellManager, tracking and
	 * UpsellParams; startCreditCardCheckout overwrites it with CREDIT_CARD.
	 */
	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	/**
	 * Empty implementations of the date and loading callbacks; subclasses override them where they
	 * need them.
	 */
	@Override
	public void onDateChanged(int year, int monthOfYear){}

	@Override
	public void onLoadingChanged(boolean isLoading){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reuses the shared dialog and only sets its texts when it isn't showing, so a dialog already
	 * up keeps its title. It can't be cancelled by back, and any Throwable while showing is
	 * swallowed so the payment flow goes on without it.
	 */
	@Override
	public void showProgress() {
		try {
			if(progressDialog==null){
				progressDialog = new ProgressDialog(this);
			}

			if(!progressDialog.isShowing()) {
				progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
				progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

		}
		catch(Throwable t){}

	}

    /**
     * Same as showProgress with the connecting title. If showProgress's dialog is already up, its
     * title stays.
     */
    public void showConnectingProgress() {
		try {

			if(progressDialog==null){
				progressDialog = new ProgressDialog(this);
			}

			if(!progressDialog.isShowing()) {
				progressDialog.setTitle(R.string.TXT_IDEAL_CONNECTING);
				progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

		}
		catch(Throwable t){}
	}



	/**
	 * Brings back the up arrow and sets the subtitle's left padding to zero, undoing the 10 dp
	 * inset of hideActionBarUp. invalidateOptionsMenu rebuilds the menu for the changed bar, and
	 * exceptions are only printed.
	 */
	protected void showActionBarUp() {
        try {
            ActionBar supportActionbar = getSupportActionBar();

            if (supportActionbar != null) {
                supportActionbar.setDisplayShowHomeEnabled(true);
                supportActionbar.setDisplayHomeAsUpEnabled(true);
                supportActionbar.setDisplayShowTitleEnabled(true);
            }



            TextView subtitle = getToolbar().findViewById(R.id.home_subtitle);

            if (subtitle != null)
                subtitle.setPadding(0,
                        subtitle.getPaddingTop(),
                        subtitle.getPaddingRight(),
                        subtitle.getPaddingBottom());

            invalidateOptionsMenu();
        } catch (Exception t) {
            t.printStackTrace();
        }
	}
	
	/**
	 * Lets the screen take touches again after deactivateScreen.
	 */
	protected void activateScreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * Stops the screen taking touches, while it is paused or a payment is being submitted.
	 */
	protected void deactivateScreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * Hides the up arrow; onPaymentSuccess uses it when an AUTH_SEPA or AUTH_SOFORT reply leads to
	 * a redirect step. onPaymentFailed and onPaymentCleanup bring the arrow back with
	 * showActionBarUp.
	 */
	protected void hideActionBarUp() {

        try {
            ActionBar supportActionbar = getSupportActionBar();
            if (supportActionbar != null) {
                supportActionbar.setDisplayShowHomeEnabled(false);
                supportActionbar.setDisplayHomeAsUpEnabled(false);
                supportActionbar.setDisplayShowTitleEnabled(true);
            }



            TextView subtitle = getToolbar().findViewById(R.id.home_subtitle);

            if (subtitle != null)
                subtitle.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f),
                        subtitle.getPaddingTop(),
                        subtitle.getPaddingRight(),
                        subtitle.getPaddingBottom());

            invalidateOptionsMenu();
        } catch (Exception t) {
            t.printStackTrace();
        }
	}

	/**
	 * Order of work: shared bookkeeping first, then a split on checkoutMode for the precheck,
	 * ask-price, update-cart and no-upsell cases, then a split on the reply itself. A
	 * payment_log_id goes to onPaymentResponse, a redirect type to onRedirectResponse, and
	 * anything else is a finished order. Any Throwable, such as a JSONException from a
	 * finished-order reply without orderInfo, ends in the catch, which still tries the
	 * confirmation route.
	 */
	@Override
	public void onPaymentSuccess(JSONObject result,PaymentMethod paymentMode) {
	        try {

            // optString gives an empty string, never null, when the field is absent, so
            // selectUpsell always receives a string.
            MyDealsFacade.getInstance().selectUpsell(result.optString("order_confirm_my_deals_drawer_po"));

            // A new customer's default address is cleared and the account email copied to the
            // address manager, before customerInfo below updates the account.
            if(!AccountManager.isReturningUser()){
                ShippingAddressManager.getInstance().setDefaultAddress(null);
				ShippingAddressManager.getInstance().setEmail(AccountManager.getEmail());
            }
			// Uses orderType as the subclass set it; the holiday card and ink stamp branches
			// change it only later.
			if(orderType==ProductType.NORMAL_PRINT) {
				// 如果是普通照片下单，购物车成功后清空购物车
				Cart.getInstance().clearOrders();
				UpsellManager.getInstance().clearCartItem();
			}

			// optJSONObject yields null when the reply has no ab_test, and that null is passed on
			// as is.
			ABTestLoader.setABTestJsonObject(result.optJSONObject(("ab_test")));

            // Read before updateDirectly, so it reflects the stored account before this reply is
            // applied. It is true when no last order number was stored yet.
            boolean resetOrderStatus=TextUtils.isEmpty(AccountManager.getLastOrderNo());
            PreferenceStore.instance().putBoolean("has_new_order_last_launch", true);
            AccountManager.updateDirectly(result.optJSONObject("customerInfo"));
            testCard = TrackerHelper.isTestCard(result);


            // A precheck reply is not a payment. handlePrecheck only looks at its post_upsell
            // products and ends in onOrderSkipped.
            if (checkoutMode == CheckoutType.PRECHECK) {
                handlePrecheck(result);
                return;
            }

            // Here can_upsell defaults to true when missing. Example: a new-order upsell goes
            // straight to onPaymentSuccessNoop, while {"can_upsell":false} stores the order and
            // calls onCheckoutComplete.
            if(checkoutMode==CheckoutType.UPSELL_ASK_PRICE) {

                if (UpsellManager.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER) {
                    onPaymentSuccessNoop(result);
                    return;
                }

                if(JsonUtils.optBoolean(result,"can_upsell",true)) {

                    if(isFreeOrderFlow()) {
                        OrderSummary.convertResponseToOrderInfo(result, orderSummary);
                        onPromoApplied(UpsellManager.getInstance().getReferralCode());
                        return;
                    }
                    onPaymentSuccessNoop(result);
                    // Upselling goes on with the paid order, so both the local flag and
                    // UpsellManager are told it isn't a new order.
                    upsellAsNewOrder = false;
                    UpsellManager.getInstance().setProceedAsNewOrder(false);
                }
                else {
                    OrderSummary summary=new OrderSummary();
                    // The entry is only stored when the conversion reports success.
                    if (OrderSummary.convertPayResponseToOrderInfo(result, summary)) {
                        Cart.OrderEntry entry=new Cart.OrderEntry();
                        entry.setOrderInfo(result.toString());
                        entry.setPayMethod("cc");
                        entry.setShoppingCart(summary);

                        Cart.getInstance().addOrderEntry(entry);
                    }

                    onCheckoutComplete();
                }
                return;
            }



            // Unlike UPSELL_ASK_PRICE, can_upsell defaults to false here, so a reply without it is
            // stored as an order and completes.
            if (checkoutMode == CheckoutType.UPDATE_CART) {

                // A new-order upsell opens the next upsell page without looking at can_upsell.
                if (UpsellManager.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER) {
                    // upsell type
                    UpsellManager.getInstance().setUpsellItem(MyDealsFacade.getInstance().getUpsellItem());

                    // pro type and ab test
                    UpsellManager.getInstance().setDealsOrigin(result.optString("order_confirm_my_deals_drawer_po"));

                    openUpsellPage();
                    return;
                }

                // The upsell item and deals origin are stored before openUpsellPage builds its
                // params, and the new-order flags are cleared after it.
                if (JsonUtils.optBoolean(result, "can_upsell", false)) {

                    // upsell
                    UpsellManager.getInstance().setUpsellItem(MyDealsFacade.getInstance().getUpsellItem());

                    // pro type and ab test
                    UpsellManager.getInstance().setDealsOrigin(result.optString("order_confirm_my_deals_drawer_po"));

                    openUpsellPage();

                    upsellAsNewOrder = false;
                    UpsellManager.getInstance().setProceedAsNewOrder(false);
                } else {
                    OrderSummary summary=new OrderSummary();
                    OrderSummary.convertPayResponseToOrderInfo(result, summary);
                    Cart.OrderEntry entry=new Cart.OrderEntry();
                    entry.setOrderInfo(result.toString());
                    entry.setPayMethod("cc");
                    entry.setShoppingCart(summary);

                    Cart.getInstance().addOrderEntry(entry);

                    onCheckoutComplete();
                }

                return;
            }

            // Only an explicit false ends an upsell here; without can_upsell the reply goes on to
            // the general path below.
            if (checkoutMode == CheckoutType.UPSELL && !JsonUtils.optBoolean(result, "can_upsell", true)) {
                OrderSummary summary=new OrderSummary();
                OrderSummary.convertPayResponseToOrderInfo(result, summary);
                Cart.OrderEntry entry=new Cart.OrderEntry();
                entry.setOrderInfo(result.toString());
                entry.setPayMethod("cc");
                entry.setShoppingCart(summary);

                Cart.getInstance().addOrderEntry(entry);

                onCheckoutComplete();
                return;
            }


            // A payment_log_id marks an intermediate reply: progress is closed and the subclass
            // handles it, skipping all order recording.
            if (!TextUtils.isEmpty(result.optString("payment_log_id"))) {
                dismissProgress();
                onPaymentResponse(result, paymentMode);
            } else {

                // The AUTH_SEPA test sits outside the has(typeKey) guard but uses optString, which
                // returns an empty string for a missing field, so a reply without a type simply
                // doesn't match.
                if (result.has(typeKey) && (AUTH_PAYPAL.compareTo(result.getString(typeKey))==0 || AUTH_3DSECURE.compareTo(result.getString(typeKey))==0
                        || AUTH_KLARNA.compareToIgnoreCase(result.getString(typeKey)) == 0 || AUTH_SOFORT.compareToIgnoreCase(result.optString(typeKey)) == 0) || AUTH_SEPA.compareToIgnoreCase(result.optString(typeKey)) == 0) {
                    awaitingRedirect = true;

                    // Only AUTH_SEPA and AUTH_SOFORT replies hide the up arrow.
                    if (AUTH_SEPA.compareToIgnoreCase(result.optString(typeKey)) == 0
                            || AUTH_SOFORT.compareToIgnoreCase(result.optString(typeKey)) == 0) {
                        hideActionBarUp();
                    }

                    UpsellManager.getInstance().setPaymentMethod(paymentMethod);
                    onRedirectResponse(result);
                } else {
                    // Everything from here treats the reply as a finished order, and the cart's
                    // cached prices are reset first.
                    Cart.getInstance().resetPrices();
                    Log.e(resultKey, result.toString());
                    // Holiday card orders are stored with setHidden(true), and launchOrderConfirm
                    // checks the first order entry for that flag to pick the holiday card
                    // confirmation. A reply without orderInfo throws at getJSONObject and ends in
                    // the catch.
                    if (checkoutMode==CheckoutType.HOLIDAY_CARD) {

                        // 祝福卡成功后清空数据
                        MDCardCacheManager.clearCardItems();
                        MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 3);
                        PreferenceStore.instance().putBoolean("holidaycard_notice", false);

                        JSONObject orderInfo = result.getJSONObject("orderInfo");
                        if (!orderInfo.isNull("orderID")) {
                            String orderId = orderInfo.getString("orderID");

                            // Switching orderType here makes the later upsell params and tracking
                            // treat the order as a holiday card.
                            orderType = ProductType.HOLIDAY_CARD;

                            switch (MDHolidayCardActivity.getComeFrom()) {
                                case CHECKOUT: //PCU
                                {
                                    TrackerHelper.sendEvent(this, "Holiday Card", "Purchase from PCU", orderId, 1L, false);
                                }
                                break;
                                case LEFT_DRAWER: // Side Menu
                                {
                                    TrackerHelper.sendEvent(this, "Holiday Card", "Purchase from Drawer", orderId, 1L, false);
                                }
                                break;
                                default:
                                    break;
                            }
                            // This local declaration shadows the orderSummary field.
                            MDHolidayCardSummary orderSummary = new MDHolidayCardSummary();
                            MDHolidayCardSummary.convertPayResponseToOrderInfo(result, orderSummary);
                            Cart.OrderEntry orderEntry = new Cart.OrderEntry();
                            orderEntry.setOrderInfo(result.toString());
                            orderEntry.setPayMethod("cc");
                            orderEntry.setHidden(true);
                            orderEntry.setHolidayCard(orderSummary);
                            Cart.getInstance().addOrderEntry(orderEntry);


                        }

                        // upsell type
                        UpsellManager.getInstance().setUpsellItem(MyDealsFacade.getInstance().getUpsellItem());

                        // pro type and ab test
                        UpsellManager.getInstance().setDealsOrigin(result.optString("order_confirm_my_deals_drawer_po"));
                        // The upsell flow starts only when MyDealsFacade holds a pending upsell
                        // and UpsellManager allows converting it; otherwise the confirmation opens
                        // directly.
                        if(MyDealsFacade.getInstance().hasPendingUpsell() && UpsellManager.getInstance().shouldConvertUpsell()) {
                            startUpsellFlow(true);
                        } else {
                            launchOrderConfirm(result, "CC");
                        }

                        // Both flags are cleared and the method returns, so none of the shared
                        // reset steps below run for holiday cards.
                        awaitingRedirect = false;
                        dismissProgress();
                        return;
                    }else if (checkoutMode==CheckoutType.SELF_INK_STAMP) {
                        // 清空印章购物车数据
                        InkStampCardCache.clearCardItems();
                        InkStampCardCache.getInstance().setLastClicked(InkStampTemplateManager.getHolidayId(), 3);


                        // The notice preference key comes from InkStampTracking.getKey rather than
                        // the literal key used for holiday cards.
                        PreferenceStore.instance().putBoolean(InkStampTracking.getInstance().getKey("holidaycard_notice"), false);
                        JSONObject orderInfo = result.getJSONObject("orderInfo");
                        if (!orderInfo.isNull("orderID")) {
                            String orderId = orderInfo.getString("orderID");
                            orderType = ProductType.STAMP;
                            UpsellSource comeFrom = MDSelfInkStampActivity.getComeFrom();
                            switch (comeFrom) {
                                case CHECKOUT: //PCU
                                {
                                    TrackerHelper.sendEvent(this, InkStampTracking.getInstance().getEventName("", ""), "Purchase from PCU", orderId, 1L, false);
                                }
                                break;
                                case LEFT_DRAWER: // Side Menu
                                {
                                    TrackerHelper.sendEvent(this, InkStampTracking.getInstance().getEventName("", ""), "Purchase from Drawer", orderId, 1L, false);
                                }
                                break;
                                default:
                                    break;
                            }
                            InkStampOrderInfo orderSummary = new InkStampOrderInfo();
                            InkStampOrderInfo.convertPayResponseToOrderInfo(result, orderSummary);
                            Cart.OrderEntry entry = new Cart.OrderEntry();
                            entry.setOrderInfo(result.toString());
                            entry.setPayMethod("cc");
                            entry.setArchived(true);
                            entry.setInkStamp(orderSummary);
                            Cart.getInstance().addOrderEntry(entry);
                        }

                        // upsell type
                        UpsellManager.getInstance().setUpsellItem(MyDealsFacade.getInstance().getUpsellItem());
                        // pro type and ab test
                        UpsellManager.getInstance().setDealsOrigin(result.optString("order_confirm_my_deals_drawer_po"));
                        if(MyDealsFacade.getInstance().hasPendingUpsell() && UpsellManager.getInstance().shouldConvertUpsell()) {
                            startUpsellFlow(true);
                        } else {
                            launchOrderConfirm(result, "CC");
                        }
                        awaitingRedirect = false;
                        dismissProgress();
                        return;
                    }

                    // 如果是upsell responses from duplicate orders，直接视为成功
                    else if (orderType != ProductType.NORMAL_PRINT && result.optBoolean("duplicateOrder", false)) {
                        onCheckoutComplete();
                        return;
                    }


                    // 只有正常流程才调用
                    if (checkoutMode==CheckoutType.NORMAL) {
                        TrackerHelper.sendView(this, "Order Placed");
                        NavigationTracker.getInstance().recordReorder(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_PURCHASED);
                        NavigationTracker.getInstance().flush();

                        UpsellManager.getInstance().setPaymentMethod(paymentMethod);
                    }

                    // Shared state of the finished order is reset: the session, the applied promo,
                    // the cart's shared state, the running photo check and the photo reminder
                    // flag.
                    AppSession.getInstance().resetSession();
                    PromoUtils.RemovePromoAfterPayment();
                    Cart.getInstance().resetSharedState();
                    PhotoCheckCoroutine.clear(PhotoCheckCoroutine.current());
                    PreferenceStore.instance().markShown("photo_reminder_had_show");
					orderSummary.promoCode = Cart.getInstance().getActivePromoCode();

					// Fills the orderSummary field from the reply. Its total is read by the
					// pay-again rule below, and the summary goes to tracking and confirmation.
					saveOrderSummary(result);

                    JSONObject orderInfo = result.getJSONObject("orderInfo");
                    if (!orderInfo.isNull("orderID")) {
                        String orderId = orderInfo.getString("orderID");

                        // Pay-again rule for new-order upsells. Example: a UK credit-card order
                        // with a remembered user and total 12.99 gets setPayAgain(false), and with
                        // total 0.00 the value is left as it was. Outside that case,
                        // post_upsell_mydeals_drawer.pay_again is used when present.
                        if(UpsellManager.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER || UpsellManager.getInstance().isUpsellAsNewOrder()) {
                            if((LocaleUtils.isUK() || LocaleUtils.isIE()) && AccountManager.getRememberForUser() && paymentMethod == PaymentMethod.CREDIT_CARD  ){
								// paid order
								if (orderSummary != null && orderSummary.total >= 0.001f) {
									UpsellManager.getInstance().setPayAgain(false);
								}
							}else{
								if (result.has("post_upsell_mydeals_drawer")) {
									JSONObject obj = result.optJSONObject("post_upsell_mydeals_drawer");
									if (null != obj) {
										UpsellManager.getInstance().setPayAgain(obj.optBoolean("pay_again"));
									}
								}
							}
                        }
                        // originalOrderId is read back from UpsellManager rather than copied from
                        // orderId, so it follows whatever id the manager keeps.
                        UpsellManager.getInstance().setOrderId(orderId);
                        originalOrderId = UpsellManager.getInstance().getOrderId();

						// The split state is reset before the paid order is stored as a
						// credit-card entry and sent to ecommerce tracking.
						Cart.getInstance().resetSplit();

						OrderSummary summary=new OrderSummary();
						OrderSummary.convertPayResponseToOrderInfo(result, summary);
						Cart.OrderEntry entry=new Cart.OrderEntry();
						entry.setOrderInfo(result.toString());
						entry.setPayMethod("cc");
						entry.setShoppingCart(summary);

						Cart.getInstance().addOrderEntry(entry);

                        TrackerHelper.sendoutEcommerceTracking(this, orderSummary,orderId,orderType, testCard,resetOrderStatus,paymentMethod);
                    } else {
                        // The missing id is only reported; routing on the status below still runs.
                        ErrorReporter.sendExceptionToGA("order id is null from server!");
                    }

					Cart.getInstance().markCopyOrderStored();

                    // This is the same orderInfo object. optString gives an empty status when none
                    // is sent, and that status decides the routing below.
                    JSONObject obj = result.optJSONObject("orderInfo");
                    if (obj != null) {
                        String status = obj.optString("status");

                        // Non-print orders clear the active model and send an UpsellPayment event.
                        // With status UPSOLD, the flag false and no original id, its label reads
                        // "status:UPSOLD, isUpsellProceededAsNewOrder:false, original_orderid:".
                        if (orderType != ProductType.NORMAL_PRINT) {
                            McActivityManager.getInstance().setActiveModel(null);

                            Context context = PurpleRainApp.getLastInstance().getApplicationContext();

                            TrackerHelper.sendEvent(
                                    context,
                                    "UpsellPayment",
                                    "payment status",
                                    "status:" + status + ", isUpsellProceededAsNewOrder:" + upsellAsNewOrder + ", original_orderid:" + (originalOrderId == null ? "" : originalOrderId),
                                    1L);

                            // Only a non-empty deeplink_url is saved, and the two PromoHelper
                            // calls run in this order; normal print orders delete any saved code
                            // instead.
                            String deeplinkUrl = result.optString("deeplink_url");
                            if (!TextUtils.isEmpty(deeplinkUrl)) {

                                PromoHelper.saveFake1stLaunchPromoCode(deeplinkUrl);
                                PromoHelper.hackFake1stLaunchPromoCode();
                            }

                            deeplinkAddCanvasUrl = result.optString("deeplink_url_add_another_canvas");
                            McActivityManager.getInstance().setReferrer(deeplinkAddCanvasUrl);
                        } else {
                            // 普通照片下单
                            PromoHelper.deleteFake1stLaunchPromoCode();
                        }

                        // UPSOLD, NOT_COMPLETE_UPSELL and any other non-empty status all route to
                        // confirmation; only an empty status reaches the branches below.
                        if (status != null && status.equalsIgnoreCase("UPSOLD")) {

                            routeToOrderConfirm(result, "CC");

                        } else if (status != null && status.equalsIgnoreCase("NOT_COMPLETE_UPSELL")) {

                            routeToOrderConfirm(result, "CC");

                        } else if (status != null && status.length() != 0) {

                            routeToOrderConfirm(result, "CC");

                        } else if (!upsellAsNewOrder && orderType != ProductType.NORMAL_PRINT) {

                            awaitingRedirect = false;
                            // onCheckoutComplete runs and the method returns, skipping the steps
                            // below, in one case. That is when MyDealsFacade doesn't support
                            // upsell for this order type and the order is neither a new-order
                            // upsell nor marked upsell-as-new-order.
                            if(!MyDealsFacade.getInstance().supportsUpsell(orderType) && UpsellManager.getInstance().getOrderType() != UpsellOrderType.NEW_ORDER && !UpsellManager.getInstance().isUpsellAsNewOrder()){
                                onCheckoutComplete();
                                return;
                            }
                            routeToOrderConfirm(result, "CC");

                        } else if (!skipConfirm) {
                            routeToOrderConfirm(result, "CC");
                        }

                    }//status

                    // After routing, non-print orders with an id store the upsell item and deals
                    // origin in UpsellManager.
                    if (!orderInfo.isNull("orderID") && orderType != ProductType.NORMAL_PRINT) {
                        UpsellManager.getInstance().setUpsellItem(MyDealsFacade.getInstance().getUpsellItem());
                        UpsellManager.getInstance().setDealsOrigin(result.optString("order_confirm_my_deals_drawer_po"));
                    }

                    awaitingRedirect = false;
                    dismissProgress();
                }
            }
        }catch (Throwable t) {
	        t.printStackTrace();
            try {
                routeToOrderConfirm(result, "CC");
            } catch (Throwable routeError) {


                try {
                    final JSONObject orderInfo = result.optJSONObject("orderInfo");
                    TrackerHelper.sendEvent(
                            PurpleRainApp.getLastInstance().getApplicationContext(),
                            "PaymentException2",
                            orderInfo.optString("orderID"),
                            routeError.toString(),
                            1L);
                } catch (Throwable trackingError) {
                }

            }

			// send a crash log
			try {
				final JSONObject orderInfo = result.optJSONObject("orderInfo");
				TrackerHelper.sendEvent(
						PurpleRainApp.getLastInstance().getApplicationContext(),
						"PaymentException1",
						orderInfo.optString("orderID"),
						t.toString(),
						1L);
			} catch (Throwable trackingError) {
			}
		}
	}

	/**
	 * A payment that finished on its own path (nonce, redirect, saved order) goes to the order
	 * confirmation; type is the payment type it is confirmed with.
	 */
	public void onPaymentResponseWithType(JSONObject response, String type) {
		routeToOrderConfirm(response, type);
	}

	/**
	 * Undoes a redirect payment that was left: the up arrow comes back and progress is closed.
	 */
	public void onPaymentCleanup() {
		showActionBarUp();
		dismissProgress();
	}

	/**
	 * Marks OrderConfirmActivity's upload status as waiting before the merged fetch of "ab" and
	 * "activity" starts. The fetch then flips the status to success or failed and sends a local
	 * "action_multi_data" broadcast either way. The navigation below doesn't wait for the fetch.
	 */
	private void routeToOrderConfirm(final JSONObject data, final String authType) {

        List<String> list=new ArrayList<>();
        list.add("ab");
        list.add("activity");


        OrderConfirmActivity.uploadStatus= OrderConfirmActivity.UploadStatus.waiting;




        MergeApiClient.getInstance().fetchMergedData(true, false, list, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                OrderConfirmActivity.uploadStatus= OrderConfirmActivity.UploadStatus.success;
                Intent intent=new Intent();
                intent.setAction("action_multi_data");
                LocalBroadcastManager.getInstance(BasePaymentActivity.this).sendBroadcast(intent);
            }

            @Override
            public void onError(JSONObject error) {
                OrderConfirmActivity.uploadStatus= OrderConfirmActivity.UploadStatus.failed;
                Intent intent=new Intent();
                intent.setAction("action_multi_data");
                LocalBroadcastManager.getInstance(BasePaymentActivity.this).sendBroadcast(intent);
            }
        });



        // Normal prints and tiles go to the deal the reply offers after the order, else straight
        // to confirmation (processPaymentResult). Other types go to the upsell flow first while an
        // upsell is pending.
        if (orderType == ProductType.NORMAL_PRINT || orderType == ProductType.TILE) {
            processPaymentResult(data, authType, paymentMethod);
            return;
        }

        if(MyDealsFacade.getInstance().hasPendingUpsell()){
            openUpsellPage();
        }else {
			launchOrderConfirm(data,authType);
        }

	}


	/**
	 * Builds UpsellParams from the current fields. With an upsell already active, the params are
	 * handed to UpsellManager and the flow continues; otherwise the first upsell starts with them.
	 */
	public final void openUpsellPage() {
		UpsellParams upsellParams = new UpsellParams(orderType, checkoutMode, paymentMethod, originalOrderId);

		if(MyDealsFacade.getInstance().hasActiveUpsell()) {
			UpsellManager.getInstance().setUpsellParams(upsellParams);
			// 继续Upsell流程
			MyDealsUpsellManager.getInstance().continueUpsell(this);
		} else {
			// 开始第一个Upsell流程
			MyDealsUpsellManager.getInstance().startUpsell(this, upsellParams);
		}
	}


	/**
	 * Like openUpsellPage, but it first tells MyDealsFacade whether to convert the upsell, and it
	 * closes the progress dialog once the flow has been started.
	 */
	public final void startUpsellFlow(boolean convertUpsell) {
		MyDealsFacade.getInstance().setConvertUpsell(convertUpsell);
		UpsellParams upsellParams = new UpsellParams(orderType, checkoutMode, paymentMethod, originalOrderId);
		if(MyDealsFacade.getInstance().hasActiveUpsell()) {
			UpsellManager.getInstance().setUpsellParams(upsellParams);
			// 继续Upsell流程
			MyDealsUpsellManager.getInstance().continueUpsell(this);
		} else {
			// 开始第一个Upsell流程
			MyDealsUpsellManager.getInstance().startUpsell(this, upsellParams);
		}
		dismissProgress();
	}

	/**
	 * Called when a connection error occurs
	 *
	 */
	@Override
	public void onRequestError() {

		// A failed precheck request is treated like a precheck with nothing to offer:
		// handlePrecheck(null) calls onOrderSkipped.
		if (checkoutMode == CheckoutType.PRECHECK) {
			handlePrecheck(null);
			return;
		}

		// Failure analytics are only sent for normal print orders, built from the current
		// orderSummary without a payment method name.
		if (orderType == ProductType.NORMAL_PRINT) {
			AmplitudeTracker.checkOutPaymentFailure(AnalyticsEventBuilder.getInstance().build(orderSummary, null));
		}

		ToastMaker.makeText(this, LocaleUtils.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
		hideNotificationDialogIfNeeded();
		dismissProgress();



	}

	/**
	 * Failure analytics go out before the try, so even a precheck failure sends them. Error 11
	 * restarts the upload, 12 resets cached prices and 15 recreates the holiday card cart. Code 23
	 * shows showOrderErrorDialog, and every other error code shows showPaymentError. Example:
	 * {"error":12,"message":"m"} resets prices and then shows a dialog with "m". Any exception,
	 * such as a non-integer error, is reported through ErrorReporter.
	 */
	@Override
	public void onPaymentFailed(JSONObject data) {

		if (orderType == ProductType.NORMAL_PRINT) {
			AmplitudeTracker.checkOutPaymentFailure(AnalyticsEventBuilder.getInstance().build(orderSummary, null));
		}

		try {
			if (checkoutMode == CheckoutType.PRECHECK) {
				handlePrecheck(null);
				return;
			}

			showActionBarUp();

			// A failure while waiting for a redirect leaves that step with onBackPressed.
			if (awaitingRedirect) {
				onBackPressed();
			}

			dismissProgress();
			hideProgress();

			// A free count in the failure reply's customerInfo updates the account's stored count.
			if (data.has("customerInfo")) {
				JSONObject customerInfo = data.getJSONObject("customerInfo");
				if (null != customerInfo && customerInfo.has(AccountManager.FREE_COUNT_KEY)) {
					AccountManager.updateFreeCount(customerInfo.getInt(AccountManager.FREE_COUNT_KEY));
				}
			}
			if (data.has("error")) {
                if (orderType != ProductType.NORMAL_PRINT) {
                    Context context = PurpleRainApp.getLastInstance().getApplicationContext();
                    TrackerHelper.sendEvent(
                            context,
                            "UpsellPayment",
                            "failed to pay2",
                            "Error message " + data.optString("message") + ", isUpsellProceededAsNewOrder:" + upsellAsNewOrder + ", original_orderid:" + (originalOrderId == null ? "" : originalOrderId),
                            1L);
                }
				int errorCode = data.getInt("error");
				if ( 11==errorCode  ) {
					handleUploadRequired();
				} else if ( 12==errorCode ) {
					onPriceError();
				} else if ( 15==errorCode ) {
					// The listener runs whenever the cart call reports back, and the payment error
					// dialog below is shown regardless. On success, the upload screen reopens for
					// the selected template and this screen finishes; on failure it just finishes.
					MDHolidayCardCart.resetAndRecreateCartGUID(new MDHolidayCardCart.OnCartCreatedListener() {
						@Override
						public void onSuccess() {
							HolidayCardController.sharedController().reset();
							Intent intent = new Intent();
							intent.setClass(BasePaymentActivity.this,MDHolidayCardUploadActivity.class);
							intent.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
							BasePaymentActivity.this.startActivity(intent);
							BasePaymentActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
							BasePaymentActivity.this.finish();
						}

						@Override
						public void onFailed() {
							BasePaymentActivity.this.finish();
						}
					});
				}

                if (23 == errorCode) {
                    showOrderErrorDialog(data);
                } else {
                    showPaymentError(data);
                }
			}
			else if(!TextUtils.isEmpty(data.optString("message"))){
				showPaymentError(data);
			}

		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	/**
	 * The buttons array is read as [negative, positive], and both texts are used only when the
	 * first entry is non-empty. Example: ["Close","Help"] gives a Close button that dismisses and
	 * a Help button that opens FeedbackQuestionActivity as a high-priority order inquiry.
	 */
	protected void showOrderErrorDialog(JSONObject data) {
		String title = data.optString("title");
		String message = data.optString("message");
		String negativeBtnText = null;
		String positiveBtnText = null;
		JSONArray buttons = data.optJSONArray("buttons");

		if (buttons != null) {
			negativeBtnText = !TextUtils.isEmpty(buttons.optString(0)) ?
					buttons.optString(0) : null;
			positiveBtnText = !TextUtils.isEmpty(buttons.optString(0)) ?
					buttons.optString(1) : null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title)
				.setMessage(message)
				.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent i = new Intent(BasePaymentActivity.this, FeedbackQuestionActivity.class);
						i.putExtra("title", LocaleUtils.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
						i.putExtra("priority", "High");
						i.putExtra("subject", "Problem with the order");
						i.putExtra("type", "inquiry");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						startActivity(i);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hidden promo press is set up on each resume, only for deeplink or drawer upsell
		// sources. setOnTouchListener replaces any listener set on an earlier resume.
		if (UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource()) || UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellSource())) {
			setupPromoLongPress();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		onObservableUpdate(observable, data);
	}
        
	@Override
	public void onDialogConfirmed(DialogFragment dialog) {
		dialog.dismiss();
	}

	/**
	 * Only normal prints can be free, by an exact float compare: total 0.0 gives true and 0.01
	 * gives false, and any other order type gives false.
	 */
	public boolean isFreeOrder() {
		if (orderType != ProductType.NORMAL_PRINT) {
			return false;
		} else {
			float total = orderSummary.total;
			return (total == 0);
		}
	}


    /**
     * Unlike showProgress, it sets the texts and shows the dialog even if it is already up. The
     * method is set to CREDIT_CARD before the analytics calls, so they record that name. The
     * submission goes through the factory for checkoutMode with the activity itself as the first
     * argument, the "cc" type, originalOrderId, the upsell-mode flag and orderType; the other
     * arguments are passed as given.
     */
    public void startCreditCardCheckout() {
        try {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);

            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();


            paymentMethod = PaymentMethod.CREDIT_CARD;

            AmplitudeTracker.checkOutPaymentRequested(AnalyticsEventBuilder.getInstance().build(orderSummary, paymentMethod.name()));
            ActivityTracker.getInstance().trackPaymentMethod(paymentMethod.name());

            CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(
                    BasePaymentActivity.this,
                    "cc",
                    "",
                    "",
                    "",
                    false,
                    true,
                    originalOrderId,
                    UpsellManager.getInstance().isInUpsellMode(),
					false,
                    orderType,
					false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Overridable step of onPaymentSuccess that fills the orderSummary field from the reply before
	 * the order is stored and tracked.
	 */
	protected void saveOrderSummary(JSONObject data) {
		OrderSummary.convertPayResponseToOrderInfo(data, orderSummary);
	}

	/**
	 * True only when the promo toggle is on and the upsell came from the drawer.
	 */
	protected boolean isPromoCodeAvailable() {
		boolean isPromoCodeAvailable = Price.getPCUTogglePromoCode() && UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellSource());
		return isPromoCodeAvailable;
	}

	/**
	 * The dialog reports back to this activity and gets the current summary. hasPromoCode is
	 * computed on the trimmed active code, so "  " counts as no code.
	 */
	public void showPromoCodeDialog() {
		PromoCodeDialog dialog = new PromoCodeDialog();
		dialog.listener = this;

		Bundle bundle = new Bundle();
		bundle.putSerializable("OrderSummary", orderSummary);
		String promocode = Cart.getInstance().getActivePromoCode();
		promocode = promocode.trim();
		bundle.putBoolean("hasPromoCode", !promocode.isEmpty());
		dialog.setArguments(bundle);

		dialog.show(this.getSupportFragmentManager(), "PromoCodeDialog");
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so the long-press
	 * runnables it posts run on the main thread's looper.
	 */
	private final Handler longPressHandler = new Handler();

	// a five-second press on the toolbar subtitle opens the promo code dialog
	public void setupPromoLongPress() {
		if (!(this instanceof FBYActivity) || containerView == null) {
			return;
		}

		Toolbar toolbar = getToolbar();
		if (toolbar == null) {
			return;
		}
		TextView subtitle = toolbar.findViewById(R.id.home_subtitle);

		if (subtitle == null) {
			return;
		}

		attachLongPress(longPressHandler, subtitle, 5_000, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Uses the opposite toggle test from isPromoCodeAvailable: this press opens the
				// dialog only while the toggle is off. Its return value is ignored by dispatch.
				if (!Price.getPCUTogglePromoCode()
						&& (UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource())
						|| UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellSource()))) {
					showPromoCodeDialog();
				}
				return false;
			}
		});

	}


	/**
	 * A timed press built on the view's touch events, so the hold lasts mills (5000 ms from
	 * setupPromoLongPress). Down restarts the timer, up cancels it, and a move of more than
	 * touchSlop (50 raw pixels) on either axis cancels it. Example: down at (100, 20) then a move
	 * to (160, 20) is a 60 px shift, so no dialog opens. Holding still for five seconds fires the
	 * listener even before release. Returning true consumes every event, so the view gets no
	 * ordinary clicks.
	 */
	private void attachLongPress(final Handler handler, final View view, final long mills, final View.OnLongClickListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			private int downX;
			private int downY;
			private int touchSlop = 50;

			private Runnable longPressRunnable = () -> dispatch(listener, view);

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int curX = (int) event.getX();
				int curY = (int) event.getY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The timer is removed first so a new press doesn't leave an earlier timer
						// running.
						handler.removeCallbacks(longPressRunnable);
						downX = curX;
						downY = curY;
						handler.postDelayed(longPressRunnable, mills);
						break;
					case MotionEvent.ACTION_UP:
						handler.removeCallbacks(longPressRunnable);
						break;
					case MotionEvent.ACTION_MOVE:
						if (Math.abs(downX - curX) > touchSlop || Math.abs(downY - curY) > touchSlop) {
							handler.removeCallbacks(longPressRunnable);
						}
						break;
					default:
						break;
				}
				return true;
			}

			private void dispatch(View.OnLongClickListener listener, View view) {

				if (listener != null) {
					listener.onLongClick(view);
				}
			}
		});

	}

	/**
	 * Only a showing dialog is dismissed and dropped; one created but not showing is kept for
	 * reuse. Errors while dismissing are swallowed.
	 */
	protected void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Throwable t) {
		}
	}

    /**
     * The first order entry decides the screen: hidden means holiday card and archived means
     * self-ink stamp. Anything else, or an empty list, opens OrderConfirmActivity with the reply,
     * orderSummary, the cart's shipping method, the auth type and deeplinkAddCanvasUrl.
     */
    protected void launchOrderConfirm(JSONObject data, String authType) {
        List<Cart.OrderEntry> entries = Cart.getInstance().getOrderList();
        Cart.OrderEntry firstEntry=null;
        if (entries != null && entries.size() > 0) {
            firstEntry = entries.get(0);
        }

        if (firstEntry!=null && firstEntry.isHidden()) {
            routeToHolidayCardConfirm(data);
            return;
        }else if (firstEntry!=null && firstEntry.isArchived()){
            launchSelfInkConfirm(data.toString());
            return;
        }

        try {
            String shippingMethodCartId = Cart.getInstance().getShippingMethod();
            OrderConfirmActivity.actionStart(this,data.toString(),orderSummary,shippingMethodCartId,authType, deeplinkAddCanvasUrl,false,
					0);

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

    }

    /**
     * Override point that receives the reply as JSON before it is turned into a string.
     */
    protected void routeToHolidayCardConfirm(JSONObject data) {
        launchHolidayCardConfirm(data.toString());
    }

    /**
     * The whole reply goes in the orderInfo extra; start errors are reported, not thrown.
     */
    protected void launchHolidayCardConfirm(String orderInfo) {
        try {
            Intent i = new Intent(this, FPHolidayCardConfirmActivity.class);
            i.putExtra("orderInfo", orderInfo);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    protected void launchSelfInkConfirm(String orderInfo) {
        FPSelfInkOrderConfirmActivity.actionStart(this, orderInfo);
    }
    /**
     * Path for error code 11. Holiday cards clear their upload status and reopen the card upload
     * screen for the selected template. Other orders clear each cart item's sync state and reset
     * the upload queue so all photos upload again, then open the upload progress screen. This
     * screen isn't finished here.
     */
    protected void handleUploadRequired() {
        if(orderType == ProductType.HOLIDAY_CARD){
            MDHolidayCardCart.clearCartiItemUploadStatus();
            HolidayCardController.sharedController().reset();
            Intent i = new Intent();
            i.setClass(this, MDHolidayCardUploadActivity.class);
            i.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
            startActivity(i);
            this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

        }else {
            // Go to photo upload progress page
            for (Cart.CartItem item : Cart.getInstance().getItems()) {
                item.getSyncInfo().clearSyncState();
            }

            UploadQueue.sharedController().reset();

            Intent i = new Intent();
            i.setClass(this, FBYUploadingProgressActivity.class);

            startActivity(i);

            this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

        }
    }



    public void showPaymentError(final JSONObject data) {

		// Error 10 on a non-print order calls the updater for holiday cards or ink stamps, or
		// Price.requestUpdate for other types, and finishes without a dialog. For normal prints
		// the dialog is shown, and its OK button requests the price update and finishes.
		if (10 == data.optInt("error") && orderType != ProductType.NORMAL_PRINT) {
			if(orderType == ProductType.HOLIDAY_CARD ){
				HolidayCardUpdater.update();
			}else if(orderType == ProductType.STAMP ){
				InkStampUpdater.update();
			}else {
				Price.requestUpdate(null);
			}
			finish();
			return;
		}

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The title falls back to the payment-failed string when the reply has none.
			String title = data.optString("title");
			if (TextUtils.isEmpty(title)) {
				title = getString(R.string.DLG_TITLE_PAYMENT_FAILED);
			}

			builder.setTitle(title);
			builder.setMessage(data.optString("message")).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (data.has("error") && 10 == data.optInt("error")) {
						if(orderType == ProductType.HOLIDAY_CARD ){
							HolidayCardUpdater.update();
						}else if(orderType == ProductType.STAMP ){
							InkStampUpdater.update();
						}else {
							Price.requestUpdate(null);
						}
						finish();
					}
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {

			ErrorReporter.sendExceptionToGA(e);
		}
	}
	/**
	 * Every path ends in onOrderSkipped: a null reply, a missing or empty post_upsell.products,
	 * and a product list alike. The loop stops at the first gift-box product and turns off square
	 * photo filtering. A non-null "ab" in post_upsell also clears the experiment timeout flag
	 * first.
	 */
	protected void handlePrecheck(JSONObject data) {
		if (data == null) {
			onOrderSkipped();
			return;
		}

		JSONArray products = null;

		JSONObject postupsell = data.optJSONObject("post_upsell");
		if (postupsell != null) {
			products = postupsell.optJSONArray("products");
		}

		if (products != null && products.length() > 0) {


			// filter square
			for (int i = 0; i < products.length(); i++) {
				// If has GiftBox
				if (MyDealsFacade.isGiftBoxUpsellType(products.optString(i))) {
					CheckoutFactory.setFilterSquarePhotos(false);
					break;
				}
			}


			if (postupsell.has("ab") && !postupsell.isNull("ab")) {
				UserAttributes.setIsExperimentTimeout(false);

				onOrderSkipped();
			} else {

				onOrderSkipped();
			}

		} else {
			onOrderSkipped(); // no available products
		}

	}


	/**
	 * The default false keeps UPSELL_ASK_PRICE successes away from onPromoApplied. A subclass
	 * returns true to fill orderSummary and apply the referral code instead.
	 */
	protected boolean isFreeOrderFlow(){
       return false;
    }

	/**
	 * The last four characters are kept behind twelve dots, and %S upper-cases them. For example,
	 * "12345678" becomes "••••••••••••5678", and "12" becomes "••••••••••••12". An empty string, or
	 * null when no card is stored (the upsell cart's checkoutForOrderType), is returned unchanged.
	 */
	protected String maskCardNumber(String cardNumber) {
		if (cardNumber != null && !cardNumber.isEmpty()) {
			if (cardNumber.length()>=4) {
				cardNumber = String.format("••••••••••••%S", cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
			} else {
				cardNumber = String.format("••••••••••••%S", cardNumber);
			}
		}

		return cardNumber;
	}

	/**
	 * Reached for normal prints and tiles from routeToOrderConfirm, and the photo picker listener
	 * is removed first. Upsell handling applies only when the reply is non-null and the order is a
	 * print or McActivityManager.isDeeplinkWithFrom accepts the deal source. Every other case
	 * opens confirmation directly.
	 */
	protected final void processPaymentResult(JSONObject result, String paymentMode, PaymentMethod paymentMethod) {

		SelectPhotoConstants.removeSelectPhotoPickerListener();



		if (result != null && (orderType == ProductType.NORMAL_PRINT || McActivityManager.getInstance().isDeeplinkWithFrom(MyDealsFacade.getInstance().getDealSource()))) {

			// The reply is stored with MyDealsFacade and its A/B config applied before
			// getAbTestVariation and hasPendingUpsell are consulted below.
			MyDealsFacade.getInstance().storeUpsellJson(result);

			UpsellManager.getInstance().applyAbTestConfig(result);

            boolean hasUpsells = false;

			final JSONObject postupsell = result.optJSONObject("post_upsell");
			// Example: a reply with post_upsell {"products":[…],"pay_again":true} counts as having
			// upsells, while {"products":null} or no post_upsell goes straight to confirmation.
			if (postupsell != null && postupsell.has("products") && !postupsell.isNull("products")) {
				hasUpsells = true;
			}




			if (!hasUpsells) {

				// 如果无法Upsell,直接跳OrderConfirm页面

				launchOrderConfirm(result, paymentMode);
				return;
			}
			UpsellManager.getInstance().setPayAgain(postupsell.optBoolean("pay_again"));

			// Same override as in onPaymentSuccess: a remembered UK or IE credit-card order with
			// total 9.99 turns pay_again true into false.
			if ((LocaleUtils.isUK() || LocaleUtils.isIE()) && AccountManager.getRememberForUser()
					&& paymentMethod == PaymentMethod.CREDIT_CARD ) {
				// paid order
				if (orderSummary != null && orderSummary.total >= 0.001f) {
					UpsellManager.getInstance().setPayAgain(false);
				}
			}

			// VARIATION_C keeps the paid order's id and method, then starts the upsell without the
			// reply data. Other variations start it with the reply when MyDealsFacade finds an
			// upsell in it, marking the source NORMAL_POST_PCU.
			if (UpsellManager.getInstance().getAbTestVariation() == UpsellManager.AbTestVariation.VARIATION_C) {
				if (MyDealsFacade.getInstance().hasPendingUpsell()) {
					try {
						// If orderInfo or orderID is missing, the exception is printed,
						// originalOrderId keeps its earlier value and the upsell still starts.
						originalOrderId = result.getJSONObject("orderInfo").getString("orderID");
						this.paymentMethod = paymentMethod;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startUpsellWithOrder(false, null, null, paymentMethod);
                } else {
					launchOrderConfirm(result, paymentMode);
				}
			}
			else {
				if (MyDealsFacade.getInstance().hasUpsell(result)) {
					UpsellManager.getInstance().setUpsellSource(UpsellSource.NORMAL_POST_PCU);
					startUpsellWithOrder(true, result, null, paymentMethod);
				} else {
					launchOrderConfirm(result, paymentMode);
				}
			}

			return;
		} else {

			launchOrderConfirm(result, paymentMode);
		}
	}

    /**
     * Both callers pass null as productType. With init, the holiday card and ink stamp caches are
     * marked as coming from pcu and the upsell starts from the reply json; otherwise it starts
     * without data.
     */
    private final void startUpsellWithOrder(boolean init, JSONObject json, ProductType productType, PaymentMethod paymentMethod) {
        if (init) {
            MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.pcu);
			InkStampCardCache.getInstance().setSource(MyDealsSource.pcu);
			MyDealsUpsellManager.getInstance().startUpsellWithData(BasePaymentActivity.this, json, new UpsellParams(productType, checkoutMode, paymentMethod, originalOrderId));
        } else {
			MyDealsUpsellManager.getInstance().startUpsell(BasePaymentActivity.this, new UpsellParams(productType, checkoutMode, paymentMethod, originalOrderId));
        }
    }
	
	/** Checks that the cart has items and a shipping address */
	protected void validateCart() {
		try {
			Cart cart = Cart.getInstance();

			String message = "";

			// With an active upsell, other than one placed before checkout, only the upsell items
			// are checked and there is no early return, so a missing address adds to the same
			// message. Example: no upsell items and no address give one toast with both lines
			// before going back.
			if (MyDealsFacade.getInstance().hasActiveUpsell()
					&& UpsellSource.POST_PCU_BEFORE_CHECKOUT != MyDealsFacade.getInstance().getDealSource()
					) {

				if(!MyDealsUpsellManager.getInstance().hasUpsellItems()){

					message += LocaleUtils.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
				}

			} else {
				if (cart == null) {
					message += LocaleUtils.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
				}

				// Items are counted with getTotalCount(true); an empty list or a zero total sends
				// the user back to photo selection.
				List<Cart.CartItem> items = cart.getItems();

				int itemsCount = 0;
				for (int i = 0; i < items.size(); i++) {
					itemsCount += items.get(i).getTotalCount(true);
				}
				if (items.size() == 0 || itemsCount == 0) {
					message += LocaleUtils.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";

				}
				if (!message.isEmpty()) {
					ToastMaker.makeText(this, message, Toast.LENGTH_LONG).show();
					returnToPhotoSelect();
					return;
				}
			}

			// Verify shipping address
			if (cart.getShippingAddress() == null) {
				message += LocaleUtils.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);

			}

			if (!message.isEmpty()) {
				ToastMaker.makeText(this, message, Toast.LENGTH_LONG).show();
				// super.onBackPressed is called directly, so a subclass's onBackPressed override
				// is bypassed.
				super.onBackPressed();
			}

		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	/**
	 * A missing selected card reopens the holiday card cart screen, and an address that is null or
	 * has size 0 shows the address message and goes back.
	 */
	protected void validateHolidayCart() {
		try {
			String message = "";
			if (MDHolidayCardCart.getInstance() == null) {
				message += LocaleUtils.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
			}


			if (MDHolidayCardCart.getInstance().getSelectedCardItem() == null) {
				message += LocaleUtils.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
			}


			if (!message.isEmpty()) {
				ToastMaker.makeText(this, message, Toast.LENGTH_LONG).show();
				openHolidayCardCart();
				return;
			}

			// Verify shipping address
			if (MDHolidayCardCart.getInstance().getShippingAddress() == null || MDHolidayCardCart.getInstance().getShippingAddress().size()==0) {
				message += LocaleUtils.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);

			}

			if (!message.isEmpty()) {
				ToastMaker.makeText(this, message, Toast.LENGTH_LONG).show();
				super.onBackPressed();
			}

		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}
	/**
	 * Same checks for the ink stamp cart, which reopens its own cart screen.
	 */
	protected void validateInkStampCart() {
		try {
			String message = "";
			if (MDSelfInkStampCart.getInstance() == null) {
				message += LocaleUtils.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
			}
			if (MDSelfInkStampCart.getInstance().getSelectedCardItem() == null) {
				message += LocaleUtils.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
			}
			if (!message.isEmpty()) {
				ToastMaker.makeText(this, message, Toast.LENGTH_LONG).show();
				openInkStampCart();
				return;
			}
			// Verify shipping address
			if (MDSelfInkStampCart.getInstance().getShippingAddress() == null || MDSelfInkStampCart.getInstance().getShippingAddress().size()==0) {
				message += LocaleUtils.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);

			}
			if (!message.isEmpty()) {
				ToastMaker.makeText(this, message, Toast.LENGTH_LONG).show();
				super.onBackPressed();
			}
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	/**
	 * Opens photo selection, then ends this screen with RESULT_OK.
	 */
	private void returnToPhotoSelect() {
		try {
			HomeBaseFragment.startSelectPhoto(this);
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing cart instance in the task. The
	 * source is LEFT_DRAWER, and this screen finishes with RESULT_OK.
	 */
	private void openHolidayCardCart() {
		try {
			Intent intent = new Intent(this,MDHolidayCardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}
	/**
	 * Ink stamp counterpart of openHolidayCardCart, with the same flag, source and result.
	 */
	private void openInkStampCart() {
		try {
			Intent intent = new Intent(this,MDSelfInkStampActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}
}
