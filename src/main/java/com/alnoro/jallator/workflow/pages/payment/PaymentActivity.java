/*
 * Runs checkout payment for the current cart and offers a card form, PayPal, Google Pay, Samsung
 * Pay, regional bank methods and the web-based SEPA and Sofort flows, with the choice of buttons
 * depending on locale and order type. Card, wallet and local payments first fetch a client token
 * from JallaTorApi and then go through startBraintree, which sets up a BraintreeFragment. Nonces
 * come back through nonceCreatedListener, which either starts 3D Secure verification or hands the
 * nonce to the CheckoutFactory for the current checkoutMode. Web flows get a redirect URL that
 * onRedirectResponse loads into the WebView, whose client catches payment-server URLs and forwards
 * them through handlePaymentUrl. Many async callbacks branch on paymentMethod, the 3DS flags and
 * the shared progressDialog, so paymentMethod has to be set before a token request starts.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.LocalPayment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.SamsungPay;
import com.braintreepayments.api.SamsungPayAvailability;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PayPalApprovalCallback;
import com.braintreepayments.api.interfaces.PayPalApprovalHandler;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.interfaces.SamsungPayCustomTransactionUpdateListener;
import com.braintreepayments.api.interfaces.ThreeDSecureLookupListener;
import com.braintreepayments.api.models.BraintreeRequestCodes;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.LocalPaymentRequest;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecureInfo;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecurePostalAddress;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.braintreepayments.cardform.utils.CardType;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.paypal.android.sdk.onetouch.core.BillingAgreementRequest;
import com.paypal.android.sdk.onetouch.core.CheckoutRequest;
import com.paypal.android.sdk.onetouch.core.PayPalOneTouchCore;
import com.paypal.android.sdk.onetouch.core.Request;
import com.paypal.android.sdk.onetouch.core.enums.RequestTarget;
import com.paypal.android.sdk.onetouch.core.sdk.PendingRequest;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.payment.SpinnerDatePicker;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shippingaddress.AddressFormatter;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.config.HolidayCardServer;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.ui.ActivityTracker;
import com.zalrolix.ui.BraintreeDeviceData;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Several members used here are not declared in this class and so come from BasePaymentActivity:
 * orderSummary, orderType, checkoutMode, paymentMethod, originalOrderId, progressDialog, testCard,
 * skipConfirm, pendingOrder, awaitingRedirect, upsellAsNewOrder and netReceiver, plus helpers such
 * as processPaymentResult, validateCart, dismissProgress and showPaymentError. The callback
 * overrides further down (onRedirectResponse, onPaymentResponseWithType, onStepNext and others)
 * are how the checkout factory reports back to this screen.
 */
public class PaymentActivity extends BasePaymentActivity {

    private static final String TAG = "PaymentActivity";
    /**
     * Both constants are matched against the entries of Price.getPaymentMethods() in onCreate.
     * Only for DE and AT do they decide whether the Sofort and SEPA buttons are shown and wired.
     */
    public static String SEPA_METHOD = "sepa";
    public static String SOFORT_METHOD = "sofort";

    private SpinnerDatePicker    expiryDatePicker;
    private SwitchCompat rememberSwitch;
    private AppCompatCheckBox rememberCheckBox;
    private RelativeLayout discountLayout;
    private EditText             cardNumberEdit;
    /**
     * Guard flag shared by the text watchers, onCardNumberChanged, onDateChanged and onResume.
     * While it is false, the next edit to the card number, CVV or date is treated as the user
     * leaving the remembered card: the fields are wiped and the flag becomes true. While it is
     * true, the card number watcher reformats what the user types.
     */
    private boolean              isFormatting = false;
    /**
     * cardNumber, expiryDate and cvv keep the last real values. Any text that contains the mask
     * character "•" is never copied into them, so a masked remembered card keeps its stored
     * values.
     */
    private String               cardNumber;
    private String               expiryDate;
    private String               cvv;
    private EditText             cvvEdit;
    /**
     * These views are looked up in onCreate from whichever detail layout was inflated for the
     * locale. A view that the chosen layout lacks stays null, which is why many uses check for
     * null first.
     */
    private ViewGroup            creditCardButton;
    private ViewGroup            payPalButton;
    private ViewGroup sofortButton;
    private ViewGroup            payPalAndroidButton;
    private Button sepaButton;
    private Button elvButton;
    private ImageButton regionalImageButton;
    private TextView             loadingMessage;
    private TextView             subtotalText;
    private TextView             shippingText;
    private TextView             grandTotalText;
    private TextView             discountText;
    /**
     * Read once when the activity is constructed, from the shared ProductController.
     */
    private final List<ProductController.SizeController> cartItems    = ProductController.sharedController().getSizeControllers();
    /**
     * Used only by formatCardNumber, which applies the "ccFormatAM" or "ccFormatEU" pattern to the
     * typed number.
     */
    AddressFormatter       creditCardFormatter = new AddressFormatter();


    /**
     * Taken from the card field in onCreate. The card watcher restores this color after
     * validateCardInputs has turned the text red for an invalid number.
     */
    private int defaultTextColor;
    private RelativeLayout googlePayButton;

    /**
     * Stays null until onCreateOptionsMenu runs, so the network handlers check it before enabling
     * or disabling it.
     */
    private MenuItem             submitMenuItem = null;
    private Handler              handler        = new Handler();
    /**
     * Set from the "parameters" object of each redirect answer in onRedirectResponse and cleared
     * in startSepa. handlePaymentUrl merges it into the outgoing URL only when paymentMethod is
     * SEPA.
     */
    private JSONObject           webPayParameters   = null;          //WebPay Parameters are all request parameters
    /**
     * Updated by every Google Pay readiness answer in startBraintree. showPayButtons reads it to
     * decide which wallet and PayPal buttons are visible.
     */
    private boolean              googlePayReady = false;
    private RelativeLayout samsungPayButton;

    /**
     * Comes from the "from_b" intent extra. When it is true the web view opens at once with
     * PayPal, back presses skip the redirect cleanup, and onPaymentCleanup stops right after the
     * base class step.
     */
    private boolean              fromWebPay         = false;
    /**
     * is3DSVerified and isGooglePay3DSVerified become true when a 3D Secure lookup completes.
     * is3DSRecharge is true when a stored card is being charged. isCardNonceNeedingVerification
     * reads all three, so the nonce that comes back after verification is submitted and not sent
     * through verification again. All three are saved and restored across recreation.
     */
    private boolean              is3DSVerified      = false;
    private boolean is3DSRecharge = false;
    private boolean isGooglePay3DSVerified      = false;    //判断googlePay 是否经过3DS验证
    /**
     * The last client token passed to startBraintree. It is saved in onSaveInstanceState, and
     * onCreate derives the BraintreeFragment tag from it to find the recreated fragment.
     */
    private String               paymentToken       = null;
    /**
     * Read from intent extras. startPayPal uses these amounts in place of orderSummary.total for
     * holiday card and stamp orders.
     */
    private double holidayCardPrice = 0;
    private double stampPrice = 0;
    private BraintreeFragment braintreeFragment;
    /**
     * Stays null until SamsungPay.isReadyToPay answers, which only happens in the US. While it is
     * null, showPayButtons treats Samsung Pay as unavailable.
     */
    private SamsungPayAvailability samsungPayAvailability;
    private TextView termsTextView;
    private FrameLayout termsContainer;
    private View idealButton;
    private View bancontactButton;
    private View p24Button;
    /**
     * Set when LocalPayment.startPayment answers in startLocalPayment. onPaymentResponse later
     * approves it once the server has pre-checked the order.
     */
    private LocalPaymentRequest pendingLocalRequest;

