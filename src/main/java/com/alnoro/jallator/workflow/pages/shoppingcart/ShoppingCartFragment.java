/*
 * Drives the shopping cart screen: it turns the shared Cart into line item rows, asks the server
 * to price the order, and draws totals, upsell toggles, promo text, shipping details and checkout
 * buttons from the result. A recalculation starts in updateOrder or an upsell toggle and goes
 * through startOrderSubmission to a new OrderSubmitter, which reports back through the
 * OrderListener callbacks. onOrderResponse parses the response into the shared orderSummary, and
 * showResult passes a success to handleResult, which syncs Cart and redraws. refreshSummaryViews
 * first draws a local subtotal with placeholder totals, and refreshCartItems later reuses the same
 * rows through the itemLayouts map. Checkout runs through proceedToCheckout to a free order, the
 * payment screen or sign-in, while wallet buttons go through startPayment and startBraintree for
 * Google Pay, PayPal or Samsung Pay; during a wallet payment the host's submitting flag makes
 * updateOrder skip recalculation.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.SamsungPay;
import com.braintreepayments.api.SamsungPayAvailability;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PayPalApprovalCallback;
import com.braintreepayments.api.interfaces.PayPalApprovalHandler;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.interfaces.SamsungPayCustomTransactionUpdateListener;
import com.braintreepayments.api.models.BraintreeRequestCodes;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.paypal.android.sdk.onetouch.core.Request;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.UpsellHandler;
import com.alnoro.jallator.utilities.networking.OrderSubmitter;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.LoadingDialog;
import com.alnoro.jallator.workflow.pages.payment.BasePaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentResultListener;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary.Upselling;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary.UpsellingGroup;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.ui.BraintreeDeviceData;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * As an OrderSubmitter.OrderListener, every order recalculation started here reports back to this
 * fragment through getUpsell, onOrderResponse, showResult, onOrderError and setLoading. The promo
 * code dialog is also given this fragment as its listener.
 */
