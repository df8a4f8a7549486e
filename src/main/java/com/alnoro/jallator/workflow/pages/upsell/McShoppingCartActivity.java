/*
 * Shows the confirmation cart at the end of a deal upsell flow and sends the customer on to
 * payment. On resume, a tile order with placed photos is priced by writing the cart to a file and
 * posting it to the price API. The response is merged into the inherited orderSummary in
 * onOrderPlaced, which rebuilds the Cart upsell selections and draws item rows and totals, or
 * opens the payment page when a card payment is forced and the total did not change. The buttons
 * and the action-bar item lead through finalizeOrder or submitOrder to proceedCheckout, which
 * picks a checkout mode from the upsell order type. When the order is separate, submitting sets
 * submitAfterCheckout, and the price callback in continueAsNewOrder reads it to resume checkout
 * once.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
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
import com.alnoro.jallator.workflow.pages.payment.PaymentResultListener;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartItem;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.ui.ViewVisibilityKt;
import com.zalrolix.views.dialog.QuantityPickerBottomDialog;
import com.zalrolix.views.dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Confirmation cart for the McMenu, mask and deluxe upsell flows. It prices the cart, renders rows
 * and totals, and routes the submit to the next order, the payment page or card payment depending on
 * the upsell order type and multi-order state.
 */
public class McShoppingCartActivity extends BaseUpsellPaymentActivity implements PaymentResultListener, UpsellManager.UpsellCallback {
    /**
     * Column headers for depth and size. initViews hides both, and each fillCartRow call sets them
     * from the row it fills, so after a full redraw they follow the last row drawn.
     */
    protected TextView depthColumnView;
    protected TextView sizeColumnView;
    protected TextView shippingNameView;
    protected TextView subtotalTitleView;
    protected TextView subtotalView;
    /**
     * Its parent row is shown only when a price response carries shipping_text, and its current
     * color is captured as defaultTextColor during initViews.
     */
    protected TextView shippingNoteView;
    protected LinearLayout topLayout;
    protected Button continueButton;
    protected Button submitButton;
    protected TextView nameView;
    protected TextView addressView;
    protected ImageView editAddressImage;
    protected LinearLayout upsellLayout;
    private TextView totalPriceView;
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu is built, which is why
     * restoreContinueLabels checks it before retitling.
     */
    private MenuItem submitMenuItem;
    private LiveText titleBanner;
    private View qtyTopView;
    private View qtyBottomView;
    private HashMap<String, LinearLayout> itemRows = new HashMap<>();
    private HashMap<String, LinearLayout> optionRows = new HashMap<>();
    private int defaultTextColor;
    /**
     * Rows drawn by addCartRow, keyed by cart item size key. populateCartItems clears it together
     * with the row views, and a second item with the same key refills the existing row instead of
     * adding one.
     */
    private HashMap<String, LinearLayout> cartRows = new HashMap<>();
    private LinearLayout taxLayout;
    private LinearLayout optionsContainer;
    /**
     * Read once when the activity is constructed, from the shared ProductController.
     */
    private final List<ProductController.SizeController> sizeControllers = ProductController.sharedController().getSizeControllers();

    /**
     * Order matters: index 0 is the quantity row, the only one populateOptions draws, and
     * onOptionEditClicked dispatches on these resource ids rather than on the index.
     */
    private int[] optionLabelIds = new int[]{R.string.TXT_QUANTITY, R.string.strSize, R.string.strDepth};
    /**
     * Set by finalizeOrder and submitOrder for a separate order before reloading upsells; the
     * price success callback clears it before calling proceedCheckout, so checkout resumes once
     * per submit.
     */
    private boolean submitAfterCheckout = false;

    /**
     * Orders cart keys by CartItem.sortIndex, ascending. Each key must be present in
     * orderSummary.cartItems, since the looked-up items are dereferenced directly.
     */
    private class CartItemComparator implements Comparator {

        @Override
        public int compare(Object s1, Object s2) {
            return compareByIndex((String) s1, (String) s2);
        }

        /**
         * Example: left sortIndex 2 and right sortIndex 5 return -1, so the left key is drawn
         * first; equal indexes return 0 and keep no defined order between them.
         */
        public int compareByIndex(String leftString, String rightString) {
            CartItem leftCart = orderSummary.cartItems.get(leftString);
            CartItem rightCart = orderSummary.cartItems.get(rightString);
            if (leftCart.sortIndex > rightCart.sortIndex) {
                return 1;
            } else if (leftCart.sortIndex < rightCart.sortIndex) {
                return -1;
            }
            return 0;
        }

    }

    private void applySizeOption(TextView quantityView, String skuKey, int totalQuantity) {
    }