    /**
     * Receives every nonce the Braintree fragment produces. A nonce that still needs 3D Secure is
     * sent for verification, and the verified nonce returns here. By then the verified flag is
     * set, so the second pass takes the submit branch. For a new card the path is: tokenize, vault
     * on the server for a "3ds_nonce", run verifyCardNonce, then submit.
     */
    private final PaymentMethodNonceCreatedListener nonceCreatedListener = new PaymentMethodNonceCreatedListener() {
        @Override
        public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
            if (paymentMethod == CheckoutFactory.PaymentMethod.GOOGLE_PAY) {
                // Send nonce to server
                if (isCardNonceNeedingVerification(paymentMethodNonce)) {
                    verifyGooglePayNonce(paymentMethodNonce.getNonce());
                } else {
                    // A recharge agreement id is passed only when a stored card was charged
                    // through 3D Secure. In every other case the factory gets an empty string.
                    String upsellCreditCardAgreementId = is3DSRecharge ? AccountManager.getRechargeAgreementId() : "";
                    CheckoutFactory.getCheckoutFactory(checkoutMode).submitNoncePayment(PaymentActivity.this, "", "", "", upsellCreditCardAgreementId,
                            false, originalOrderId, paymentMethodNonce, false, orderType, paymentMethod, isLegacyFlow(), false);
                }
            } else {
                // Send nonce to server
                if (isCardNonceNeedingVerification(paymentMethodNonce)) {
                    // A new card nonce is vaulted on the server first. The answer carries a
                    // separate nonce to verify, so the tokenized nonce itself is never verified.
                    if(paymentMethodNonce != null && !TextUtils.isEmpty(paymentMethodNonce.getNonce())) {
                        JallaTorApi.getsInstance().vaultCreditCard(paymentMethodNonce.getNonce(), new JallaTorApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // An empty "3ds_nonce" in the answer is handled like a failed
                                // request: handlePaymentFailure dismisses the progress dialog,
                                // re-enables the card button and shows the server message or the
                                // network error dialog.
                                String nonce = response.optString("3ds_nonce");
                                if (!TextUtils.isEmpty(nonce)) {
                                    verifyCardNonce(nonce);
                                } else {
                                    handlePaymentFailure(response);
                                }
                            }

                            @Override
                            public void onError(JSONObject error) {
                                handlePaymentFailure(error);
                            }
                        });
                    }
                } else {
                    // Only card nonces reach this step. It clears the stored 3DS in-progress flag
                    // that verifyCardNonce set once the lookup completed. The 3DS version is
                    // logged when the nonce carries 3DS info.
                    if (paymentMethodNonce instanceof CardNonce) {
                        CardNonce cardNonce = (CardNonce) paymentMethodNonce;
                        ThreeDSecureInfo threeDSecureInfo = cardNonce.getThreeDSecureInfo();
                        if (threeDSecureInfo != null) {
                            Logger.d("3ds", "3ds version = " + threeDSecureInfo.getThreeDSecureVersion());
                        }
                        set3dsInProgress(false);
                    }
                    String upsellCreditCardAgreementId = is3DSRecharge ? AccountManager.getRechargeAgreementId() : "";
                    CheckoutFactory.getCheckoutFactory(checkoutMode).submitNoncePayment(PaymentActivity.this, "", "", "", upsellCreditCardAgreementId,
                            false, originalOrderId, paymentMethodNonce, false, orderType, paymentMethod, isLegacyFlow(), false);
                }
            }
        }
    };

    /**
     * Braintree errors from tokenizing, wallets, 3DS or local payments all arrive here and go to
     * handleError.
     */
    private final BraintreeErrorListener errorListener = (Exception error) -> handleError(error);

    /**
     * Resets the screen after any Braintree error. The error is tracked only when it is not null.
     * onStepNext hides the web view, clears pending skip state and re-enables the card button,
     * refreshPaymentButtons matches the buttons to the network state, the dialog shows the
     * message, and the 3DS in-progress flag is cleared. A null error still resets the UI but shows
     * no dialog.
     */
    private void handleError(Exception error) {

        if (error != null) {
            JallaTorApi.getsInstance().track3dsError(error.getMessage());
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        onStepNext();
        refreshPaymentButtons();
        showErrorDialog(error);
        set3dsInProgress(false);
    }

    /**
     * Every Braintree cancel goes to on3dsCancelled. The request code is not inspected, so a
     * cancelled PayPal or wallet flow takes the same path as a cancelled 3DS challenge.
     */
    private final BraintreeCancelListener cancelListener = (int requestCode) -> on3dsCancelled(requestCode);

    /**
     * Tracks the cancel, dismisses the shared dialog and re-enables only the card button. The
     * other pay buttons keep whatever enabled state they had.
     */
    private void on3dsCancelled(int requestCode) {
        JallaTorApi.getsInstance().track3dsDebugInfo("3DS verifying cancelled.");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        creditCardButton.setEnabled(true);
        set3dsInProgress(false);
    }

    /**
     * set current 3ds status: in progress or finished. Only stored outside the US.
     *
     * @param isInProgress
     */
    private void set3dsInProgress(boolean isInProgress) {
        // In the US the flag is never written, so "is_in_3ds_progress" keeps whatever value it had
        // before.
        if (!LocaleUtils.isUS()) {
            PreferenceStore.instance().putBoolean("is_in_3ds_progress", isInProgress);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: intent extras are read first, then saved state overrides them, and
        // only after that is the layout set and the views looked up.
        super.onCreate(savedInstanceState);

        // The whole setup runs inside one try. An exception is reported to analytics and setup
        // stops at that point, while the activity stays open.
        try {
            Bundle bundle = getIntent().getExtras();
            if (null != bundle) {
                // The bundle needs the app's class loader so the Serializable extras
                // (OrderSummary, ProductType, CheckoutType) can be deserialized.
                bundle.setClassLoader(getClass().getClassLoader());
                Serializable extra = bundle.getSerializable("OrderSummary");
                if (null != extra) {
                    orderSummary = (OrderSummary) extra;
                }
                Serializable product = bundle.getSerializable("INTENT_PARAM_PRODUCT");
                if (null != product) {
                    orderType = (ProductType) product;
                }
                Logger.d("test mydeal", " product = " +orderType);
                originalOrderId = bundle.getString("INTENT_PARAM_ORDER_ID");


                Serializable checkoutWay = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                if (checkoutWay != null) {
                    checkoutMode = (CheckoutFactory.CheckoutType) checkoutWay;
                }

                holidayCardPrice = bundle.getDouble("INTENT_PARAM_HOLIDAY_CARD_PRICE",0);
                stampPrice = bundle.getDouble("INTENT_PARAM_HOLIDAY_CARD_PRICE",0);

                upsellAsNewOrder = bundle.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
            }

            // Holiday card and stamp orders are checked by their own cart validators, and every
            // other order type uses validateCart. If no product extra arrived, orderType keeps the
            // value set by the base class.
            if (orderType == ProductType.HOLIDAY_CARD) {
                validateHolidayCart();
            } else if (orderType == ProductType.STAMP){
                validateInkStampCart();
            } else {
                validateCart();
            }

            // Logged-in users seed the upsell session's shipping address. The address book default
            // wins over the cart's address, and nothing is set when both are null.
            if (AccountManager.hasLogin()) {
                ShippingAddress shippingAddress;
                if (AccountManager.getAddressBook().getDefaultAddress() != null) {
                    shippingAddress = AccountManager.getAddressBook().getDefaultAddress();
                } else {
                    shippingAddress = Cart.getInstance().getShippingAddress();
                }
                if (shippingAddress != null) {
                    UpsellSession.getInstance().setShippingAddress(shippingAddress);
                }
            }

            McMenuTracking.trackMcMenuPaymentView(this.orderType);
            McMenuTracking.ampTrackMcMenuPaymentDisplayed();
            ActivityTracker.getInstance().trackPaymentScreen();

            // Saved values overwrite what the intent supplied, except originalOrderId, which is
            // restored only when the intent gave none.
            if (savedInstanceState != null) {
                is3DSRecharge = savedInstanceState.getBoolean("is3DSRecharge");
                is3DSVerified = savedInstanceState.getBoolean("is3DSVerified");
                isGooglePay3DSVerified = savedInstanceState.getBoolean("isGooglePay3DSVerified");
                if (TextUtils.isEmpty(originalOrderId)) {
                    originalOrderId = savedInstanceState.getString("originalId");
                }

                if (savedInstanceState.containsKey("checkout")) {
                    checkoutMode = (CheckoutFactory.CheckoutType) savedInstanceState.getSerializable("checkout");
                }

                if (savedInstanceState.containsKey("product")) {
                    orderType = (ProductType) savedInstanceState.getSerializable("product");
                }

                if (savedInstanceState.containsKey("payment_method")) {
                    paymentMethod = (CheckoutFactory.PaymentMethod) savedInstanceState.getSerializable("payment_method");
                }

                if (savedInstanceState.containsKey("payment_token")) {
                    paymentToken = savedInstanceState.getString("payment_token");
                    // The Braintree fragment is recreated together with the activity, so its listeners are added again.
                    if (!TextUtils.isEmpty(paymentToken)) {
                        // nameUUIDFromBytes is deterministic, so the same token always gives the
                        // same "BraintreeFragment." tag. This lets the fragment rebuilt by the
                        // fragment manager be found again and given this activity's listeners.
                        UUID fragmentUUID = UUID.nameUUIDFromBytes(paymentToken.getBytes());
                        Fragment braintreeFragment = getSupportFragmentManager().findFragmentByTag("BraintreeFragment." + fragmentUUID);
                        if (braintreeFragment instanceof BraintreeFragment) {
                            BraintreeFragment fragment = (BraintreeFragment) braintreeFragment;
                            this.braintreeFragment = fragment;
                            fragment.addListener(nonceCreatedListener);
                            fragment.addListener(errorListener);
                            fragment.addListener(cancelListener);
                        }
                    }
                }
            }

            // The content view is set only after state restore and cart validation. Every
            // findViewById below depends on it.
            setContentView(R.layout.activity_payment);

            NavigationUtils.CommonSetActionbarIcon(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_payment);

            CheckoutFactory.setFilterSquarePhotos(true);
            LinearLayout layout = (LinearLayout) findViewById(R.id.payment_detail_layout_parent);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Outside the US, DE and AT inflate de_payment_detail and every other locale inflates
            // eu_payment_detail. The US branch below inflates the common layout, which is the only
            // one that wires Samsung Pay.
            if (!LocaleUtils.isUS()) {
                View parentLayout = (View) layout.getParent();
                parentLayout.setBackgroundResource(R.color.clrWhite);
                LinearLayout detailLayout;
                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    detailLayout = (LinearLayout) inflater.inflate(R.layout.de_payment_detail, null);
                } else {
                    detailLayout = (LinearLayout) inflater.inflate(R.layout.eu_payment_detail, null);
                }
                layout.addView(detailLayout);
                payPalButton = ((ViewGroup) findViewById(R.id.btnPayPayPal));
                elvButton = layout.findViewById(R.id.imagebtn_elv_payment);
                sofortButton = findViewById(R.id.btnSofort);
                sepaButton = findViewById(R.id.imagebtn_sepa_payment);

                // In non-DE/AT European locales, ELV, SEPA and Sofort are hidden. The PayPal
                // container is shown except in PL, and each bank method is shown only in its own
                // country: iDEAL in NL, Bancontact in BE, P24 in PL.
                if (!LocaleUtils.isDE() && !LocaleUtils.isAT()) {
                    View payContainer;
                    payContainer = detailLayout.findViewById(R.id.btnPayPayPaltv);

                    if (!LocaleUtils.isPL()) {
                        payContainer.setVisibility(View.VISIBLE);
                    }

                    if (elvButton != null) {
                        elvButton.setVisibility(View.GONE);
                    }
                    if (sepaButton != null) {
                        sepaButton.setVisibility(View.GONE);
                    }
                    if (sofortButton != null) {
                        sofortButton.setVisibility(View.GONE);
                    }

                    idealButton = findViewById(R.id.btnIdeals);
                    // idealButton is made visible only in NL. Elsewhere its visibility stays as
                    // the layout defines it.
                    if (LocaleUtils.isNL()) {
                        idealButton.setVisibility(View.VISIBLE);
                        if (idealButton != null) {
                            idealButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The button is re-enabled right after the call because
                                    // startAlternativePayment only starts an async token request.
                                    // The non-cancelable progress dialog it shows is what blocks
                                    // further taps.
                                    v.setEnabled(false);
                                    startAlternativePayment(CheckoutFactory.PaymentMethod.IDEAL);
                                    v.setEnabled(true);
                                }
                            });
                        }
                    }

                    bancontactButton = findViewById(R.id.btnBancontact);
                    if (LocaleUtils.isBE()) {
                        if (bancontactButton != null) {
                            bancontactButton.setVisibility(View.VISIBLE);
                            bancontactButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setEnabled(false);
                                    startAlternativePayment(CheckoutFactory.PaymentMethod.BANCONTACT);
                                    v.setEnabled(true);
                                }
                            });
                        }
                    }

                    p24Button = findViewById(R.id.btnP24);
                    if (LocaleUtils.isPL()) {
                        if (p24Button != null) {
                            p24Button.setVisibility(View.VISIBLE);
                            p24Button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setEnabled(false);
                                    startAlternativePayment(CheckoutFactory.PaymentMethod.P24);
                                    v.setEnabled(true);
                                }
                            });
                            if (findViewById(R.id.txt_p24_paywith) != null) {
                                TextView p24With = findViewById(R.id.txt_p24_paywith);
                                p24With.setTextSize(15);
                            }
                        }
                    }

                } else {

                    // The DE/AT layout also has a price breakdown (subtotal, shipping, discount,
                    // total), which refreshPriceDisplay fills on each resume.
                    LinearLayout price_add_layout = (LinearLayout) findViewById(R.id.payment_per_mock);
                    View divider = findViewById(R.id.divider_up_title);
                    if (price_add_layout != null) {
                        price_add_layout.setVisibility(View.VISIBLE);
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        subtotalText = (TextView) findViewById(R.id.payment_subtotal);
                        shippingText = (TextView) findViewById(R.id.payment_shipping_price);
                        grandTotalText = (TextView) findViewById(R.id.payment_grand_total);
                        discountText = (TextView) findViewById(R.id.payment_discount);
                        discountLayout = (RelativeLayout) findViewById(R.id.payment_discount_relative);
                    }

                    elvButton.setVisibility(View.GONE);
                    detailLayout.findViewById(R.id.btnPayPayPaltv).setVisibility(View.GONE);

                    // Which of Sofort and SEPA are offered depends on the server-configured method
                    // list, checked against the constants above.
                    ArrayList<String> payMethods = Price.getPaymentMethods();
                    if (payMethods.contains(SOFORT_METHOD)) {
                        sofortButton.setVisibility(View.VISIBLE);
                        sofortButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sofort starts one second after the tap. Klarna channel "bc" uses
                                // the web redirect flow in startSofort, and any other channel
                                // value goes through the Braintree local payment as
                                // SOFORT_BRAIN_TREE.
                                v.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TrackerHelper.sendEvent(PaymentActivity.this,PaymentActivity.class.getName(), "Sofort", "enter", 1l);
                                        switch (Price.getKlarnaChannel()) {
                                            case "bc":
                                                startSofort();
                                                break;
                                            default:
                                                startAlternativePayment(CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE);
                                                break;
                                        }
                                    }
                                }, 1000);
                            }
                        });
                    } else {
                        if (sofortButton != null) {
                            sofortButton.setVisibility(View.GONE);
                        }
                    }

                    if (payMethods.contains(SEPA_METHOD)) {
                        sepaButton.setVisibility(View.VISIBLE);
                        sepaButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Logger.d(TAG, "onClick: ");
                                TrackerHelper.sendEvent(PaymentActivity.this,PaymentActivity.class.getName(), "Sepa", "enter", 1l);
                                startSepa();
                            }
                        });
                    } else {
                        if (sepaButton != null) {
                            sepaButton.setVisibility(View.GONE);
                        }
                    }
                }

            } else {
                // The US layout adds the Samsung Pay button. Its visibility is decided later by
                // showPayButtons once availability is known.
                LinearLayout detailLayout = (LinearLayout) inflater.inflate(R.layout.common_payment_detail_items, null);
                layout.addView(detailLayout);
                payPalButton = ((ViewGroup) findViewById(R.id.btnPayPayPal));

                samsungPayButton = findViewById(R.id.btnSamsungPay);
                if (samsungPayButton != null) {
                    samsungPayButton.setContentDescription(AccessibilityKt.addButtonForContentDescription(R.string.sumsung_pay));
                    samsungPayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // paymentMethod is set before the token request because the readiness
                            // callbacks in startBraintree dismiss this dialog and start payment
                            // only when their method matches.
                            paymentMethod = CheckoutFactory.PaymentMethod.SAMSUNG_PAY;
                            ActivityTracker.getInstance().trackPaymentMethod(paymentMethod.name());

                            //先拉取token
                            ProgressDialog progress = new ProgressDialog(PaymentActivity.this);
                            progress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                            progress.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            progress.setCancelable(false);
                            progress.show();
                            JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject success) {

                                    String token = success.optString("token");
                                    // A missing token or a false result flag only closes the
                                    // dialog, with no message shown.
                                    if (TextUtils.isEmpty(token) || !success.optBoolean(NetworkRequests.RESULT_KEY)) {
                                        progress.dismiss();
                                        return;
                                    }
                                    startBraintree(token, true, progress, CheckoutFactory.PaymentMethod.SAMSUNG_PAY);
                                }

                                @Override
                                public void onError(JSONObject failed) {
                                    progress.dismiss();
                                    if (null != failed) {
                                        showPaymentError(failed);
                                    }
                                }
                            });
                        }
                    });
                }
            }

            // For US and UK holiday card and stamp orders, the logo image is switched to the
            // variant without Google Pay. startBraintree also skips the Google Pay readiness check
            // for these order types.
            if ((LocaleUtils.isUS() || LocaleUtils.isUK()) && (orderType == ProductType.HOLIDAY_CARD || orderType == ProductType.STAMP)) {

                ImageView visaOrMaster = findViewById(R.id.shopping_cart_title_visa);
                if (visaOrMaster != null) {
                    visaOrMaster.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.shopping_cart_title_visa));
                    visaOrMaster.setImageResource(R.drawable.payment_logo_no_google_pay);
                }

            } else {

                ImageView visaOrMaster = findViewById(R.id.shopping_cart_title_visa);
                if (visaOrMaster != null) {
                    visaOrMaster.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.shopping_cart_title_visa));
                }
            }

            ImageView satisfactionGuarantee = (ImageView) findViewById(R.id.satisfaction_guarantee);
            if (satisfactionGuarantee != null) {
                satisfactionGuarantee.setVisibility(View.GONE);
            }

            loadingMessage = (TextView) findViewById(R.id.loading_message);

            // Setting the change listener routes each picker change to onDateChanged, which can
            // wipe a masked remembered card.
            expiryDatePicker = (SpinnerDatePicker) findViewById(R.id.payment_btnShowDatePicker);
            expiryDatePicker.changeListener = this;

            creditCardButton = (ViewGroup) findViewById(R.id.btnCreditCardPay);
            if (creditCardButton != null) {
                creditCardButton.setContentDescription(AccessibilityKt.addButtonForContentDescription(R.string.strPay));
                creditCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AmplitudeTracker.checkOutScreenConfirmOrderButtonTapped("Submit Order");
                        TrackerHelper.sendEvent(PaymentActivity.this,PaymentActivity.class.getName(), "CredictCardPay", "enter", 1l);
                        submitCreditCard();
                    }
                });
            }

            if (payPalButton != null) {
                payPalButton.setContentDescription(AccessibilityKt.addButtonForContentDescription(R.string.PaywithPaypal));
                payPalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AmplitudeTracker.checkOutScreenAlternatePaymentButtonTapped("PayPal");
                        TrackerHelper.sendEvent(PaymentActivity.this,PaymentActivity.class.getName(), "PayPal", "enter", 1l);
                        startPayPal(v);
                    }
                });
            }
            googlePayButton = (RelativeLayout) findViewById(R.id.btnGooglePay);
            // Fetches a token at startup only to learn Google Pay readiness, and in the US Samsung
            // Pay availability, so the buttons can be shown. No payment is requested on this path.
            initBraintree();

            // Credit card information text fields
            cardNumberEdit = (EditText) findViewById(R.id.edtCreditCartNumber);

            // The terms and privacy line with its clickable link is built only for DE and AT,
            // where the layout provides it.
            if (LocaleUtils.isDE() || LocaleUtils.isAT()) {

                termsContainer = findViewById(R.id.containerTermsAndPrivacy);
                termsTextView = findViewById(R.id.tvTermsAndPrivacy);
                if (termsTextView != null) {
                    termsTextView.setText(buildTermsText());
                    termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            cvvEdit = (EditText) findViewById(R.id.payment_cvv_edt);

            ImageButton cvvHelpButton = (ImageButton) findViewById(R.id.btnCVVHelp);
            if (cvvHelpButton != null) {
                cvvHelpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);

                        dialog.setTitle(getResources().getString(R.string.CCV_HELP_TITLE));
                        dialog.setPositiveButton(R.string.TXT_OK, null);
                        dialog.setMessage(getResources().getString(R.string.TXT_CCV_HELP_MSG));
                        dialog.create().show();
                    }
                });
            }

            RelativeLayout cvvLayout = (RelativeLayout) findViewById(R.id.payment_cvv_linearlayout);
            // The CVV row is hidden in the US, and tokenizeCard leaves the CVV out there as well.
            // Elsewhere the three inputs get the card field's size minus 1sp, and ES takes off one
            // more sp. Sizes are set in pixels, since getTextSize returns pixels.
            if (!LocaleUtils.isUS()) {
                cvvLayout.setVisibility(View.VISIBLE);

                // Keep same font size as other text fields in form
                float fontSize = cardNumberEdit.getTextSize() - JsonUtils.sp2px(1);
                if (LocaleUtils.isES()) {
                    fontSize = fontSize - JsonUtils.sp2px(1);
                }
                expiryDatePicker.setTextSize(fontSize);
                cardNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                cvvEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            } else {
                cvvLayout.setVisibility(View.GONE);
            }

            if (cardNumberEdit != null) {
                cardNumberEdit.setSelected(false);
                defaultTextColor = cardNumberEdit.getCurrentTextColor();
            }

            rememberSwitch = (SwitchCompat) findViewById(R.id.payment_btnRemberPaymentmethod);

            rememberCheckBox = (AppCompatCheckBox) findViewById(R.id.payment_btnRemberPaymentmethod_b);

            // JavaScript must be on because onPageFinished injects a script that calls
            // window.handler.show with the page body to read the payment response.
            WebView web = (WebView) findViewById(R.id.web);
            WebSettings webSettings = web.getSettings();
            webSettings.setJavaScriptEnabled(true);

            web.setWebViewClient(new WebViewClient() {

                // Per-client state for redirect pages. For PayPal, Sofort and SEPA,
                // shouldOverrideUrlLoading handles a payment URL itself and sets overrideHandled.
                // A payment page that loads without passing through the override sets
                // awaitingResponse, and onPageFinished then reads its body. onPageFinished clears
                // overrideHandled after every page.
                private boolean overrideHandled   = false;
                private boolean awaitingResponse = false;

                // Shows the shared dialog, with the cancelling title when the URL contains
                // "paypal_cancel.php". It then lets UrlConfig rebuild the URL (merging
                // webPayParameters only for SEPA) and passes it to the checkout factory. For SEPA
                // both URL forms are tracked. Failures are only reported.
                public void handlePaymentUrl(String url) {
                    try {
                        boolean isPayPalCancelled = url.contains("paypal_cancel.php");
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(PaymentActivity.this);
                        }
                        progressDialog.setTitle(isPayPalCancelled ? R.string.TXT_PAYPAL_CANCELLING : R.string.TXT_PAYPAL_SUBMITTING);
                        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        String newUrl = UrlConfig.urlByWebPayInsertingStaff(url, paymentMethod == CheckoutFactory.PaymentMethod.SEPA ? webPayParameters : null);
                        if (paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_without_fp_param", url, 1L);
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_with_fp_param", newUrl, 1L);
                        }
                        CheckoutFactory.getCheckoutFactory(checkoutMode).sendPaymentRequest(PaymentActivity.this, newUrl);
                    } catch (Exception e) {
                        ErrorReporter.error(e.toString());
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageStarted_" + (paymentMethod != null ? paymentMethod.name() : "null"), url, 1L);
                        // Pages outside the payment servers, as defined by isPaymentUrl, load
                        // normally and are not tracked as responses.
                        if (!isPaymentUrl(url)) {
                            // Not payment url
                            return;
                        }
                        if (paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
                            awaitingResponse = true;
                        } else if (paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL ||
                                paymentMethod == CheckoutFactory.PaymentMethod.SOFORT ||
                                paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                            if (!overrideHandled) {
                                // Not handle yet
                                awaitingResponse = true;
                            } else {
                                // Handled,waiting response
                                overrideHandled = false;
                                awaitingResponse = false;
                            }
                        } else {
                            // Other payment use http get method,so just handle it here
                            if (!overrideHandled) {
                                //klarna's return url is unexpect.
                                if (paymentMethod == CheckoutFactory.PaymentMethod.KLARNA) {
                                    url = url.replaceFirst("klarna", "payment");
                                }
                                handlePaymentUrl(url);
                            } else {
                                overrideHandled = false;
                            }
                        }

                        // The loading message is shown for every payment URL except during Sofort
                        // and SEPA.
                        if (paymentMethod != CheckoutFactory.PaymentMethod.SOFORT && paymentMethod != CheckoutFactory.PaymentMethod.SEPA) {
                            loadingMessage.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.sendExceptionToGA(e);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageFinished_" + (paymentMethod != null ? paymentMethod.name() : "null"), url, 1L);
                        // Leaving the payment servers ends any submit in progress. The dialog is
                        // also nulled, so the next flow creates a fresh one.
                        if (!isPaymentUrl(url)) {
                            // Not payment url
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else if (paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
                            // The body is read only while a response is awaited. Pages that
                            // handlePaymentUrl already forwarded are not read a second time.
                            if (awaitingResponse) {
                                Logger.i("cart", "Read Response");
                                view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
                            }
                        } else if (paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL
                                || paymentMethod == CheckoutFactory.PaymentMethod.SOFORT
                                || paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                            if (awaitingResponse) {
                                Logger.i("cart", "Read Response");
                                view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                        e.printStackTrace();
                    }
                    // This reset runs after every page, even when the block above threw, so a
                    // stale override flag cannot carry over to the next navigation.
                    overrideHandled = false;
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Only a 3D Secure page load error triggers the 3DS reset. Errors in other
                    // flows fall straight through to the default handling.
                    if (paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
                        resetThreeDSState();
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.i("Cart", url);
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "shouldOverrideUrlLoading_" + (paymentMethod != null ? paymentMethod.name() : "null"), url, 1L);
                    if (!isPaymentUrl(url)) {
                        // Not payment url
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    if (paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
                        awaitingResponse = true;
                        Logger.i("cart", "shouldOverrideUrlLoading 3D");
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        overrideHandled = true;
                        awaitingResponse = false;
                        //klarna's return url is unexpect.
                        if (paymentMethod == CheckoutFactory.PaymentMethod.KLARNA) {
                            url = url.replaceFirst("klarna", "payment");
                        }
                        handlePaymentUrl(url);
                        // Load url manually,so return true
                        return true;
                    }
                }
            });

            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                    dialog.setTitle(url);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });

                    dialog.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    dialog.create().show();
                    return true;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
                    // Unload prompts are confirmed automatically, so a payment page can never
                    // block navigation with a "leave page" question.
                    if (result != null) {
                        result.confirm();
                    }
                    return true;
                }
            });

            web.requestFocusFromTouch();
            web.requestFocus(View.FOCUS_DOWN);
            // Pulling focus to the WebView on down and up events lets its form fields get the
            // keyboard. Returning false leaves the touch to the WebView's own handling.
            web.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            NavigationTracker.getInstance().trackTarget(NavigationTracker.NavigationTarget.INDEX_PAYMENT);

            // The shared remember flag is seeded from the account before setupCardFields reads it
            // to fill or clear the form.
            Cart.rememberSwitchValue = AccountManager.getRememberSwitchValue();

            setupCardFields(savedInstanceState);
            // When opened from a web payment, the web view is shown at once and PayPal starts with
            // no button to re-enable.
            fromWebPay = getIntent().getBooleanExtra("from_b", false);
            if (fromWebPay) {
                findViewById(R.id.web).setVisibility(View.VISIBLE);
                loadingMessage.setVisibility(View.INVISIBLE);
                startPayPal(null);
            }


            // Outside the US, progress of an earlier 3DS attempt is reported at startup.
            if (!LocaleUtils.isUS()) {
                JallaTorApi.getsInstance().track3dsProgress();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.sendExceptionToGA(ex);
        }

    }

    /**
     * On success with a token, it calls startBraintree with requestPayment false and the Google
     * Pay method, so the readiness answers only update the buttons. A failure is tracked and shows
     * no message.
     */
    private void initBraintree() {

        JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject success) {
                Logger.d(TAG, "initBraintree: got token on payment screen ");
                boolean result = JsonUtils.optBoolean(success, NetworkRequests.RESULT_KEY, false);
                String token = success != null ? success.optString("token") : "";
                if (result && !TextUtils.isEmpty(token)) {
                    startBraintree(token, false, null, CheckoutFactory.PaymentMethod.GOOGLE_PAY);

                }
            }

            @Override
            public void onError(JSONObject failed) {
                if (failed != null) {
                    JallaTorApi.getsInstance().track3dsError(failed.toString());
                }
            }

        });
    }

    /**
     * The method argument says which flow owns the progress dialog: only readiness callbacks for
     * that method dismiss it. requestPayment says whether to go on to pay or only refresh the
     * buttons. The steps run in order: attach the listeners, check Google Pay (except for holiday
     * card and stamp orders), check Samsung Pay (US only), then start a local payment when the
     * locale and method match.
     */
    private void startBraintree(String token, boolean requestPayment, ProgressDialog progress, CheckoutFactory.PaymentMethod method) {
        try {

            paymentToken = token;
            braintreeFragment = BraintreeFragment.newInstance(this, token);
            if (braintreeFragment != null) {

                braintreeFragment.addListener(nonceCreatedListener);

                braintreeFragment.addListener(errorListener);
                braintreeFragment.addListener(cancelListener);


                if (orderType != ProductType.HOLIDAY_CARD && orderType != ProductType.STAMP) {

                    BraintreeResponseListener<Boolean> readyToPayListener = new BraintreeResponseListener<Boolean>() {

                        @Override

                        public void onResponse(Boolean isReadyToPay) {
                            // Readiness is stored on every answer. The dialog is dismissed and the
                            // follow-up taken only for the Google Pay flow. For example, a PayPal
                            // call updates googlePayReady but does not redraw the buttons here.
                            googlePayReady = isReadyToPay;

                            if (method == CheckoutFactory.PaymentMethod.GOOGLE_PAY) {

                                try {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (isReadyToPay) {
                                    if (requestPayment) {
                                        requestGooglePayment();
                                    } else {
                                        showPayButtons();
                                    }
                                } else {
                                    Logger.d(TAG, "onComplete: google pay error ");
                                }
                            }
                        }

                    };
                    GooglePayment.isReadyToPay(braintreeFragment, readyToPayListener);
                }


                try {

                    // Samsung Pay is only checked in the US. showPayButtons runs again once
                    // availability is known, because availability is one of its inputs.
                    if (LocaleUtils.isUS()) {
                        BraintreeResponseListener<SamsungPayAvailability> readListener = new BraintreeResponseListener<SamsungPayAvailability>() {
                            @Override
                            public void onResponse(SamsungPayAvailability availability) {

                                Logger.d("pay button", "Samsung pay onResponse " + availability);
                                try {
                                    if (method == CheckoutFactory.PaymentMethod.SAMSUNG_PAY) {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                samsungPayAvailability = availability;
                                showPayButtons();
                                if (samsungPayAvailability != null) {
                                    int status = samsungPayAvailability.getStatus();
                                    // These update and activate calls run only when the user
                                    // tapped Samsung Pay (method SAMSUNG_PAY with requestPayment).
                                    // Other status 1 reasons do nothing.
                                    if (status == 1) {
                                        // Samsung Pay has to be updated or activated first
                                        if (method == CheckoutFactory.PaymentMethod.SAMSUNG_PAY && requestPayment) {
                                            if (samsungPayAvailability.getReason() == -357) {
                                                SamsungPay.goToUpdatePage(braintreeFragment);
                                            } else if (samsungPayAvailability.getReason() == -356
                                                    || samsungPayAvailability.getReason() == -10000) {
                                                SamsungPay.activateSamsungPay(braintreeFragment);
                                            }
                                        }
                                    } else if (status == 2 && method == CheckoutFactory.PaymentMethod.SAMSUNG_PAY
                                            && availability.getStatus() == 2 && requestPayment) {
                                        //go to Samsung pay
                                        BraintreeResponseListener<PaymentManager> paymentManagerListener = new BraintreeResponseListener<PaymentManager>() {

                                            @Override
                                            public void onResponse(PaymentManager paymentManager) {
                                                Logger.d(TAG, "onResponse: payment manager" + paymentManager);
                                                BraintreeResponseListener<CustomSheetPaymentInfo.Builder> paymentInfoBuilderListener = new BraintreeResponseListener<CustomSheetPaymentInfo.Builder>() {

                                                    @Override

                                                    public void onResponse(CustomSheetPaymentInfo.Builder paymentInfoBuilder) {
                                                        CustomSheet sheet = new CustomSheet();

                                                        // The sheet carries one amount control under the id
                                                        // "amountID", holding the order total in the locale
                                                        // currency. The order number is the cart id, and no
                                                        // address is shown on the sheet.
                                                        AmountBoxControl amountBoxControl = new AmountBoxControl("amountID", LocaleUtils.getCurrencyCode());

                                                        amountBoxControl.setAmountTotal(orderSummary.total, "_price_only_");

                                                        amountBoxControl.setCurrencyCode(LocaleUtils.getCurrencyCode());

                                                        sheet.addControl(amountBoxControl);

                                                        CustomSheetPaymentInfo paymentInfo = paymentInfoBuilder
                                                                .setOrderNumber(Cart.getInstance().getCartId())
                                                                .setAddressInPaymentSheet(CustomSheetPaymentInfo.AddressInPaymentSheet.DO_NOT_SHOW)
                                                                .setMerchantCountryCode(LocaleUtils.getCountry())
                                                                .setCustomSheet(sheet)
                                                                .build();

                                                        SamsungPayCustomTransactionUpdateListener txListener = new SamsungPayCustomTransactionUpdateListener() {

                                                            @Override

                                                            public void onCardInfoUpdated(CardInfo cardInfo, CustomSheet customSheet) {
                                                                AmountBoxControl sheetControl = ((AmountBoxControl) customSheet.getSheetControl("amountID"));
                                                                // When the card changes, the sheet is passed back to
                                                                // the payment manager without edits. onSuccess is
                                                                // empty, so nothing in this listener acts on the
                                                                // sheet result.
                                                                paymentManager.updateSheet(customSheet);
                                                            }

                                                            @Override

                                                            public void onSuccess(CustomSheetPaymentInfo response, Bundle bundle) {
                                                            }
                                                        };

                                                        SamsungPay.requestPayment(braintreeFragment, paymentManager, paymentInfo, txListener);

                                                    }

                                                };

                                                SamsungPay.createPaymentInfo(braintreeFragment, paymentInfoBuilderListener);
                                            }

                                        };

                                        SamsungPay.createPaymentManager(braintreeFragment, paymentManagerListener);
                                    }
                                }
                            }
                        };

                        SamsungPay.isReadyToPay(braintreeFragment, readListener);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The local payment starts only when the method matches its country. For example,
                // BE with BANCONTACT gives true, while NL with BANCONTACT gives false and nothing
                // starts here.
                boolean processLocalPayment = (LocaleUtils.isNL() && method == CheckoutFactory.PaymentMethod.IDEAL)
                        || (LocaleUtils.isBE() && method == CheckoutFactory.PaymentMethod.BANCONTACT)
                        || (LocaleUtils.isPL() && method == CheckoutFactory.PaymentMethod.P24)
                        || ((LocaleUtils.isDE() || LocaleUtils.isAT()) && method == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE);

                if (processLocalPayment && requestPayment) {
                    startLocalPayment(method);
                }

            }
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            if (progress != null) {

                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Device data is collected from whatever the field holds after the try. After an exception
        // that can be a fragment from an earlier call, or null.
        BraintreeDeviceData.getDeviceDataCustom(braintreeFragment);

    }

    /**
     * Verification applies only when 3DS is enabled and the order is not a holiday card or stamp.
     * For Google Pay, only a card nonce that is not network tokenized and not yet verified
     * qualifies. For other methods, a CardNonce qualifies unless it is already verified or belongs
     * to a stored-card recharge. A PayPal nonce, for example, is never a CardNonce and returns
     * false.
     */
    private boolean isCardNonceNeedingVerification(PaymentMethodNonce paymentMethodNonce) {
        boolean isHolidayCard = orderType == ProductType.HOLIDAY_CARD;
        boolean isStampCard =  orderType == ProductType.STAMP;

        if (Price.is3DSEnabled() && !isHolidayCard && !isStampCard) {
            if (paymentMethod == CheckoutFactory.PaymentMethod.GOOGLE_PAY) {
                if (paymentMethodNonce instanceof GooglePaymentCardNonce) {
                    GooglePaymentCardNonce nonce = (GooglePaymentCardNonce) paymentMethodNonce;

                    if (!nonce.isNetworkTokenized() && !isGooglePay3DSVerified) {
                        return true;
                    }
                }
            } else if (paymentMethodNonce instanceof CardNonce && !is3DSVerified && !is3DSRecharge) {
                return true;
            }
        }
        return false;
    }

    /**
     * No dialog is shown while the activity is finishing or when the error has no message, so a
     * bare exception gives no feedback here.
     */
    private void showErrorDialog(Exception error) {

        if (isFinishing()) return;

        if (error != null) {

            if(!TextUtils.isEmpty(error.getMessage())) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.DLG_TITLE_CART_ERROR).setMessage(error.getMessage())
                        .setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which));
                alert.create().show();
                Logger.d(TAG, "onError: " + error.getMessage());
            }
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Decides wallet and PayPal button visibility. PL hides every wallet and the Android PayPal
     * button. DE and AT toggle only Google Pay. Elsewhere: Google and Samsung both ready shows
     * them with the classic PayPal button; one of them ready shows it with the Android PayPal
     * button and hides the classic one; neither ready shows only the classic PayPal button. It
     * runs again on each readiness answer.
     */
    private void showPayButtons() {

        payPalAndroidButton = findViewById(R.id.btnPayPayPalWithAndroid);
        if (payPalAndroidButton != null) {
            payPalAndroidButton.setContentDescription(AccessibilityKt.addButtonForContentDescription(R.string.TXT_PAYPAL));
        }

        if (LocaleUtils.isPL()) {

            // 波兰只支持 paypal
            if (googlePayButton != null) {
                googlePayButton.setVisibility(View.GONE);
            }

            if (samsungPayButton != null) {
                samsungPayButton.setVisibility(View.GONE);
            }

            if (payPalAndroidButton != null) {
                payPalAndroidButton.setVisibility(View.GONE);
            }

            return;
        }


        // Samsung Pay counts as shown for status 2, or for status 1 with one of the three reasons
        // that startBraintree can resolve through the update or activation pages. Holiday card and
        // stamp orders never show it.
        boolean showSamsungPay = false;
        if (samsungPayAvailability != null && orderType != ProductType.HOLIDAY_CARD && orderType != ProductType.STAMP) {
            int status = samsungPayAvailability.getStatus();
            if (status == 2) {
                showSamsungPay = true;
            } else if (status == 1) {
                // shown when Samsung Pay only has to be updated or activated
                showSamsungPay = samsungPayAvailability.getReason() == -357
                        || samsungPayAvailability.getReason() == -356
                        || samsungPayAvailability.getReason() == -10000;
            }
        }


        Logger.d("pay button","showPayButton: show google pay" + googlePayReady + "  show samsung pay " +showSamsungPay);

        if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
            googlePayButton.setVisibility(googlePayReady ? View.VISIBLE : View.GONE);
        } else {

            if (googlePayReady && showSamsungPay) {

                googlePayButton.setVisibility(View.VISIBLE);
                if (samsungPayButton != null) {
                    samsungPayButton.setVisibility(View.VISIBLE);
                }

                if (payPalAndroidButton != null) {
                    payPalAndroidButton.setVisibility(View.GONE);
                }

                payPalButton.setVisibility(View.VISIBLE);

            } else if (googlePayReady && !showSamsungPay) {

                googlePayButton.setVisibility(View.VISIBLE);
                if (samsungPayButton != null) {
                    samsungPayButton.setVisibility(View.GONE);
                }

                if (payPalAndroidButton != null) {
                    payPalAndroidButton.setVisibility(View.VISIBLE);
                }

                payPalButton.setVisibility(View.GONE);

            } else if (!googlePayReady && showSamsungPay) {

                googlePayButton.setVisibility(View.GONE);
                if (samsungPayButton != null) {
                    samsungPayButton.setVisibility(View.VISIBLE);
                }

                if (payPalAndroidButton != null) {
                    payPalAndroidButton.setVisibility(View.VISIBLE);
                }

                payPalButton.setVisibility(View.GONE);

            } else {

                googlePayButton.setVisibility(View.GONE);
                if (samsungPayButton != null) {
                    samsungPayButton.setVisibility(View.GONE);
                }

                if (payPalAndroidButton != null) {
                    payPalAndroidButton.setVisibility(View.GONE);
                }
                payPalButton.setVisibility(View.VISIBLE);
            }
        }

        if (googlePayButton != null) {

            googlePayButton.requestLayout();
            googlePayButton.invalidate();
        }
        // The Android PayPal button takes the classic PayPal button's enabled state, so both stay
        // in step whichever one is visible.
        setPayButtonsEnabled(payPalButton.isEnabled());

        if (payPalAndroidButton !=null){
            payPalAndroidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmplitudeTracker.checkOutScreenAlternatePaymentButtonTapped("PayPal");
                    TrackerHelper.sendEvent(
                            PaymentActivity.this, PaymentActivity.class.getName(),
                            "PayPal",
                            "enter", 1l);
                    startPayPal(v);
                }
            });
        }

        Logger.d(TAG, "google pay ok");
        googlePayButton.setContentDescription(AccessibilityKt.addButtonForContentDescription(R.string.Google_Pay));
        googlePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both 3DS flags are cleared before a new Google Pay attempt, so its nonce is
                // checked again by isCardNonceNeedingVerification.
                is3DSVerified = false;
                isGooglePay3DSVerified = false;
                AmplitudeTracker.checkOutScreenAlternatePaymentButtonTapped("GooglePay");
                paymentMethod = CheckoutFactory.PaymentMethod.GOOGLE_PAY;
                ProgressDialog progress = new ProgressDialog(PaymentActivity.this);
                progress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                progress.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
                progress.setCancelable(false);
                progress.show();
                AmplitudeTracker.checkOutPaymentRequested(
                        AnalyticsEventBuilder.getInstance().build(orderSummary, paymentMethod.name()));
                ActivityTracker.getInstance().trackPaymentMethod(paymentMethod.name());
                JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject success) {

                        String token = success.optString("token");
                        if (TextUtils.isEmpty(token) || !success.optBoolean(NetworkRequests.RESULT_KEY)) {
                            progress.dismiss();
                            return;
                        }
                        startBraintree(token, true, progress, CheckoutFactory.PaymentMethod.GOOGLE_PAY);
                    }

                    @Override
                    public void onError(JSONObject failed) {
                        progress.dismiss();
                        if (null != failed) {
                            showPaymentError(failed);
                        }
                    }
                });

            }
        });

    }

    /**
     * The total becomes a string by concatenation, so 12.5 is sent as "12.5", marked final, in the
     * locale currency. The result comes back through the fragment's listeners.
     */
    private void requestGooglePayment() {

        GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest()
                .transactionInfo(TransactionInfo.newBuilder()
                        .setTotalPrice("" + this.orderSummary.total)
                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                        .setCurrencyCode(LocaleUtils.getCurrencyCode())
                        .build());

        GooglePayment.requestPayment(braintreeFragment, googlePaymentRequest);
    }

    /**
     * Builds one local payment request per method, each with its country code and the order total
     * as a string. For SOFORT_BRAIN_TREE the country is DE or AT from the locale. The answer
     * stores the request and asks the checkout factory to pre-check the order with the payment id.
     * onPaymentResponse then approves it.
     */
    private void startLocalPayment(CheckoutFactory.PaymentMethod method) {
        PostalAddress address = new PostalAddress();
        LocalPaymentRequest request = null;
        if (method == CheckoutFactory.PaymentMethod.IDEAL) {
            address.countryCodeAlpha2("NL");
            request = new LocalPaymentRequest()
                    .paymentType("ideal")
                    .currencyCode(LocaleUtils.getCurrencyCode())
                    .amount(""+orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (method == CheckoutFactory.PaymentMethod.BANCONTACT) {
            address.countryCodeAlpha2("BE");
            request = new LocalPaymentRequest()
                    .paymentType("bancontact")
                    .currencyCode(LocaleUtils.getCurrencyCode())
                    .amount(""+orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (method == CheckoutFactory.PaymentMethod.P24) {
            address.countryCodeAlpha2("PL");
            request = new LocalPaymentRequest()
                    .paymentType("p24")
                    .currencyCode(LocaleUtils.getCurrencyCode())
                    .amount(""+orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (method == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
            if (LocaleUtils.isDE()) {
                address.countryCodeAlpha2("DE");
            }
            if (LocaleUtils.isAT()) {
                address.countryCodeAlpha2("AT");
            }
            request = new LocalPaymentRequest()
                    .paymentType("sofort")
                    .currencyCode(LocaleUtils.getCurrencyCode())
                    .amount(""+orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        }
        LocalPayment.startPayment(braintreeFragment, request, new BraintreeResponseListener<LocalPaymentRequest>() {

            @Override
            public void onResponse(LocalPaymentRequest localPaymentRequest) {
                pendingLocalRequest = localPaymentRequest;
                CheckoutFactory.getCheckoutFactory(checkoutMode).submitPreCheckout(PaymentActivity.this, orderType, localPaymentRequest.getPaymentId(), method);
            }

        });
    }



    /**
     * Results are delivered by the Braintree fragment itself. This override only records
     * diagnostics when there is no fragment, or no listener to receive the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (braintreeFragment == null) {
            //if there is  a exception ,record a log.
            JallaTorApi.getsInstance().track3dsDebugInfo("mBraintreeFragment instance is null.");
        } else if (braintreeFragment.getListeners() == null || braintreeFragment.getListeners().size() == 0) {
            //if there is  a exception ,record a log.
            JallaTorApi.getsInstance().track3dsDebugInfo("There is no any valid braintree listener to handle response.");

        }
    }

    /**
     * The key names must match those read in onCreate ("is3DSVerified", "checkout",
     * "payment_method" and others) and in setupCardFields ("cc_num", "cc_date", "cc_cvv").
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null){
            outState.putBoolean("is3DSVerified",is3DSVerified);
            outState.putBoolean("isGooglePay3DSVerified",isGooglePay3DSVerified);
            outState.putBoolean("is3DSRecharge",is3DSRecharge);
            outState.putString("originalId", originalOrderId);
            outState.putSerializable("checkout",checkoutMode);
            outState.putSerializable("product", orderType);
            outState.putSerializable("payment_method", paymentMethod);

            if (!TextUtils.isEmpty(paymentToken)) {
                outState.putString("payment_token", paymentToken);
            }

            // Only the masked stored card is kept; a typed card number or CVV is never saved.
            if (cardNumberEdit != null && !TextUtils.isEmpty(cardNumberEdit.getText()) && (cardNumberEdit.getText() + "").contains("•")) {
                outState.putString("cc_num", cardNumberEdit.getText() + "");
            }
            if (expiryDatePicker != null && !TextUtils.isEmpty(expiryDatePicker.selectedDate)) {
                outState.putString("cc_date", expiryDatePicker.selectedDate);
            }
            if (cvvEdit != null && !TextUtils.isEmpty(cvvEdit.getText()) && (cvvEdit.getText() + "").contains("•")) {
                outState.putString("cc_cvv", cvvEdit.getText() + "");
            }
        }




    }

    /**
     * super is not called, so the framework's own view state restore does not run at this point.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is restored in onCreate().
    }

    /**
     * SEPA pages count only on the SEPA server. Any other method, or a null one, counts on the
     * main server or the holiday card server. For example, during SEPA a URL on the main server
     * returns false, and an empty URL is never a payment URL.
     */
    private boolean isPaymentUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return (paymentMethod == CheckoutFactory.PaymentMethod.SEPA && url.contains(UrlConfig.sepaServerName()))
                || ((paymentMethod == null || paymentMethod != CheckoutFactory.PaymentMethod.SEPA)
                && (url.contains(UrlConfig.serverName()) || url.contains(HolidayCardServer.serverName())));
    }

    /**
     * Shows the connecting dialog, clears testCard and sets PAYPAL. After the token arrives, it
     * builds the fragment with requestPayment false and then requests a one-time authorize payment
     * through it. The custom approval handler switches to the PayPal app or the browser itself.
     */
    private void startPayPal(final View v) {

        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(R.string.TXT_PAYPAL_CONNECTING);
            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        testCard = false;
        paymentMethod = CheckoutFactory.PaymentMethod.PAYPAL;

        JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject success) {

                String token = success.optString("token");
                if (TextUtils.isEmpty(token) || !success.optBoolean(NetworkRequests.RESULT_KEY)) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;

                }

                startBraintree(token,false,progressDialog, CheckoutFactory.PaymentMethod.PAYPAL);

                if (braintreeFragment != null) {

                    // The two 1/0 flags pick the amount: the holiday card price for holiday cards,
                    // the stamp price for stamps, and the order total otherwise.
                    int orderResId = orderType == ProductType.HOLIDAY_CARD ? 1 : 0;
                    int isStampCard = orderType == ProductType.STAMP ? 1 : 0;
                    double amount = 0;
                    if (orderResId != 0) {
                        amount = holidayCardPrice;
                    } else if (isStampCard != 0) {
                        amount = stampPrice;
                    } else {
                        amount = orderSummary.total;
                    }

                    PayPalRequest request = new PayPalRequest("" + amount)
                            .currencyCode(LocaleUtils.getCurrencyCode())
                            .intent("authorize");
                    AmplitudeTracker.checkOutPaymentRequested(
                            AnalyticsEventBuilder.getInstance().build(orderSummary, paymentMethod.name()));
                    ActivityTracker.getInstance().trackPaymentMethod(paymentMethod.name());
                    PayPal.requestOneTimePayment(braintreeFragment, request, new PayPalApprovalHandler() {
                        @Override
                        public void handleApproval(Request paypalRequest, PayPalApprovalCallback approvalCallback) {

                            // A wallet target opens the PayPal app for a result under the PayPal
                            // request code, and a browser target does a browser switch. Anything
                            // else only logs a failed-initiate event. In every case the tapped
                            // view is re-enabled and the dialog is closed.
                            final PendingRequest startIntent = PayPalOneTouchCore.getStartIntent(getApplicationContext(), paypalRequest);
                            if (braintreeFragment != null) {
                                if (startIntent.isSuccess() && startIntent.getRequestTarget() == RequestTarget.wallet) {
                                    sendAnalyticsForPayPal(braintreeFragment, paypalRequest, true, RequestTarget.wallet);
                                    braintreeFragment.startActivityForResult(startIntent.getIntent(), BraintreeRequestCodes.PAYPAL);
                                    Logger.d("ontouch", "handleApproval: wallet");
                                } else if (startIntent.isSuccess() && startIntent.getRequestTarget() == RequestTarget.browser) {
                                    sendAnalyticsForPayPal(braintreeFragment, paypalRequest, true, RequestTarget.browser);
                                    braintreeFragment.browserSwitch(BraintreeRequestCodes.PAYPAL, startIntent.getIntent());
                                    Logger.d("ontouch", "handleApproval: browser");
                                } else {
                                    sendAnalyticsForPayPal(braintreeFragment, paypalRequest, false, null);
                                    Logger.d("ontouch", "handleApproval: error");
                                }
                            }

                            if (v != null) {
                                v.setEnabled(true);
                            }
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }

            @Override
            public void onError(JSONObject failed) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != failed) {
                    showPaymentError(failed);
                }
            }
        });
    }

    /**
     * Builds the event name from the request type and the switch target. For example, a checkout
     * request to the wallet gives "paypal-single-payment.appswitch.started", and a failed start
     * gives "paypal-single-payment.initiate.failed". A null target counts as "webswitch".
     */
    public static void sendAnalyticsForPayPal(BraintreeFragment fragment, Request pprequest, boolean present, RequestTarget appTarget) {
        String paymentType = getPayPalRequestType(pprequest);
        String linkType;
        if (appTarget == RequestTarget.wallet) {
            linkType = "appswitch";
        } else {
            linkType = "webswitch";
        }

        String eventPrefix;
        if (present) {
            eventPrefix = String.format("%s.%s.started", paymentType, linkType);
        } else {
            eventPrefix = String.format("%s.initiate.failed", paymentType);
        }

        fragment.sendAnalyticsEvent(eventPrefix);
    }

    /**
     * Billing agreement and checkout requests are told apart by their type. Any other Request is
     * reported as future payments.
     */
    private static String getPayPalRequestType(Request request) {
        if (request instanceof BillingAgreementRequest) {
            return "paypal-billing-agreement";
        } else if (request instanceof CheckoutRequest) {
            return "paypal-single-payment";
        } else {
            return "paypal-future-payments";
        }
    }


    /**
     * Sofort through the web flow. The checkout factory answers with a URL, which
     * onRedirectResponse opens in the WebView. No card data is sent.
     */
    private void startSofort() {
        // The dialog is created lazily and reused. paymentMethod becomes SOFORT before the submit,
        // so the redirect answer and the WebView callbacks branch as Sofort.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(R.string.TXT_KLARNA_CONNECTING);
        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        testCard = false;
        paymentMethod = CheckoutFactory.PaymentMethod.SOFORT;
        CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "sofort", "", "", "", false, false, originalOrderId, UpsellManager.getInstance().isInUpsellMode(),false, orderType,false);
    }

    private void startSepa() {
        // Cleared first so parameters from an earlier answer are never merged into a new SEPA URL.
        // onRedirectResponse sets them again.
        webPayParameters = null;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(R.string.TXT_SEPA_CONNECTING);
        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        testCard = false;
        paymentMethod = CheckoutFactory.PaymentMethod.SEPA;
        CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "sepa", "", "", "", false, false, originalOrderId, UpsellManager.getInstance().isInUpsellMode(), false, orderType,false);
    }


    /**
     * After the base class starts the checkout, the card button is disabled so it cannot be tapped
     * again while the order is processed.
     */
    @Override
    public void startCreditCardCheckout() {
        try {
            super.startCreditCardCheckout();
            if (creditCardButton != null) {
                creditCardButton.setEnabled(false);
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Pending skip state is cleared first, so an earlier skipped order cannot be confirmed by this
     * submit. With 3DS enabled, non-holiday and non-stamp orders go through verification, and the
     * rest are charged directly. Invalid input ends the method without changing anything.
     */
    private void submitCreditCard() {
        try {
            resetPendingState();
            if (validateCardInputs()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
                progressDialog.setCancelable(false);
                progressDialog.show();

                paymentMethod = CheckoutFactory.PaymentMethod.CREDIT_CARD;
                ActivityTracker.getInstance().trackPaymentMethod(paymentMethod.name());
                if (Price.is3DSEnabled() && orderType != ProductType.HOLIDAY_CARD && orderType != ProductType.STAMP) {
                    submitCardWithVerification();
                } else {
                    submitCardPayment();
                }
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(false);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            e.printStackTrace();
        }
    }

    /**
     * paymentMethod is set before the token request, so startBraintree receives the method and
     * starts the local payment when the locale matches. The dialog title names the chosen bank
     * method.
     */
    private void startAlternativePayment(CheckoutFactory.PaymentMethod method) {
        paymentMethod = method;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (method == CheckoutFactory.PaymentMethod.IDEAL) {
            progressDialog.setTitle(R.string.TXT_IDEAL_CONNECTING);
        } else if (method == CheckoutFactory.PaymentMethod.BANCONTACT) {
            progressDialog.setTitle(R.string.TXT_BANCONTACT_CONNECTING);
        } else if (method == CheckoutFactory.PaymentMethod.P24) {
            progressDialog.setTitle(R.string.TXT_P24_CONNECTING);
        } else if (method == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
            progressDialog.setTitle(R.string.TXT_KLARNA_CONNECTING);
        }
        progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject success) {
                String token = success.optString("token");
                Logger.d("payment log", "on get token");
                if (TextUtils.isEmpty(token) || !success.optBoolean(NetworkRequests.RESULT_KEY)) {
                    progressDialog.dismiss();
                    return;
                }
                startBraintree(token,true,progressDialog, method);
            }

            @Override
            public void onError(JSONObject failed) {
                progressDialog.dismiss();
                if (null != failed) {
                    showPaymentError(failed);
                }
            }
        });
    }

    /**
     * Spaces are stripped from the typed number. A masked field means the remembered card: its
     * number comes from the account, and the masked form is what the factory receives. Remembered
     * and test cards skip Braintree and go straight to the checkout factory. New cards are
     * tokenized first. Date and CVV replace the stored values only when they are not masked.
     */
    private void submitCardPayment() {
        String cardNumberTem = new String();
        cardNumberTem = cardNumberEdit.getText().toString().replaceAll(" ", "");
        boolean isRememberdCard = false;
        if (cardNumberTem != null && !cardNumberTem.contains("•"))
        {
            cardNumber = cardNumberTem;
        } else
        {
            // use remebered card number
            cardNumber = AccountManager.getCCNumber();
            if (!cardNumber.isEmpty()) {
                cardNumberTem = getMaskedCardNumber();
            } else {
                cardNumberTem = "";
            }
            isRememberdCard = true;
        }

        // use our test card
        testCard = cardNumber.equals("11223344")
                || cardNumber.equals("44332211")
                || cardNumber.equalsIgnoreCase("TEST")
                || PreferenceStore.instance().getBoolean("DisableBraintree", false);

        final String cardNumberTemCopy = cardNumberTem;
        final String expiryDateTem = expiryDatePicker.selectedDate;
        if (expiryDateTem != null && !expiryDateTem.contains("•")) {
            expiryDate = expiryDateTem;
        }
        String cvvTem = cvvEdit.getEditableText().toString();
        if (cvvTem != null && !cvvTem.contains("•") && cvvTem.length() > 0) {
            cvv = cvvTem;
        }
        if (isRememberdCard || testCard) {
            CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "cc", cardNumberTemCopy, expiryDate, cvv, isLegacyFlow(), isFreeOrder(), originalOrderId, UpsellManager.getInstance().isInUpsellMode(), false, orderType, isRememberdCard);
        } else {
            JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject success) {
                    String token = success.optString("token");
                    if (TextUtils.isEmpty(token) || !success.optBoolean(NetworkRequests.RESULT_KEY)) {
                        progressDialog.dismiss();
                        return;
                    }
                    // The fragment has to exist before tokenizing, because tokenizeCard uses the
                    // braintreeFragment field. The card nonce then arrives in
                    // nonceCreatedListener.
                    startBraintree(token,false,progressDialog, CheckoutFactory.PaymentMethod.CREDIT_CARD);
                    tokenizeCard(cardNumberTemCopy,expiryDateTem,cvv);
                }

                @Override
                public void onError(JSONObject failed) {
                    if (null != failed) {
                        dismissProgress();
                        showPaymentError(failed);
                    }
                }
            });
        }
    }

    /**
     * Besides returning the raw picker text, this updates expiryDate whenever that text is
     * unmasked. isMaskedInput and submitCardNumber rely on that update.
     */
    private String getExpiryDateText() {
        String expiryDateTem = expiryDatePicker.selectedDate;
        if (expiryDateTem != null && !expiryDateTem.contains("•")) {
            expiryDate = expiryDateTem;
        }
        return expiryDateTem;
    }

    private String getCvvText() {
        String cvvTem = cvvEdit.getEditableText().toString();
        return cvvTem;
    }

    /**
     * Client-side card validation is turned off, so Braintree receives the number as typed. The
     * CVV is added only outside the US, matching the hidden CVV row.
     */
    private void tokenizeCard(String cardNumberTem, String expiryDateTem, String cvvTem) {
        CardBuilder builder = new CardBuilder()
                .cardNumber(cardNumberTem)
                .validate(false)
                .expirationDate(expiryDateTem);
        if (!LocaleUtils.isUS()) {
           builder.cvv(cvvTem);
        }
        Card.tokenize(braintreeFragment,builder);
    }

    /**
     * Checks run in order, and the first failure stops with a message: free orders pass at once,
     * then an empty number, then a failed Luhn check, then an empty or placeholder date, then a
     * missing CVV in the listed locales, and finally an expired date when remember is on.
     */
    private boolean validateCardInputs() {
        String cardNumberTem = cardNumberEdit.getText().toString().replaceAll(" ", "");

        if (isFreeOrder()) {
            // return early
            return true;
        } else if (TextUtils.isEmpty(cardNumberTem)) {
            ToastMaker.makeText(PaymentActivity.this, LocaleUtils.getString(R.string.DLG_TEXT_CREDIT_CARD_INVALID), Toast.LENGTH_SHORT).show();
            return false;

        }

        if (Price.enableCreditCardLuhnCheck()) {
            if (cardNumberTem != null
                    && !cardNumberTem.contains("•")
                    && !cardNumberTem.equalsIgnoreCase("TEST")
                    && !cardNumberTem.equalsIgnoreCase("11223344")
                    && !cardNumberTem.equalsIgnoreCase("44332211")
                    && !DeviceUtils.isValidLuhnCreditCard(cardNumberTem)) {

                // The invalid-card event reports a length bucket: 9 or more digits gives 2, fewer
                // gives 1. A 12-digit number reports 2, a 6-digit number reports 1.
                JallaTorApi.getsInstance().trackInvalidCard(Cart.getInstance().getCartId(), 0, cardNumberTem.length() >= 9 ? 2 : 1,
                        new JallaTorApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject success) {
                                Logger.d("trackCreditCard",
                                        "onSuccess: " + (success == null ? "" : success.toString()));
                            }

                            @Override
                            public void onError(JSONObject failed) {
                                Logger.d("trackCreditCard",
                                        "onFailed: " + (failed == null ? "" : failed.toString()));
                            }
                        });

                cardNumberEdit.setTextColor(getResources().getColor(R.color.accent_colors_red));
                AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                dialog.setPositiveButton(R.string.TXT_OK, null)
                        .setTitle(R.string.INVALID_CREDIT_CARD_TITLE)
                        .setMessage(R.string.INVALID_CREDIT_CARD_MESSAGE)
                        .create().show();
                return false;
            } else {
                // Numbers that pass, including masked and test numbers, are tracked as valid with
                // a zero length bucket.
                JallaTorApi.getsInstance().trackInvalidCard(Cart.getInstance().getCartId(), 1, 0,
                        new JallaTorApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject success) {
                                Logger.d("trackCreditCard",
                                        "onSuccess: " + (success == null ? "" : success.toString()));
                            }

                            @Override
                            public void onError(JSONObject failed) {
                                Logger.d("trackCreditCard",
                                        "onFailed: " + (failed == null ? "" : failed.toString()));
                            }
                        });
            }
        }

        if (expiryDatePicker.selectedDate == null
                || expiryDatePicker.selectedDate.length() == 0
                || expiryDatePicker.selectedDate.equalsIgnoreCase(LocaleUtils.getString(R.string.TXT_EXPIRATION_DATE))) {
            ToastMaker.makeText(PaymentActivity.this, LocaleUtils.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Validate cvv
        if (LocaleUtils.isUK() || LocaleUtils.isIE()
                || LocaleUtils.isFR() || LocaleUtils.isIT()
                || LocaleUtils.isES() || LocaleUtils.isNL()
                || LocaleUtils.isBE()) {
            String cvvTem = cvvEdit.getEditableText().toString();
            if (cvvTem == null || cvvTem.length() == 0) {
                ToastMaker.makeText(PaymentActivity.this, LocaleUtils.getString(R.string.DLG_TEXT_CVV_INVALID), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Check expiry date
        if (rememberSwitch.isChecked() || rememberCheckBox.isChecked()) {
            try {
                String expiryDateTem = expiryDatePicker.selectedDate;
                if (expiryDateTem != null && !expiryDateTem.contains("•")) {
                    expiryDate = expiryDateTem;
                }
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;

                // The date is read as "month/year". If the current month is 4 of year Y, "3/Y" is
                // rejected and "4/Y" passes. A parse failure is reported and does not block the
                // submit.
                int splitIndex = expiryDate.indexOf("/");
                int expiryYear = Integer.valueOf(expiryDate.substring(splitIndex + 1, expiryDate.length()));
                int expiryMonth = Integer.valueOf(expiryDate.substring(0, splitIndex));
                if (expiryYear < year || (expiryYear == year && expiryMonth < month)) {
                    ToastMaker.makeText(PaymentActivity.this, LocaleUtils.getString(R.string.TXT_CREDIT_CARD_EXPIRED), Toast.LENGTH_SHORT).show();

                    if (expiryDatePicker != null) {
                        String text = LocaleUtils.getString(R.string.TXT_EXPIRATION_DATE);
                        // The picker goes back to its placeholder text, so the expired date has to
                        // be picked again.
                        expiryDatePicker.setSpinnerDate(text);
                    }
                    return false;
                }
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        }
        return true;
    }

    /**
     * A masked field means the stored card is recharged. A stored test card is submitted directly.
     * Otherwise the server is asked for a 3DS nonce for the recharge agreement. An available nonce
     * is verified; a nonce that is not available falls back to submitCardPayment and is tracked. A
     * new card goes to submitCardNumber.
     */
    private void submitCardWithVerification() {
        String cardNumberTem = cardNumberEdit.getText().toString();
        boolean isRechargeCard = false;

        cardNumberTem = cardNumberTem.replaceAll(" ", "");
        if (!cardNumberTem.contains("•"))
        {
            cardNumber = cardNumberTem;
        } else
        {
            // use remembered card number
            cardNumber = AccountManager.getCCNumber();
            if (!cardNumber.isEmpty())
            {
                cardNumberTem = getMaskedCardNumber();
            } else
            {
                cardNumberTem = "";
            }
            isRechargeCard = true;
        }

        if (!LocaleUtils.isUS()) {
            String cardCVVTem = getCvvText();
            if (!TextUtils.isEmpty(cardCVVTem)) {
                cvv = cardCVVTem;
            }
        }

        // The flags are set before any async step. With is3DSRecharge true, the verified recharge
        // nonce passes isCardNonceNeedingVerification and is submitted with the agreement id.
        is3DSRecharge = isRechargeCard;
        is3DSVerified = false;
        isGooglePay3DSVerified = false;
        if (isRechargeCard) {
            testCard = AccountManager.isTestCC();
            // test card, not three d secure
            if(AccountManager.isTestCC()){
                CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "cc", cardNumberTem, expiryDate, cvv, isLegacyFlow(), isFreeOrder(), originalOrderId, UpsellManager.getInstance().isInUpsellMode(), false, orderType, isRechargeCard);
            }else{
                JallaTorApi.getsInstance().getThreeDNonce(AccountManager.getRechargeAgreementId(), new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(response == null){
                            handlePaymentFailure(response);
                            return;
                        }
                        String nonce = response.optString("3ds_nonce" ,"");
                        boolean isAvailable = response.optBoolean("3ds_nonce_available", false);
                        if (TextUtils.isEmpty(nonce)) {
                            handlePaymentFailure(response);
                        } else if (isAvailable) {
                            if (braintreeFragment != null) {
                                verifyCardNonce(nonce);
                            }
                        } else {
                            progressDialog.dismiss();
                            if (creditCardButton != null) {
                                creditCardButton.setEnabled(true);
                            }
                            submitCardPayment();
                            JallaTorApi.getsInstance().track3dsError("3D Secure nonce is not available");
                        }
                    }

                    @Override
                    public void onError(JSONObject failed) {
                        handlePaymentFailure(failed);
                        JallaTorApi.getsInstance().track3dsError("" + failed);
                    }
                });
            }
        } else {
            submitCardNumber(cardNumber);
        }
    }

    /**
     * The test card check is repeated here. A new real card goes token, fragment, tokenize, and
     * then through the vault and verify path in nonceCreatedListener, because its first nonce is
     * neither verified nor a recharge.
     */
    private void submitCardNumber(String cardNumberTem) {
        String cardNumberTemCopy = cardNumberTem;
        if (!cardNumberTem.contains("•")) {
            cardNumber = cardNumberTem;
        } else {
            cardNumber = AccountManager.getCCNumber();
        }

        // our test card
        testCard = cardNumber.equals("11223344")
                || cardNumber.equals("44332211")
                || cardNumber.equalsIgnoreCase("TEST")
                || PreferenceStore.instance().getBoolean("DisableBraintree", false);

        if (testCard) {
            CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(this, "cc", cardNumberTem, expiryDate, cvv, isLegacyFlow(), isFreeOrder(), originalOrderId, UpsellManager.getInstance().isInUpsellMode(),  false, orderType, false);
        } else {
            JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject success) {
                    String token = success.optString("token");
                    if (TextUtils.isEmpty(token) || !success.optBoolean(NetworkRequests.RESULT_KEY)) {
                        handlePaymentFailure(success);
                        return;
                    }
                    startBraintree(token,false,progressDialog, CheckoutFactory.PaymentMethod.CREDIT_CARD);
                    tokenizeCard(cardNumberTemCopy,getExpiryDateText(),cvv);
                }

                @Override
                public void onError(JSONObject failed) {
                    handlePaymentFailure(failed);
                }
            });
        }
    }

    /**
     * Creates the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The submit item is hidden during redirect-based methods unless a skipped order is
        // waiting for confirmation. For all other methods it is shown.
        int resourceId = R.string.TXT_FEEDBACKQUESTION_SUBMIT;

        submitMenuItem = NavigationUtils.CommonMenuCreation(menu, resourceId, -1);
        if (paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL
                || paymentMethod == CheckoutFactory.PaymentMethod.CAB
                || paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure
                || paymentMethod == CheckoutFactory.PaymentMethod.KLARNA
                || paymentMethod == CheckoutFactory.PaymentMethod.SOFORT
                || paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
            if (skipConfirm)
                submitMenuItem.setVisible(true); // show submit for order skipped
            else
                submitMenuItem.setVisible(false);

        } else {
            submitMenuItem.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Key-up events are swallowed while a SEPA or Sofort redirect is pending and the web view is
     * visible, so the page cannot be left by key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // suppress the keyUp if sepa or klarna in progress
        if (awaitingRedirect
                && (paymentMethod == CheckoutFactory.PaymentMethod.SEPA
                || paymentMethod == CheckoutFactory.PaymentMethod.SOFORT)) {
            if (findViewById(R.id.web).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // While a skipped order awaits confirmation, back does nothing. The user has to confirm
        // through the menu.
        if (skipConfirm) {
            return; // not allowed to fly back please!
        }
        if (paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
        }

        if (paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL && skipConfirm) {
            onPaymentResponseWithType(pendingOrder, "cc");
            resetPendingState();
        }

        // A pending redirect that did not start from a web payment is cancelled and the form
        // restored, and the user stays on this screen. Otherwise the default back behavior runs.
        if (awaitingRedirect && !fromWebPay) {
            awaitingRedirect = false;
            onPaymentCleanup();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A server answer with a "message" is shown through showPaymentError. A null answer, or one
     * without a message, gets the generic network error dialog. In both cases the progress is
     * dismissed and the card button re-enabled.
     */
    private void handlePaymentFailure(JSONObject error){
        dismissProgress();
        if (creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
        if (error != null) {
            if (!TextUtils.isEmpty(error.optString("message"))) {
                showPaymentError(error);
            } else {
                showNetworkFailureDialog();
            }
        } else {
            showNetworkFailureDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must tap OK to dismiss it.
     */
    public void showNetworkFailureDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    PaymentActivity.this);
            dialog.setTitle(LocaleUtils.getString(R.string.DLG_TITLE_PAYMENT_FAILED));
            dialog.setMessage(LocaleUtils.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT))
                    .setPositiveButton(R.string.TXT_OK,
                            (dialog1, which) -> dismissFailureDialog(dialog1, which));
            dialog.setCancelable(false);
            dialog.create().show();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    private static void dismissFailureDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Uses an empty postal address for both billing and shipping and asks for 3DS version 2, with
     * the order total as the amount. Lookup completion sets is3DSVerified before continuing, so
     * the resulting nonce is submitted by nonceCreatedListener. Errors and cancels reach the
     * fragment's shared listeners.
     */
    private void verifyCardNonce(String nonce) {
        Logger.d("3ds", "amount = " + this.orderSummary.total);
        ThreeDSecurePostalAddress billingAddress = new ThreeDSecurePostalAddress();
        ThreeDSecureAdditionalInformation additionalInformation =
                new ThreeDSecureAdditionalInformation().shippingAddress(billingAddress);
        ThreeDSecureRequest threeDSecureRequest =
                new ThreeDSecureRequest().amount("" + this.orderSummary.total)
                        .email(AccountManager.getEmail())
                        .nonce(nonce)
                        .billingAddress(billingAddress)
                        .versionRequested(ThreeDSecureRequest.VERSION_2)
                        .additionalInformation(additionalInformation);
        ThreeDSecure.performVerification(braintreeFragment,
                threeDSecureRequest,
                new ThreeDSecureLookupListener() {
                    @Override
                    public void onLookupComplete(ThreeDSecureRequest request,
                                                 ThreeDSecureLookup lookup) {
                        is3DSVerified = true;
                        ThreeDSecure.continuePerformVerification(braintreeFragment,
                                request,
                                lookup);
                        set3dsInProgress(true);
                    }

                });
    }

    /**
     * Same request shape as verifyCardNonce, for a Google Pay card nonce. Setting
     * isGooglePay3DSVerified before continuing is what lets the returned nonce be submitted.
     */
    private void verifyGooglePayNonce(String nonce) {

        showProgress();
        ThreeDSecurePostalAddress billingAddress = new ThreeDSecurePostalAddress();
        ThreeDSecureAdditionalInformation additionalInformation =
                new ThreeDSecureAdditionalInformation().shippingAddress(billingAddress);
        ThreeDSecureRequest threeDSecureRequest =
                new ThreeDSecureRequest().amount("" + this.orderSummary.total)
                        .email(AccountManager.getEmail())
                        .nonce(nonce)
                        .billingAddress(billingAddress)
                        .versionRequested(ThreeDSecureRequest.VERSION_2)
                        .additionalInformation(additionalInformation);
        ThreeDSecure.performVerification(braintreeFragment,
                threeDSecureRequest,
                new ThreeDSecureLookupListener() {
                    @Override
                    public void onLookupComplete(ThreeDSecureRequest request,
                                                 ThreeDSecureLookup lookup) {
                        isGooglePay3DSVerified = true;
                        ThreeDSecure.continuePerformVerification(braintreeFragment,
                                request,
                                lookup);
                        dismissProgress();
                    }

                });

        Logger.d("3ds", " continuePerformGooglePay3DSVerify amount = " + this.orderSummary.total);

    }

    /**
     * For web-payment launches only the base cleanup runs. Otherwise the title and menu are
     * restored, the card button is re-enabled when online, the web view is hidden and cleared, and
     * the method falls back to CREDIT_CARD.
     */
    @Override
    public void onPaymentCleanup() {
        super.onPaymentCleanup();
        if (fromWebPay)
            return;
        setTitle(R.string.title_activity_payment);
        invalidateOptionsMenu();
        if (JsonUtils.isNetworkAvailable(this) && creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);
        WebView web = (WebView) findViewById(R.id.web);
        web.clearView();
        paymentMethod = CheckoutFactory.PaymentMethod.CREDIT_CARD;
    }

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The submit item confirms a skipped order when one is pending, and otherwise submits the
        // card form.
        if (item.getItemId() == R.id.navigate_next) {
            AmplitudeTracker.checkOutScreenConfirmOrderButtonTapped("Submit");
            if (skipConfirm) {
                onPaymentResponseWithType(pendingOrder, "cc");
                resetPendingState();
            } else {
                submitCreditCard();
            }
        } else if (item.getItemId() == android.R.id.home) {
            if (skipConfirm)
                return true; // not allowed to fly back please!
            onBackPressed();
        } else {
            NavigationUtils.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    /**
     * The orientation is locked to portrait on every configuration change. Exceptions are only
     * reported.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Keep the screen in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Wires the two remember controls to the shared flag and then fills the form. Saved state puts
     * back exactly what was saved. A remembered card without saved state shows the masked number,
     * a masked CVV and a masked date. Otherwise the form starts empty.
     */
    private void setupCardFields(Bundle savedInstanceState) {
        String cardNumberTem;
        if (rememberSwitch != null) {
            rememberSwitch.setChecked(Cart.rememberSwitchValue);
            // set your onCheckChanged listener
            rememberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Cart.rememberSwitchValue = isChecked;
                }
            });
        }

        if (rememberCheckBox != null) {
            rememberCheckBox.setChecked(Cart.rememberSwitchValue);
            // set your onCheckChanged listener
            rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Cart.rememberSwitchValue = isChecked;
                }
            });

        }

        // resume
        if (savedInstanceState != null) {
            // Saved values go back exactly as saved; card number and CVV only as the stored card's mask.
            if (savedInstanceState.containsKey("cc_num")) {
                this.cardNumber = savedInstanceState.getString("cc_num");
                cardNumberEdit.setText(this.cardNumber);
            }
            if (savedInstanceState.containsKey("cc_cvv")) {
                this.cvv = savedInstanceState.getString("cc_cvv");
                this.cvvEdit.setText(this.cvv);
            }
            if (savedInstanceState.containsKey("cc_date")) {
                this.expiryDate = savedInstanceState.getString("cc_date");
                this.expiryDatePicker.setSpinnerDate(expiryDate);
            }
        } else {
            if (Cart.rememberSwitchValue) {
                // Fill in remember card details
                this.cardNumber = AccountManager.getCCNumber();
                if (!cardNumber.isEmpty()) {
                    cardNumberTem = getMaskedCardNumber();
                    // isFormatting is raised only if it was not already set, and then put back.
                    // The flag is unchanged after the two setText calls.
                    boolean enableFormat = !isFormatting;
                    if (enableFormat) {
                        isFormatting = true;
                    }

                    cardNumberEdit.setText(cardNumberTem);
                    cvvEdit.setText("••••");

                    if (enableFormat) {
                        isFormatting = false;
                    }

                    // show a masked date
                    if (expiryDatePicker != null) {
                        Calendar calendar = Calendar.getInstance();
                        int currentMonth = calendar.get(Calendar.MONTH) + 1;
                        int currentYear = calendar.get(Calendar.YEAR);
                        // A placeholder date is built from the current month and year without zero
                        // padding, for example month 7 becomes "7/" plus the year. This matches
                        // the "%s/%s" format that onDateChanged compares against.
                        String expiryDateTemp = String.format("%s/%s", String.valueOf(currentMonth), String.valueOf(currentYear));

                        expiryDate = expiryDateTemp;

                        expiryDatePicker.setSpinnerDate("••/••••");

                        expiryDatePicker.invalidate();
                    }
                }

                // The network receiver is registered on this path only. onPause unregisters it and
                // catches the error when it was never registered.
                if (this.netReceiver != null) {
                    this.netReceiver.getObservable().addObserver(this);
                    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(this.netReceiver, filter);
                }

            } else {
                expiryDatePicker.reset();
                expiryDate = "";
            }
        }

        // When remember is on, any CVV edit calls onCardNumberChanged with null. While
        // isFormatting is false, that clears the number, CVV and date, so a remembered card cannot
        // be partly edited.
        if (Cart.rememberSwitchValue) {
            cvvEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onCardNumberChanged(null);
                }
            });
        }

        /** Set up the credit card field listener */
        cardNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (cardNumberEdit != null) {
                    cardNumberEdit.setTextColor(defaultTextColor);
                }

                onCardNumberChanged(s);

                boolean enableFormat = isFormatting;

                // do we update the formating?
                if (enableFormat) {

                    String cardNumberTem = s.toString();
                    String cardNumber = formatCardNumber(cardNumberTem);

                    if (!cardNumberTem.equals(cardNumber)) {
                        cardNumberEdit.removeTextChangedListener(this);
                        s.clear();
                        s.append(cardNumber);
                        cardNumberEdit.addTextChangedListener(this);
                    }
                }

            }
        });
    }

    /**
     * AMEX numbers longer than 16 digits are cut to 18 characters before the "ccFormatAM" pattern
     * is applied. Other numbers longer than 19 digits are cut to 22 characters before
     * "ccFormatEU". The inline comments show how the grouped lengths add up.
     */
    private String formatCardNumber(String s) {
        String cardNumber = s;
        String cardNumberTem = cardNumber.replaceAll(" ", "");
        CardType cardType = CardType.forCardNumber(cardNumberTem);

        if (cardType.equals(CardType.AMEX)) {
            if (cardNumberTem.length() > 16 && cardNumber.length() >= 18) {
                // 2379 0000 000000 00
                // 4 + ((4 + 1)+ 5) + 6 +2
                cardNumber = cardNumber.substring(0, 18);
            }

            cardNumber = this.creditCardFormatter.format(cardNumber, "ccFormatAM");
        } else {
            if (cardNumberTem.length() > 19 && cardNumber.length() >= 22) {
                // 2379 2333 0000 0000 00
                // 4 + ((4 + 1)+ 5) + ((4 + 1)+ 5) + 2 ==== > 22
                cardNumber = cardNumber.substring(0, 22);
            }
            cardNumber = this.creditCardFormatter.format(cardNumber, "ccFormatEU");
        }
        return cardNumber;
    }

    /**
     * Only the last four characters are kept, uppercased by %S. "1234" becomes "•••• •••• ••••
     * 1234". A number shorter than four characters is appended whole.
     */
    private String getMaskedCardNumber() {
        String newCardNumber;
        if (this.cardNumber.length() >= 4) {
            newCardNumber = String.format("•••• •••• •••• %S",
                    this.cardNumber.substring(
                            this.cardNumber.length() - 4,
                            this.cardNumber.length()));
        } else {
            newCardNumber = String.format("•••• •••• •••• %S", this.cardNumber);
        }

        return newCardNumber;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-Payment");
            TrackerHelper.sendView(this, "and_payment");
            TrackerHelper.sendView(this, "com_payment");

            PreferenceStore.instance().getBoolean("pament_upgrade_shipping", false);

            // Prices are redrawn on each resume because the order summary can change while the
            // activity is in the background.
            refreshPriceDisplay();

            // keep the soft keyboard hidden
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Without a network, card, PayPal, submit and regional buttons are disabled. Otherwise
            // they are all enabled. onObservableUpdate keeps them in step when connectivity
            // changes later.
            if (!JsonUtils.isNetworkAvailable(this)) {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(false);
                }
                setPayButtonsEnabled(false);

                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(false);
                }

                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    if (regionalImageButton != null) {
                        regionalImageButton.setEnabled(false);
                    }
                }
            } else {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(true);
                }
                setPayButtonsEnabled(true);

                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(true);
                }

                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    if (regionalImageButton != null) {
                        regionalImageButton.setEnabled(true);
                    }
                }
            }

            if(orderType != ProductType.HOLIDAY_CARD && orderSummary.total < 0.001f && (orderType != ProductType.STAMP)) {
                // only free order go to this status
                startCreditCardCheckout();
            }

            // An empty card field at resume means the user is typing a new number, so formatting
            // is switched on and onCardNumberChanged will not wipe it.
            if (TextUtils.isEmpty(this.cardNumberEdit.getText().toString())) {
                this.isFormatting = true;
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Applies the same network-based enabled state as onResume. handleError calls it after a
     * Braintree error.
     */
    private void refreshPaymentButtons() {

        if (!JsonUtils.isNetworkAvailable(this)) {
            if (creditCardButton != null) {
                creditCardButton.setEnabled(false);
            }
            setPayButtonsEnabled(false);

            if (submitMenuItem != null) {
                submitMenuItem.setEnabled(false);
            }

            if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                if (regionalImageButton != null) {
                    regionalImageButton.setEnabled(false);
                }
            }
        } else {
            if (creditCardButton != null) {
                creditCardButton.setEnabled(true);
            }
            setPayButtonsEnabled(true);

            if (submitMenuItem != null) {
                submitMenuItem.setEnabled(true);
            }

            if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                if (regionalImageButton != null) {
                    regionalImageButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Runs only while isFormatting is false, meaning the first edit after a remembered card, and
     * raises the flag so it runs once. It clears the CVV, date and expiryDate. When the typed text
     * is at least as long as the mask and nothing is masked, only the character before the cursor
     * is kept. Otherwise the number field is emptied, for example after typing into the masked
     * "•••• •••• •••• 1234".
     */
    private void onCardNumberChanged(Editable s) {
        if (!isFormatting) {

            isFormatting = true;
            cvvEdit.setText("");

            if (s != null) {

                String newCardNumberTem = getMaskedCardNumber();

                String numberTem = s.toString();

                // user have type, re-merge
                int leftIndex = numberTem.length();
                int startIndex = 0;
                String numberPart1Tem = "";

                int cursorPositon = cardNumberEdit.getSelectionEnd();

                if (leftIndex >= newCardNumberTem.length() && !isMaskedInput()) {
                    // get the char that will split all
                    startIndex = cursorPositon - 1;
                    if (startIndex <= 0)
                        startIndex = 0;
                    else if (startIndex >= numberTem.length())
                        startIndex = numberTem.length() - 1;

                    numberPart1Tem = numberTem.charAt(startIndex) + numberPart1Tem;
                }

                cardNumberEdit.setText(numberPart1Tem);
                cardNumberEdit.setSelection(numberPart1Tem.length());
            } else {
                cardNumberEdit.setText("");
            }

            expiryDatePicker.reset();
            expiryDate = "";
        }
    }

    /**
     * True as soon as any of the CVV, expiry date or card number fields still shows the mask
     * character.
     */
    private boolean isMaskedInput() {
        boolean isMaskedInput;
        boolean isMaskedCvv;
        boolean isMaskedDate;
        boolean isMaskedCardNumber;
        isMaskedCvv = cvvEdit.getText().toString().contains("•");
        if (!TextUtils.isEmpty(getExpiryDateText())) {
            isMaskedDate = getExpiryDateText().contains("•");
        } else {
            isMaskedDate = false;
        }
        isMaskedCardNumber = cardNumberEdit.getText().toString().contains("•");
        isMaskedInput = isMaskedCvv || isMaskedDate || isMaskedCardNumber;
        return isMaskedInput;
    }


    /**
     * The receiver may never have been registered (see setupCardFields). The resulting exception
     * is caught and reported, so the keyboard is still hidden and super.onPause still runs.
     */
    @Override
    protected void onPause() {
        try {
            this.netReceiver.getObservable().deleteObserver(this);
            unregisterReceiver(this.netReceiver);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        if (cardNumberEdit != null) {
            JsonUtils.hideSoftKeyboard(this, cardNumberEdit);
        } else {
            JsonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AmplitudeTracker.checkOutScreenDisplayed("ShoppingCart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AmplitudeTracker.checkOutScreenHidden();
    }

    /**
     * Listeners are removed from every BraintreeFragment so no callback reaches this destroyed
     * instance. onCreate adds them again to the recreated fragment. An open dialog is dismissed
     * before the window goes away.
     */
    @Override
    protected void onDestroy() {
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) instanceof BraintreeFragment) {
                        BraintreeFragment fragment = (BraintreeFragment) fragments.get(i);
                        List<BraintreeListener> listeners = fragment.getListeners();
                        if (listeners != null && !listeners.isEmpty()) {
                            for (int j = 0; j < listeners.size(); j++) {
                                fragment.removeListener(listeners.get(j));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * DE/AT price rows show amounts of at least 0.01 as prices and lower amounts as the free text.
     * The discount row is shown only for a discount of at least 0.01. A free normal print order,
     * with a total below 0.001, disables the card inputs and pay buttons.
     */
    private void refreshPriceDisplay() {

        if ((LocaleUtils.isDE() || LocaleUtils.isAT()) && (this.orderSummary != null)) {
            if (this.subtotalText != null) {
                if (Float.compare(orderSummary.subtotal, 0.01f) >= 0) {
                    this.subtotalText.setText(LocaleUtils.getRegionPrice(orderSummary.subtotal));
                } else {
                    this.subtotalText.setText(LocaleUtils.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }
            }

            if (this.shippingText != null) {
                if (Float.compare(orderSummary.shipping, 0.01f) >= 0) {
                    this.shippingText.setText(LocaleUtils.getRegionPrice(orderSummary.shipping));
                } else {
                    this.shippingText.setText(LocaleUtils.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }
            }

            float discount = OrderSummary.getDisocunt(orderSummary);

            if (Float.compare(discount, 0.01f) >= 0 && this.discountLayout != null && this.discountText != null) {
                this.discountLayout.setVisibility(View.VISIBLE);
                this.discountText.setText("-" + LocaleUtils.getRegionPrice(discount));
            } else {
                this.discountLayout.setVisibility(View.GONE);
            }

            if (this.grandTotalText != null) {
                this.grandTotalText.setText(LocaleUtils.getRegionPrice(orderSummary.total));
            }
        }

        if (orderType == ProductType.NORMAL_PRINT && orderSummary.total < 0.001f) {
            cardNumberEdit.setEnabled(false);
            expiryDatePicker.setEnabled(false);
            rememberSwitch.setEnabled(false);
            rememberCheckBox.setEnabled(false);
            setPayButtonsEnabled(false);
            if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                if (regionalImageButton != null) {
                    regionalImageButton.setEnabled(false);
                }
            }
        } else {
            cardNumberEdit.setEnabled(true);
            expiryDatePicker.setEnabled(true);
            rememberSwitch.setEnabled(true);
            rememberCheckBox.setEnabled(true);
            setPayButtonsEnabled(true);
            if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                if (regionalImageButton != null) {
                    regionalImageButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * The picker date is formatted as "month/year", for example 5 and Y give "5/Y". A date
     * different from expiryDate, or any masked field, clears the number and CVV once, unless the
     * form is already in the new-card state.
     */
    @Override
    public void onDateChanged(int year, int monthOfYear) {
        String currentExpiryDate = "";

        currentExpiryDate = String.format("%s/%s", monthOfYear, year);

        boolean isDateChanged = false;
        if (this.expiryDate != null) {
            isDateChanged = currentExpiryDate.compareToIgnoreCase(this.expiryDate) != 0;
        }

        if ((isDateChanged || isMaskedInput()) && !isFormatting) {
            isFormatting = true;

            cvvEdit.setText("");
            cardNumberEdit.setText("");
        }
    }

    /**
     * The remember checkbox is used in DE and AT and the switch everywhere else. The value is
     * passed to the checkout factory as its legacy flow flag.
     */
    @Override
    public boolean isLegacyFlow() {
        if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
            return rememberCheckBox.isChecked();
        }
        return rememberSwitch.isChecked();
    }

    @Override
    public void onRequestError() {
        // After a failed request the redirect web view is hidden, the progress is dismissed and
        // the card button is enabled again when online, so the user can retry.
        ToastMaker.makeText(PaymentActivity.this, LocaleUtils.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);
        dismissProgress();
        if (JsonUtils.isNetworkAvailable(this) && creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
    }

    /**
     * The dialog is reused. Its title and message are set only when it is not already showing, so
     * a flow that is already running keeps its own title.
     */
    @Override
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The title and URL depend on the method. PayPal and Klarna require the URL key and throw when
     * it is missing, which is caught and reported. Sofort and SEPA read it as optional. Any other
     * method loads an empty URL. The answer's parameters are stored for handlePaymentUrl.
     */
    @Override
    public void onRedirectResponse(JSONObject payload) {
        try {
            invalidateOptionsMenu();
            findViewById(R.id.web).setVisibility(View.VISIBLE);
            loadingMessage.setVisibility(View.INVISIBLE);

            String checkoutUrl = "";
            if (this.paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
                setTitle(R.string.PaywithPaypal);
                checkoutUrl = payload.getString(URL_KEY);
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.KLARNA) {
                setTitle(R.string.PayWithKlarna);
                checkoutUrl = payload.getString(URL_KEY);
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) {
                setTitle(R.string.PayWithKlarna);
                checkoutUrl = payload.optString(URL_KEY);
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                setTitle(R.string.PaywithSepa);
                checkoutUrl = payload.optString(URL_KEY);
            }

            webPayParameters = payload.optJSONObject("parameters");
            WebView web = (WebView) findViewById(R.id.web);
            web.loadUrl(checkoutUrl);
            HomeState.setCheckoutClicked(true);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void showNotificationDialog() {
        // Clears the card inputs after a notification. Clearing the number goes through the card
        // watcher.
        if (cvvEdit != null) {
            cvvEdit.setText("");
        }
        if (cardNumberEdit != null) {
            cardNumberEdit.setText("");
        }
        if (JsonUtils.isNetworkAvailable(this) && creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
    }

    @Override
    public void onStepBack() {
        // The web view is hidden only when the layout has it. The card button is re-enabled only
        // when the network is available.
        if (findViewById(R.id.web) != null) {
            findViewById(R.id.web).setVisibility(View.INVISIBLE);
        }
        loadingMessage.setVisibility(View.INVISIBLE);

        if (JsonUtils.isNetworkAvailable(this) && creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
    }

    @Override
    public void onStepNext() {
        // Unlike onStepBack, this also clears pending skip state, so a confirmed or failed step
        // cannot be confirmed again.
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);
        resetPendingState();
        if (JsonUtils.isNetworkAvailable(this) && creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
    }

    @Override
    public void onPaymentResponseWithType(JSONObject response, String type) {
        // During a redirect the type comes from paymentMethod rather than the caller. For example,
        // an answer while SEPA is pending is processed as AUTH_SEPA whatever type was passed.
        if (awaitingRedirect) {
            if (this.paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
                type = "PPAL";
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.CAB) {
                type = "cab";
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.KLARNA) {
                type = AUTH_KLARNA;
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) {
                type = AUTH_SOFORT;
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                type = AUTH_SEPA;
            } else {
                type = "cc";
            }
        }
        processPaymentResult(response, type, this.paymentMethod);
    }

    @Override
    public void onObservableUpdate(Observable observable, Object data) {
        try {
            // Network changes reported by the receiver re-evaluate the buttons. The ELV line runs
            // after setPayButtonsEnabled, so ELV ends up enabled on reconnect in DE and AT.
            if (!JsonUtils.isNetworkAvailable(this)) {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(false);
                }
                setPayButtonsEnabled(false);

                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(false);
                }

                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    if (regionalImageButton != null) {
                        regionalImageButton.setEnabled(false);
                    }
                }
            } else {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(true);
                }
                setPayButtonsEnabled(true);

                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(true);
                }

                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    if (elvButton != null) {
                        elvButton.setEnabled(true);
                    }
                }

                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    if (regionalImageButton != null) {
                        regionalImageButton.setEnabled(true);
                    }
                }
            }

            // A free normal print order keeps the card button disabled even when the network
            // returns.
            if (orderType == ProductType.NORMAL_PRINT && orderSummary.total < 0.001f) {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(false);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Clears the skip-confirm flag together with the stored order that confirming would submit.
     */
    private void resetPendingState() {
        skipConfirm = false;
        pendingOrder = null;
    }

    @Override
    public void onCheckoutComplete() {

        // The order is split into a new cart under normal checkout. A normal print order is
        // submitted again only if the cart id changed. Other types need both the id and the cart
        // JSON to change. For example, a new id with identical JSON does not re-run the payment.
        upsellAsNewOrder = true;
        checkoutMode = CheckoutFactory.CheckoutType.NORMAL;

        String oldOrderId = Cart.getInstance().getCartId();
        String orderJson = MyDealsFacade.getInstance().getCartJsonString();

        Cart.getInstance().splitOrder();

        String orderIdFromCreateCart = Cart.getInstance().getCartId();
        String newOrderJson = MyDealsFacade.getInstance().getCartJsonString();

        boolean needUpdateUI = false;

        if (orderType == ProductType.NORMAL_PRINT) {
            needUpdateUI = !TextUtils.equals(oldOrderId, orderIdFromCreateCart);
        } else {
            if (TextUtils.equals(oldOrderId, orderIdFromCreateCart) || TextUtils.equals(orderJson,newOrderJson)) {
                needUpdateUI = false;
            } else {
                needUpdateUI = true;
            }
        }

        if (needUpdateUI) {
            onOrderSkipped();
        }

        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder2",
                "As a new order to checkout, original_orderid" + (originalOrderId == null ? "" : originalOrderId), 1L);
    }

    @Override
    public void onOrderSkipped() {
        // Re-runs the payment the user chose under normal checkout. Only card, PayPal, Sofort and
        // SEPA are restarted; other methods do nothing here.
        checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
        if (paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
            submitCardPayment();
        } else if (paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
            // trigger paypal again
            startPayPal(null);
        } else if (paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) {
            startSofort();
        } else if (paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
            startSepa();
        }
    }

    @Override
    public void onPaymentResponse(JSONObject payload, CheckoutFactory.PaymentMethod paymentMethod) {
        // Only a pending local payment is continued. A nonce listener is added before approving,
        // and it submits the nonce with the paymentMethod parameter, which hides the field of the
        // same name.
        if (pendingLocalRequest != null) {
            braintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    Logger.d(TAG, "onPaymentMethodNonceCreated: "+paymentMethodNonce);
                    CheckoutFactory.getCheckoutFactory(checkoutMode).submitNoncePayment(PaymentActivity.this, "", "", "", "",
                            false, originalOrderId, paymentMethodNonce, false, orderType, paymentMethod, isLegacyFlow(), false);
                }
            });
            LocalPayment.approvePayment(braintreeFragment, pendingLocalRequest);
        }

    }

    /**
     * In DE and AT the ELV button is disabled on every call, whatever isEnable says.
     */
    private void setPayButtonsEnabled(boolean isEnable) {
        if (payPalButton != null) {
            payPalButton.setEnabled(isEnable);
        }

        if (payPalAndroidButton != null) {
            payPalAndroidButton.setEnabled(isEnable);
        }

        if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
            if (elvButton != null) {
                elvButton.setEnabled(false);
            }
        }
    }

    /**
     * The terms link is the TXT_PAYMENT_S_2 text found inside TXT_PAYMENT_S_1, and it gets
     * underline, click and color spans. If that text is not found, start is -1, setSpan throws,
     * and the plain text is returned. The click opens terms.php, titled with the US or the other
     * locales' terms string.
     */
    private SpannableString buildTermsText() {
        String msg = LocaleUtils.getString(R.string.TXT_PAYMENT_S_1);

        SpannableString termString = new SpannableString(msg);

        try {
            int start = msg.indexOf(LocaleUtils.getString(R.string.TXT_PAYMENT_S_2));
            int end = start + LocaleUtils.getString(R.string.TXT_PAYMENT_S_2).length();
            UnderlineSpan underlineSpan = new UnderlineSpan();
            termString.setSpan(underlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (PaymentActivity.this != null) {
                        if (LocaleUtils.isUS()) {
                            NavigationUtils.StartCommonWebViewActivity(PaymentActivity.this, UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TERMS_SETTING));
                        } else {
                            NavigationUtils.StartCommonWebViewActivity(PaymentActivity.this, UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TAB_TERMS));
                        }
                    }
                }
            };
            termString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            termString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return termString;
    }

    private void resetThreeDSState() {
    }


}
