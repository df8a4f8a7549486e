/*
 * Shows the shopping cart for an upsell order and drives it to checkout. onCreate builds the
 * views, and it sends the user home when there is no order type or the type is a normal print.
 * onResume re-prices the cart, either as a new order through continueAsNewOrder or through the
 * inherited checkoutForOrderType, and it skips the second path while a 3-D Secure step or a
 * handled nonce is pending. Price responses reach onOrderPlaced, which fills orderSummary and
 * either renders the rows through renderOrderSummary, addCartItemRow and bindCartItemRow, or opens
 * the payment page when forceCardPayment is set. The buttons and menu go through submitOrder or
 * onContinueClicked to proceedToCheckout, and state is shared through singletons such as Cart,
 * UpsellManager, MyDealsFacade and the add-another repositories.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.PromoHelper;
import com.alnoro.jallator.workflow.pages.payment.PaymentResultListener;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartItem;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskRepository;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Shopping cart page in upsell mode.
 */
public class UpsellShoppingCartActivity extends BaseUpsellPaymentActivity implements PaymentResultListener {

    private LiveText titleBanner;
    protected Button continueButton;
    protected Button submitOrderButton;
    private MenuItem finalizeMenuItem;
    protected TextView shippingHandleLabel;
    protected TextView paymentUpgradeText;
    protected TextView orderConfirmUpgradeText;
    protected LinearLayout topLayout;
    protected LinearLayout upsellLayout;
    private LinearLayout taxLayout;
    private HashMap<String, LinearLayout> itemLayoutsByKey = new HashMap<String, LinearLayout>();
    private HashMap<String, LinearLayout> itemLayoutsByKeyTwo = new HashMap<String, LinearLayout>();
    /**
     * Cache of inflated cart rows, keyed by the title passed to addCartItemRow, so a later render
     * rebinds an existing row instead of adding a duplicate; onLoadingChanged empties it together
     * with the row container.
     */
    protected HashMap<String, LinearLayout> itemRowLayouts = new HashMap<String, LinearLayout>();
    private final List<ProductController.SizeController> upsellItemList = ProductController.sharedController().getSizeControllers();
    /**
     * Time in milliseconds of the last submitOrder click that was accepted; clicks that are
     * dropped do not update it.
     */
    private long lastClickTime = 0;
    /**
     * Set when a separate order is sent to the no-thanks page; the price callback in
     * continueAsNewOrder reads it and clears it before running proceedToCheckout again.
     */
    protected boolean noThanksPending = false;

    protected TextView nameText, addressText;
    protected ImageView editImage;
    /**
     * Default text color of the order-confirm upgrade text, captured in initViews before any other
     * code can recolor it.
     */
    protected int textColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // The mask flow takes precedence over the deluxe flow when choosing the tracking key; if
        // neither is active, the plain key is sent.
        String finalizeOrder = "finalize_order";
        if (MaskMcProductHelper.getInstance().isActive()) {
            finalizeOrder = "mcmask_finalize_order";
        } else if (McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
            finalizeOrder = "deluxe_canvas_finalize_order";
        }
        McMenuTracking.trackMcMenuFinalizeOrder(finalizeOrder);
        NavigationUtils.CommonSetActionbarIcon(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);

        PromoHelper.removeFake1stLaunchPromoCode();

        McMenuTracking.ampTrackMcMenuConfirmView();

        initViews();