public class ShoppingCartFragment extends FBYBaseFragment
        implements OrderSubmitter.OrderListener, PaymentResultListener {

    /**
     * Inflates the cart layout, stores its views in fields and wires the listeners that do not
     * depend on server data. No totals are computed here; onResume calls updateOrder for that.
     * Everything after the inflate sits in one try block, so a missing view is reported to
     * analytics and the partly wired root is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wallet_shoppingcart, container, false);

        try {
            // Each new view starts with no pending network error, so the first checkout tap goes
            // through the normal path of proceedToCheckout instead of only recalculating.
            networkErrorShown = false;
            setHasOptionsMenu(true);
            bannerText = root.findViewById(R.id.shoppingCartTitleBanner);
            continueButton = root.findViewById(R.id.btnContinue);
            continueStyleButton = root.findViewById(R.id.btn_continue_style);
            lockImage = root.findViewById(R.id.iv_lock);
            continueText = root.findViewById(R.id.tvContinue);
            paymentSelectText = root.findViewById(R.id.txt_select_payment);
            bannerLayout = root.findViewById(R.id.layout_banner); // banner layout
            continueButton.setOnClickListener(this::onContinueClick);
            googlePayLayout = root.findViewById(R.id.btnGooglePay);
            samsungPayLayout = root.findViewById(R.id.btnSamsungPay);
            // Starts with both wallet buttons hidden and the plain continue button shown;
            // refreshSummaryViews makes the same call again after each render.
            updatePaymentButtons(false);

            ImageView infoImage = root.findViewById(R.id.iv_info);
            infoImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time the info icon is tapped the activity may be gone or finishing,
                    // and showing a dialog then would fail, so the tap is ignored in that case.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        LoadingDialog dialog = new LoadingDialog(getActivity(), 1);
                        dialog.show();
                    }
                }
            });

            // Init promo container
            promoContainer = root.findViewById(R.id.container_promo_code);
            promoCodeText = root.findViewById(R.id.text_promo_code);
            // The promo label's starting text color is saved before anything else changes it;
            // bindUpsellItem uses it as the fallback color for upsell amount, header and
            // description labels that get no color from the server.
            promoTextColor = promoCodeText.getCurrentTextColor();
            promoCodeText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            promoCodeText.getPaint().setAntiAlias(true);
            if (promoCodeText != null)
                promoCodeText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // While a deals upsell is active the promo dialog stays closed unless
                            // isPostPcuBeforeCheckout is true. onResume applies the same test to
                            // hide or show this label, so a visible label normally opens the
                            // dialog.
                            if (MyDealsFacade.getInstance().hasActiveUpsell() && !MyDealsUpsellManager.getInstance().isPostPcuBeforeCheckout()) {
                                return;
                            }
                            PromoCodeDialog dlg = new PromoCodeDialog();
                            dlg.listener = ShoppingCartFragment.this;
                            Bundle bundle = new Bundle();
                            // The dialog receives the current order summary as a Serializable
                            // argument and a flag telling whether Cart already holds a promo code.
                            // The code is trimmed first, so a code of only spaces counts as none.
                            bundle.putSerializable("OrderSummary", orderSummary);
                            String pc = Cart.getInstance().getPromoCode();
                            pc = pc.trim();
                            bundle.putBoolean("hasPromoCode", !pc.isEmpty());
                            dlg.setArguments(bundle);
                            dlg.show(getFragmentManager(), "PromoCodeDialog");
                        } catch (Exception ex) {
                            ErrorReporter.sendExceptionToGA(ex);
                        }
                    }
                });

            shippingHandleText = root.findViewById(R.id.lblshippinghandle);
            upgradeText = root.findViewById(R.id.payment_txtUpgrade);

            // For the DE and AT locales the shipping days label uses the primary black text color
            // instead of the layout's color.
            if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                upgradeText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.text_colors_primary_black));
            }

            upsellLayout = root.findViewById(R.id.upsellLayout);
            noProductsText = root.findViewById(R.id.no_products_subtotal);
            shoppingCartTopLayout = root.findViewById(R.id.shopping_cart_top_layout);
            // Sets the empty or filled state before any server call is made. updateOrder repeats
            // the empty branch on every resume, but only this method switches the screen back to
            // the filled state.
            if (!hasCartItems()) {
                noProductsText.setVisibility(View.VISIBLE);
                shoppingCartTopLayout.setVisibility(View.GONE);
                noProductsText.setText(LocaleUtils.getString(R.string.empty_shopping_cart));
            } else {
                noProductsText.setVisibility(View.GONE);
                shoppingCartTopLayout.setVisibility(View.VISIBLE);
            }

            taxLayout = root.findViewById(R.id.lblTaxLinearLayout);
            taxText = root.findViewById(R.id.lblTax);
            // The tax row starts hidden; only the US branch in refreshCartItems shows it, and only
            // for a tax different from zero.
            taxLayout.setVisibility(View.GONE);

            // Addtional init stuffs
            nameText = root.findViewById(R.id.text_name);
            addressText = root.findViewById(R.id.text_address);
            editImage = root.findViewById(R.id.image_edit);
            editImage.setContentDescription(MessageCatalog.getInstance()
                    .getMessage(R.id.image_edit));
            // Choosing a shipping address is delegated to the host activity; the cast requires the
            // host to be a ShoppingCartActivity.
            editImage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((ShoppingCartActivity) getActivity()).selectShippingAddress();
                }
            });
            // Dims the edit icon to half opacity while it is pressed and restores it on release or
            // cancel. Returning false leaves the event unconsumed, so the click listener above
            // still fires.
            editImage.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        editImage.setAlpha(0.5f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        editImage.setAlpha(1.0f);
                    }
                    return false;
                }
            });

            // Stored only when the host is a ShoppingCartActivity; setCheckoutLoading and
            // updateOrder treat a null field as no host and skip the submitting flag.
            if (getActivity() != null && getActivity() instanceof ShoppingCartActivity) {
                shoppingCartActivity = (ShoppingCartActivity) getActivity();
            }


        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
        return root;
    }

    private void onContinueClick(View v) {
        proceedToCheckout();
    }

    /**
     * Shows the upgrade banner only when the last server result asked for it and supplied a
     * non-empty headline. In every other case the layout is hidden, so a banner from an earlier
     * response disappears once the server stops sending it.
     */
    private void updateBanner() {
        if (orderSummary != null && orderSummary.showUpgradeBanner && !TextUtils.isEmpty(orderSummary.upgradeBannerText)) {
            bannerLayout.setVisibility(View.VISIBLE);
            TextView tvBannerText = bannerLayout.findViewById(R.id.tvBannerText);
            TextView tvBannerSmallText = bannerLayout.findViewById(R.id.tvBannerSmallText);

            // A new Typeface is created from the asset files on every call, and refreshCartItems
            // calls this method after each successful server result.
            tvBannerText.setTypeface(Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(),
                    "fonts/FjallaOne-Regular.ttf"));
            tvBannerSmallText.setTypeface(Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(),
                    "fonts/Montserrat-Regular.ttf"));

            final DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
            // 3:4 tablets get larger text, 28sp for the headline and 24sp for the subline, against
            // 22sp and 18sp on every other device type.
            if (deviceType == DeviceUtils.DeviceType.PAD_3x4) {
                tvBannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                tvBannerSmallText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            } else {
                tvBannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                tvBannerSmallText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }

            tvBannerText.setText(orderSummary.upgradeBannerText);
            tvBannerSmallText.setText(orderSummary.upgradeBannerSubText);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Protected view references filled in onCreateView and read across the refresh, loading and
     * checkout methods.
     */
    protected TextView promoCodeText;
    protected TextView upgradeText;
    protected TextView noProductsText;
    protected TextView shippingHandleText;
    protected LinearLayout shoppingCartTopLayout;
    protected FrameLayout continueButton;
    protected Button continueStyleButton;
    /**
     * Created in onCreateOptionsMenu only when the cart has items, which is why every use is
     * guarded by a null check.
     */
    protected MenuItem nextMenuItem;
    protected TextView nameText;
    protected TextView addressText;
    protected ImageView editImage;
    protected ViewGroup promoContainer;
    protected LinearLayout upsellLayout;
    protected TextView paymentSelectText;
    private LinearLayout taxLayout;
    private TextView taxText;
    /**
     * Wallet button containers inside the fragment layout; updatePaymentButtons and setupPayBar
     * switch their visibility, and setTotalsLoading toggles whether they can be tapped.
     */
    private RelativeLayout googlePayLayout;
    private RelativeLayout samsungPayLayout;
    private ShoppingCartActivity shoppingCartActivity;
    private TextView continueText;
    private View bannerLayout;
    private ImageView lockImage;
    /**
     * Fallback text color for upsell labels, taken from the promo label in onCreateView.
     */
    private int promoTextColor;
    /**
     * Title banner whose content and link handling are set in applyBanners from each server
     * response.
     */
    private LiveText bannerText;
    /**
     * Replaced on every startBraintree call; the nonce, cancel and error listeners and
     * requestGooglePayment all act on the most recent instance.
     */
    private BraintreeFragment braintreeFragment;

    /**
     * Switches the in-page wallet buttons against the continue button. The click listeners below
     * are attached only on the pay branch, so a call with false changes visibility and leaves any
     * listeners the wallet layouts already had.
     */
    private void updatePaymentButtons(boolean showPayButton) {
        // Priority when pay buttons are wanted: Samsung Pay if it is available, else Google Pay
        // if it is available, else the plain continue button. Click listeners are attached
        // only in that case.
        if (showPayButton) {
            if (PurpleRainApp.getLastInstance().isSamsungPayAvailable()) {
                samsungPayLayout.setVisibility(View.VISIBLE);
                googlePayLayout.setVisibility(View.GONE);
                paymentSelectText.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
            } else if (PurpleRainApp.getLastInstance().isGooglePayAvailable()) {
                samsungPayLayout.setVisibility(View.GONE);
                googlePayLayout.setVisibility(View.VISIBLE);
                paymentSelectText.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
            } else {
                googlePayLayout.setVisibility(View.GONE);
                samsungPayLayout.setVisibility(View.GONE);
                paymentSelectText.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
            }
        } else {
            googlePayLayout.setVisibility(View.GONE);
            samsungPayLayout.setVisibility(View.GONE);
            paymentSelectText.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
        }
        if (showPayButton) {
            googlePayLayout.setOnClickListener(this::onGooglePayClick);
            samsungPayLayout.setOnClickListener(this::onSamsungPayClick);
            paymentSelectText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            paymentSelectText.getPaint().setAntiAlias(true);
            paymentSelectText.setOnClickListener(this::onPaymentSelectClick);

        }
    }

    private void onGooglePayClick(View v) {
        startPayment(PaymentMethod.GOOGLE_PAY);
    }

    private void onSamsungPayClick(View v) {
        startPayment(PaymentMethod.SAMSUNG_PAY);
    }

    private void onPaymentSelectClick(View v) {
        proceedToCheckout();
    }

    /**
     * Starts a wallet payment in two asynchronous steps: a client token request to the backend
     * API, then startBraintree with that token. When the host is a BasePaymentActivity it records
     * the chosen method first. A progress dialog that cannot be cancelled covers the token
     * request; the failure paths here dismiss it, and on success startBraintree takes over closing
     * it.
     */
    private void startPayment(PaymentMethod paymentMethod) {
        if (getActivity() != null && getActivity() instanceof BasePaymentActivity) {
            ((BasePaymentActivity) getActivity()).setPaymentMethod(paymentMethod);
        }
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        // Only PayPal gets the connecting title; Google Pay and Samsung Pay show the submitting
        // title.
        dialog.setTitle(paymentMethod == PaymentMethod.PAYPAL ? R.string.TXT_PAYPAL_CONNECTING : R.string.TXT_PAYPAL_SUBMITTING);
        dialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dialog.setCancelable(false);
        dialog.show();
        JallaTorApi.getsInstance().getBtToken(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                String token = json.optString("token");
                // Continues only when the response carries a non-empty token and its result flag
                // is true; any other success body just closes the dialog without a message.
                if (!TextUtils.isEmpty(token) && json.optBoolean(NetworkRequests.RESULT_KEY)) {
                    // Passing true for getData makes startBraintree go on from the readiness
                    // checks to actually requesting payment data.
                    startBraintree(token, true, dialog, paymentMethod);
                } else {
                    // Dismiss can throw when the dialog's window is already gone, for example
                    // after the activity closed, so the exception is only printed.
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject err) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A non-null error body is shown through the host activity, which is cast to
                // ShoppingCartActivity; a null body only closes the dialog.
                if (err != null) {
                    ShoppingCartActivity activity = (ShoppingCartActivity) getActivity();
                    activity.showPaymentError(err);
                }
            }
        });
    }

    /**
     * Creates a BraintreeFragment bound to the host activity and the token, registers nonce,
     * cancel and error listeners on it, then runs the flow for the chosen method. A created nonce
     * goes to the CheckoutFactory for the current checkout mode, which submits the payment. Cancel
     * and error both clear the host's submitting flag that the PayPal, Google Pay and Samsung Pay
     * paths set. Device data collection runs last.
     */
    private void startBraintree(String btToken, boolean getData, ProgressDialog dialog, PaymentMethod paymentMethod) {
        try {
            // Checkout type, original order id and order type are read once here, so the nonce
            // listener uses the values from when payment started.
            if ((braintreeFragment = BraintreeFragment.newInstance(((BaseActivity) getActivity()), btToken)) != null) {
                final CheckoutType checkoutType = ((ShoppingCartActivity) getActivity()).getCheckoutMode();
                final String originalOrderId = ((ShoppingCartActivity) getActivity()).getOriginalOrderId();
                final ProductType orderType = ((ShoppingCartActivity) getActivity()).getOrderType();
                braintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                    @Override
                    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                        CheckoutFactory.getCheckoutFactory(checkoutType).submitNoncePayment((ShoppingCartActivity) getActivity(), "", "",
                                "", "", false, originalOrderId, paymentMethodNonce, false, orderType, paymentMethod, false, false);
                    }
                });
                braintreeFragment.addListener(new BraintreeCancelListener() {
                    @Override
                    public void onCancel(int requestCode) {
                        // Clearing the submitting flag after the user backs out lets updateOrder
                        // recalculate again on the next resume.
                        setCheckoutLoading(false);
                    }
                });
                braintreeFragment.addListener(new BraintreeErrorListener() {
                    @Override
                    public void onError(Exception error) {
                        // Same reset as on cancel, plus the progress dialog is closed if it is
                        // still up.
                        setCheckoutLoading(false);
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                if (paymentMethod == PaymentMethod.GOOGLE_PAY) {
                    // Google Pay readiness is checked first. The progress dialog closes on either
                    // answer; payment data is requested only when the device is ready and getData
                    // is true, and a not-ready answer is only logged.
                    GooglePayment.isReadyToPay(braintreeFragment, new BraintreeResponseListener<Boolean>() {
                        @Override
                        public void onResponse(Boolean isReadyToPay) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (isReadyToPay) {
                                if (getData) {
                                    requestGooglePayment();
                                }
                            } else {
                                Logger.d("ShoppingCartFragment", "onComplete: google pay error ");
                            }
                        }
                    });
                }
                if (paymentMethod == PaymentMethod.PAYPAL) {
                    if (getData) {
                        // The amount is the order total turned into text by string concatenation,
                        // so 12.5f becomes "12.5". It is sent in the locale currency with the
                        // authorize intent.
                        PayPalRequest request = new PayPalRequest("" + orderSummary.total)
                                .currencyCode(LocaleUtils.getCurrencyCode())
                                .intent("authorize");
                        AmplitudeTracker.checkOutPaymentRequested(AnalyticsEventBuilder.getInstance().build(orderSummary, paymentMethod.name()));
                        // The host is marked as submitting before switching to PayPal, so
                        // updateOrder does not reset the totals while the user is away; the cancel
                        // and error listeners clear the flag again.
                        setCheckoutLoading(true);
                        PayPal.requestOneTimePayment(braintreeFragment, request,
                                new PayPalApprovalHandler() {
                                    @Override
                                    public void handleApproval(Request request, PayPalApprovalCallback callback) {
                                        // Chooses how PayPal opens: the wallet app through
                                        // startActivityForResult on the BraintreeFragment, or a
                                        // browser switch, both under the PayPal request code so
                                        // the BraintreeFragment handles the result. Each branch
                                        // reports analytics with its success and target; a start
                                        // that did not succeed reports false and opens nothing.
                                        final com.paypal.android.sdk.onetouch.core.sdk.PendingRequest result =
                                                com.paypal.android.sdk.onetouch.core.PayPalOneTouchCore.getStartIntent(PurpleRainApp.getLastInstance(), request);
                                        if (result.isSuccess() && result.getRequestTarget() == com.paypal.android.sdk.onetouch.core.enums.RequestTarget.wallet) {
                                            PaymentActivity.sendAnalyticsForPayPal(braintreeFragment, request, true,
                                                    com.paypal.android.sdk.onetouch.core.enums.RequestTarget.wallet);
                                            braintreeFragment.startActivityForResult(result.getIntent(), BraintreeRequestCodes.PAYPAL);
                                        } else if (result.isSuccess() && result.getRequestTarget() == com.paypal.android.sdk.onetouch.core.enums.RequestTarget.browser) {
                                            PaymentActivity.sendAnalyticsForPayPal(braintreeFragment, request, true,
                                                    com.paypal.android.sdk.onetouch.core.enums.RequestTarget.browser);
                                            braintreeFragment.browserSwitch(BraintreeRequestCodes.PAYPAL, result.getIntent());
                                        } else {
                                            PaymentActivity.sendAnalyticsForPayPal(braintreeFragment, request, false, null);
                                        }
                                        // The progress dialog closes after the switch attempt in
                                        // all three branches.
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                    }
                }
            }
            // Samsung Pay readiness is checked next; the dialog closes as soon as the availability
            // answer arrives, and the remaining work is posted to run later.
            if (paymentMethod == PaymentMethod.SAMSUNG_PAY) {
                SamsungPay.isReadyToPay(braintreeFragment, new BraintreeResponseListener<SamsungPayAvailability>() {
                    @Override
                    public void onResponse(final SamsungPayAvailability availability) {
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // The follow-up runs on the main thread 100 ms after the availability
                        // callback instead of inside it.
                        PurpleRainApp.getLastInstance().postOnMainDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // status 2: Samsung Pay is ready to pay
                                if (availability.getStatus() == 2) {
                                    if (getData) {
                                        // With getData true the Samsung Pay request is a chain of
                                        // three callbacks: the payment manager is created, then
                                        // payment info is created inside its response, then
                                        // payment is requested inside that one.
                                        SamsungPay.createPaymentManager(braintreeFragment, new BraintreeResponseListener<PaymentManager>() {
                                            @Override
                                            public void onResponse(final PaymentManager paymentManager) {
                                                Logger.d("ShoppingCartFragment", "onResponse: payment manager" + paymentManager);
                                                SamsungPay.createPaymentInfo(braintreeFragment, new BraintreeResponseListener<CustomSheetPaymentInfo.Builder>() {
                                                    @Override
                                                    public void onResponse(CustomSheetPaymentInfo.Builder builder) {
                                                        // The custom sheet carries one amount box under the
                                                        // id amountID with the order total in the locale
                                                        // currency and the price-only display; the order
                                                        // number is the cart id and the address section is
                                                        // not shown.
                                                        CustomSheet sheet = new CustomSheet();
                                                        AmountBoxControl amountBoxControl = new AmountBoxControl("amountID", LocaleUtils.getCurrencyCode());
                                                        amountBoxControl.setAmountTotal(orderSummary.total, "_price_only_");
                                                        amountBoxControl.setCurrencyCode(LocaleUtils.getCurrencyCode());
                                                        sheet.addControl(amountBoxControl);
                                                        CustomSheetPaymentInfo paymentInfo = builder.setOrderNumber(Cart.getInstance().getCartId())
                                                                .setAddressInPaymentSheet(CustomSheetPaymentInfo.AddressInPaymentSheet.DO_NOT_SHOW)
                                                                .setMerchantCountryCode(LocaleUtils.getCountry())
                                                                .setCustomSheet(sheet)
                                                                .build();
                                                        // Marks the host as submitting before the Samsung
                                                        // Pay sheet opens, so updateOrder skips
                                                        // recalculation until a cancel or error listener
                                                        // clears it.
                                                        setCheckoutLoading(true);
                                                        SamsungPay.requestPayment(braintreeFragment, paymentManager,
                                                                paymentInfo, new SamsungPayCustomTransactionUpdateListener() {
                                                                    @Override
                                                                    public void onCardInfoUpdated(CardInfo cardInfo, CustomSheet updatedSheet) {
                                                                        // When the user changes card, the sheet received
                                                                        // from the callback is passed back to the payment
                                                                        // manager as is.
                                                                        AmountBoxControl amountBox = (AmountBoxControl) updatedSheet.getSheetControl("amountID");
                                                                        paymentManager.updateSheet(updatedSheet);
                                                                    }

                                                                    @Override
                                                                    public void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo, Bundle bundle) {

                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }
                        }, 100);
                    }
                });
            }
            // Device data collection starts on the same BraintreeFragment for every payment
            // method, right after the method-specific requests are issued.
            BraintreeDeviceData.getDeviceDataCustom(braintreeFragment);

        } catch (InvalidArgumentException e) {
            // Only a failed BraintreeFragment creation ends up here; the progress dialog is closed
            // if it is still showing, and no message is shown to the user.
            e.printStackTrace();
            if (dialog != null) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Requests Google Pay with a final total price built from the order total and the locale
     * currency. The nonce comes back through the PaymentMethodNonceCreatedListener registered in
     * startBraintree, and the host is marked as submitting once the request is issued.
     */
    private void requestGooglePayment() {
        GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest()
                .transactionInfo(TransactionInfo.newBuilder()
                        .setTotalPrice("" + orderSummary.total)
                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                        .setCurrencyCode(LocaleUtils.getCurrencyCode())
                        .build());
        GooglePayment.requestPayment(braintreeFragment, googlePaymentRequest);
        setCheckoutLoading(true);
    }

    /**
     * Adds a hidden gesture on the toolbar subtitle: five taps inside a 30 second window set the
     * app-wide gaTracked flag and reveal the promo container, which onResume then keeps visible
     * for the rest of the app session.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getActivity() instanceof FBYActivity) {
            Toolbar mToolbar = ((FBYActivity) getActivity()).getToolbar();
            if (mToolbar != null) {
                TextView titleView = mToolbar.findViewById(R.id.home_subtitle);
                if (titleView != null) {
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            long curr = System.currentTimeMillis();
                            // A new window starts on the first tap or when the window start is
                            // more than 30000 ms old. Example: taps at 0, 5 and 10 s count 1, 2
                            // and 3; a tap at 31 s resets the start to 31 s and counts 1. A tap
                            // exactly 30000 ms after the start neither resets nor counts.
                            if (titleClickCount <= 0 || curr - titleClickTime > 30000) {
                                titleClickTime = curr;
                                titleClickCount = 0;
                            }
                            if (curr - titleClickTime < 30000) {
                                titleClickCount++;
                            } else {
                                return;
                            }
                            // From the fifth tap on, each further tap in the same window repeats
                            // this step.
                            if (titleClickCount >= 5) {
                                PurpleRainApp.gaTracked = true;
                                promoContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Set when checkout was blocked for lack of network or when the submitter calls setLoading.
     * While it is set, proceedToCheckout only recalculates, and handleResult clears it after the
     * next successful result.
     */
    private boolean networkErrorShown = false;

    /**
     * Shared result of the latest calculation: refreshSummaryViews writes local line items and
     * placeholder totals, onOrderResponse fills it from the server, and checkout, payment and the
     * promo dialog read from it.
     */
    protected OrderSummary orderSummary = new OrderSummary();
    /**
     * Upsell row views keyed by upsell key, and group header views keyed by theme or group;
     * refreshUpsells prunes both against the current server list.
     */
    private HashMap<String, LinearLayout> upsellViews = new HashMap<String, LinearLayout>();
    private HashMap<String, LinearLayout> upsellHeaderViews = new HashMap<String, LinearLayout>();

    private Typeface defaultTypeface = null;
    private Typeface exceedTypeface = null;
    /**
     * Cart line rows keyed by size key, or by "Free" plus the size key for the free part of a
     * size. addSizeRow reuses a row by key, and refreshCartItems hides rows whose key was not
     * drawn in the current pass.
     */
    private HashMap<String, LinearLayout> itemLayouts = new HashMap<String, LinearLayout>();
    /**
     * Size list read once when the fragment is created; its order sets the order of the line rows.
     */
    private final List<ProductController.SizeController> cartItemTypes = ProductController.sharedController().getSizeControllers();

    /**
     * Matte finish notice taken from the last response; handleResult shows it at most once per
     * account email.
     */
    private MatteFinishAlert upgradeNotice = new MatteFinishAlert();
    /**
     * Tap count and window start time for the hidden toolbar gesture in onActivityCreated.
     */
    private int titleClickCount = 0;
    private long titleClickTime = 0;

    private void useStandardShipping() {
        Cart.getInstance().setShippingMethod(Cart.SHIP_STANDARD);
    }

    private void useExpeditedShipping() {
        Cart.getInstance().setShippingMethod(Cart.SHIP_EXPRESS);
    }

    /**
     * Joins first name, last name and the inmate field with spaces, skipping null parts, then
     * trims the result; with first name null and last name "B" the name is " B", trimmed to "B". A
     * null address leaves both labels unchanged.
     */
    public void updateShippingAddress() {
        ShippingAddress address = Cart.getInstance().getShippingAddress();
        if (address != null) {
            String fullName = "";
            if (address.firstName != null) {
                fullName += address.firstName;
            }
            if (address.lastName != null) {
                fullName += " " + address.lastName;
            }
            if (address.inmate != null) {
                fullName += " " + address.inmate;
            }
            fullName = fullName.trim();
            nameText.setText(fullName);
            addressText.setText(address.toOneLineAddressString());
        }
    }

    /**
     * Decides where a checkout tap leads. Without network it only shows a toast and flags the
     * error. After an earlier network error it recalculates with false and returns, so the user
     * has to tap again once the result arrives. With no ready upsell and no active deals upsell
     * the activity closes. Otherwise a logged-in user goes to a free order or to the payment
     * screen, and a guest goes to sign-in.
     */
    protected void proceedToCheckout() {
        // tracking
        AmplitudeTracker.shoppingCartScreenNextButtonTapped();
        if (!JsonUtils.isNetworkAvailable(getActivity())) {
            networkErrorShown = true;
            ToastMaker.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            return;
        }
        if (networkErrorShown) {
            startOrderSubmission(false);
            return;
        }
        try {
            // Any exception thrown by these checks is swallowed, and checkout carries on as if the
            // upsell was ready.
            if (!(Cart.getInstance().isUpsellReady() || MyDealsFacade.getInstance().hasActiveUpsell())) {
                this.getActivity().finish();
                return;
            }
        } catch (Exception ex) {

        }
        AmplitudeTracker.shoppingCartScreenCartConfirmed(AnalyticsEventBuilder.getInstance().build(orderSummary, null));
        if (AccountManager.hasLogin()) {
            // Zero total: the host completes the free order itself and no payment screen opens; if
            // the host is not a ShoppingCartActivity nothing happens on this path.
            if (orderSummary.total < 0.001f) {
                if (getActivity() instanceof ShoppingCartActivity) {
                    ((ShoppingCartActivity) getActivity()).completeFreeOrder();
                }
            } else {
                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                intent.putExtra("OrderSummary", orderSummary);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            // The forward page is PaymentActivity's class name with the leading package prefix in
            // the string removed, leaving "workflow.pages.payment.PaymentActivity" for the sign-in
            // screen.
            intent.putExtra("ForwardPage",
                    PaymentActivity.class.getName().replace("com.alnoro.jallator.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right,
                    R.anim.no_animation);
        }

    }

    /**
     * The cart counts as filled when an active deals upsell has items, or when the summed counts
     * over every size of every cart item exceed zero. Example: two items whose sizes all have
     * count 0 give a total of 0 and return false, the same as an empty list.
     */
    private boolean hasCartItems() {
        if (MyDealsFacade.getInstance().hasActiveUpsell() && MyDealsUpsellManager.getInstance().hasUpsellItems()) {
            return true;
        }
        List<Cart.CartItem> cartItems = Cart.getInstance().getItems();
        Cart.CartItem cartItem;
        int total = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            cartItem = cartItems.get(i);
            for (String sizeKey : cartItem.getSizes()) {
                total += cartItem.getCount(sizeKey);
            }
        }
        if (cartItems.size() == 0 || total == 0) {
            return false;
        }
        return true;
    }

    /**
     * Reloads upsells into Cart, sets promo visibility, then recalculates through updateOrder
     * before calling super. The promo container follows the server price toggle unless the hidden
     * toolbar gesture set gaTracked, in which case it stays visible.
     */
    @Override
    public void onResume() {
        try {
            Cart.getInstance().loadUpsellings();
            if (promoContainer != null) {
                if (!PurpleRainApp.gaTracked) {
                    promoContainer.setVisibility((Price.getTogglePromoCode()) ? View.VISIBLE : View.GONE);
                } else {
                    promoContainer.setVisibility(View.VISIBLE);
                }
            }

            // Same rule as the promo label's click handler: the label hides while a deals upsell
            // is active unless isPostPcuBeforeCheckout is true.
            promoCodeText.setVisibility((!MyDealsFacade.getInstance().hasActiveUpsell() || MyDealsUpsellManager.getInstance().isPostPcuBeforeCheckout()) ? View.VISIBLE : View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        updateOrder();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recalculates the cart unless the host reports submitting, the flag set by
     * setCheckoutLoading(true) during wallet payments, so totals are not reset to placeholders in
     * the middle of a payment. With items it normalizes the shipping method, redraws the address
     * and local line items and starts a server calculation; without items it shows the empty cart
     * text.
     */
    public void updateOrder() {
        if (shoppingCartActivity != null && shoppingCartActivity.isSubmitting()) {
            Logger.d("ShoppingCartFragment", "no need updateOrder");
            return;
        }
        try {
            if (hasCartItems()) {
                // Express stays express; every other value, including null or unknown text, is
                // replaced by standard.
                if (Cart.SHIP_EXPRESS.equals(Cart.getInstance().getShippingMethod())) {
                    try {
                        useExpeditedShipping();
                    } catch (Exception ex) {

                    }
                } else {
                    useStandardShipping();
                }
                updateShippingAddress();
                refreshSummaryViews();
                // false means the result only refreshes the screen and does not continue to
                // checkout.
                startOrderSubmission(false);
            } else {
                noProductsText.setVisibility(View.VISIBLE);
                shoppingCartTopLayout.setVisibility(View.GONE);
                noProductsText.setText(LocaleUtils
                        .getString(R.string.empty_shopping_cart));
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }

    }

    /**
     * Shows the totals spinners and disables checkout controls. It also drops the cached
     * UpsellHandler so getUpsell builds a new one, then starts a fresh OrderSubmitter run. The
     * argument is passed only to submitOrder.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        startOrderSubmission(isLoading);
    }

    /**
     * Shared entry point for recalculation, used by updateOrder, applyUpsellRules,
     * proceedToCheckout, onLoadingChanged and upsell toggles. Controls stay disabled until
     * setTotalsLoading(false) runs in showResult or handleResult.
     */
    public void startOrderSubmission(boolean proceedCheckoutAfterMessage) {
        setTotalsLoading(true);
        orderRequest = null;
        this.submitOrder(proceedCheckoutAfterMessage);
    }

    /**
     * Disables every checkout control and upsell checkbox, then submits without showing the totals
     * spinners. The flag is passed only to submitOrder. Controls come back through
     * setTotalsLoading(false) when the result arrives.
     */
    public void submitWithControlsDisabled(boolean proceedCheckoutAfterMessage) {
        if (nextMenuItem != null) {
            nextMenuItem.setEnabled(false);
        }
        continueButton.setEnabled(false);
        continueStyleButton.setEnabled(false);
        googlePayLayout.setEnabled(false);
        samsungPayLayout.setEnabled(false);
        paymentSelectText.setEnabled(false);
        if (payBarContinueLayout != null) {
            payBarContinueLayout.setEnabled(false);
        }
        if (payBarContinueStyle != null) {
            payBarContinueStyle.setEnabled(false);
        }
        if (walletButton != null) {
            walletButton.setEnabled(false);
        }
        // Upsell checkboxes are disabled here, but unlike setTotalsLoading the rows themselves
        // stay clickable.
        if (upsellViews != null && upsellViews.size() > 0) {
            for (LinearLayout layout : upsellViews.values()) {
                ((CompoundButton) layout
                        .findViewById(R.id.chkUpsell)).setEnabled(false);
            }
        }
        orderRequest = null;
        this.submitOrder(proceedCheckoutAfterMessage);
    }

    /**
     * Forwards the submitting flag to the host, which updateOrder reads back through isSubmitting;
     * nothing happens when the host is not a ShoppingCartActivity.
     */
    private void setCheckoutLoading(boolean flag) {
        if (shoppingCartActivity != null) {
            shoppingCartActivity.setSubmitting(flag);
        }
    }

    private OrderSubmitter orderUpdater;

    @Override
    public void submitOrder(boolean flag) {
        // Each call makes a new OrderSubmitter. Results come back through this fragment's
        // OrderListener callbacks: onOrderResponse, showResult, onOrderError and setLoading.
        orderUpdater = new OrderSubmitter();
        orderUpdater.setListener(this);
        orderUpdater.submitOrder(flag);
    }

    /**
     * Cached UpsellHandler for the current calculation run; null means the next getUpsell call
     * builds a new one.
     */
    private UpsellHandler orderRequest;

    @Override
    public UpsellHandler getUpsell() {
        // Built lazily and reused until startOrderSubmission or submitWithControlsDisabled clears
        // it, so one calculation run reads a single request object.
        if (orderRequest == null) {
            orderRequest = new UpsellHandler();
        }
        return orderRequest;
    }

    /**
     * Code 11 clears sync state and reopens the photo upload screen; code 26 resets the promo
     * label to its default text when the account has no referral invite code. Every other code is
     * ignored here.
     */
    @Override
    public void onOrderError(int errorCode) {
        if (errorCode == 11) {
            openUploadingScreen();
        } else if (errorCode == 26) {
            if (promoCodeText != null && TextUtils.isEmpty(AccountManager.getRefInviteCode())) {
                promoCodeText.setText(R.string.str_shoppingcart_promo_code);
            }
        }
    }

    /**
     * Clears the sync info of the cart items and opens the uploading photos screen.
     */
    protected void openUploadingScreen() {
        try {
            List<Cart.CartItem> cartItes = Cart.getInstance().getItems();
            for (Cart.CartItem cartItem : cartItes) {
                if (cartItem != null && cartItem.getSyncInfo() != null) {
                    cartItem.getSyncInfo().clearSyncState();
                }
            }

            // The upload queue is reset after each item's sync state is cleared; an exception in
            // any of these steps is only logged as text, and the uploading screen does not open.
            UploadQueue.sharedController().reset();
            Intent intent = new Intent();
            if (this.getActivity() != null) {
                intent.setClass(this.getActivity(),
                        FBYUploadingProgressActivity.class);
                this.startActivity(intent);
                this.getActivity().overridePendingTransition(R.anim.fade_in,
                        R.anim.no_animation);
            }
        } catch (Exception ex) {
            ErrorReporter.log(ex.toString());
        }
    }

    /**
     * Final callback of a calculation run. With the fragment detached it only hides the spinners.
     * On success it requests an account update when there is no referral invite code and then
     * calls handleResult; on failure it hides the spinners and shows the error message when one
     * was given.
     */
    @Override
    public void showResult(boolean success, int errorId, String errorTitle,
                           String errorMsg, boolean proceedCheckoutAfterMessage) {
        if (getActivity() == null) {
            setTotalsLoading(false);
            return;
        }
        if (success) {
            if (!TextUtils.isEmpty(AccountManager.getRefInviteCode())) {
                handleResult(errorTitle, errorMsg, proceedCheckoutAfterMessage);
            } else {
                AccountManager.requestUpdate();
                handleResult(errorTitle, errorMsg, proceedCheckoutAfterMessage);
            }
        } else {
            setTotalsLoading(false);
            if (errorMsg != null && !errorMsg.isEmpty()) {
                showAlertDialog(errorTitle, errorMsg);
            }
        }
    }

    /**
     * Applies a successful result in a fixed order. The server upsell list is copied into Cart
     * first, because applyUpsellRules then compares it with Cart's shipping method; if that forces
     * a shipping change a new run has already started and this result is dropped without
     * redrawing. Otherwise spinners hide, rows redraw, the network flag clears, any message is
     * shown, the matte notice appears once per account, and checkout continues when requested.
     */
    private void handleResult(String errorTitle, String errorMsg, boolean proceedCheckoutAfterMessage) {
        applyCartSelections();
        if (applyUpsellRules()) {
            return;
        }
        setTotalsLoading(false);
        refreshCartItems();
        if (networkErrorShown) {
            networkErrorShown = false;
        }
        if (errorMsg != null && !errorMsg.isEmpty()) {
            showAlertDialog(errorTitle, errorMsg);
        }
        // The notice is shown once per account: the preference key is the account email followed
        // by select_matte_finish, so email E uses the key "Eselect_matte_finish", and it is set to
        // true right after showing.
        if (upgradeNotice.hasContent &&
                !PreferenceStore
                        .instance()
                        .getBoolean(
                                AccountManager.getEmail() + "select_matte_finish",
                                false)) {
            showMatteFinishAlert();
            PreferenceStore
                    .instance()
                    .putBoolean(
                            AccountManager.getEmail() + "select_matte_finish",
                            true);
        }
        if (proceedCheckoutAfterMessage) {
            proceedToCheckout();
        }
    }

    /**
     * Alert that cannot be cancelled, with a single OK button; an empty title falls back to the
     * cart error title.
     */
    private void showAlertDialog(String errorTitle, String errorMsg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(TextUtils.isEmpty(errorTitle) ? LocaleUtils.getString(R.string.DLG_TITLE_CART_ERROR) : errorTitle)
                .setMessage(errorMsg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false)
                .create()
                .show();
    }

    private boolean applyUpsellRules() {
        // hassiping records whether any selectable shipping upsell exists, and shippingSelected
        // whether one of those is selected. A null upsell list skips every rule and returns false.
        boolean hassiping = false;
        boolean shippingSelected = false;
        if (orderSummary.upsellings != null) {
            for (Upselling upsell : orderSummary.upsellings) {
                if (isShippingItem(upsell) && upsell.selectable) {
                    hassiping = true;
                    if (upsell.selected) {
                        shippingSelected = true;
                    }
                }
            }
            // Brings the Cart shipping method in line with the server's upsell list. With no
            // selectable shipping upsell, express falls back to standard. A selectable shipping
            // upsell that is selected forces express; otherwise standard is forced. Each
            // change resubmits and returns true, so at most one change is made per response.
            if (!hassiping && Cart.SHIP_EXPRESS.equals(Cart.getInstance().getShippingMethod())) {
                useStandardShipping();
                startOrderSubmission(false);
                return true;
            }
            // Example: the server marks the selectable shipping upsell selected while Cart still
            // holds standard. The first rule does not apply, this one switches Cart to express and
            // resubmits, and the next response then matches and falls through to false.
            if (shippingSelected && !Cart.SHIP_EXPRESS.equals(Cart.getInstance().getShippingMethod())) {
                useExpeditedShipping();
                startOrderSubmission(false);
                return true;
            }
            if (!shippingSelected && !Cart.SHIP_STANDARD.equals(Cart.getInstance().getShippingMethod())) {
                useStandardShipping();
                startOrderSubmission(false);
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is ignored; the call only flags a network problem, so the next checkout tap
     * recalculates before going on.
     */
    @Override
    public void setLoading(boolean loading) {
        this.networkErrorShown = true;
    }

    /**
     * Parses the response into the shared orderSummary, updates the title banner, and takes the
     * alert from the upsell keyed upgrade_matte_finish, matched ignoring case. Only the first
     * match is used, and hasContent is true when either its title or its message is non-empty.
     */
    @Override
    public void onOrderResponse(JSONObject response) {
        OrderSummary.convertResponseToOrderInfo(response, orderSummary);
        applyBanners(response);
        for (Upselling upsell : orderSummary.upsellings) {
            if (upsell.key.equalsIgnoreCase("upgrade_matte_finish")) {
                upgradeNotice.message = upsell.alert;
                upgradeNotice.title = upsell.alertTitle;
                upgradeNotice.hasContent = !(TextUtils.isEmpty(upgradeNotice.title) && TextUtils
                        .isEmpty(upgradeNotice.message));
                break;
            }
        }
    }

    /**
     * Passes the banners_on_shopping_cart object to the title banner under the emergency_banner_v2
     * key and routes its link taps to onLinkClicked.
     */
    private void applyBanners(JSONObject order) {
        JSONObject banners = order.optJSONObject("banners_on_shopping_cart");
        //中间静止广告条加载
        bannerText.setBanner(banners, "emergency_banner_v2");
        bannerText.setOnLinkClickListener((link, type) -> {
            onLinkClicked(link, type);
        });
    }

    /**
     * Appends the client id and locale as query parameters, joined with & when the link already
     * has a query and with ? otherwise; "x?a=1" becomes "x?a=1&_app=ID&_language=LOC". TYPE_PO
     * links open in an in-app promo overlay, TYPE_WEB links in an external browser, and other
     * types do nothing.
     */
    private void onLinkClicked(String link, LiveText.LinkType type) {
        String url = link;
        if (link.contains("?")) {
            url += "&_app=" + UrlConfig.getClientID() + "&_language="
                    + LocaleUtils.getLocaleString();
        } else {
            url += "?_app=" + UrlConfig.getClientID() + "&_language="
                    + LocaleUtils.getLocaleString();
        }
        if (type == LiveText.LinkType.TYPE_PO) {
            final String overlayUrl = url;
            PromoOverlayDialog pd = new PromoOverlayDialog(getActivity()) {
                @Override
                protected String getUrl() {
                    return overlayUrl;
                }
            };
            pd.setCancelable(true);
            pd.show();
        } else if (type == LiveText.LinkType.TYPE_WEB) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    /**
     * This and the helpers below only log when the fragment has no view, which is the case after
     * onDestroyView while a callback is still pending.
     */
    private void setViewVisible(int viewId, boolean visible) {
        if (getView() == null) {
            Logger.e(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
            return;
        }
        getView().findViewById(viewId).setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }

    private void setTextById(int viewId, String text) {
        if (getView() == null) {
            Logger.e(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
            return;
        }
        TextView view = getView().findViewById(viewId);
        view.setText(text);

    }

    /**
     * Same as setTextById, but exceptions are swallowed, for example when the id is not in the
     * layout and findViewById returns null.
     */
    private void setTextByIdSafe(int viewId, String text) {
        if (getView() == null) {
            Logger.e(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
            return;
        }
        try {
            TextView view = getView().findViewById(viewId);
            view.setText(text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows text struck through in the first view unless it equals the comparison view's text
     * exactly, in which case the first view turns INVISIBLE. With "FREE" in the compare label and
     * text "4.99", the first view shows a struck "4.99". The caller makes the view visible
     * beforehand.
     */
    private void setStrikeText(int viewId, int compareViewId, String text) {
        if (getView() == null) {
            Logger.e(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
            return;
        }
        TextView compareView = getView().findViewById(compareViewId);
        String comparestring = compareView.getText().toString();
        if (comparestring.compareTo(text) == 0) {
            View v = getView().findViewById(viewId);
            v.setVisibility(View.INVISIBLE);
        } else {
            TextView strikeView = getView().findViewById(viewId);

            if (strikeView != null) {
                strikeView.setText(text);
                int flags = strikeView.getPaintFlags();
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
                strikeView.setPaintFlags(flags);
            }
        }
    }

    /**
     * Rebuilds orderSummary's line items from Cart alone and draws them before the server answers.
     * The first pass groups counts by size and splits off free units of the free size; the second
     * prices each paid line; the third adds rows in size order with the free row first. Then the
     * subtotal is set and the server-dependent fields get placeholders.
     */
    private void refreshSummaryViews() {
        if (getView() == null) {
            Logger.e(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
            return;
        }
        Cart.CartItem cartItem;
        CartItem sizeLine;
        String sizeKey, sizeTitle, freeKey, freePrice, freeTotal;
        int freeCount = AccountManager.getFreeCount();
        orderSummary.cartItems.clear();
        orderSummary.itemFlags = 0;
        try {
            // All row views are removed and itemLayouts is cleared with them, so addSizeRow
            // inflates fresh rows in the current order.
            LinearLayout viewGroup = (LinearLayout) this.getView().findViewById(R.id.cart_items_datail);
            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }
        } catch (Exception e) {

        }
        itemLayouts.clear();
        List<Cart.CartItem> cartItems = Cart.getInstance().getItems();
        int freeExceededCount = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            cartItem = cartItems.get(i);
            for (ProductController.SizeController sizecontroller : cartItemTypes) {
                sizeKey = sizecontroller.size;
                int count = cartItem.getCount(sizeKey);
                if (count <= 0) {
                    continue;
                }
                // itemFlags collects 0x2 for easel sizes and 0x1 for the rest; 3 means both kinds
                // are in the cart, which showShippingAlert checks.
                if (ProductController.isEaselType(sizeKey)) {
                    orderSummary.itemFlags |= 0x2;
                } else {
                    orderSummary.itemFlags |= 0x1;
                }
                freeKey = ProductController.sharedController().getFreeSizeKey();
                // Each cart item holding the free size uses up only one free unit, even with a
                // larger count, and the rest of its count goes to the paid line. Example: free
                // count 2 and items with counts 3 and 1 of the free size give a Free line of 2, a
                // paid line of 2, and a free count that ends at 0.
                if (sizeKey.compareToIgnoreCase(freeKey) == 0 && freeCount > 0) {
                    if (orderSummary.cartItems.containsKey("Free" + sizeKey)) {
                        sizeLine = orderSummary.cartItems.get("Free" + sizeKey);
                        sizeLine.quantity += 1;
                        orderSummary.cartItems.put("Free" + sizeKey, sizeLine);
                    } else {
                        sizeLine = new CartItem();
                        sizeLine.sizeKey = sizeKey;
                        sizeLine.quantity = 1;
                        sizeLine.isFree = true;
                        orderSummary.cartItems.put("Free" + sizeKey, sizeLine);
                    }
                    count--;
                    if (orderSummary.cartItems.containsKey(sizeKey)) {
                        if (count > 0) {
                            sizeLine = orderSummary.cartItems.get(sizeKey);
                            sizeLine.quantity += count;
                            orderSummary.cartItems.put(sizeKey, sizeLine);
                        }
                    } else if (count > 0) {
                        sizeLine = new CartItem();
                        sizeLine.sizeKey = sizeKey;
                        sizeLine.quantity = count;
                        orderSummary.cartItems.put(sizeKey, sizeLine);
                    }
                    freeCount--;
                } else {
                    if (count > 0) {
                        // Only units seen after the free allowance reaches zero are added to
                        // freeExceededCount; leftovers of an item that used a free unit are not
                        // counted.
                        if (sizeKey.compareToIgnoreCase(freeKey) == 0) {
                            freeExceededCount += count;
                        }
                        if (orderSummary.cartItems.containsKey(sizeKey)) {
                            sizeLine = orderSummary.cartItems.get(sizeKey);
                            sizeLine.quantity += count;
                        } else {
                            sizeLine = new CartItem();
                            sizeLine.sizeKey = sizeKey;
                            sizeLine.quantity = count;
                            orderSummary.cartItems.put(sizeKey, sizeLine);
                        }
                    }
                }
            }
        }

        // The subtotal sums paid lines only; "Free" keys never match a size key in this loop, so
        // free lines stay unpriced and add nothing.
        float total = 0.0f;
        for (ProductController.SizeController sizecontroller : cartItemTypes) {
            sizeKey = sizecontroller.size;
            float price = Price.getSinglePrice(sizeKey);

            if (orderSummary.cartItems.containsKey(sizeKey)) {
                sizeLine = orderSummary.cartItems.get(sizeKey);
                sizeLine.price = price;
                sizeLine.discountPrice = price;
                sizeLine.amount = sizeLine.discountPrice * sizeLine.quantity;
                sizeLine.discountAmount = sizeLine.amount;
                // apply the sale experiment discount to the tested size
                FPABTestRepository.ABTestModel abTestModel = FPABTestRepository.getABTestModel("select_sizes_sale_experiment");
                // Sale experiment: unit price times the experiment discount, rounded half up to 2
                // places through a decimal string, then times quantity. Example: price 10.0 with
                // discount 0.7 gives 7.00, so 3 units give 21.0, while amount keeps the
                // undiscounted 30.0 for the previous-total slot.
                if (SelectSizeActivity.isShow8x10Sale() && abTestModel != null && TextUtils.equals(abTestModel.getTab(), sizeKey)) {
                    sizeLine.discountAmount = new BigDecimal(String.valueOf(sizeLine.discountPrice * abTestModel.getDiscount())).setScale(2, RoundingMode.HALF_UP).floatValue() * sizeLine.quantity;
                }
                total += sizeLine.discountAmount;
                orderSummary.cartItems.put(sizeKey, sizeLine);
            }
        }

        // Rows are added in size-list order; for the free size the free row goes before its paid
        // row, and both use the same size title.
        for (ProductController.SizeController sizecontroller : cartItemTypes) {
            sizeKey = sizecontroller.size;
            sizeTitle = null;
            freePrice = null;
            freeTotal = null;
            if (sizeKey.compareToIgnoreCase(ProductController.sharedController().getFreeSizeKey()) == 0) {
                if (orderSummary.cartItems.containsKey("Free" + sizeKey)) {
                    sizeLine = orderSummary.cartItems.get("Free" + sizeKey);
                    if (sizeLine.quantity > 0) {
                        sizeTitle = ProductController.sharedController().findSize(sizeLine.sizeKey).sizeTitle;
                        // Free rows show the localized FREE text in all four price slots, and
                        // fillSizeRow colors them red.
                        freePrice = LocaleUtils.getString(R.string.strFREE);
                        freeTotal = LocaleUtils.getString(R.string.strFREE);
                        addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, "Free" + sizeKey,
                                sizeTitle, freePrice, freeTotal, freePrice, freeTotal);
                    }
                }
                if (orderSummary.cartItems.containsKey(sizeKey)) {
                    sizeLine = orderSummary.cartItems.get(sizeKey);
                    if (sizeLine.quantity > 0) {
                        sizeTitle = ProductController.sharedController().findSize(sizeLine.sizeKey).sizeTitle;
                        addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, sizeKey,
                                sizeTitle, LocaleUtils.getRegionPrice(sizeLine.discountPrice), LocaleUtils.getRegionPrice(sizeLine.discountAmount),
                                LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount));
                    }
                }
            } else {
                if (orderSummary.cartItems.containsKey(sizeKey)) {
                    sizeLine = orderSummary.cartItems.get(sizeKey);
                    if (sizeLine.quantity > 0) {
                        sizeTitle = ProductController.sharedController().findSize(sizeLine.sizeKey).sizeTitle;
                        addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, sizeKey, sizeTitle,
                                LocaleUtils.getRegionPrice(sizeLine.discountPrice), LocaleUtils.getRegionPrice(sizeLine.discountAmount),
                                LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount));
                    }
                }
            }
        }
        // Gift box upsell lines: the loop stops at the first key of a gift box type, so at most
        // one such row is added, and none when that line's quantity is 0.
        for (String key : orderSummary.cartItems.keySet().toArray(new String[0])) {
            sizeLine = orderSummary.cartItems.get(key);
            if (MyDealsFacade.isGiftBoxUpsellType(key)) {// upsell product
                if (sizeLine.quantity > 0) {
                    addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, sizeLine.sizeKey, MyDealsFacade.getInstance().getUpsellName(sizeLine.sizeKey), LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount), LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount));
                }
                break;
            }
        }
        // Only the subtotal is known at this point. Shipping and tax drop to 0, and both totals
        // are set to -9999 until onOrderResponse fills them. -9999 also passes the total < 0.001f
        // free-order test in proceedToCheckout, so checkout must not run before a server response
        // replaces it.
        orderSummary.subtotal = total;
        orderSummary.subtotalWithoutCode = total;
        Cart.getInstance().setPriceAdjustment(total);
        Cart.getInstance().setPriceTotal(total);
        orderSummary.shippingWithoutCode = 0.0f;
        orderSummary.shipping = 0.0f;
        orderSummary.taxWithoutCode = 0.0f;
        orderSummary.tax = 0.0f;
        orderSummary.grossTotal = -9999.0f;
        orderSummary.total = -9999.0f;
        // Shows the exceed label when free-size units went past the free allowance;
        // refreshCartItems repeats this check with the server's freeExceededCount.
        if (freeExceededCount > 0) {
            exceedTypeface = FontManager.getInstance().getTypeface(
                    R.raw.roboto_light, true);
            TextView exceedLbl = (TextView) getView().findViewById(R.id.lblexceed);
            if (exceedLbl != null) {
                if (exceedTypeface != null) {
                    exceedLbl.setTypeface(exceedTypeface);
                }
                exceedLbl.setVisibility(View.VISIBLE);
            }
        } else {
            TextView exceedLbl = (TextView) getView()
                    .findViewById(R.id.lblexceed);
            if (exceedLbl != null) {
                exceedLbl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swaps the spinners and value labels of shipping, tax, discount and grand total. While
     * loading, labels become INVISIBLE so the layout keeps its space, and every checkout control
     * and upsell row is disabled; false reverses all of it. Exceptions are only printed.
     */
    protected void setTotalsLoading(boolean loading) {
        try {
            if (getView() == null) {
                Logger.e(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
                return;
            }

            getView().findViewById(R.id.wheelShipping).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelTax).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelDiscounttotal).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelDiscounttotal).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.wheelGrandtotal).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);

            getView().findViewById(R.id.btnContinue).setEnabled(!loading);
            getView().findViewById(R.id.lblShipping).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.lblTax).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.lblDiscounttotal).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.lblGrandtotal).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            // The subtotal label follows the same state, hidden while loading and shown after,
            // even though its value is known locally.
            getView().findViewById(R.id.lblSubtotal).setVisibility(!loading ? View.VISIBLE : View.INVISIBLE);
            if (nextMenuItem != null) {
                nextMenuItem.setEnabled(!loading);
            }
            continueButton.setEnabled(!loading);
            continueStyleButton.setEnabled(!loading);
            googlePayLayout.setEnabled(!loading);
            samsungPayLayout.setEnabled(!loading);
            paymentSelectText.setEnabled(!loading);
            if (payBarContinueLayout != null) {
                payBarContinueLayout.setEnabled(!loading);
            }
            if (payBarContinueStyle != null) {
                payBarContinueStyle.setEnabled(!loading);
            }
            if (walletButton != null) {
                walletButton.setEnabled(!loading);
            }
            if (upsellViews != null && upsellViews.size() > 0) {
                for (LinearLayout layout : upsellViews.values()) {
                    ((CompoundButton) layout.findViewById(R.id.chkUpsell)).setEnabled(!loading);
                    layout.setClickable(!loading);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws the screen from the server-filled orderSummary. contentkeys starts as every existing
     * row key; each row drawn removes its key, and rows still listed at the end are hidden. Then
     * upsells, subtotal, shipping, tax, discount, grand total, promo text, continue button, pay
     * bar, exceed label, shipping texts and the banner are updated in that order.
     */
    protected void refreshCartItems() {
        String sizeKey, sizeTitle, freeKey, freePrice, freeTotal;
        CartItem sizeLine;
        freeKey = ProductController.sharedController().getFreeSizeKey();
        ArrayList<String> contentkeys = new ArrayList<String>(itemLayouts.keySet());
        for (ProductController.SizeController sizecontroller : cartItemTypes) {
            sizeKey = sizecontroller.size;
            sizeTitle = null;
            freePrice = null;
            freeTotal = null;
            if (orderSummary.cartItems.containsKey(sizeKey)) {
                sizeLine = orderSummary.cartItems.get(sizeKey);
                sizeTitle = ProductController.sharedController().findSize(sizeLine.sizeKey).sizeTitle;
                freePrice = LocaleUtils.getString(R.string.strFREE);
                freeTotal = LocaleUtils.getString(R.string.strFREE);
                // Inside the size loop the free row is redrawn only when a row for it already
                // exists and the paid line of the same size is present; the block after the loop
                // draws it in the other cases.
                if (sizeKey.compareToIgnoreCase(freeKey) == 0) {
                    if (itemLayouts.containsKey("Free" + sizeKey)) {
                        sizeLine = orderSummary.cartItems.get("Free" + sizeKey);
                        if (sizeLine != null && sizeLine.quantity > 0) {
                            contentkeys.remove("Free" + sizeKey);
                            addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, "Free" + sizeKey,
                                    sizeTitle, freePrice, freeTotal, freePrice, freeTotal);
                        }
                    }
                }
                if (orderSummary.cartItems.containsKey(sizeKey)) {
                    sizeLine = orderSummary.cartItems.get(sizeKey);
                    if (sizeLine.quantity > 0) {
                        contentkeys.remove(sizeKey);
                        // Paid rows show the unit price and the discounted line amount, with the
                        // undiscounted amount passed as the previous total.
                        addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, sizeKey, sizeTitle,
                                LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.discountAmount),
                                LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount));
                    }
                }
            }
        }
        // Draws the free row even when the size loop skipped it, for example when every unit of
        // the free size was free and there is no paid line. A size that ProductController does not
        // know keeps its key in contentkeys, so that row ends up hidden.
        if (orderSummary.cartItems.containsKey("Free" + freeKey)) {
            sizeLine = orderSummary.cartItems.get("Free" + freeKey);
            ProductController.SizeController sizeController = ProductController.sharedController().findSize(sizeLine.sizeKey);
            if (sizeController != null) {
                sizeTitle = sizeController.sizeTitle;
                freePrice = LocaleUtils.getString(R.string.strFREE);
                freeTotal = LocaleUtils.getString(R.string.strFREE);
                contentkeys.remove("Free" + freeKey);
                if (sizeLine != null && sizeLine.quantity > 0) {
                    addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, "Free" + freeKey,
                            sizeTitle, freePrice, freeTotal, freePrice, freeTotal);
                }
            }
        }

        // Remaining server lines: gift box upsell lines, and any positive line whose deals upsell
        // detail is not NORMAL_PRINT, get a row titled with the deals upsell name and their
        // undiscounted price and amount.
        String[] allkeys = orderSummary.cartItems.keySet().toArray(new String[0]);
        for (int i = 0; i < allkeys.length; i++) {
            sizeLine = orderSummary.cartItems.get(allkeys[i]);
            if (MyDealsFacade.isGiftBoxUpsellType(allkeys[i])) {
                if (sizeLine.quantity > 0) {
                    addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, sizeLine.sizeKey, MyDealsFacade.getInstance().getUpsellName(sizeLine.sizeKey), LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount), LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount));
                    contentkeys.remove(sizeLine.sizeKey);
                }
            } else {
                if (sizeLine.quantity > 0 && ProductType.NORMAL_PRINT != MyDealsFacade.getInstance().getUpsellDetailFor(sizeLine.sizeKey)) {
                    addSizeRow(sizeLine, sizeLine.quantity, sizeLine.sizeKey, sizeLine.sizeKey, MyDealsFacade.getInstance().getUpsellName(sizeLine.sizeKey), LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount), LocaleUtils.getRegionPrice(sizeLine.price), LocaleUtils.getRegionPrice(sizeLine.amount));
                    contentkeys.remove(sizeLine.sizeKey);
                }
            }
        }
        // Rows left in contentkeys belong to lines that are no longer drawn; they are hidden
        // rather than removed, so addSizeRow can reuse them by key later.
        if (contentkeys.size() > 0) {
            for (String key : contentkeys) {
                try {
                    if (itemLayouts.get(key) != null) {
                        itemLayouts.get(key).setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        }
        refreshUpsells();
        View view = getView();
        if (view == null) {
            return;
        }
        TextView lblSubtotal = (TextView) view
                .findViewById(R.id.lblSubtotal);
        // A subtotal of 0 or less shows FREE in the red cart color; otherwise the amount takes the
        // shipping label's text color, which also undoes the red from an earlier FREE state.
        if (orderSummary.subtotal <= 0) {
            setTextByIdSafe(R.id.lblSubtotal, LocaleUtils.getString(R.string.TXT_FREE));

            lblSubtotal.setTextColor(ContextCompat.getColor(getActivity(), R.color.shopping_cart_red_text));
        } else {
            setTextByIdSafe(R.id.lblSubtotal,
                    LocaleUtils.getRegionPrice(orderSummary.subtotal));
            if (shippingHandleText != null) {
                lblSubtotal.setTextColor(shippingHandleText.getCurrentTextColor());
            }
        }
        TextView shippingText = (TextView) view
                .findViewById(R.id.lblShipping);
        // The pre-code shipping amount is struck through only when it exceeds the charged shipping
        // by at least 0.0001; 5.99 before the code and 0 charged shows FREE next to a struck 5.99.
        if (orderSummary.shippingWithoutCode - orderSummary.shipping < 0.0001f) {
            view.findViewById(R.id.lblShippingOrg).setVisibility(View.INVISIBLE);
            updateShippingLabel(shippingText);
        } else {
            view.findViewById(R.id.lblShippingOrg).setVisibility(View.VISIBLE);
            updateShippingLabel(shippingText);
            setStrikeText(R.id.lblShippingOrg, R.id.lblShipping,
                    LocaleUtils
                            .getRegionPrice(orderSummary.shippingWithoutCode));
        }
        // The tax row is managed only for the US locale; elsewhere it stays hidden as set in
        // onCreateView.
        if (LocaleUtils.isUS()) {
            if (Float.compare(orderSummary.tax, 0.0f) == 0) {
                taxLayout.setVisibility(View.GONE);
            } else {
                taxLayout.setVisibility(View.VISIBLE);
                taxText.setText(LocaleUtils.getRegionPrice(orderSummary.tax));
            }
        }
        // The discount row appears only when the gross total exceeds the total by at least 0.001
        // and getDisocunt also returns at least 0.001. The server's discount title is used only
        // when the sale experiment model exists, sssDiscount is positive and a title was sent.
        if (orderSummary.grossTotal - orderSummary.total < 0.001f) {
            view.findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            final float discount = OrderSummary.getDisocunt(orderSummary);
            if (discount < 0.001f) {
                view.findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                TextView tvDiscountTitle = view.findViewById(R.id.titleDiscount);
                FPABTestRepository.ABTestModel abTestModel = FPABTestRepository.getABTestModel("select_sizes_sale_experiment");
                if (tvDiscountTitle != null) {
                    if (abTestModel != null && orderSummary.sssDiscount > 0 && !TextUtils.isEmpty(orderSummary.discountTitle)) {
                        tvDiscountTitle.setText(orderSummary.discountTitle);
                    } else {
                        tvDiscountTitle.setText(R.string.TXT_DISCOUNTS);
                    }
                }

                // The discount text is set in a posted runnable after this pass; setTextByIdSafe
                // turns it into a log line if the view is gone by then.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setTextByIdSafe(R.id.lblDiscounttotal,
                                "-" + LocaleUtils.getRegionPrice(discount));
                    }
                });
            }
        }
        TextView lblGrandtotal = (TextView) view.findViewById(R.id.lblGrandtotal);
        lblGrandtotal.setText(LocaleUtils.getRegionPrice(orderSummary.total));

        // A non-blank promo code is shown as the label text. Otherwise the label invites a code
        // when the account has neither a referral invite code nor a previous order, and shows the
        // plain promo prompt in all other cases. A null code leaves the label as it was.
        String pc = Cart.getInstance().getPromoCode();
        if (pc != null) {
            pc = pc.trim();
            if (promoCodeText != null && !TextUtils.isEmpty(pc)) {
                promoCodeText.setText(pc);
            } else {
                if (promoCodeText != null) {
                    promoCodeText.setText(TextUtils.isEmpty(AccountManager.getRefInviteCode()) && TextUtils.isEmpty(AccountManager.getLastOrderNo()) ? R.string.str_shoppingcart_promo_invite_code : R.string.str_shoppingcart_promo_code);
                }
            }
        }

        // refresh the text of promo_code_info
        // If doesn't find text meant to be displayed, hide the controls of promo_code_info
        if (orderSummary.overlayPromoDescription != null
                && !orderSummary.overlayPromoDescription.isEmpty()) {
            setViewVisible(R.id.text_promo_code_info, true);
            setTextById(R.id.text_promo_code_info,
                    orderSummary.overlayPromoDescription);
        } else if (orderSummary.deeplinkPromoDescription != null
                && !orderSummary.deeplinkPromoDescription.isEmpty()) {
            setViewVisible(R.id.text_promo_code_info, true);
            setTextById(R.id.text_promo_code_info,
                    orderSummary.deeplinkPromoDescription);
        } else if (orderSummary.userPromoDescription != null
                && !orderSummary.userPromoDescription.isEmpty()) {
            setViewVisible(R.id.text_promo_code_info, true);
            setTextById(R.id.text_promo_code_info,
                    orderSummary.userPromoDescription);
        } else {
            setViewVisible(R.id.text_promo_code_info, false);
        }

        // Continue button text and lock icon depend on whether the order total is zero
        if (orderSummary.total < 0.001f) {
            continueText.setText(LocaleUtils.getString(R.string.strPay));
            lockImage.setVisibility(View.VISIBLE);
        } else {
            continueText.setText(LocaleUtils.getString(R.string.strContinue));
            lockImage.setVisibility(View.GONE);
        }
        // The in-page buttons are reset to the continue layout before the server flags decide
        // whether the bottom pay bar takes over.
        updatePaymentButtons(false);
        // The activity's bottom bar is used when the server enables the continue, PayPal or Google
        // Pay button; when none is enabled the bar is hidden and the in-page continue button
        // stays.
        if (orderSummary.showContinueButton || orderSummary.showPaypalButton || orderSummary.showGooglePayButton) {
            setupPayBar(orderSummary);
        } else {
            getActivity().findViewById(R.id.pay_bottom_bar).setVisibility(View.GONE);
        }

        if (orderSummary.freeExceededCount > 0) {
            exceedTypeface = FontManager.getInstance().getTypeface(
                    R.raw.roboto_light, true);
            TextView exceedLbl = (TextView) view
                    .findViewById(R.id.lblexceed);
            if (exceedLbl != null) {
                if (exceedTypeface != null) {
                    exceedLbl.setTypeface(exceedTypeface);
                }
                exceedLbl.setVisibility(View.VISIBLE);
            }
        } else {
            TextView exceedLbl = (TextView) view
                    .findViewById(R.id.lblexceed);
            if (exceedLbl != null) {
                exceedLbl.setVisibility(View.GONE);
            }
        }
        // Shipping text precedence: the server's shipping info with its min and max days, else the
        // express or standard label with day ranges from Price. A non-empty shippingText then
        // replaces the days line in every case. arrive_days receives min then max, so 3 and 5 fill
        // its two placeholders in that order.
        if (!TextUtils.isEmpty(orderSummary.shippingInfo.text)) {
            shippingHandleText.setText(orderSummary.shippingInfo.text);
            String day = String.format(LocaleUtils.getString(R.string.arrive_days), orderSummary.shippingInfo.minDays, orderSummary.shippingInfo.maxDays);
            upgradeText.setText(day);
        } else if (Cart.SHIP_EXPRESS.equalsIgnoreCase(Cart.getInstance().getShippingMethod())) {
            shippingHandleText.setText(LocaleUtils.getString(R.string.strExpeditedShipping));
            String day = String.format(LocaleUtils.getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
            upgradeText.setText(day);
        } else {
            shippingHandleText.setText(LocaleUtils.getString(R.string.strStandardShipping));
            String day = String.format(LocaleUtils.getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
            upgradeText.setText(day);
        }
        if (!TextUtils.isEmpty(orderSummary.shippingText)) {
            upgradeText.setText(orderSummary.shippingText);
        }
        updateBanner();
    }

    /**
     * Alert text for the matte finish upgrade, filled in onOrderResponse and shown by
     * showMatteFinishAlert.
     */
    private class MatteFinishAlert {
        boolean hasContent;
        String title;
        String message;
    }

    /**
     * Rebuilds the upsell section. Every group header is removed first so attachUpsellItem re-adds
     * headers in list order, selectable upsells are attached in server order, rows whose keys are
     * no longer selectable are removed, and saveUpsellSelections then stores the checkbox states
     * in Cart. A null list skips straight to saving.
     */
    private void refreshUpsells() {
        try {
            if (orderSummary.upsellings != null) {
                ArrayList<String> allheaders = new ArrayList<String>(upsellHeaderViews.keySet());
                for (String upsellid : allheaders) {
                    try {
                        if (upsellHeaderViews.containsKey(upsellid)) {
                            View old = upsellHeaderViews.get(upsellid);
                            if (old != null && old.getParent() != null) {
                                ((ViewGroup) old.getParent()).removeView(old);
                            }
                            upsellHeaderViews.remove(upsellid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                ArrayList<String> alls = new ArrayList<String>(upsellViews.keySet());
                for (int i = 0; i < orderSummary.upsellings.size(); i++) {
                    Upselling upsell = orderSummary.upsellings.get(i);
                    if (upsell.selectable) {
                        // The user is marked as having seen a toggle whenever at least one
                        // selectable upsell is drawn.
                        UserAttributes.setUserToggleShown(true);
                        attachUpsellItem(upsell);
                        alls.remove(upsell.key);
                    }
                }
                for (String upsellid : alls) {
                    try {
                        if (upsellViews.containsKey(upsellid)) {
                            View old = upsellViews.get(upsellid);
                            if (old != null && old.getParent() != null) {
                                ((ViewGroup) old.getParent()).removeView(old);
                            }
                            upsellViews.remove(upsellid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            saveUpsellSelections();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called first in handleResult so Cart reflects the server's upsell state before shipping
     * rules are checked. The last argument passed for each upsell is the inverse of enabled. With
     * no upsell list both Cart lists are simply cleared.
     */
    private void applyCartSelections() {
        if (orderSummary.upsellings != null) {
            Cart.getInstance().clearFinalUpsellings();
            Cart.getInstance().clearUpsellings();
            for (Upselling upsell : orderSummary.upsellings) {
                // Both Cart lists are rebuilt from the server list. An upsell becomes a selected
                // id only when it is both selectable and selected.
                Cart.getInstance().putUpsellingFinal(upsell.key, upsell.selectable, upsell.selected, !(upsell.enabled));
                if (upsell.selectable && upsell.selected) {
                    Cart.getInstance().addUpsellingId(upsell.key);
                }
            }
        } else {
            Cart.getInstance().clearFinalUpsellings();
            Cart.getInstance().clearUpsellings();
        }
    }

    /**
     * Zero or negative shipping reads FREE in red; a positive amount takes the shipping handle
     * label's text color. Exceptions are only printed.
     */
    private void updateShippingLabel(TextView tv) {
        try {
            if (orderSummary.shipping <= 0) {
                setTextByIdSafe(R.id.lblShipping, LocaleUtils.getString(R.string.TXT_FREE));
                tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.shopping_cart_red_text));
            } else {
                setTextByIdSafe(R.id.lblShipping,
                        LocaleUtils.getRegionPrice(orderSummary.shipping));
                tv.setTextColor(shippingHandleText.getCurrentTextColor());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cart's selected ids are rebuilt from the checkbox states rather than the server list: each
     * checked row adds its key, the matte finish row sets forceMatte, and a checked shipping
     * upsell selects express shipping, with standard otherwise. pruneUpsellingResults then
     * receives the keys of the rows still shown.
     */
    private void saveUpsellSelections() {
        Cart.getInstance().clearUpsellings();
        try {
            if (upsellViews != null) {
                ArrayList<String> alls = new ArrayList<String>(upsellViews.keySet());
                boolean hasExpedited = false;
                for (String key : alls) {
                    if (upsellViews.get(key) != null) {
                        boolean checked = ((CompoundButton) upsellViews.get(key).findViewById(R.id.chkUpsell)).isChecked();
                        if (checked) {
                            Cart.getInstance().addUpsellingId(key);
                        }
                        if (key.equals("upgrade_matte_finish")) {
                            Cart.forceMatte = checked;
                        }
                        if (isShippingItem(orderSummary.findUpselling(key)) && checked) {
                            hasExpedited = true;
                        }
                    }
                }
                if (hasExpedited) {
                    useExpeditedShipping();
                } else {
                    useStandardShipping();
                }
                Cart.getInstance().pruneUpsellingResults(upsellViews.keySet());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the row stored under contentkey, or inflates a new one into the items container with
     * 15 dp side margins (15 times density, so 45 px at density 3), then fills and stores it. Keys
     * like "Free" plus a size keep the free and paid rows of one size apart.
     */
    private void addSizeRow(CartItem line, int count, String key, String contentkey, String sizeTitle,
                            String price, String total, String prevprice, String prevtotal) {

        if (getView() == null) {
            Logger.e(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
            return;
        }
        if (itemLayouts.containsKey(contentkey)) {
            LinearLayout layout = itemLayouts.get(contentkey);
            if (layout != null) {
                fillSizeRow(line, layout, count, key, sizeTitle, price, total, prevprice, prevtotal);
            }
        } else {
            LinearLayout viewGroup = (LinearLayout) getView().findViewById(R.id.cart_items_datail);
            // Inflated without a parent and then added to the container, which gives the row
            // default LinearLayout params that are read and adjusted below.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.common_cart_item_linearlayout, null);
            viewGroup.addView(layout);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            LinearLayout.LayoutParams itemParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            itemParams.width = LinearLayout.LayoutParams.FILL_PARENT;
            itemParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            itemParams.leftMargin = (int) (15 * dm.density);
            itemParams.rightMargin = (int) (15 * dm.density);
            layout.setLayoutParams(itemParams);
            fillSizeRow(line, layout, count, key, sizeTitle, price, total, prevprice, prevtotal);
            itemLayouts.put(contentkey, layout);
        }
    }

    /**
     * The group key is groupTheme when set, else group; a header is added the first time a key
     * appears after refreshUpsells cleared them. An existing row is detached and re-added at the
     * end of the upsell layout so rows follow the server order, then bound again with the new
     * data.
     */
    private void attachUpsellItem(Upselling upsell) {
        if (upsellViews == null) {
            return;
        }
        String theme;
        if (!TextUtils.isEmpty(upsell.groupTheme)) {
            theme = upsell.groupTheme;
        } else {
            theme = upsell.group;
        }
        if (upsellHeaderViews.get(theme) == null) {
            addUpsellHeader(theme, upsell);
        }
        if (upsellViews.containsKey(upsell.key)) {
            LinearLayout view = upsellViews.get(upsell.key);
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                upsellLayout.addView(view);
                bindUpsellItem(view, upsell);
            }
        } else {
            addUpsellItemView(upsell);
        }
    }

    /**
     * The header title comes from the upsell group found for groupTheme, else the upsell's
     * groupName; colors from the group are applied only when present. A header without text is
     * hidden but still gets a 2 dp top margin. With text: padding 4 dp top and 2 dp bottom, top
     * margin 12 + 2 = 14 dp.
     */
    private void addUpsellHeader(String theme, Upselling item) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.upsell_group_header, null);
        TextView tvShippingOptions = view.findViewById(R.id.text_shipping_options);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int adjusValue = DeviceUtils.dp2px(2);
        String text = null;
        UpsellingGroup upsellingGroup = orderSummary.findUpsellingGroup(item.groupTheme);
        if (upsellingGroup != null) {
            text = upsellingGroup.title;
        } else {
            text = item.groupName;
        }
        if (TextUtils.isEmpty(text)) {
            tvShippingOptions.setVisibility(View.GONE);
        } else {
            tvShippingOptions.setVisibility(View.VISIBLE);
            tvShippingOptions.setText(text);
            if (upsellingGroup != null) {
                if (!TextUtils.isEmpty(upsellingGroup.bgColor)) {
                    view.setBackgroundColor(DeviceUtils.colorWithHexString(upsellingGroup.bgColor));
                }
                if (!TextUtils.isEmpty(upsellingGroup.titleColor)) {
                    tvShippingOptions.setTextColor(DeviceUtils.colorWithHexString(upsellingGroup.titleColor));
                }
            }
            tvShippingOptions.setGravity(Gravity.CENTER);
            tvShippingOptions.setPadding(0, 2 * adjusValue, 0, adjusValue);
            itemParams.topMargin = 6 * adjusValue;
        }
        itemParams.topMargin += adjusValue;
        upsellLayout.addView(view, itemParams);
        upsellHeaderViews.put(theme, view);
    }

    /**
     * amountMulLines chooses between two row layouts; the new row is appended to the upsell
     * layout, registered under its key and bound.
     */
    private void addUpsellItemView(Upselling upsell) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout view;
        if (upsell.amountMulLines) {
            view = (LinearLayout) inflater.inflate(R.layout.upsell_item_switch_view, null);
        } else {
            view = (LinearLayout) inflater.inflate(R.layout.upsell_item_switch_view_c, null);
        }
        upsellLayout.addView(view);
        upsellViews.put(upsell.key, view);
        bindUpsellItem(view, upsell);
    }

    /**
     * Fills a row from one upsell and wires its controls. A row tap flips the checkbox; the
     * checkbox listener then records the choice in Cart, adjusts shipping, unchecks other upsells
     * of the same group, saves selections and recalculates. A row whose layout lacks
     * upsell_relative only gets its clickability set.
     */
    private void bindUpsellItem(LinearLayout view, Upselling upsellObject) {
        if (view == null) {
            return;
        }
        view.setTag(upsellObject);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CompoundButton checkBox = v
                        .findViewById(R.id.chkUpsell);
                // Rows carry their upsell as a tag from this method, so a tagged row flips its
                // checkbox, which fires the checked listener set below.
                if (v.getTag() != null) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        });
        LinearLayout row = (LinearLayout) view.findViewById(R.id.upsell_relative);
        if (row == null) {
            view.setClickable(upsellObject.enabled);
            return;
        }
        TextView lblHead = view.findViewById(R.id.text_free_flag);
        lblHead.setVisibility(upsellObject.isNew ? View.VISIBLE : View.GONE);

        TextView titleLabel = view.findViewById(R.id.txtUpsellTitle);
        titleLabel.setText(upsellObject.title);

        TextView descriptLabel = view.findViewById(R.id.txtUpsellDesc);
        descriptLabel.setText(upsellObject.discount);
        if (!TextUtils.isEmpty(upsellObject.discountFont)) {
            if ("Bold".equalsIgnoreCase(upsellObject.discountFont)) {
                descriptLabel.setTypeface(null, Typeface.BOLD);
            }
        }

        TextView amountLabel = view.findViewById(R.id.txtUpsellPrice);
        // Rows are reused across refreshes, so a strike-through from an earlier binding is cleared
        // first; XOR removes only that flag.
        if ((amountLabel.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
            amountLabel.setPaintFlags(amountLabel.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        }
        LinearLayout footLine = (LinearLayout) view.findViewById(R.id.foot_name_layout);
        TextView footName = (TextView) view.findViewById(R.id.txt_foot_name);
        View topLine = view.findViewById(R.id.top_line);
        View bottomLine = view.findViewById(R.id.bottom_line);
        // Amount label precedence: struck original price (with the caption or a default header)
        // over amountText over amount. In the amount branch, NaN or infinite hides the
        // label, under 0.001 shows "free", and an `amountDescription` prefix wins over the price_only and
        // price_add formats.
        if (!TextUtils.isEmpty(upsellObject.amountOriText)) {
            amountLabel.setText(upsellObject.amountOriText);
            amountLabel.setPaintFlags(amountLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            amountLabel.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(upsellObject.amountOriColor)) {
                try {
                    amountLabel.setTextColor(JsonUtils.colorWithHexString(upsellObject.amountOriColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                amountLabel.setTextColor(promoTextColor);
            }
            if (!TextUtils.isEmpty(upsellObject.amountText)) {
                lblHead.setText(upsellObject.amountText);
                lblHead.setVisibility(View.VISIBLE);
            } else {
                lblHead.setText(R.string.TXT_RUSH_SERVICE_NEW);
            }
            // upsellObject.amountColor is parsed as a hex color for the header label. A value that fails
            // to parse is logged, and the label keeps its old color.
            if (!TextUtils.isEmpty(upsellObject.amountColor)) {
                try {
                    lblHead.setTextColor(JsonUtils.colorWithHexString(upsellObject.amountColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                lblHead.setTextColor(promoTextColor);
            }
        } else {
            if (!TextUtils.isEmpty(upsellObject.amountText)) {
                amountLabel.setText(upsellObject.amountText);
                amountLabel.setVisibility(View.VISIBLE);
            } else {
                if (Float.isNaN(upsellObject.amount) || Float.isInfinite(upsellObject.amount)) {
                    amountLabel.setVisibility(View.INVISIBLE);
                } else if (upsellObject.amount < 0.001f) {
                    amountLabel.setText(getString(R.string.free));
                } else if (!TextUtils.isEmpty(upsellObject.amountDescription)) {
                    if (isShippingItem(upsellObject)) {
                        // replaceFirst drops the first ".00" in the formatted price, so a
                        // formatted 5.00 prints as 5 while 5.50 stays as it is.
                        amountLabel.setText(upsellObject.amountDescription + LocaleUtils.getRegionPrice(upsellObject.amount).replaceFirst("\\.00", ""));
                    } else {
                        amountLabel.setText(upsellObject.amountDescription + LocaleUtils.getRegionPrice(upsellObject.amount).replaceFirst("\\.00", ""));
                    }
                } else {
                    if (isShippingItem(upsellObject)) {
                        amountLabel.setText(String.format(getString(R.string.price_only), LocaleUtils.getRegionPrice(upsellObject.amount).replaceFirst("\\.00", "")));
                    } else {
                        amountLabel.setText(String.format(getString(R.string.price_add),
                                LocaleUtils.getRegionPrice(upsellObject.amount)).replaceFirst("\\.00", ""));
                    }

                }
            }
            if (!TextUtils.isEmpty(upsellObject.amountColor)) {
                try {
                    amountLabel.setTextColor(JsonUtils.colorWithHexString(upsellObject.amountColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                amountLabel.setTextColor(promoTextColor);
            }
        }

        if (TextUtils.isEmpty(upsellObject.groupFootName)) {
            footLine.setVisibility(View.GONE);
        } else {
            footLine.setVisibility(View.VISIBLE);
            footName.setText(upsellObject.groupFootName);

        }
        CompoundButton checkbox = view.findViewById(R.id.chkUpsell);
        // The listener is detached before the server state is restored, so setting the checked
        // state does not count as a user toggle and start another recalculation.
        checkbox.setOnCheckedChangeListener(null);
        // selected is the checked state and `enabled` decides whether the row can be toggled. A row
        // that cannot be toggled is drawn at 0.3 alpha.
        checkbox.setChecked(upsellObject.selected);
        checkbox.setTag(upsellObject.key);
        checkbox.setClickable(upsellObject.enabled);
        checkbox.setAlpha(upsellObject.enabled ? 1.0f : 0.3f);
        checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key comes from the checkbox tag set during binding, so the same listener
                // works for any row.
                String id = buttonView.getTag().toString();
                Cart.getInstance().setUpsellingSelected(id, isChecked);
                if (id.equals("upgrade_matte_finish")) {
                    Cart.forceMatte = isChecked;
                }
                Upselling curItem = orderSummary.findUpselling(id);
                // Checking a shipping upsell switches Cart to express and may warn about mixed
                // easel and non-easel items; unchecking it goes back to standard.
                if (isShippingItem(curItem)) {
                    if (isChecked) {
                        useExpeditedShipping();
                        showShippingAlert(orderSummary.itemFlags);
                    } else {
                        useStandardShipping();
                    }
                }
                if (curItem != null && !TextUtils.isEmpty(curItem.group)) {
                    if (isChecked) {
                        // uncheck the other upsells of the same group
                        List<Upselling> relatives = orderSummary.getUpsellingsByGroup(curItem.group);
                        for (Upselling item : relatives) {
                            if (!item.key.equals(id) && upsellViews.containsKey(item.key)) {
                                View view = upsellViews.get(item.key);
                                if (view != null) {
                                    CompoundButton cb = view.findViewById(R.id.chkUpsell);
                                    // Each sibling is unchecked with its listener detached so it
                                    // does not trigger its own recalculation, then given this same
                                    // listener, which works for any row because it reads the key
                                    // from the tag.
                                    cb.setOnCheckedChangeListener(null);
                                    cb.setChecked(false);
                                    cb.setOnCheckedChangeListener(this);
                                    Cart.getInstance().setUpsellingSelected(item.key, false);
                                }
                            }
                        }
                    }
                }
                saveUpsellSelections();
                // Upsells marked noRecalculate resubmit with controls disabled but no totals
                // spinners; all others go through the full loading state of startOrderSubmission.
                if (curItem.noRecalculate) {
                    submitWithControlsDisabled(false);
                } else {
                    startOrderSubmission(false);
                }
            }
        });

        if (!TextUtils.isEmpty(upsellObject.color)) {
            try {
                descriptLabel.setTextColor(JsonUtils.colorWithHexString(upsellObject.color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            descriptLabel.setTextColor(promoTextColor);
        }

        if (!TextUtils.isEmpty(upsellObject.link)) {
            final String messageAd = upsellObject.link;
            // Screen readers hear the discount text followed by the title.
            descriptLabel.setContentDescription(upsellObject.discount + upsellObject.title);
            // The upsell's detail page: its link opens in the cart's message overlay.
            descriptLabel.setOnClickListener(new MessageDialogOpener(this, messageAd));
        }
        // A bottom divider is shown only on the last selectable upsell of its group or theme,
        // matched by list position.
        boolean isTheme = !TextUtils.isEmpty(upsellObject.groupTheme);
        String group = isTheme ? upsellObject.groupTheme : upsellObject.group;
        List<Upselling> relativeList = orderSummary.getSelectableUpsellings(group, isTheme);
        if (relativeList != null && relativeList.indexOf(upsellObject) == relativeList.size() - 1) {
            bottomLine.setVisibility(View.VISIBLE);
        } else {
            bottomLine.setVisibility(View.GONE);
        }
        view.setClickable(upsellObject.enabled);
    }

    /**
     * An upsell counts as shipping only when its group is exactly "shipping"; null counts as not
     * shipping.
     */
    private boolean isShippingItem(Upselling upsell) {
        if (upsell == null) {
            return false;
        }
        return "shipping".equals(upsell.group);
    }

    /**
     * Sets count, title with line breaks turned into spaces, price and amount, colors price and
     * amount red when the price is the FREE text, and adds "label:value" content descriptions for
     * screen readers. A null layout leaves the row untouched.
     */
    private void fillSizeRow(CartItem line, LinearLayout layout, int count, String key, String sizeTitle,
                             String price, String total, String prevprice, String prevtotal) {
        if (layout == null) {
            return;
        }
        TextView lbCommonCount = (TextView) layout.findViewById(R.id.lbCommonCount);
        if (lbCommonCount != null) {
            lbCommonCount.setText(String.valueOf(count));
        }

        TextView lblCommonSizeTitle = (TextView) layout.findViewById(R.id.lblCommonSizeTitle);
        if (lblCommonSizeTitle != null) {
            lblCommonSizeTitle.setText(sizeTitle.replace("\n", " "));
        }
        TextView lblCommonPrice = (TextView) layout.findViewById(R.id.lblCommonPrice);
        if (lblCommonPrice != null) {
            lblCommonPrice.setText(price);

            // A case-insensitive match with the FREE string marks a free row, the same text
            // refreshSummaryViews and refreshCartItems put in the price slot for free lines.
            if (price.compareToIgnoreCase(PurpleRainApp.getLastInstance().getResources().getString(R.string.strFREE)) == 0) {

                lblCommonPrice.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_red_text));

            }

        }
        TextView lblCommonAmount = (TextView) layout.findViewById(R.id.lblCommonAmount);
        if (lblCommonAmount != null) {
            lblCommonAmount.setText(total);
            if (price.compareToIgnoreCase(LocaleUtils.getString(R.string.strFREE)) == 0) {
                lblCommonAmount.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_red_text));
            }
        }
        // Text children become focusable so screen readers can step through count, title, price
        // and amount one at a time.
        int count_all = layout.getChildCount();
        for (int i = 0; i < count_all; i++) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView) {
                view.setFocusable(true);
            }
        }

        String contentDescription = LocaleUtils.getString(R.string.TXT_QUANTITY) + ":" + lbCommonCount.getText();
        lbCommonCount.setContentDescription(contentDescription);

        contentDescription = LocaleUtils.getString(R.string.TXT_ITEM) + ":" + lblCommonSizeTitle.getText();
        lblCommonSizeTitle.setContentDescription(contentDescription);

        contentDescription = LocaleUtils.getString(R.string.strPrice) + ":" + lblCommonPrice.getText();
        lblCommonPrice.setContentDescription(contentDescription);

        contentDescription = LocaleUtils.getString(R.string.strAmount) + ":" + lblCommonAmount.getText();
        lblCommonAmount.setContentDescription(contentDescription);

        layout.setVisibility(View.VISIBLE);
    }

    /**
     * OrderListener and base fragment callbacks this screen does not act on.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void onDone() {
    }

    @Override
    protected void release() {
    }

    /**
     * The Next item is created only for a filled cart and starts disabled; setTotalsLoading(false)
     * enables it once a calculation finishes. The French locale uses the continue text.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasCartItems()) {
            nextMenuItem = NavigationUtils.CommonMenuCreation(menu,
                    LocaleUtils.isFR() ? R.string.commmon_continue : R.string.TXT_NEXT, -1);
            nextMenuItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home returns false so the host handles it; ids other than Next are not handled here
        // either.
        if (item.getItemId() == android.R.id.home) {
            return false;
        }
        if (item.getItemId() == R.id.navigate_next) {
            if (item.isEnabled()) {
                item.setEnabled(false); // Make sure can only hit once
                proceedToCheckout();
                item.setEnabled(true);
            }
            return true;
        }

        return false;
    }

    /**
     * itemFlags 3 comes from refreshSummaryViews and means both 0x1 and 0x2 were set. The OK
     * button only closes the dialog.
     */
    protected void showShippingAlert(int itemFlags) {
        Logger.d(ShoppingCartFragment.class.getSimpleName(), "showShippingAlert--->" + itemFlags);
        // no need to alert for US; alert only for mixed easel and non-easel items
        if (!LocaleUtils.isUS() && itemFlags == 3) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                String title = LocaleUtils
                        .getString(R.string.DLG_TITLE_EX_SHIPPING_EASEL);
                String msg = LocaleUtils
                        .getString(R.string.DLG_TEXT_EX_SHIPPING_EASEL);
                builder.setTitle(title).setMessage(msg).setPositiveButton(
                        R.string.TXT_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });

                builder.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows the title and message saved by onOrderResponse with a single OK button; errors while
     * building or showing the dialog are only printed.
     */
    protected void showMatteFinishAlert() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            String title = upgradeNotice.title;
            String msg = upgradeNotice.message;
            builder.setTitle(title).setMessage(msg).setPositiveButton(
                    R.string.TXT_OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }

    /**
     * Pay bar views live in the host activity's layout, not this fragment's, and stay null until
     * setupPayBar runs, which is why the enable and disable code checks them for null.
     */
    private FrameLayout payBarContinueLayout;
    private Button payBarContinueStyle;
    private View walletButton;

    /**
     * Moves checkout into the activity's bottom bar. For the wallet slot Google Pay, when the
     * server asks for it and the device supports it, wins over PayPal. The continue slot shows Pay
     * with a lock for a zero total, which also removes the wallet button, and Continue otherwise.
     */
    private void setupPayBar(OrderSummary orderSummary) {
        continueButton.setVisibility(View.GONE);
        googlePayLayout.setVisibility(View.GONE);
        View root = getActivity().findViewById(R.id.pay_bottom_bar);
        payBarContinueLayout = root.findViewById(R.id.btnPayBar_continue);
        payBarContinueStyle = root.findViewById(R.id.PayBar_continue_style);
        FrameLayout payBarLayout = root.findViewById(R.id.btnPayBar);
        root.setVisibility(View.VISIBLE);
        // The wallet slot is emptied on every call so repeated refreshes do not stack wallet
        // buttons.
        payBarLayout.removeAllViews();
        if (orderSummary.showGooglePayButton) {
            if (PurpleRainApp.getLastInstance().isGooglePayAvailable()) {
                payBarLayout.setVisibility(View.VISIBLE);
                View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.button_googlepay, payBarLayout, false);
                payBarLayout.addView(buttonView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                walletButton = buttonView;
                walletButton.setOnClickListener(this::onWalletClick);
                trackPayBarEvent("apple_or_google_pay_view");
            } else {
                payBarLayout.setVisibility(View.GONE);
            }
        } else if (orderSummary.showPaypalButton) {
            payBarLayout.setVisibility(View.VISIBLE);
            View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.pay_with_paypal_button, payBarLayout, false);
            payBarLayout.addView(buttonView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            buttonView.findViewById(R.id.tv_pay_with).setVisibility(View.GONE);
            walletButton = buttonView;
            walletButton.setOnClickListener(this::onPayPalClick);
        } else {
            payBarLayout.setVisibility(View.GONE);
        }
        // The zero-total test uses the same 0.001 tolerance as proceedToCheckout, which handles
        // the free order when this slot is tapped.
        if (orderSummary.showContinueButton) {
            View ivLock = payBarContinueLayout.findViewById(R.id.PayBar_continue_iv_lock);
            TextView tvContinue = payBarContinueLayout.findViewById(R.id.PayBar_continue_tv);
            if (orderSummary.total < 0.001f) {
                payBarLayout.removeAllViews();
                payBarLayout.setVisibility(View.GONE);
                tvContinue.setText(LocaleUtils.getString(R.string.strPay));
                ivLock.setVisibility(View.VISIBLE);
            } else {
                tvContinue.setText(LocaleUtils.getString(R.string.strContinue));
                ivLock.setVisibility(View.GONE);
            }
            payBarContinueLayout.setVisibility(View.VISIBLE);
            payBarContinueLayout.setOnClickListener((View view) -> this.onPayBarContinueClick(view));
        } else {
            payBarContinueLayout.setVisibility(View.GONE);
        }


        // Padding is 12 dp on top and 24 dp at the bottom, with 18 dp on the sides when both slots
        // show and 30 dp when one or none does; without a continue slot the wallet slot's right
        // margin is set to 0.
        int verticalPadding = DeviceUtils.dp2px(12);
        if (payBarLayout.getVisibility() == View.VISIBLE && payBarContinueLayout.getVisibility() == View.VISIBLE) {
            int horizontalPadding = DeviceUtils.dp2px(18);
            root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding * 2);
        } else {
            int horizontalPadding = DeviceUtils.dp2px(30);
            root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding * 2);
            if (payBarContinueLayout.getVisibility() == View.GONE) {
                LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) payBarLayout.getLayoutParams();
                layoutParams.rightMargin = 0;
                payBarLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Starts the Google Pay flow and records the tap; the matching view event was recorded when
     * the button was added in setupPayBar.
     */
    private void onWalletClick(View view) {
        startPayment(PaymentMethod.GOOGLE_PAY);
        trackPayBarEvent("apple_or_google_pay_click");
    }

    /**
     * Starts the PayPal flow through startPayment and records the tap.
     */
    private void onPayPalClick(View view) {
        startPayment(PaymentMethod.PAYPAL);
        trackPayBarEvent("paypal_click");
    }

    /**
     * Reports a pay bar view or tap as a market-collect event of the shopping cart screen.
     */
    private void trackPayBarEvent(String event) {
        JallaTorApi.getsInstance().marketCollect(event, "shoppingcart", null);
    }

    /**
     * Same checkout path as the in-page continue button, plus a pay bar tap event.
     */
    private void onPayBarContinueClick(View view) {
        proceedToCheckout();
        trackPayBarEvent("continue_click");
    }

}