    private void applyDepthOption(TextView quantityView, String skuKey, int totalQuantity) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcrib_upsell_shoppingcard);
        // Two finalize events are sent per creation: this fixed one and the flow-specific one
        // below.
        McMenuTracking.trackMcMenuFinalizeOrder("dynamic_finalize_order");
        NavigationUtils.CommonSetActionbarIcon(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);
        McMenuTracking.ampTrackMcMenuConfirmView();
        // Mask takes priority over deluxe: with both active the event is mcmask_finalize_order,
        // and with neither it is finalize_order.
        String eventName = MaskMcProductHelper.getInstance().isActive() ? "mcmask_finalize_order"
                : McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive() ? "deluxe_canvas_finalize_order" : "finalize_order";
        McMenuTracking.trackMcMenuFinalizeOrder(eventName);
        // Must follow setContentView, since every findViewById in initViews reads the layout set
        // above.
        initViews();
    }

    /**
     * Binds views and listeners, sets button labels and visibility from the order state, then
     * builds the option rows and promo code link.
     */
    private void initViews() {
        this.optionsContainer = (LinearLayout) this.findViewById(R.id.LinearLayout_options_container);
        depthColumnView = (TextView) findViewById(R.id.TextView_Depth_column);
        sizeColumnView = (TextView) findViewById(R.id.TextView_Size_column);
        continueButton = (Button) findViewById(R.id.btnContinue);
        subtotalTitleView = (TextView) findViewById(R.id.textView);
        subtotalView = (TextView) findViewById(R.id.lblSubtotal);
        totalPriceView = (TextView) findViewById(R.id.TextView_price_total);
        continueButton.setOnClickListener(v -> onContinueClicked(v));
        submitButton = (Button) findViewById(R.id.btnSubmitOrder);
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
        titleBanner = (LiveText) findViewById(R.id.shoppingCartTitleBanner);
        qtyTopView = findViewById(R.id.view_qty_top);
        qtyBottomView = findViewById(R.id.view_qty_bottom);
        // Both buttons read continue instead of submit when another order follows, the upsell is a
        // new order, or the order is split.
        if (UpsellManager.getInstance().hasNextOrder() || UpsellManager.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER
                || UpsellManager.getInstance().isSplitOrder()) {
            submitButton.setText(R.string.commmon_continue);
            continueButton.setText(R.string.commmon_continue);
        }
        shippingNameView = (TextView) findViewById(R.id.lblshippinghandle);
        shippingNoteView = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);
        topLayout = (LinearLayout) findViewById(R.id.shopping_cart_top_layout);
        topLayout.setVisibility(View.VISIBLE);
        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);
        // UK and IE use a different shipping label string from all other locales.
        if (LocaleUtils.isUK() || LocaleUtils.isIE()) {
            setLabelText(R.id.lblshippinghandle, getResources().getString(R.string.strUKShingping));
        } else {
            setLabelText(R.id.lblshippinghandle, getResources().getString(R.string.strShipping));
        }
        // Only one button is visible: single-order mode shows continue, which runs finalizeOrder,
        // while multi-order mode shows submit, which runs submitOrder.
        if (!MyDealsFacade.getInstance().isMultiOrder()) {
            continueButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        }

        upsellLayout = (LinearLayout) findViewById(R.id.upsellLayout);
        // Captured before any price response changes the note, so it holds the layout's own color.
        defaultTextColor = shippingNoteView.getCurrentTextColor();

        nameView = (TextView) findViewById(R.id.text_name);
        addressView = (TextView) findViewById(R.id.text_address);
        editAddressImage = (ImageView) findViewById(R.id.image_edit);
        editAddressImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClicked(v);
            }
        });
        // Dims the icon to half opacity while pressed and restores it on release or cancel;
        // returning false lets the click listener above still fire.
        editAddressImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onEditTouch(v, event);
            }
        });

        // Must come after qtyTopView and qtyBottomView are found, because populateOptions shows or
        // hides them.
        populateOptions();

        // Headers start hidden; fillCartRow shows them when a row has a size or depth.
        depthColumnView.setVisibility(View.GONE);
        sizeColumnView.setVisibility(View.GONE);

        initPromoCode();
    }

    private void onContinueClicked(View v) {
        finalizeOrder();
    }

    private void onSubmitClicked(View v) {
        submitOrder();
    }

    private void onEditClicked(View v) {
        selectShippingAddress();
    }

    private boolean onEditTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editAddressImage.setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            editAddressImage.setAlpha(1.0f);
        }
        return false;
    }

    /**
     * containerView and subtitleView are inherited fields. The link opens PromoCodeDialog with the
     * current summary, and the container is hidden at the end of this method in every case.
     */
    private void initPromoCode() {
        containerView = findViewById(R.id.container_promo_code);
        subtitleView = findViewById(R.id.text_promo_code);
        subtitleView.getPaint().setAntiAlias(true);
        if (subtitleView != null) {
            subtitleView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            subtitleView.getPaint().setAntiAlias(true);
            subtitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog reports back through this activity as its listener; any failure
                    // while building or showing it is sent to the error reporter instead of
                    // crashing the click.
                    try {
                        PromoCodeDialog promoDialog = new PromoCodeDialog();
                        promoDialog.listener = McShoppingCartActivity.this;
                        Bundle args = new Bundle();
                        args.putSerializable("OrderSummary", orderSummary);
                        String promoCode = Cart.getInstance().getPromoCode();
                        // A code of only spaces trims to empty, so hasPromoCode is false for it.
                        promoCode = promoCode.trim();
                        args.putBoolean("hasPromoCode", !promoCode.isEmpty());
                        promoDialog.setArguments(args);
                        promoDialog.show(getSupportFragmentManager(), "PromoCodeDialog");
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                }
            });
        }
        if (containerView != null) {
            containerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isPromoCodeAvailable() {
        return Price.getPCUTogglePromoCode() && (UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource()) ||
                UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellSource()));
    }

    /**
     * Builds the quantity row under the options header. When the quantity picker is hidden, it
     * adds a blank 24dp spacer instead and hides both divider views.
     */
    private void populateOptions() {
        if (!MyDealsFacade.getInstance().isQtyPickerVisible()) {
            optionsContainer.addView(new TextView(this), LinearLayout.LayoutParams.MATCH_PARENT, JsonUtils.dipToPixels(24));
            ViewVisibilityKt.makeViewsGone(qtyTopView, qtyBottomView);
            return;
        }

        com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct deal = com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.getInstance().getProduct(DynamicProductManager.getInstance().getSelectedUpsellId());
        // Without a matching deal nothing is added and the dividers keep the state they had in the
        // layout.
        if (deal == null) {
            return;
        }
        for (int i = 0; i < optionLabelIds.length; i++) {
            // The row is inflated before the break below, so the second pass inflates a view that
            // is then dropped.
            View rowView = LayoutInflater.from(this).inflate(R.layout.layout_item_in_shopping_card, null);

            // only the quantity row is shown
            if (i != 0) {
                break;
            }

            // The only row drawn has no bottom divider.
            rowView.findViewById(R.id.View_line_gray).setVisibility(View.GONE);

            TextView tv_item = rowView.findViewById(R.id.TextView_item_name);
            tv_item.setText(LocaleUtils.getString(optionLabelIds[i]));

            if (i == 0) {
                DynamicItem entity = DynamicItemRepository.getInstance().getItem(DynamicProductManager.getInstance().getSelectedTemplate());
                // The template item's quantity is used whenever the item exists, even when it is
                // 0; only a missing item falls back to the session's count for the deal key.
                int count = entity != null ? entity.getQuantity(entity.getSkuKey()) :
                        UpsellSession.getInstance().getCartItem().getSelectedCount(deal.getKey());
                TextView tv_item_content = rowView.findViewById(R.id.TextView_item_content);
                tv_item_content.setText(String.valueOf(count));
            }

            if (i == optionLabelIds.length - 1) {
                //hide last divider view
                rowView.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
            }

            // Copied into finals so the click lambda captures this row's label and content view.
            final int labelResId = optionLabelIds[i];
            final TextView tv_item_content = rowView.findViewById(R.id.TextView_item_content);
            rowView.findViewById(R.id.TextView_edit).setOnClickListener(v -> onOptionEditClicked(labelResId, tv_item_content, v));

            // Dividers become visible only once a row is actually added.
            ViewVisibilityKt.makeViewsVisible(qtyTopView, qtyBottomView);

            optionsContainer.addView(rowView);
        }
    }

    /**
     * Unlike populateOptions, a template quantity of 0 falls back to the session count, read here
     * by the selected upsell id. Example: item quantity 0 and session count 3 give 3.
     */
    private void onOptionEditClicked(int labelResId, TextView contentView, View clickedView) {
        final String skuKey = DynamicProductManager.getInstance().getSelectedUpsellId();
        DynamicItem entity = DynamicItemRepository.getInstance().getItem(DynamicProductManager.getInstance().getSelectedTemplate());
        int quantity = 0;
        if (entity != null && entity.getQuantity(entity.getSkuKey()) != 0) {
            quantity = entity.getQuantity(entity.getSkuKey());
        } else {
            quantity = UpsellSession.getInstance().getCartItem().getSelectedCount(skuKey);
        }
        // Dispatch is by the row's label resource: size and depth go to their handlers, and
        // anything else is treated as quantity.
        if (labelResId == R.string.strSize) {
            applySizeOption(contentView, skuKey, quantity);
        } else if (labelResId == R.string.strDepth) {
            applyDepthOption(contentView, skuKey, quantity);
        } else { // quantity
            showQuantityPicker(contentView, quantity);
        }
    }

    private void showQuantityPicker(TextView contentView, int quantity) {
        DynamicItem item = DynamicItemRepository.getInstance().getItem(DynamicProductManager.getInstance().getSelectedTemplate());
        // Without a template item there is nothing to update, so no picker is shown.
        if (item == null) {
            return;
        }
        // The dialog gets 100, the current quantity and the item's sku key; the picked value comes
        // back as a string.
        QuantityPickerBottomDialog dialog = DialogFactory.getNumPickerDialog(100, quantity, item.getSkuKey());
        dialog.setOnQuantityPickListener(value -> applyQuantity(contentView, item, value));
        dialog.show(getSupportFragmentManager(), "picker");
    }

    /**
     * Writes the picked count to the row, the session cart item and the template item, all under
     * the item's sku key, then calls onLoadingChanged, which starts order submission. A value that
     * is not a whole number makes Integer.parseInt throw.
     */
    private void applyQuantity(TextView contentView, DynamicItem item, String newValue) {
        contentView.setText(newValue);
        UpsellSession.getInstance().getCartItem().setSelectedCount(
                item.getSkuKey(), Integer.parseInt(newValue));
        item.setQuantity(item.getSkuKey(), Integer.parseInt(newValue));
        onLoadingChanged(false);
    }

    /**
     * Routes the submit button and multi-order menu item. A separate order reloads upsells first;
     * multi-order with more than one order checks out by order type; everything else goes through
     * finalizeOrder.
     */
    private void submitOrder() {
        if (orderSummary.separateOrder) {
            submitAfterCheckout = true;
            loadUpsells();
        } else if (MyDealsFacade.getInstance().isMultiOrder() &&
                MyDealsFacade.getInstance().getOrders().size() > 1) {
            // Unlike proceedCheckout, the last normal order here forces a card payment in
            // UPDATE_CART mode through payWithCreditCard rather than UPSELL mode through
            // startCardPayment.
            switch (UpsellManager.getInstance().getOrderType()) {
                case NEW_ORDER:
                case SPLIT_FIRST_ORDER:
                    checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setInUpsellMode(true);
                    openPaymentPage();
                    break;
                case NORMAL_ORDER:
                    if (UpsellManager.getInstance().hasNextOrder()) {
                        checkoutForOrderType(true);
                        break;
                    }
                    forceCardPayment = true;
                    checkoutMode = CheckoutFactory.CheckoutType.UPDATE_CART;
                    payWithCreditCard(false);
                    break;
                // Any other order type leaves the screen as it is.
                default:
                    break;
            }
        } else {
            // Reached for single-order mode, or multi-order mode with one order or fewer.
            finalizeOrder();
        }
    }

    /**
     * Prices in the Cart are reset on every resume, so the totals shown come from the next price
     * response.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Cart.getInstance().resetPrices();
        // A null orderType skips the tile branch and falls through to the 3-D Secure check below.
        if (orderType != null && orderType == ProductType.TILE) {
            if (Cart.getInstance().hasPhotosPlaced()) {
                // Tile orders with placed photos are repriced as a new order in the current
                // checkout mode.
                showProgress();
                continueAsNewOrder(checkoutMode);
            } else {
                // Without placed photos the manager is told no upsell applies; its result is
                // handled by handleUpsellResponse and completion shows progress.
                UpsellManager.getInstance().notifyNoUpsellAndClearOnFailure(new UpsellManager.UpsellCallback() {
                    @Override
                    public void onResult(JSONObject upsellings) {
                        handleUpsellResponse(upsellings);
                    }

                    @Override
                    public void onComplete() {
                        showProgress();
                    }
                });
            }
        } else if (!awaitingThreeDSecure) {
            // While awaitingThreeDSecure is set, resuming does not rerun checkoutForOrderType.
            checkoutForOrderType(false);
        }
        // Runs on every resume, so an address chosen in the picker is shown on return.
        updateShippingDisplay();
    }

    /**
     * String resource ids double as menu item ids, which onOptionsItemSelected matches to choose
     * finalizeOrder or submitOrder. The title ignores split orders, unlike the button labels in
     * initViews.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // French uses the continue label where other locales show next.
        int nextId = LocaleUtils.isFR() ? R.string.commmon_continue : R.string.TXT_NEXT;
        if (!MyDealsFacade.getInstance().isMultiOrder()) {
            MenuItem item = menu.add(Menu.NONE,
                    R.string.TXT_FINALIZE_ORDER, Menu.NONE,
                    UpsellManager.getInstance().hasNextOrder() || UpsellManager.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER ? nextId : R.string.MY_DEALS_SUBMIT_ORDER
            );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            submitMenuItem = item;
        } else {
            MenuItem item = menu.add(Menu.NONE,
                    R.string.MY_DEALS_SUBMIT_ORDER, Menu.NONE,
                    UpsellManager.getInstance().hasNextOrder() || UpsellManager.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER ? nextId : R.string.MY_DEALS_SUBMIT_ORDER
            );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            submitMenuItem = item;
        }
        return true;
    }

    /**
     * Every item is reported as handled, including ids not matched below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.string.TXT_FINALIZE_ORDER) {
            finalizeOrder();
        } else if (item.getItemId() == R.string.MY_DEALS_SUBMIT_ORDER) {
            submitOrder();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no saved address for the account, the screen goes back, which also clears the deals
     * cart; otherwise the picker opens on the currently selected address.
     */
    public void selectShippingAddress() {
        if (!ShippingAddressManager.getInstance().hasAddress(AccountManager.getEmail())) {
            onBackPressed();
            return;
        }

        String selectedAddressId = null;
        // A null selected address passes a null id, leaving the picker without a preselection.
        selectedAddressId = (AccountManager.getAddressBook().getSelectedAddress() == null) ? null : AccountManager.getAddressBook().getSelectedAddress().id;
        ShippingAddressManager.getInstance().selectAddress(this, selectedAddressId, true, createAddressCallback());
        // The source is recorded after selectAddress has been called.
        ShippingAddressManager.getInstance().setStartAddressSource(AddressCache.AddressSource.ShoppingCart);
    }

    /**
     * The custom action exists only for US with deals enabled: back returns to the deals upsell
     * start when the session came from deals, otherwise to home, and done does nothing. Both
     * selection and change store the address in the Cart and address book, then release this
     * activity.
     */
    private ShippingAddressCallback createAddressCallback() {
        return new ShippingAddressCallback() {

            @Override
            public ShippingAddressAction getAction() {
                if(MyDealsFacade.getInstance().isDealsEnabled() && LocaleUtils.isUS()){
                    return new ShippingAddressAction() {
                        @Override
                        public void onBack() {
                            if(UpsellSource.isDeals(UpsellSession.getInstance().getSource())){
                                MyDealsUpsellManager.getInstance().start(McShoppingCartActivity.this);
                            } else {
                                OrderNavigator.getInstance().goToHome(McShoppingCartActivity.this);
                            }
                        }
                        @Override
                        public void onDone() {

                        }
                    };
                }
                return null;
            }

            @Override
            public void onAddressSelected(ShippingAddress address) {
                Cart cart = Cart.getInstance();
                cart.setShippingAddress(address);
                AccountManager.getAddressBook().setSelectedAddress(address.id);
                ShippingAddressManager.getInstance().releaseActivity(McShoppingCartActivity.this);
            }

            @Override
            public void onAddressChanged(ShippingAddress address) {
                Cart cart = Cart.getInstance();
                cart.setShippingAddress(address);
                AccountManager.getAddressBook().setSelectedAddress(address.id);
                ShippingAddressManager.getInstance().releaseActivity(McShoppingCartActivity.this);
            }
        };
    }

    /**
     * Joins first name, last name and inmate, skipping null parts, then trims. Example: first name
     * null, last name B, inmate 7 builds " B 7" and shows "B 7". A null address leaves both views
     * unchanged.
     */
    public void updateShippingDisplay() {
        ShippingAddress shippingAddress = Cart.getInstance().getShippingAddress();
        if (shippingAddress != null) {
            String title = "";
            if (shippingAddress.firstName != null) {
                title += shippingAddress.firstName;
            }
            if (shippingAddress.lastName != null) {
                title += " " + shippingAddress.lastName;
            }
            if (shippingAddress.inmate != null) {
                title += " " + shippingAddress.inmate;
            }
            title = title.trim();
            nameView.setText(title);

            addressView.setText(shippingAddress.toOneLineAddressString());
        }
    }

    /**
     * Used by the continue button and the single-order menu item. A separate order reloads upsells
     * and flags a resume; otherwise checkout starts at once.
     */
    private void finalizeOrder() {
        if (orderSummary.separateOrder) {
            submitAfterCheckout = true;
            loadUpsells();
        } else {
            proceedCheckout();
        }
    }

    public void loadUpsells() {
        // Passes this activity as the callback for the reload result.
        UpsellManager.getInstance().loadUpsells(this);
    }

    @Override
    public void onBackPressed() {
        // The listener is notified and the deals cart cleared before leaving, so returning to the
        // flow starts from an empty deals cart.
        UpsellManager.getInstance().notifyUpsellListener();
        MyDealsFacade.getInstance().clearCart();
        super.onBackPressed();
    }

    /**
     * Checks out when the cart holds items for the product or deals are enabled, otherwise reloads
     * upsells. For the last normal order it forces a card payment in UPSELL mode, but charges only
     * when the payment method is credit card; other methods leave the screen after the flags are
     * set.
     */
    public void proceedCheckout() {
        if (countCartItemsForProduct() > 0 || MyDealsFacade.getInstance().isDealsEnabled()) {
            switch (UpsellManager.getInstance().getOrderType()) {
                case NEW_ORDER:
                case SPLIT_FIRST_ORDER:
                    checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setInUpsellMode(true);
                    openPaymentPage();
                    break;
                case NORMAL_ORDER:
                    if (UpsellManager.getInstance().hasNextOrder()) {
                        checkoutForOrderType(true);
                        break;
                    }
                    forceCardPayment = true;
                    checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
                    if (paymentMethod == com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                        // The stored card number is masked before it is handed to the checkout
                        // call.
                        String cardNumber = maskCardNumber(AccountManager.getCCNumber());
                        startCardPayment(cardNumber);
                    }

                    break;
                default:
                    break;
            }
        } else {
            loadUpsells();
        }
    }

    private void startCardPayment(String cardNumber) {
        // The mode is saved first so the 3-D Secure path can restore it later.
        savedCheckoutWay = checkoutMode;
        // Confirmation is needed only with 3-D Secure enabled and a stored 3-D Secure nonce.
        boolean needConfirm = Price.is3DSEnabled()
                && !TextUtils.isEmpty(UpsellManager.getInstance().getThreeDSecureUrl()) ? true : false;
        // US always checks out directly. Elsewhere a needed confirmation starts the 3-D Secure
        // check with that nonce in place of the charge.
        if (LocaleUtils.isUS() || !needConfirm) {
            // Arguments are positional: method "cc", the masked number with null sent as empty,
            // two empty strings, the remember flag, the original order id, the policy flag and
            // orderType. Example: a US shopper with a stored 3-D Secure URL still checks out here.
            CheckoutFactory.getCheckoutFactory(checkoutMode).submitCreditCardPayment(
                    this,
                    "cc",
                    (cardNumber == null) ? "" : cardNumber,
                    "",
                    "",
                    AccountManager.getRememberForUser(),
                    false,
                    originalOrderId,
                    false,
                    AccountManager.isPolicyAccepted(),
                    orderType,
                    false);
        } else {
            onPromoApplied(UpsellManager.getInstance().getThreeDSecureUrl());
        }
    }

    /**
     * Reads the banners_on_shopping_cart object, which is null when the key is absent, and sets it
     * as the emergency banner; link clicks go to openBannerLink.
     */
    private void applyBanner(JSONObject rsp) {
        JSONObject shoppingCartObject = rsp.optJSONObject("banners_on_shopping_cart");
        titleBanner.setBanner(shoppingCartObject, "emergency_banner_v2");
        titleBanner.setOnLinkClickListener((uri, type) -> openBannerLink(uri, type));
    }

    /**
     * Appends the client id and locale as query parameters, joining with & when the URI already
     * has a query. Example: "x?a=1" becomes "x?a=1&_app=…&_language=…". A promo-overlay link opens
     * in a cancelable dialog, a web link in an external viewer, and any other type does nothing.
     */
    private void openBannerLink(String uri, LiveText.LinkType type) {
        String updatedUrl;
        if (uri.contains("?")) {
            updatedUrl = uri + "&_app=" + UrlConfig.getClientID() + "&_language=" + LocaleUtils.getLocaleString();
        } else {
            updatedUrl = uri + "?_app=" + UrlConfig.getClientID() + "&_language=" + LocaleUtils.getLocaleString();
        }
        if (type == LiveText.LinkType.TYPE_PO) {
            String url = updatedUrl;
            PromoOverlayDialog dialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return url;
                }
            };
            dialog.setCancelable(true);
            dialog.show();
        } else if (type == LiveText.LinkType.TYPE_WEB) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(updatedUrl));
            startActivity(intent);
        }
    }

    /**
     * Merges the price response into orderSummary, updates the banner and Cart upsells, and sets
     * the shipping label. The Cart total is read before the merge so it can be compared with the
     * total read afterwards.
     */
    @Override
    protected void onOrderPlaced(JSONObject data) {
        double oldTotal = Cart.getInstance().getPriceTotal();
        OrderSummary.convertResponseToOrderInfo(data, orderSummary);
        applyBanner(data);
        syncCartFromSummary();
        dismissProgress();
        try {
            if (data.has("shipping_name")) {
                String shippingName = data.optString("shipping_name");
                if (!TextUtils.isEmpty(shippingName)) {
                    // Example: "Shipping" is shown as "Shipping:", while "Shipping:" is left as
                    // is; an empty name keeps the current label.
                    if (!shippingName.endsWith(":")) {
                        shippingNameView.setText(shippingName + ":");
                    } else {
                        shippingNameView.setText(shippingName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // && binds tighter than ||. Example: old total 10, new total 10 with a forced card payment
        // opens the payment page; old total -1 without force renders the cart; old 10, new 12
        // renders the cart whether forced or not.
        if (Double.compare(oldTotal, 0.0) < 0 && !forceCardPayment || Double.compare(oldTotal, Cart.getInstance().getPriceTotal()) == 0) {
            // A forced card payment does not render the cart here. It opens the payment page in
            // NORMAL mode for an upsell placed as a new order, and in UPSELL mode otherwise.
            if (forceCardPayment) {
                if (upsellAsNewOrder) {
                    checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                } else {
                    checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
                }
                openPaymentPage();
            } else {
                // Draws rows and totals, then shows the shipping note only when the response has
                // shipping_text.
                populateCartItems();
                try {
                    if (data.has("shipping_text")) {
                        shippingNoteView.setText(data.optString("shipping_text"));
                        ((View) shippingNoteView.getParent()).setVisibility(View.VISIBLE);
                        // Runs after populateCartItems, so in French the weight of 11 replaces the
                        // 10 that fillCartRow set through setWeightsTen.
                        adjustWeightsFr();
                    } else {
                        ((View) shippingNoteView.getParent()).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The total changed, so the cart is redrawn and no payment page opens, even with a
            // forced card payment.
            populateCartItems();
            try {
                if (data.has("shipping_text")) {
                    shippingNoteView.setText(data.optString("shipping_text"));
                    ((View) shippingNoteView.getParent()).setVisibility(View.VISIBLE);
                    adjustWeightsFr();
                } else {
                    ((View) shippingNoteView.getParent()).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * French only: gives the shipping name, shipping note, subtotal title and total price views a
     * layout weight of 11, skipping any that are null.
     */
    private void adjustWeightsFr() {
        if (LocaleUtils.isFR()) {
            if (shippingNameView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) shippingNameView.getLayoutParams();
                lp.weight = 11;
                shippingNameView.setLayoutParams(lp);
            }
            if (shippingNoteView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) shippingNoteView.getLayoutParams();
                lp.weight = 11;
                shippingNoteView.setLayoutParams(lp);
            }
            if (subtotalTitleView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subtotalTitleView.getLayoutParams();
                lp.weight = 11;
                subtotalTitleView.setLayoutParams(lp);
            }
            if (totalPriceView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) totalPriceView.getLayoutParams();
                lp.weight = 11;
                totalPriceView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Clears the deep-link and overlay promo codes, exports the cart for orderType to a file and
     * requests a price for it. The response feeds onOrderPlaced and may resume a pending checkout.
     */
    @Override
    protected void continueAsNewOrder(CheckoutFactory.CheckoutType checkoutType) {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1",
                "As a new order to checkout, _orderId" + originalOrderId, 1L);
        Cart.getInstance().setDeepLinkPromoCode("");
        Cart.getInstance().setOverlayPromoCode("");
        // The cart is written to a file for this order type, and the file is deleted once the
        // price response arrives.
        final String cartFilePath = Cart.getInstance().exportCartFor(orderType).getPath();
        // The request runs asynchronously; the label check after this call runs right away, before
        // the response arrives.
        JallaTorApi.getsInstance().getPrice(AccountManager.getEmail(), cartFilePath, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject rsp) {
                File file = new File(cartFilePath);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    // A missing key resets the flag to false; a value that is not boolean throws,
                    // is caught, and leaves the flag as it was.
                    if (rsp.has("elv_chargeback")) {
                        AccountManager.setIsELVChargeback(rsp.getBoolean("elv_chargeback"));
                    } else {
                        AccountManager.setIsELVChargeback(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Progress is dismissed inside onOrderPlaced and again here.
                onOrderPlaced(rsp);
                dismissProgress();
                // Only a separate order with a pending submit resumes checkout, and the flag is
                // cleared first so it resumes once.
                if (orderSummary.separateOrder) {
                    if (submitAfterCheckout) {
                        submitAfterCheckout = false;
                        // Posted to the UI thread, since proceedCheckout may open pages and start
                        // payments.
                        runOnUiThread(() -> resumeCheckout());
                    }
                }
            }

            private void resumeCheckout() {
                proceedCheckout();
            }

            // The temporary cart file is deleted and the server message shown; submitAfterCheckout
            // is left as it was.
            @Override
            public void onError(JSONObject rsp) {
                File file = new File(cartFilePath);
                if (file.exists()) {
                    file.delete();
                }
                dismissProgress();
                ToastMaker.makeText(McShoppingCartActivity.this, rsp.optString(NetworkRequests.MESSAGE_KEY), Toast.LENGTH_LONG).show();
            }
        });
        // Restores the continue labels when a new-order upsell has another order to follow.
        if (upsellAsNewOrder && UpsellManager.getInstance().hasNextOrder()) {
            runOnUiThread(() -> restoreContinueLabels());
        }
    }

    /**
     * restore continue names
     */
    private void restoreContinueLabels() {
        // The menu item becomes next in every locale, unlike onCreateOptionsMenu, which uses
        // continue for French.
        submitButton.setText(R.string.commmon_continue);
        continueButton.setText(R.string.commmon_continue);
        if (submitMenuItem != null) {
            submitMenuItem.setTitle(R.string.TXT_NEXT);
        }
    }

    /**
     * Single-order mode uses the inherited handling. Multi-order mode marks the deals flow
     * completed, restarts the deals upsell manager with the current order type, checkout mode,
     * payment method and original order id, and closes this screen.
     */
    @Override
    public void onPaymentResponseWithType(JSONObject result, String type) {
        if (!MyDealsFacade.getInstance().isMultiOrder()) {
            super.onPaymentResponseWithType(result, type);
        } else {
            MyDealsFacade.getInstance().setCompleted(true);
            MyDealsUpsellManager.getInstance().start(McShoppingCartActivity.this,
                    new UpsellParams(
                            orderType, checkoutMode,
                            paymentMethod, originalOrderId));
            this.finish();
        }
    }

    /**
     * populate the data to show on screen (cart items)
     */
    private void populateCartItems() {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.cart_items_datail);
            if (layout != null) {
                layout.removeAllViews();
            }
            // Clearing the map with the views makes addCartRow inflate new rows rather than refill
            // removed ones.
            cartRows.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keys follow the map's own iteration order unless the first item's size key is a T-shirt
        // upsell type, in which case they are sorted by sortIndex. With no items, the first-key
        // read throws, is caught, and no rows are drawn.
        List<String> keys = new ArrayList<>(orderSummary.cartItems.keySet());
        try {
            String productName = orderSummary.cartItems.get(keys.get(0)).sizeKey;
            if (MyDealsFacade.isTShirtUpsellType(productName)) {
                Collections.sort(keys, new CartItemComparator());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < keys.size(); i++) {
            CartItem cartItem = orderSummary.cartItems.get(keys.get(i));
            // Only items with a positive quantity are drawn, and only if upsold or the order is
            // new or split. Example: 2 items not upsold on a normal order are skipped.
            if (cartItem.quantity > 0) {
                if (cartItem.upsold || UpsellManager.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER || UpsellManager.getInstance().isSplitOrder()) {
                    // Arguments land by position: caption fills the description, price the price
                    // cell and amount the amount cell. Values at or below 0.001 show the FREE text
                    // instead of a price.
                    addCartRow(
                            cartItem.quantity,
                            cartItem.sizeKey, // product
                            cartItem.sizeKey, // key
                            cartItem.size,
                            cartItem.depth,
                            cartItem.caption,
                            (cartItem.price <= 0.001f) ? getResources().getString(R.string.strFREE)
                                    : LocaleUtils.getRegionPrice(cartItem.price),
                            (cartItem.amount <= 0.001f) ? getResources().getString(R.string.strFREE)
                                    : LocaleUtils.getRegionPrice(cartItem.amount));
                }
            }
        }

        // A subtotal at or below 0.0001 is shown as free in red; anything larger is formatted for
        // the region in the primary text color.
        if (orderSummary.subtotal <= 0.0001f) {
            setAmountText(R.id.lblSubtotal, getResources().getString(R.string.free));
            ((TextView) this.findViewById(R.id.lblSubtotal))
                    .setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
        } else {
            setAmountText(R.id.lblSubtotal, LocaleUtils.getRegionPrice(orderSummary.subtotal));
            ((TextView) this.findViewById(R.id.lblSubtotal))
                    .setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
        }

        // Tax is shown only in the US and only when nonzero; other locales keep the row hidden by
        // initViews.
        if (LocaleUtils.isUS()) {
            if (Float.compare(orderSummary.tax, 0) == 0) {
                this.findViewById(R.id.lblTaxLinearLayout).setVisibility(View.GONE);
            } else {
                this.findViewById(R.id.lblTaxLinearLayout).setVisibility(View.VISIBLE);
                setLabelText(R.id.lblTax, LocaleUtils.getRegionPrice(orderSummary.tax));
            }
        }
        ((TextView) this.findViewById(R.id.lblGrandtotal))
                .setText(LocaleUtils.getRegionPrice(orderSummary.total));

        // Shipping follows the same rule as the subtotal: at or below 0.0001 shows free in red.
        if (orderSummary.shipping <= 0.0001f) {
            setLabelText(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView) this.findViewById(R.id.lblShipping))
                    .setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
        } else {
            setLabelText(R.id.lblShipping, LocaleUtils.getRegionPrice(orderSummary.shipping));
            ((TextView) this.findViewById(R.id.lblShipping))
                    .setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
        }

        // The discount row needs grossTotal to exceed total by at least 0.001 and a
        // computed discount of at least 0.001.
        if (orderSummary.grossTotal - orderSummary.total < 0.001f) {
            this.findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            // Example: gross total 20 and total 15 pass the first check, and the row shows only if
            // the helper's discount is at least 0.001.
            final float discount = OrderSummary.getDisocunt(orderSummary);
            if (discount < 0.001f) {
                this.findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                this.findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                TextView titleDiscountView = (TextView) this.findViewById(R.id.titleDiscount);

                // The custom title needs the experiment model to exist, a positive sssDiscount and
                // a non-empty discount title; otherwise the generic discounts label is used.
                FPABTestRepository.ABTestModel abModel = FPABTestRepository.getABTestModel("select_sizes_sale_experiment");

                if (titleDiscountView != null) {
                    if(abModel != null && orderSummary.sssDiscount > 0.0f && !TextUtils.isEmpty(orderSummary.discountTitle)){
                        titleDiscountView.setText(orderSummary.discountTitle);
                    } else {
                        titleDiscountView.setText(R.string.TXT_DISCOUNTS);
                    }
                }

                // The amount is set in a posted task, so it appears after the current UI pass,
                // with a minus sign before the regional price.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setAmountText(R.id.lblDiscounttotal,
                                "-" + LocaleUtils.getRegionPrice(discount));
                    }
                });
            }
        }
    }

    private void setLabelText(int labelId, String value) {
        ((TextView) findViewById(labelId)).setText(value);
    }

    private void setAmountText(int amountId, String value) {
        ((TextView) findViewById(amountId)).setText(value);
    }

    /**
     * Adds or refills the row for key. The parameter named price carries the caption, discount the
     * unit price and total the amount, as passed by populateCartItems.
     */
    private void addCartRow(
            int quantity, String product, String key, String size, String depth,
            String price, String discount, String total) {
        // A key mapped to null leaves the screen unchanged.
        if (cartRows.containsKey(key)) {
            LinearLayout existingRow = cartRows.get(key);
            if (existingRow != null) {
                fillCartRow(existingRow, quantity, product, price, size, depth, discount, total);
            }
        } else {
            LinearLayout layout = (LinearLayout) findViewById(R.id.cart_items_datail);
            LinearLayout rowView = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.mcrib_upsell_cart_item_linearlayout_1, null);
            // The depth cell starts hidden; fillCartRow shows it again when the item has a depth.
            TextView depthOne = (TextView) rowView.findViewById(R.id.lblCommonDepth);
            if (depthOne != null){
                depthOne.setVisibility(View.GONE);
            }
            // The row is added before its layout params are read, because an inflated view with no
            // parent has none, and addView gives it LinearLayout defaults.
            layout.addView(rowView);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // Margins are 15dp converted to pixels. Example: at density 2.0 each side gets 30
            // pixels.
            params.leftMargin = (int) (15 * displayMetrics.density);
            params.rightMargin = (int) (15 * displayMetrics.density);
            rowView.setLayoutParams(params);

            fillCartRow(rowView, quantity, product, price, size, depth, discount, total);
            cartRows.put(key, rowView);
        }
    }

    /**
     * Writes count, description, size, depth, price and amount into the row's cells and sets
     * accessibility descriptions; a null row is ignored.
     */
    private void fillCartRow(LinearLayout rowView, int quantity, String product, String price, String size, String depth,
                             String discount, String total) {
        if (rowView == null) {
            return;
        }
        // count
        TextView countView = (TextView) rowView.findViewById(R.id.lbCommonCount);
        if (countView != null) {
            countView.setText(String.valueOf(quantity));
        }
        // description
        TextView textView_describe = (TextView) rowView.findViewById(R.id.lblCommonSizeTitle);
        if (textView_describe != null) {
            // The description shows the caption passed in as price. Easel products in the German,
            // Austrian, French, Italian and Spanish locales shrink it to 10dp.
            textView_describe.setText(price);
            if (ProductController.isEaselType(product)) {
                if(LocaleUtils.isDE() || LocaleUtils.isAT()){
                    textView_describe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(LocaleUtils.isFR()) {
                    textView_describe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(LocaleUtils.isIT()) {
                    textView_describe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if(LocaleUtils.isES()) {
                    textView_describe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }

            }
        }
        // size
        boolean mcMask = TextUtils.equals("mcmask", orderSummary.source);
        // Mask-source orders never show a size, even when the item has one.
        TextView textView_size = (TextView) rowView.findViewById(R.id.lblCommonSize);
        if (TextUtils.isEmpty(size) || mcMask) {
            textView_size.setVisibility(View.GONE);
            sizeColumnView.setVisibility(View.GONE);

        } else {
            textView_size.setVisibility(View.VISIBLE);
            sizeColumnView.setVisibility(View.VISIBLE);
            textView_size.setText(size);
        }

        // depth
        TextView textView_depth = (TextView) rowView.findViewById(R.id.lblCommonDepth);
        if (TextUtils.isEmpty(depth)) {
            textView_depth.setVisibility(View.GONE);
            depthColumnView.setVisibility(View.GONE);

        } else {
            textView_depth.setVisibility(View.VISIBLE);
            depthColumnView.setVisibility(View.VISIBLE);
            textView_depth.setText(depth);
        }

        // French hides the depth cell while the depth header keeps the visibility set above.
        if (LocaleUtils.isFR()) {
            textView_depth.setVisibility(View.GONE);
        }

        // price
        TextView textView_price = (TextView) rowView.findViewById(R.id.lblCommonPrice);
        if (textView_price != null) {
            textView_price.setText(discount);

            // Colors follow the unit price text compared with FREE ignoring case; the amount cell
            // below uses the same test, so a free unit price turns a nonzero amount red too.
            if (discount.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                textView_price.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                textView_price.setTextColor(getResources().getColor(R.color.clr_order_primary_text));
            }
            // French right-aligns the price and sets three summary weights to 10.
            if (LocaleUtils.isFR()) {
                textView_depth.setVisibility(View.GONE);
                textView_price.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                setWeightsTen();
            }
        }

        // amount
        TextView textView_amt = (TextView) rowView.findViewById(R.id.lblCommonAmount);
        if (textView_amt != null) {
            textView_amt.setText(total);
            if (discount.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                textView_amt.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                textView_amt.setTextColor(getResources().getColor(R.color.clr_order_primary_text));
            }
        }

        //ADA
        int count = rowView.getChildCount();
        // Each direct TextView child becomes focusable so screen readers step through the cells.
        for (int i = 0; i <= count - 1; i++) {
            View v = rowView.getChildAt(i);
            if ((v instanceof TextView)) {
                v.setFocusable(true);
            }
        }
        // Descriptions read "label:value". The count, description, price and amount views are used
        // here without null checks, so the row layout must contain all four.
        String s_quatity = LocaleUtils.getString(R.string.TXT_QUANTITY) + ":" + countView.getText();
        countView.setContentDescription(s_quatity);
        String s_item = LocaleUtils.getString(R.string.TXT_ITEM) + ":" + textView_describe.getText();
        textView_describe.setContentDescription(s_item);
        String s_price = LocaleUtils.getString(R.string.strPrice) + ":" + textView_price.getText();
        textView_price.setContentDescription(s_price);
        String s_amount = LocaleUtils.getString(R.string.strAmount) + ":" + textView_amt.getText();
        textView_amt.setContentDescription(s_amount);

        // Rows are made visible whether newly inflated or refilled.
        rowView.setVisibility(View.VISIBLE);

    }

    /**
     * Sets weight 10 on the subtotal title, shipping name and total price; the shipping note keeps
     * its weight. Called for every French row, so the result is the same after the first.
     */
    private void setWeightsTen() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subtotalTitleView.getLayoutParams();
        lp.weight = 10;
        subtotalTitleView.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) shippingNameView.getLayoutParams();
        lp.weight = 10;
        shippingNameView.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) totalPriceView.getLayoutParams();
        lp.weight = 10;
        totalPriceView.setLayoutParams(lp);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        startOrderSubmission();
    }

    private void syncCartFromSummary() {
        // Upsells are rebuilt from the summary. Each entry keeps its selectable flag, and is
        // selected only if both selected and enabled.
        if (orderSummary.upsellings != null) {
            Cart.getInstance().clearUpsellings();
            Cart.getInstance().clearFinalUpsellings();
            for (OrderSummary.Upselling upselling : orderSummary.upsellings) {
                // The last argument is the inverse of enabled. Example: an upsell selected but not
                // enabled is stored as a final entry with that flag and is not added to the
                // selected ids.
                Cart.getInstance().putUpsellingFinal(upselling.key, upselling.selectable, upselling.selected, !upselling.enabled);
                if (upselling.selected && upselling.enabled) {
                    Cart.getInstance().addUpsellingId(upselling.key);
                }
            }
        } else {
            // Without upsells in the summary, both Cart lists are emptied and nothing is added.
            Cart.getInstance().clearUpsellings();
            Cart.getInstance().clearFinalUpsellings();
        }
    }
}