        // initViews has already run by this point, so the views exist even when the activity
        // leaves at once for home.
        if (orderType == null || orderType == ProductType.NORMAL_PRINT) {
            OrderNavigator.getInstance().backToHome(this);
            this.finish();
        }
    }

    protected void initViews() {

        titleBanner = findViewById(R.id.shoppingCartTitleBanner);

        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinueClicked();
            }
        });

        submitOrderButton = (Button) findViewById(R.id.btnSubmitOrder);
        submitOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        // In upsell mode, for a new order or for a split first order, both buttons read "continue"
        // instead of their layout text.
        if (UpsellManager.getInstance().isInUpsellMode() ||
                UpsellManager.getInstance().getUpsellScreenType() == UpsellOrderType.NEW_ORDER ||
                UpsellManager.getInstance().isSplitFirstOrder()) {
            submitOrderButton.setText(R.string.commmon_continue);
            continueButton.setText(R.string.commmon_continue);
        }

        shippingHandleLabel = (TextView) findViewById(R.id.lblshippinghandle);
        paymentUpgradeText = (TextView) findViewById(R.id.payment_txtUpgrade);
        orderConfirmUpgradeText = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);
        topLayout = (LinearLayout) findViewById(R.id.shopping_cart_top_layout);
        topLayout.setVisibility(View.VISIBLE);
        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);

        if (LocaleUtils.isUK() || LocaleUtils.isIE()) {
            setTextById(R.id.lblshippinghandle, getResources().getString(R.string.strUKShingping));
        } else {
            setTextById(R.id.lblshippinghandle, getResources().getString(R.string.strStandardShipping));
        }

        // Exactly one of the two buttons is visible: continue when no upsell is pending, submit
        // when one is. The menu in onCreateOptionsMenu follows the same split.
        if (!MyDealsFacade.getInstance().hasPendingUpsell()) {
            continueButton.setVisibility(View.VISIBLE);
            submitOrderButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.GONE);
            submitOrderButton.setVisibility(View.VISIBLE);
        }
        upsellLayout = (LinearLayout) findViewById(R.id.upsellLayout);
        textColor = orderConfirmUpgradeText.getCurrentTextColor();

        nameText = (TextView) findViewById(R.id.text_name);
        addressText = (TextView) findViewById(R.id.text_address);
        editImage = (ImageView) findViewById(R.id.image_edit);

        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShippingAddressEdit();
            }
        });

        // Dims the edit icon while it is pressed and restores it on release or cancel; returning
        // false lets the click listener still receive the tap.
        editImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    editImage.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    editImage.setAlpha(1.0f);
                }
                return false;
            }
        });

        setupPromoCode();

        setupAddAnotherLink();
    }

    private void setupAddAnotherLink() {
        // The link appears for mask or popsocket upsells, or whenever the facade reports
        // add-another as visible. In that last case only DYNAMIC gets link text from the switch;
        // other types leave it empty.
        if (ProductType.MASK == MyDealsFacade.getInstance().getUpsellDetail() ||
                ProductType.POPSOCKET == MyDealsFacade.getInstance().getUpsellDetail() ||
                MyDealsFacade.getInstance().isAddAnotherCartVisible()) {
            // Any exception during setup, for example from a missing view or config, is printed
            // and skips the rest of the link setup.
            try {
                String linkText = "";
                int textRes = 0;
                switch (MyDealsFacade.getInstance().getUpsellDetail()) {
                    case MASK:
                        linkText = getString(R.string.TXT_ADD_ANOTHER_MASK);
                        break;
                    case POPSOCKET:
                        if (PopSocketRepository.getInstance().isPoptop())
                            textRes = R.string.TXT_ADD_ANOTHER_POPTOP;
                        else
                            textRes = R.string.TXT_ADD_ANOTHER_POPGRIP;

                        linkText = getString(textRes);
                        break;
                    case DYNAMIC:
                        linkText = getString(R.string.TXT_ADD_ANOTHER,
                                DynamicProductManager.getInstance().getCurrentConfig().productNameSingular);
                        break;
                }
                LinearLayout addAnotherLayout = (LinearLayout) findViewById(R.id.llAddMask);
                TextView textView = (TextView) findViewById(R.id.tvAddMask);
                addAnotherLayout.setVisibility(View.VISIBLE);
                textView.setText(linkText);
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                textView.getPaint().setAntiAlias(true);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each branch marks its repository as in add-another mode and resets its
                        // selection or cart state before leaving; onResume clears the add-another
                        // flags again when this page returns. For other upsell types intent stays
                        // null.
                        Intent intent = null;
                        switch (MyDealsFacade.getInstance().getUpsellDetail()) {
                            case MASK:
                                intent = new Intent(UpsellShoppingCartActivity.this, MDUpsellTemplateActivity.class);
                                MaskRepository.getInstance().setAddAnotherActive(true);
                                MaskRepository.getInstance().setSelectedItem(null);
                                MaskRepository.getInstance().getItems().clear();
                                JallaTorApi.getsInstance().marketCollect("enter_screen", "click_add_another_mask", null);
                                break;
                            case POPSOCKET:
                                intent = new Intent(UpsellShoppingCartActivity.this, MDUpsellActivity.class);
                                PopSocketRepository.getInstance().setAddAnotherActive(true);
                                PopSocketRepository.getInstance().setFromAddAnother(true);
                                UpsellSession.getInstance().clearCartState();
                                JallaTorApi.getsInstance().marketCollect("enter_screen", "click_add_another_popsocket", null);
                                break;
                            case DYNAMIC:
                                intent = new Intent(UpsellShoppingCartActivity.this, MDUpsellTemplateActivity.class);
                                DynamicItemRepository.getInstance().setAddAnotherActive(true);
                                DynamicItemRepository.getInstance().setFromAddAnother(true);
                                DynamicItemRepository.getInstance().setProductId(DynamicProductManager.getInstance().getProductId());
                                UpsellSession.getInstance().clearCartState();
                                McMenuTracking.trackMcMenuAddAnother("click_add_another_dynamic");
                                break;
                        }
                        // The target activity is started with card payment, the my-deals marker
                        // and the current product type; CLEAR_TOP together with finish() leaves
                        // this cart off the back stack.
                        intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                        intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                        intent.putExtra("INTENT_PARAM_PRODUCT", MyDealsFacade.getInstance().getUpsellDetail());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets up the promo code link and its container.
     */
    protected void setupPromoCode() {
        // subtitleView and containerView are inherited fields, and renderOrderSummary later fills
        // them with the current code or a prompt.
        containerView = (ViewGroup) findViewById(R.id.container_promo_code);
        subtitleView = (TextView) findViewById(R.id.text_promo_code);
        subtitleView.getPaint().setAntiAlias(true);

        if (subtitleView != null) {
            subtitleView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            subtitleView.getPaint().setAntiAlias(true);

            // The dialog receives a serialized copy of the current order summary and reports back
            // to this activity as its listener; any failure while building or showing it is sent
            // to error reporting.
            subtitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        PromoCodeDialog promoCodeDialog = new PromoCodeDialog();
                        promoCodeDialog.listener = UpsellShoppingCartActivity.this;

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("OrderSummary", orderSummary);
                        String promoCode = Cart.getInstance().getPromoCode();
                        promoCode = promoCode.trim();
                        // hasPromoCode is true only when the cart's code is non-empty after
                        // trimming, so a code of spaces counts as none.
                        bundle.putBoolean("hasPromoCode", !promoCode.isEmpty());

                        promoCodeDialog.setArguments(bundle);

                        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        promoCodeDialog.show(fragmentManager, "PromoCodeDialog");

                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                }
            });
        }

        // With the PCU toggle on outside the McRib cart, the container is shown only for upsells
        // opened from the drawer; for any other source its visibility is left as it is. With the
        // toggle off, or in the McRib cart, it is hidden.
        if (containerView != null) {
            if (Price.getPCUTogglePromoCode() && !(this instanceof McRibUpsellShoppingCartActivity)) {
                UpsellSource source = UpsellManager.getInstance().getUpsellSource();
                if (UpsellSource.isFromDrawer(source)) {
                    containerView.setVisibility(View.VISIBLE);
                }
            } else {
                containerView.setVisibility(View.GONE);
            }
        }
    }

    private void submitOrder() {
        // Drops a click that comes within 500 ms of the last accepted one: an accepted click at
        // 1000 ms sets lastClickTime to 1000, a click at 1300 ms (300 < 500) is ignored, and a
        // click at 1600 ms is accepted.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            Logger.e("upsellshopping cart", "repeat button click");
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // A separate order goes to the no-thanks page. Multi-item pending upsells are checked out
        // here by screen type, and every other case falls through to onContinueClicked, which
        // applies its own double-click guard.
        if (this.orderSummary.separateOrder) {
            noThanksPending = true;
            goToNoThanks();
        } else if (MyDealsFacade.getInstance().hasPendingUpsell() &&
                MyDealsFacade.getInstance().getUpsellList().size() > 1) {
            // New and split-first orders pay as NORMAL checkouts in upsell mode. A NORMAL_ORDER
            // outside upsell mode re-prices as UPDATE_CART with forceCardPayment set, and other
            // screen types do nothing.
            switch (UpsellManager.getInstance().getUpsellScreenType()) {
                case NEW_ORDER:
                case SPLIT_FIRST_ORDER:
                    checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setInUpsellMode(true);
                    openPaymentPage();
                    break;
                case NORMAL_ORDER:
                    if (UpsellManager.getInstance().isInUpsellMode()) {
                        checkoutForOrderType(true);
                    } else {
                        // With forceCardPayment set, an unchanged price in onOrderPlaced routes to
                        // the payment page instead of re-rendering.
                        forceCardPayment = true;
                        checkoutMode = CheckoutFactory.CheckoutType.UPDATE_CART;
                        payWithCreditCard(false);
                    }
                    break;
            }
        } else {
            onContinueClicked();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These flags were set by the add-another link before leaving, so returning here ends
        // add-another mode for mask, popsocket and dynamic items alike.
        if (MaskRepository.getInstance().isAddAnotherActive())
            MaskRepository.getInstance().setAddAnotherActive(false);
        if (PopSocketRepository.getInstance().isAddAnotherActive())
            PopSocketRepository.getInstance().setAddAnotherActive(false);
        if (DynamicItemRepository.getInstance().isAddAnotherActive()) {
            DynamicItemRepository.getInstance().setAddAnotherActive(false);
        }

        Cart.getInstance().resetPrices();

        // tile upsell orders continue as a new order when the cart has data
        if (orderType != null && orderType == ProductType.TILE) {
            // A tile order with photos placed is priced as a new order in the current checkout
            // mode. Without photos, the upsell manager is told there is no upsell, and its
            // response is passed to handleUpsellResponse.
            if (Cart.getInstance().hasPhotosPlaced()) {
                showProgress();
                continueAsNewOrder(checkoutMode);
            } else {
                UpsellManager.getInstance().notifyNoUpsellAndClearOnFailure(new UpsellManager.UpsellCallback() {
                    @Override
                    public void onComplete() {
                        showProgress();
                    }

                    @Override
                    public void onResult(JSONObject responce) {
                        handleUpsellResponse(responce);
                    }
                });
            }
        } else {
            // While a 3-D Secure result is awaited, or a nonce has just been handled, the cart is
            // not re-priced on this resume.
            if (!awaitingThreeDSecure && !nonceHandled) {
                checkoutForOrderType(false);
            }
            // nonceHandled is consumed once, so the resume after that one re-prices the cart
            // again.
            if (nonceHandled) {
                nonceHandled = false;
            }
        }

        // Runs on every resume, so an address chosen through openShippingAddressEdit shows when
        // the page returns.
        refreshShippingAddress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The French locale uses "continue" where other locales use "next"; that label is used
        // only in upsell mode or for a new order, and otherwise the item reads "submit order".
        int nextTitleId;
        if (LocaleUtils.isFR()) {
            nextTitleId = R.string.commmon_continue;
        } else {
            nextTitleId = R.string.TXT_NEXT;
        }
        // The string resource id doubles as the menu item id: TXT_FINALIZE_ORDER when no upsell is
        // pending, MY_DEALS_SUBMIT_ORDER when one is. onOptionsItemSelected dispatches on those
        // same ids.
        if (!MyDealsFacade.getInstance().hasPendingUpsell()) {
            finalizeMenuItem = menu.add(0, R.string.TXT_FINALIZE_ORDER, 0,
                    UpsellManager.getInstance().isInUpsellMode() || UpsellManager.getInstance().getUpsellScreenType() == UpsellOrderType.NEW_ORDER ? nextTitleId : R.string.MY_DEALS_SUBMIT_ORDER);
            finalizeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            finalizeMenuItem = menu.add(0, R.string.MY_DEALS_SUBMIT_ORDER, 0,
                    UpsellManager.getInstance().isInUpsellMode() || UpsellManager.getInstance().getUpsellScreenType() == UpsellOrderType.NEW_ORDER ? nextTitleId : R.string.MY_DEALS_SUBMIT_ORDER);
            finalizeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, so it resets the upsell through onBackPressed. Every item, matched or
        // not, is reported as handled.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else if (item.getItemId() == R.string.TXT_FINALIZE_ORDER)
            onContinueClicked();
        else if (item.getItemId() == R.string.MY_DEALS_SUBMIT_ORDER)
            submitOrder();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void openShippingAddressEdit() {
        // Without a saved address for the account there is nothing to edit, so the page goes back
        // instead.
        if (!ShippingAddressManager.getInstance().hasAddress(AccountManager.getEmail())) {
            onBackPressed();
            return;
        }
        // The default address id preselects the entry in the address picker; when there is no
        // default address, null is passed.
        String addressId = (AccountManager.getAddressBook().getDefaultAddress() == null ? null : AccountManager.getAddressBook().getDefaultAddress().id);

        ShippingAddressManager.getInstance().selectAddress(this, addressId, true, createShippingAddressCallback());
        ShippingAddressManager.getInstance().setStartAddressSource(AddressCache.AddressSource.ShoppingCart);
    }

    private ShippingAddressCallback createShippingAddressCallback() {
        return new ShippingAddressCallback() {
            @Override
            public ShippingAddressAction getAddressAction() {
                // A custom back action applies only in the US with an active upsell. It refreshes
                // the deals cart for deals flows and goes home otherwise, and its onDone does
                // nothing.
                if (MyDealsFacade.getInstance().hasActiveUpsell() && LocaleUtils.isUS()) {
                    return new ShippingAddressAction() {
                        @Override
                        public void onBack() {
                            if (UpsellSource.isDeals(UpsellSession.getInstance().getFlowType())) {
                                MyDealsUpsellManager.getInstance().refreshUpsellCart(UpsellShoppingCartActivity.this);
                            } else {
                                OrderNavigator.getInstance().goToHome(UpsellShoppingCartActivity.this);
                            }
                        }

                        @Override
                        public void onDone() {

                        }
                    };
                }
                // Returning null leaves the address manager's own back behavior in place.
                return null;
            }

            @Override
            public void onAddressSelected(ShippingAddress address) {
                // Selecting and changing an address both store it in the cart, make it the default
                // and release this activity from the address manager; refreshShippingAddress shows
                // it on the next resume.
                Cart.getInstance().setShippingAddress(address);
                AccountManager.getAddressBook().setDefaultAddressId(address.id);
                ShippingAddressManager.getInstance().releaseActivity(UpsellShoppingCartActivity.this);
            }

            @Override
            public void onAddressChanged(ShippingAddress addr) {
                Cart.getInstance().setShippingAddress(addr);
                AccountManager.getAddressBook().setDefaultAddressId(addr.id);
                ShippingAddressManager.getInstance().releaseActivity(UpsellShoppingCartActivity.this);
            }
        };
    }

    public void refreshShippingAddress() {
        // The name joins first name, last name and inmate with spaces and is then trimmed. For
        // example, a null first name with last name "Lee" gives " Lee", which becomes "Lee". With
        // no cart address the views keep their text.
        ShippingAddress cartAddress = Cart.getInstance().getShippingAddress();

        if (cartAddress != null) {
            String name = "";

            if (cartAddress.firstName != null) {
                name += cartAddress.firstName;
            }

            if (cartAddress.lastName != null) {
                name += " " + cartAddress.lastName;
            }

            if (cartAddress.inmate != null) {
                name += " " + cartAddress.inmate;
            }

            name = name.trim();

            nameText.setText(name);
            addressText.setText(cartAddress.toOneLineAddressString());
        }
    }

    /****************************************************************
     * Events
     ****************************************************************/

    /**
     * called when Pay button or Finalize button clicked
     */
    protected void onContinueClicked() {
        // Uses the shared fast-double-click check, not the 500 ms timer that submitOrder uses.
        if (JsonUtils.isFastDoubleClick()) {
            return;
        }

        if (this.orderSummary.separateOrder) {
            noThanksPending = true;
            goToNoThanks();
        } else {
            // Marks that the upsell is required and the cart not yet updated before checkout;
            // onPaymentResponseWithType sets cartUpdated to true once a pending upsell order is
            // completed.
            MyDealsFacade.getInstance().setUpsellRequired(true);
            MyDealsFacade.getInstance().setCartUpdated(false);
            proceedToCheckout();
        }
    }

    /**
     * Go throuth no thank u page.
     */
    public void goToNoThanks() {
        MyDealsStatus.myDealsNoThanks(this);
    }

    @Override
    public void onBackPressed() {
        MyDealsFacade.getInstance().resetUpsell();
        super.onBackPressed();
    }

    /****************************************************************
     * Checkout
     ****************************************************************/

    /**
     * go to next step of checkout, make own checkout by order type
     */
    public void proceedToCheckout() {
        // With no cart items for the product and no active upsell, checkout is skipped and the
        // no-thanks page is shown.
        if (countCartItemsForProduct() <= 0 && !MyDealsFacade.getInstance().hasActiveUpsell()) {
            goToNoThanks();
            return;
        }

        // New and split-first orders become NORMAL checkouts in upsell mode, and other screen
        // types do nothing. A total under 0.001, for example 0.0, is treated as free and pays by
        // card without opening the payment page.
        switch (UpsellManager.getInstance().getUpsellScreenType()) {
            case NEW_ORDER:
            case SPLIT_FIRST_ORDER:
                checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                UpsellManager.getInstance().setInUpsellMode(true);
                // A total under 0.001 counts as free and goes straight to card checkout without
                // opening the payment page.
                if (orderSummary != null && orderSummary.total < 0.001f) {
                    startCreditCardCheckout();
                } else {
                    openPaymentPage();
                }
                break;
            // Outside upsell mode, a NORMAL_ORDER pays as an UPSELL checkout with card payment
            // forced; when the payment method is not credit card, nothing further happens here.
            case NORMAL_ORDER:
                if (UpsellManager.getInstance().isInUpsellMode()) {
                    checkoutForOrderType(true);
                } else {
                    forceCardPayment = true;
                    checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
                    if (paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                        payWithCreditCard(true);
                    }
                }
                break;
        }
    }

    /**
     * Shows the shopping cart banner from the response.
     */
    protected void showCartBanner(JSONObject orderResponse) {
        if (titleBanner == null) {
            return;
        }

        // When the response has no banner object, optJSONObject yields null and that null is
        // passed on to the banner view.
        JSONObject freeshippingBanner = orderResponse.optJSONObject("banners_on_shopping_cart");
        String key = "emergency_banner_v2";
        titleBanner.setBanner(freeshippingBanner, key);
        // Links tapped in the banner are routed to handleBannerLink together with their link type.
        titleBanner.setOnLinkClickListener((url, testLinkType) -> handleBannerLink(url, testLinkType));
    }

    private void handleBannerLink(String url, LiveText.LinkType linkType) {
        String url_temp;
        // The client id and locale are appended as query parameters, with "&" when the url already
        // has a query and "?" otherwise: "/deal" becomes "/deal?_app=<client
        // id>&_language=<locale>", and "/deal?x=1" becomes "/deal?x=1&_app=...".
        if (url.contains("?")) {
            url_temp = url + "&_app=" + UrlConfig.getClientID() + "&_language=" + LocaleUtils.getLocaleString();
        } else {
            url_temp = url + "?_app=" + UrlConfig.getClientID() + "&_language=" + LocaleUtils.getLocaleString();
        }
        // Promo-overlay links open in a cancelable overlay dialog, web links open through
        // ACTION_VIEW, and any other link type is ignored.
        if (linkType == LiveText.LinkType.TYPE_PO) {
            PromoOverlayDialog promoOverlayDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return url_temp;
                }
            };
            promoOverlayDialog.setCancelable(true);
            promoOverlayDialog.show();
        } else if (linkType == LiveText.LinkType.TYPE_WEB) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url_temp));
            startActivity(intent);
        }
    }

    /**
     * Updates the page from a price response.
     */
    @Override
    protected void onOrderPlaced(JSONObject orderResponse) {
        // The old total is read before the response is applied, so it can be compared with the
        // cart total afterwards to see whether pricing changed.
        double oldPrice = Cart.getInstance().getPriceTotal();

        // Convert order response to order summary
        OrderSummary.convertResponseToOrderInfo(orderResponse, orderSummary);
        showCartBanner(orderResponse);

        refreshUpsellBanners();
        hideProgress();

        try {
            // An empty shipping name leaves the label as it is; any other name gets a trailing
            // colon unless it already ends with one, so "Standard" is shown as "Standard:".
            if (orderResponse.has("shipping_name")) {
                String shippingName = orderResponse.optString("shipping_name");
                if (!TextUtils.isEmpty(shippingName)) {
                    if (!shippingName.endsWith(":")) {
                        shippingHandleLabel.setText(shippingName + ":");
                    } else {
                        shippingHandleLabel.setText(shippingName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // && binds tighter than ||, so this branch runs when the old total was negative and no
        // card payment is forced, or when the total did not change. With oldPrice 12.50 and a new
        // total of 12.50 it is taken, and forceCardPayment then sends the user to the payment page
        // instead of re-rendering. With oldPrice 12.50 and a new total of 15.00 the else branch
        // re-renders.
        if (Double.compare(oldPrice, 0.0) < 0 && !forceCardPayment ||
                Double.compare(oldPrice, Cart.getInstance().getPriceTotal()) == 0) {
            if (forceCardPayment) {
                // A forced card payment pays as a NORMAL checkout when the upsell is being sent as
                // a new order, and as an UPSELL checkout otherwise.
                if (upsellAsNewOrder) {
                    checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                } else {
                    checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
                }
                openPaymentPage();
            } else {
                renderOrderSummary();
                try {
                    // The shipping text fills the upgrade text and shows its parent view; without
                    // a shipping text the parent is hidden.
                    if (orderResponse.has("shipping_text")) {
                        orderConfirmUpgradeText.setText(orderResponse.optString("shipping_text"));
                        ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.VISIBLE);
                    } else {
                        ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            renderOrderSummary();
            try {
                if (orderResponse.has("shipping_text")) {
                    orderConfirmUpgradeText.setText(orderResponse.optString("shipping_text"));
                    ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Requests the price of the exported cart as a new order.
     */
    @Override
    protected void continueAsNewOrder(CheckoutFactory.CheckoutType checkoutType) {

        // Records the new-order checkout together with the original order id before the cart is
        // priced.
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId" + originalOrderId, 1L);

        // clean promo code for upsell
        Cart.getInstance().setDeepLinkPromoCode("");
        Cart.getInstance().setOverlayPromoCode("");

        // The cart is written to a file whose path is sent for pricing. The file is deleted once a
        // response arrives.
        final String cartPath = Cart.getInstance().exportCartFor(orderType).getPath();

        JallaTorApi.getsInstance().getPrice(AccountManager.getEmail(), cartPath, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject orderResponse) {
                File file = new File(cartPath);
                if (file.exists()) {
                    file.delete();
                }

                try {
                    // The ELV chargeback flag follows the response and falls back to false when
                    // the key is missing; a parse failure is printed and leaves the flag as it
                    // was.
                    if (orderResponse.has("elv_chargeback")) {
                        AccountManager.setIsELVChargeback(orderResponse.getBoolean("elv_chargeback"));
                    } else {
                        AccountManager.setIsELVChargeback(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Feeds the response through the same path as other price responses, so the
                // summary, banners and rows update the same way.
                onOrderPlaced(orderResponse);
                hideProgress();

                // When the user had asked for the no-thanks page on a separate order, checkout is
                // run again on the UI thread once this price has arrived, and the pending flag is
                // cleared first so this happens only once.
                if (orderSummary.separateOrder && noThanksPending) {
                    noThanksPending = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            proceedToCheckout();
                        }
                    });
                }
            }

            @Override
            public void onError(JSONObject errorResponse) {
                // The exported cart file is deleted on error as well as on success, and the server
                // message is shown as a long toast.
                File file = new File(cartPath);
                if (file.exists()) {
                    file.delete();
                }
                hideProgress();
                ToastMaker.makeText(UpsellShoppingCartActivity.this, errorResponse.optString(NetworkRequests.MESSAGE_KEY), Toast.LENGTH_LONG).show();
            }
        });

        // When the upsell goes out as a new order in upsell mode, both buttons switch to
        // "continue" and the menu item switches to "next".
        if (upsellAsNewOrder && UpsellManager.getInstance().isInUpsellMode()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitOrderButton.setText(R.string.commmon_continue);
                    continueButton.setText(R.string.commmon_continue);
                    // The menu may not be made yet (a price asked as the page opens); once
                    // made, it reads upsell mode itself.
                    if (finalizeMenuItem != null) {
                        finalizeMenuItem.setTitle(R.string.TXT_NEXT);
                    }
                }
            });
        }
    }

    @Override
    public void onPaymentResponseWithType(JSONObject orderResponse, String nouce) {
        // A total under 0.001 is processed as a card payment result at once. Otherwise, with no
        // pending upsell the base class handles the response, and with one pending the upsell
        // order is completed and this page finishes.
        if (orderSummary != null && orderSummary.total < 0.001f) {
            processPaymentResult(orderResponse, nouce, CheckoutFactory.PaymentMethod.CREDIT_CARD);
        } else {
            if (!MyDealsFacade.getInstance().hasPendingUpsell()) {
                super.onPaymentResponseWithType(orderResponse, nouce);
            } else {
                // Marks the cart as updated before handing the order type, checkout mode, payment
                // method and original order id to the upsell manager.
                MyDealsFacade.getInstance().setCartUpdated(true);
                MyDealsUpsellManager.getInstance().completeUpsellOrder(this, new UpsellParams(orderType,
                        checkoutMode, paymentMethod, originalOrderId));
                this.finish();
            }
        }
    }

    public int getLayoutId() {
        return R.layout.activity_upsell_shoppingcart;
    }

    /**
     * Display order items
     */
    protected void renderOrderSummary() {
        List<String> itemKeys = new ArrayList<String>(orderSummary.cartItems.keySet());
        // An empty cart makes get(0) throw; the catch prints it, and rendering goes on with the
        // keys in map order.
        try {
            // T-shirt upsell items are sorted by sort index
            if (MyDealsFacade.isTShirtUpsellType(orderSummary.cartItems.get(itemKeys.get(0)).sizeKey)) {
                Collections.sort(itemKeys, new CartItemComparator());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Re-enables continue, which onLoadingChanged disabled while the cart was being priced.
        continueButton.setEnabled(true);

        for (int j = 0; j < itemKeys.size(); j++) {
            CartItem cartItem = orderSummary.cartItems.get(itemKeys.get(j));
            // Items with a quantity of 0 or less are never shown. The quantity is passed on as the count
            // shown in the row.
            if (cartItem.quantity <= 0) {
                continue;
            }

            // Rows are added only for upsold items, except for new and split-first orders, where
            // every item with a positive quantity is shown.
            if (cartItem.upsold ||
                    UpsellManager.getInstance().getUpsellScreenType() == UpsellOrderType.NEW_ORDER ||
                    UpsellManager.getInstance().isSplitFirstOrder()) {
                // Prices above 0.001 are formatted for the region and anything lower shows the
                // FREE string: a price of 0.0 shows FREE, and 4.99 shows the regional form of
                // 4.99.
                String adjPrice = cartItem.price > 0.001f ? LocaleUtils.getRegionPrice(cartItem.price) : getResources().getString(R.string.strFREE);
                String subTotal = cartItem.amount > 0.001f ? LocaleUtils.getRegionPrice(cartItem.amount) : getResources().getString(R.string.strFREE);
                addCartItemRow(cartItem.quantity,
                        cartItem.sizeKey,
                        cartItem.sizeKey,
                        cartItem.caption,
                        adjPrice,
                        subTotal);
            }
        }

        // A subtotal of 0.0001 or less shows "free" in red; any larger subtotal is shown as a
        // regional price in the primary text color.
        if (orderSummary.subtotal <= 0.0001f) {
            setLabelText(R.id.lblSubtotal, getResources().getString(R.string.free));
            ((TextView) this.findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
        } else {
            setLabelText(R.id.lblSubtotal, LocaleUtils.getRegionPrice(orderSummary.subtotal));
            ((TextView) this.findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
        }

        // In the US the tax row is hidden at exactly 0 and shown with the amount otherwise. In
        // France, Ireland and Italy it is only hidden at 0, and other locales leave it untouched.
        if (LocaleUtils.isUS()) {
            if (Float.compare(orderSummary.tax, 0.0f) == 0) {
                this.findViewById(R.id.lblTaxLinearLayout).setVisibility(View.GONE);
            } else {
                this.findViewById(R.id.lblTaxLinearLayout).setVisibility(View.VISIBLE);
                setTextById(R.id.lblTax, LocaleUtils.getRegionPrice(orderSummary.tax));
            }
        } else if (LocaleUtils.isFR() || LocaleUtils.isIE() || LocaleUtils.isIT()) {
            if (Float.compare(orderSummary.tax, 0.0f) == 0) {
                this.findViewById(R.id.lblTaxLinearLayout).setVisibility(View.GONE);
            }
        }

        TextView grandTotal = (TextView) findViewById(R.id.lblGrandtotal);
        grandTotal.setText(LocaleUtils.getRegionPrice(orderSummary.total));

        // Shipping follows the same threshold as the subtotal: 0.0001 or less shows "free" in red.
        if (orderSummary.shipping <= 0.0001f) {
            setTextById(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView) this.findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
        } else {
            setTextById(R.id.lblShipping, LocaleUtils.getRegionPrice(orderSummary.shipping));
            ((TextView) this.findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
        }

        // The discount row is hidden when gross minus total is under 0.001, or when the computed
        // discount is under 0.001. For example, gross 20.00 and total 17.50 differ by 2.50, so the
        // computed discount decides whether the row shows.
        if (orderSummary.grossTotal - orderSummary.total < 0.001f) {
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            final float discount = OrderSummary.getDisocunt(orderSummary);
            if (discount < 0.001f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                TextView tvDiscountTile = (TextView) findViewById(R.id.titleDiscount);
                // The discount title comes from the response only when the select-sizes-sale test
                // model exists, the sale discount is positive and the title is non-empty;
                // otherwise the standard discounts text is used.
                FPABTestRepository.ABTestModel sssABTest = FPABTestRepository.getABTestModel("select_sizes_sale_experiment");
                if (tvDiscountTile != null) {
                    if (sssABTest != null && orderSummary.sssDiscount > 0 && !TextUtils.isEmpty(orderSummary.discountTitle)) {
                        tvDiscountTile.setText(orderSummary.discountTitle);
                    } else {
                        tvDiscountTile.setText(R.string.TXT_DISCOUNTS);
                    }
                }

                // The discount amount is written in a message posted to the main handler, so it is
                // set after the current pass finishes, prefixed with a minus sign.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setLabelText(R.id.lblDiscounttotal, "-" + LocaleUtils.getRegionPrice(discount));
                    }
                });
            }
        }

        // A null promo code leaves the promo container untouched. A non-empty code is shown in the
        // container, and an empty one shows a prompt only when isPromoCodeAvailable allows it,
        // otherwise the container is hidden.
        String promoCode = Cart.getInstance().getPromoCode();
        if (promoCode != null) {
            promoCode = promoCode.trim();
            if (subtitleView != null && !TextUtils.isEmpty(promoCode)) {
                subtitleView.setText(promoCode);
                containerView.setVisibility(View.VISIBLE);
            } else if (subtitleView != null) {
                if (isPromoCodeAvailable()) {
                    containerView.setVisibility(View.VISIBLE);
                    // The invite-code prompt is used when the account has neither a referral
                    // invite code nor a last order number; otherwise the standard promo-code
                    // prompt is used.
                    int resPromoCode = TextUtils.isEmpty(AccountManager.getRefInviteCode()) && TextUtils.isEmpty(AccountManager.getLastOrderNo()) ?
                            R.string.str_shoppingcart_promo_invite_code : R.string.str_shoppingcart_promo_code;
                    subtitleView.setText(resPromoCode);
                } else {
                    containerView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void setTextById(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
    }

    protected void setLabelText(int id, String text) {
        TextView label = (TextView) findViewById(id);
        label.setText(text);
    }

    /**
     * display item as another row.
     */
    protected void addCartItemRow(int count, String name, String cartTitle, String caption, String cartPrice, String subtotal) {
        // Rows are keyed by cartTitle, which renderOrderSummary passes as the size key, so each
        // size has at most one row. Repeated renders rebind that row instead of adding another
        // one.
        if (this.itemRowLayouts.containsKey(cartTitle)) {
            LinearLayout existingView = itemRowLayouts.get(cartTitle);
            if (existingView != null) {
                bindCartItemRow(existingView, count, name, caption, cartPrice, subtotal);
            }
        } else {
            LinearLayout orderSummaryLayout = (LinearLayout) findViewById(R.id.cart_items_datail);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout rowLayout = (LinearLayout) inflater.inflate(getCartItemLayoutId(), null);
            // The row is inflated without a parent and gains layout params only when it is added
            // to the container, which is why the params are read after addView.
            orderSummaryLayout.addView(rowLayout);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowLayout.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // 15 dp margins are converted to pixels by screen density; at a density of 2.0 each
            // side becomes 30 px.
            params.leftMargin = (int) (15.0f * displayMetrics.density);
            params.rightMargin = (int) (15.0f * displayMetrics.density);

            rowLayout.setLayoutParams(params);
            // The caption is passed into bindCartItemRow's cartTitle parameter and shown as the
            // row title, while name is used there for the easel check.
            bindCartItemRow(rowLayout, count, name, caption, cartPrice, subtotal);

            itemRowLayouts.put(cartTitle, rowLayout);
        }
    }

    /**
     * The promo code may be entered on this cart: with the PCU toggle on, for an upsell opened
     * from the drawer.
     */
    protected boolean isPcuPromoAvailable() {
        return Price.getPCUTogglePromoCode() && UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellSource());
    }

    /**
     * French texts are longer: carts whose rows need it give the summary columns their weights
     * here, once a row is bound.
     */
    public void adjustLayoutWeights() {
    }

    /**
     * Layout of a single cart item row.
     */
    protected int getCartItemLayoutId() {
        // Subclasses can override this to inflate a different row layout; bindCartItemRow fills
        // only the labels it finds in that layout.
        return R.layout.common_upsell_cart_item_linearlayout;
    }

    protected void bindCartItemRow(LinearLayout rowLayout, int count, String name, String cartTitle, String cartPrice, String subtotal) {

        // A null row is skipped, and each label is filled only when the row's layout contains it.
        if (rowLayout == null) {
            return;
        }

        TextView countLabel = (TextView) rowLayout.findViewById(R.id.lbCommonCount);
        if (countLabel != null) {
            countLabel.setText(String.valueOf(count));
        }

        TextView titleLabel = (TextView) rowLayout.findViewById(R.id.lblCommonSizeTitle);
        if (titleLabel != null) {
            titleLabel.setText(cartTitle);

            // Easel titles drop to 10 dp in the DE, AT, FR, IT, ES and BE locales; other locales
            // keep the layout size.
            if (ProductController.isEaselType(name)) {
                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (LocaleUtils.isFR()) {
                    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (LocaleUtils.isIT()) {
                    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (LocaleUtils.isES()) {
                    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (LocaleUtils.isBE()) {
                    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            }
        }

        TextView priceLabel = (TextView) rowLayout.findViewById(R.id.lblCommonPrice);
        if (priceLabel != null) {
            priceLabel.setText(cartPrice);

            // The price turns red when it equals the FREE string, ignoring case, which is what
            // renderOrderSummary passes for prices of 0.001 or less.
            if (cartPrice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                priceLabel.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                priceLabel.setTextColor(getResources().getColor(R.color.clr_order_primary_text));
            }
        }

        TextView allPriceLabel = (TextView) rowLayout.findViewById(R.id.lblCommonAmount);
        if (allPriceLabel != null) {
            allPriceLabel.setText(subtotal);

            // The amount label's color also follows the unit price's FREE test, not its own text.
            if (cartPrice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                allPriceLabel.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                allPriceLabel.setTextColor(getResources().getColor(R.color.clr_order_primary_text));
            }
        }
        rowLayout.setVisibility(View.VISIBLE);
        // Under the French locale each bind ends with a call to adjustLayoutWeights, which does
        // nothing here and is left for subclasses to override.
        if (LocaleUtils.isFR()) {
            adjustLayoutWeights();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The isLoading value is not read: continue is disabled, every row view and the row cache
        // are cleared, and then order submission starts. Clearing the cache makes the next render
        // inflate new rows instead of rebinding views that were removed.
        continueButton.setEnabled(false);
        LinearLayout orderSummaryLayout = (LinearLayout) findViewById(R.id.cart_items_datail);
        orderSummaryLayout.removeAllViews();
        itemRowLayouts.clear();
        this.startOrderSubmission();
    }

    @Override
    public void onPaymentResponse(JSONObject response, CheckoutFactory.PaymentMethod paymentMethod) {
    }


    protected void refreshUpsellBanners() {
        // Deal items are reloaded and reset in both branches; options and values are applied only
        // when the summary carries an upsellings list.
        if (this.orderSummary.upsellings != null) {
            MyDealsUpsellManager.getInstance().reloadDealItems();
            MyDealsUpsellManager.getInstance().resetDealItems();
            for (OrderSummary.Upselling item : this.orderSummary.upsellings) {
                // The last argument is the negation of item.enabled.
                MyDealsUpsellManager.getInstance().setItemsOptions(item.key, item.selectable, item.selected, item.enabled ? false : true);
                // An item gets its value set only when it is
                // both selectable and flagged.
                if (item.selectable && item.selected) {
                    MyDealsUpsellManager.getInstance().setItemsValue(item.key);
                }
            }
        } else {
            MyDealsUpsellManager.getInstance().reloadDealItems();
            MyDealsUpsellManager.getInstance().resetDealItems();
        }
    }

    /**
     * Orders cart-item keys by their items' sortIndex in ascending order, returning 0 for equal
     * indexes; Collections.sort is stable, so keys with equal indexes keep their previous order.
     */
    protected class CartItemComparator implements Comparator {
        @Override
        public int compare(Object key1, Object key2) {
            return this.compareItems((String) key1, (String) key2);
        }

        public int compareItems(String item1, String item2) {
            int result = 0;
            CartItem cartItem1 = orderSummary.cartItems.get(item1);
            CartItem cartItem2 = orderSummary.cartItems.get(item2);

            if (cartItem1.sortIndex > cartItem2.sortIndex) {
                result = 1;
            } else if (cartItem1.sortIndex < cartItem2.sortIndex) {
                result = -1;
            }

            return result;
        }
    }
}
