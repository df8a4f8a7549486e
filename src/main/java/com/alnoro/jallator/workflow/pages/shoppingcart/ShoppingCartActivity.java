/*
 * Hosts the shopping cart screen. onCreate sends the user home when the cart is empty and no
 * upsell is active, sends them to the address editor when no shipping address can be filled in,
 * and otherwise mounts a ShoppingCartFragment and fires two tracking calls. The submitting flag is
 * set by showProgress and completeFreeOrder and cleared on payment success or failure; it switches
 * the screen off and on and keeps onResume from reactivating it mid-submit. Addresses picked or
 * added through ShippingAddressManager become the cart address and the selected id, then the
 * fragment is refreshed and the order priced again.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.PromoHelper;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.UserPreferences;
import com.alnoro.jallator.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.jallator.workflow.pages.payment.BasePaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;

import java.util.Observable;

import org.json.JSONObject;

public class ShoppingCartActivity extends BasePaymentActivity implements ErrorDialogFragment.ErrorDialogListener {

    /**
     * Set only on the path where onCreate mounts the fragment; it stays null when the activity
     * leaves early for home or the address editor.
     */
    private ShoppingCartFragment cartFragment = null;
    private ActionBar actionBar;
    /**
     * Read from the isNewUser intent extra, and false when the intent or the extra is missing.
     */
    private boolean isNewUser = false;

    /**
     * True while an order is being sent; change it through setSubmitting, which also switches the
     * screen off or on.
     */
    private boolean submitting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserAttributes.getInstance().update();

        setContentView(R.layout.activity_shoppingcart);
        LocaleManager.sharedManager().refresh();
        NavigationUtils.CommonSetActionbarIcon(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.shopping_cart);

        Intent intent = getIntent();
        if (intent != null) {
            isNewUser = intent.getBooleanExtra("isNewUser", false);
        }

        MyDealsFacade.cachePreLoadList();

        // The empty-cart check runs first, so an empty cart goes home without any shipping address
        // being filled in or the address editor opened.
        if (!checkCartNotEmpty()) {
            OrderNavigator.getInstance().goToHome(this);
        } else if (ensureShippingAddress()) {
            // No valid shipping address, this activity should end.
            finish();
        } else {
            PromoHelper.hackFake1stLaunchPromoCode();
            UpsellManager.removePCUDeeplinkFromNormalWorkflow();

            cartFragment = new ShoppingCartFragment();
            // replace on R.id.frag swaps out any fragment already in that container instead of
            // stacking a second one on top.
            getSupportFragmentManager().beginTransaction().replace(R.id.frag, cartFragment).commit();
            NavigationTracker.getInstance().setCurrentIndex(NavigationTracker.NavigationTarget.INDEX_SHOPPINGCART);

            // Reports the cart's item count with the source tag shopping_cart; both callbacks only
            // log, and log an empty string when the JSON is null.
            JallaTorApi.getsInstance().getSelectPhotoNumbers(Cart.getInstance().getItemCount(), "shopping_cart", new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject res) {
                    Logger.d("trackGetSelectPhotoNumbers-onSuccess", res != null ? res.toString() : "");
                }

                @Override
                public void onError(JSONObject error) {
                    Logger.d("trackGetSelectPhotoNumbers-onFailed", error != null ? error.toString() : "");
                }
            });

            // Records entry to the shopping cart screen; success and error are both only logged.
            JallaTorApi.getsInstance().marketCollect("enter_screen", "shoppingcart", new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject res) {
                    Logger.d("trackEvent", "shoppingcart" + res.toString());
                }

                @Override
                public void onError(JSONObject error) {
                    Logger.d("trackEvent", "shoppingcart" + error.toString());
                }
            });
        }
    }

    /**
     * The cart counts as empty only when total quantity is zero or less and no upsell is active;
     * quantity 0 with an active upsell still counts as not empty. If either check throws, the
     * exception is reported and true is returned, so the screen still opens.
     */
    private boolean checkCartNotEmpty() {
        try {
            if (Cart.getInstance().getTotalQuantity() <= 0 && !MyDealsFacade.getInstance().hasActiveUpsell()) {
                ToastMaker.makeText(ShoppingCartActivity.this, R.string.TXT_SHOPPING_CART_EMPTY, Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
        return true;
    }

    /**
     * Fills in a missing cart shipping address from the address book.
     * Returns true when there is none and the user was sent to add a new address.
     */
    private boolean ensureShippingAddress() {
        boolean proceed = false;
        // When the cart already has a valid address, nothing is changed and false is returned.
        if (Cart.getInstance().getShippingAddress() == null || !Cart.getInstance().getShippingAddress().isValid()) {
            try {
                // Tracking failures are swallowed here and below, so they cannot stop the address
                // fallback.
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Enter", UrlConfig.getInstallID(), 1L, true);
            } catch (Exception ignored) {
            }
            // First choice: copy the address book's selected address into the cart, and return
            // false so the screen goes on.
            if (AccountManager.getAddressBook().getSelectedAddress() != null) {
                Cart.getInstance().setShippingAddress(AccountManager.getAddressBook().getSelectedAddress());
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address",
                            "Get selected address: " + AccountManager.getAddressBook().getSelectedAddress().toString(),
                            UrlConfig.getInstallID(), 1L, true);
                } catch (Exception ignored) {
                }
            } else {
                if (AccountManager.getAddressBook().getSelectedAddress() == null) {
                    // With no selected address, the editor is opened and true tells onCreate to
                    // finish this screen.
                    AccountManager.getAddressBook().openAddressEditor(this);
                    proceed = true;
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Jump to New Address",
                                UrlConfig.getInstallID(), 1L, true);
                    } catch (Exception ignored) {
                    }
                } else {
                    Cart.getInstance().setShippingAddress(AccountManager.getAddressBook().getSelectedAddress());
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address",
                                "Get first address: " + AccountManager.getAddressBook().getSelectedAddress().toString(),
                                UrlConfig.getInstallID(), 1L, true);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return proceed;
    }

    @Override
    protected void onResume() {
        // Tracking errors here are only printed, and do not stop the overlay or screen activation
        // below.
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart");
            TrackerHelper.sendView(this, "and_shopping_cart");
            TrackerHelper.sendView(this, "com_shopping_cart");
            // The TrackedShoppingCart key keeps the one-time view from being sent again; any
            // non-null stored value counts as already sent.
            if (UserPreferences.getInstance().get("TrackedShoppingCart") == null) {
                // should only be called once ever
                TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart-CartGUID-Only");
                UserPreferences.getInstance().put("TrackedShoppingCart", "true");
            }
            // Unlike the one-time view above, this Upsell event is sent on every resume.
            TrackerHelper.sendEvent(this, "Upsell", "CreateOrder-ShoppingCart", "CartGUID-Only", 1L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The promo overlay is tried on every resume, before the screen is activated.
        PromoOverlayManager.getInstance().tryShow(this);

        // While an order is being sent the screen stays off; setSubmitting(false) switches it back
        // on instead.
        if (!submitting) {
            activateScreen();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // deactivateScreen runs on every pause whatever submitting holds, pairing with the
        // activation in onResume.
        deactivateScreen();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with shoppingCartScreenHidden in onStop; the source is whatever
        // AnalyticsEventBuilder holds at start.
        AmplitudeTracker.shoppingCartScreenDisplayed(AnalyticsEventBuilder.getInstance().getSource());
    }

    @Override
    protected void onStop() {
        super.onStop();

        AmplitudeTracker.shoppingCartScreenHidden();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // onBackPressed first resets the upsell and runs the back handling; finish then closes
            // the activity even when that handling did not.
            onBackPressed();
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The upsell is reset before the default back handling; if isPostPcuBeforeCheckout then
        // reports true, finish is called as well.
        MyDealsUpsellManager.getInstance().resetUpsell();
        super.onBackPressed();
        if (MyDealsUpsellManager.getInstance().isPostPcuBeforeCheckout()) {
            finish();
        }
    }

    @Override
    public void showProgress() {
        // The dialog is created once and reused, and shown only if it is not already showing, but
        // submitting is set on every call.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        setSubmitting(true);
    }

    @Override
    public void onPaymentSuccess(JSONObject response, CheckoutFactory.PaymentMethod payMethod) {
        // Clearing submitting first switches the screen back on before the inherited success
        // handling runs.
        setSubmitting(false);

        // For logged-in users the selected address is handed to UpsellSession. A missing
        // address is skipped.
        if (AccountManager.hasLogin()) {
            ShippingAddress address = AccountManager.getAddressBook().getSelectedAddress();
            if (address != null) {
                UpsellSession.getInstance().setShippingAddress(address);
            }
        }

        super.onPaymentSuccess(response, payMethod);
    }

    @Override
    public void onPaymentFailed(JSONObject response) {
        // Clears submitting so the screen is switched back on before the inherited failure
        // handling.
        setSubmitting(false);
        super.onPaymentFailed(response);
    }

    @Override
    public void onPaymentResponseWithType(JSONObject response, String typeDefault) {
        String type = typeDefault;
        // When awaitingRedirect is set, the type comes from paymentMethod instead of typeDefault:
        // PAYPAL gives "PPAL", CAB gives "cab", KLARNA, SOFORT and SEPA give their AUTH_
        // constants, and any other method, null included, gives "cc".
        if (awaitingRedirect) {
            if (paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
                type = "PPAL";
            } else if (paymentMethod == CheckoutFactory.PaymentMethod.CAB) {
                type = "cab";
            } else if (paymentMethod == CheckoutFactory.PaymentMethod.KLARNA) {
                type = AUTH_KLARNA;
            } else if (paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) {
                type = AUTH_SOFORT;
            } else if (paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                type = AUTH_SEPA;
            } else {
                type = "cc";
            }
        }
        // The type goes with the inherited paymentMethod field, not a parameter of this call.
        processPaymentResult(response, type, paymentMethod);
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        // Confirming the error dialog only closes it; no retry or navigation follows.
        dialog.dismiss();
    }

    /**
     * Has the fragment price the order again. cartFragment is null when onCreate left early, and
     * the resulting exception is reported, not thrown.
     */
    public void refreshOrder() {
        try {
            cartFragment.startOrderSubmission(false);
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the signed-in email has no stored addresses, this goes back instead of opening the
     * picker.
     */
    public void selectShippingAddress() {
        if (!ShippingAddressManager.getInstance().hasAddress(AccountManager.getEmail())) {
            onBackPressed();
        } else {
            // The picker starts on the currently selected address id, or on null when none is
            // selected.
            String addressId = AccountManager.getAddressBook().getSelectedAddress() == null
                    ? null : AccountManager.getAddressBook().getSelectedAddress().id;
            ShippingAddressManager.getInstance().selectAddress(this,
                    addressId, true, createAddressCallback());
            ShippingAddressManager.getInstance().setStartAddressSource(AddressCache.AddressSource.ShoppingCart);
        }
    }

    /**
     * onAddressSelected and onAddressAdded take the same steps: the address goes into the cart and
     * becomes the selected id, this activity is released from ShippingAddressManager, the fragment
     * shows the new address, and refreshOrder prices the order again.
     */
    private ShippingAddressCallback createAddressCallback() {
        return new ShippingAddressCallback() {
            @Override
            public void onAddressSelected(ShippingAddress shippingAddress) {
                Cart.getInstance().setShippingAddress(shippingAddress);
                AccountManager.getAddressBook().setSelectedAddressId(shippingAddress.id);
                ShippingAddressManager.getInstance().releaseActivity(ShoppingCartActivity.this);

                cartFragment.updateShippingAddress();
                refreshOrder();
            }

            @Override
            public ShippingAddressAction getAddressAction() {
                // A custom back action is given only in the US with an active upsell; in every
                // other case null is returned.
                if (MyDealsFacade.getInstance().hasActiveUpsell() && LocaleUtils.isUS()) {
                    return new ShippingAddressAction() {
                        @Override
                        public void onDone() {
                        }

                        @Override
                        public void onBack() {
                            // Back goes to My Deals for a deals flow and to home otherwise; onDone
                            // does nothing.
                            if (UpsellSource.isDeals(UpsellSession.getInstance().getFlowType())) {
                                //return to mydeals
                                MyDealsUpsellManager.getInstance().openMyDealsFromDrawer(ShoppingCartActivity.this, null);
                            } else {
                                OrderNavigator.getInstance().goToHome(ShoppingCartActivity.this);
                            }
                        }
                    };
                }
                return null;
            }

            @Override
            public void onAddressAdded(ShippingAddress shippingAddress) {
                Cart.getInstance().setShippingAddress(shippingAddress);

                AccountManager.getAddressBook().setSelectedAddressId(shippingAddress.id);
                ShippingAddressManager.getInstance().releaseActivity(ShoppingCartActivity.this);

                cartFragment.updateShippingAddress();
                refreshOrder();
            }
        };
    }

    /**
     * Returns the inherited checkoutMode.
     */
    public CheckoutFactory.CheckoutType getCheckoutMode() {
        return checkoutMode;
    }

    public String getOriginalOrderId() {
        return originalOrderId;
    }

    public ProductType getOrderType() {
        return orderType;
    }

    /**
     * Places an order whose total is zero without the payment screen: it is sent like a card
     * payment whose card is already on file, so no card data goes with it.
     */
    public void completeFreeOrder() {
        // Set before the call so the screen is off while the order is sent; onPaymentSuccess or
        // onPaymentFailed clears it.
        setSubmitting(true);
        // Uses the factory for the current checkoutMode, with the upsell flag read from
        // UpsellManager when the call is made.
        CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "cc", "", "", "", false, true,
                originalOrderId, UpsellManager.getInstance().isInUpsellMode(), false, orderType, false);
    }

    public boolean isSubmitting() {
        return submitting;
    }

    /**
     * Each call, even one that keeps the same value, runs deactivateScreen or activateScreen
     * again.
     */
    public void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        if (submitting) {
            deactivateScreen();
        } else {
            activateScreen();
        }
    }

    /**
     * The callbacks from here to the end of the class have empty bodies, so the events they report
     * change nothing on this screen.
     */
    @Override
    public void onObservableUpdate(Observable observable, Object data) {

    }

    /**
     * Empty here; result handling for this screen runs in onPaymentResponseWithType above.
     */
    @Override
    public void onPaymentResponse(JSONObject response, CheckoutFactory.PaymentMethod paymentMode) {
    }

    @Override
    public void onRedirectResponse(JSONObject response) {
    }

    @Override
    public void showNotificationDialog() {

    }

    @Override
    public void onStepBack() {

    }

    @Override
    public void onStepNext() {

    }

    @Override
    public void onCheckoutComplete() {
        // Do nothing.
    }

    @Override
    public void onOrderSkipped() {

    }
}
