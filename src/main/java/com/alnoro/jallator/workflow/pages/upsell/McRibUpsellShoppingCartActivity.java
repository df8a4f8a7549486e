/*
 * Shows an upsell shopping cart: it builds editable quantity, size and depth rows for the SKU
 * chosen in McRibDeluxeUpsellState, renders the server's order summary, and routes Continue to
 * exit or checkout. Picking a new value in a bottom dialog writes it into McRibDeluxeUpsellState,
 * the UpsellSession cart item and, in dynamic mode, the DynamicItem of the selected template, then
 * calls onLoadingChanged(false), which starts order submission. An order response goes through
 * onOrderPlaced: it fills orderSummary, refreshes banners, redraws the item rows and totals, and
 * may open the payment page when card payment was forced. Views must be bound in initViews before
 * any of this runs, because every later step reads those fields.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartItem;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.Thickness;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.views.dialog.BaseFormBottomDialog;
import com.zalrolix.views.dialog.DialogFactory;
import com.zalrolix.views.dialog.DialogItem;
import com.zalrolix.views.dialog.QuantityPickerBottomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class McRibUpsellShoppingCartActivity extends WrapperShoppingCartActivity {
    /**
     * Index order matters: index 0 is quantity, 1 is size and 2 is depth. addOptionRows picks each
     * row's content and skip rules by index, while onOptionEditClick dispatches on the resource id
     * stored here.
     */
    private int[] optionLabelIds = new int[]{R.string.TXT_QUANTITY, R.string.strSize, R.string.strDepth};
    /**
     * addOptionRows appends one inflated row to this container for each option it shows.
     */
    private LinearLayout optionsContainer;

    protected TextView depthColumnView;
    protected TextView textLabelView;
    protected TextView subtotalLabelView;
    private TextView priceTotalView;
    protected TextView shippingNameView;
    protected TextView shippingTextView;

    /**
     * showCartBanner rebinds this banner from every order response.
     */
    private LiveText liveTitleBanner;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The content view is set before initViews runs at the end of onCreate, because initViews
        // looks up every field by id in this layout.
        setContentView(R.layout.activity_mcrib_upsell_shoppingcard);

        McMenuTracking.trackMcMenuFinalizeOrder("deluxe_canvas_finalize_order");
        NavigationUtils.CommonSetActionbarIcon(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);

        AmplitudeTracker.mcCanvasConfirmView();

        initViews();
    }

    @Override
    protected void initViews() {
        optionsContainer = (LinearLayout) findViewById(R.id.LinearLayout_options_container);
        depthColumnView= (TextView) findViewById(R.id.TextView_Depth_column);
        shippingNameView = (TextView) findViewById(R.id.lblshippinghandle);
        shippingTextView = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);


        optionsContainer = (LinearLayout) findViewById(R.id.LinearLayout_options_container);
        textLabelView   = ((TextView) findViewById(R.id.textView));
        subtotalLabelView   = ((TextView) findViewById(R.id.lblSubtotal));

        priceTotalView   = ((TextView) findViewById(R.id.TextView_price_total));

        liveTitleBanner = (LiveText) findViewById(R.id.shoppingCartTitleBanner);

        super.initViews();
        editImage.setOnTouchListener((v, event) -> onEditImageTouch(v, event));

        addOptionRows();

        // The depth column header stays hidden, which matches bindCartItemDetails hiding
        // lblCommonDepth in every item row.
        depthColumnView.setVisibility(View.GONE);

        setupPromoCode();
    }

    /**
     * Dims the edit image to half opacity on press and restores it on release or cancel. Returning
     * false leaves the event unconsumed, so the view's normal click handling still runs.
     */
    private boolean onEditImageTouch(View v, MotionEvent motionEvent){
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            editImage.setAlpha(0.5f);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            editImage.setAlpha(1f);
        }
        return false;
    }

    @Override
    protected boolean isPcuPromoAvailable() {
        // True only when the Price promo toggle is on and the upsell source is a deeplink or the
        // drawer. Any other source hides the promo even with the toggle on.
        return Price.getPCUTogglePromoCode() &&
                (UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource()) ||
                UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellSource()));
    }


    /**
     * Adds nothing when no SKU is selected. Single-SKU mode shows only the quantity row, hides its
     * divider and breaks at i=1. Pipe mode shows quantity and size, hides the size divider and
     * breaks at i=2. Semicolon-group mode skips size with continue and shows quantity and depth,
     * hiding the depth divider. Any other mode shows all three rows, and the check before adding
     * hides the last divider. The flags are tested in that order, so single-SKU wins when several
     * are set.
     */
    private void addOptionRows() {

        UpsellProduct selectedSku = McRibDeluxeUpsellState.getInstance().getSelectedSku();

        if (selectedSku == null) {
            return;
        }

        for (int i = 0; i < optionLabelIds.length; ++i) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.layout_item_in_shopping_card, null);
            if (McRibDeluxeUpsellState.getInstance().isSingleSkuActive()) {
                if (i != 0) {
                    break;
                } else {
                    itemView.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
                }
            } else if (McRibDeluxeUpsellState.getInstance().isPipeSkuActive()) {
                if (i == 2) {
                    break;
                } else if (i == 1) {
                    itemView.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
                }
            } else if (McRibDeluxeUpsellState.getInstance().isSemicolonGroupActive()) {
                if (i == 1) {
                    continue;

                } else if (i == 2) {
                    itemView.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
                }
            }



            ((TextView) (itemView.findViewById(R.id.TextView_item_name))).setText(LocaleUtils.getString(optionLabelIds[i]));

            // The quantity row shows 0 when dynamic mode finds no DynamicItem for the selected
            // template.
            if (i == 0) {
                int count=0;

                // Dynamic mode reads the count from the template's DynamicItem under its own SKU
                // key. Otherwise the count comes from the session cart item under the selected
                // SKU's key.
                if (McRibDeluxeUpsellState.isDynamicMcCanvas()) {
                    DynamicItem dynamicItem = DynamicItemRepository.getInstance().getItem(DynamicProductManager.getInstance().getSelectedTemplate());
                    if (dynamicItem!=null){
                        count = dynamicItem.getQuantity(dynamicItem.getSkuKey());
                    }
                } else {
                    count = UpsellSession.getInstance().getCartItem().getSelectedCount(selectedSku.getSkuKey());
                }

                ((TextView) (itemView.findViewById(R.id.TextView_item_content))).setText(String.valueOf(count));

            } else if (i == 1) {
                String size = McRibDeluxeUpsellState.getInstance().formatSize(selectedSku);
                ((TextView) itemView.findViewById(R.id.TextView_item_content)).setText(size);
            } else {
                String depth = McRibDeluxeUpsellState.getInstance().formatQuantity(selectedSku);
                ((TextView) itemView.findViewById(R.id.TextView_item_content)).setText(depth);
            }

            if (i == optionLabelIds.length - 1) {
                itemView.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
            }

            // The index is copied into an effectively final local so the lambda can capture it.
            // contentView is captured so the chosen picker can update this row's text directly.
            int finalI = i;
            TextView contentView = ((TextView) itemView.findViewById(R.id.TextView_item_content));
            itemView.findViewById(R.id.TextView_edit).setOnClickListener(v -> onOptionEditClick(optionLabelIds[finalI], contentView, v));
            optionsContainer.addView(itemView);
        }
    }


    /**
     * The current quantity is always read from the session cart item, even in dynamic mode. It is
     * passed to the size and depth pickers so that changing the SKU keeps the same count.
     */
    private void onOptionEditClick(int labelResId, TextView contentView, View view) {

        String selectedSize = McRibDeluxeUpsellState.getInstance().getSelectedSku().getSkuKey();

        int currentQuantity = UpsellSession.getInstance().getCartItem().getSelectedCount(selectedSize);

        if (labelResId == R.string.strSize) {
            showSizePicker(contentView, selectedSize, currentQuantity);
        } else if (labelResId == R.string.strDepth){
            showDepthPicker(contentView, selectedSize, currentQuantity);
        } else {
            // quantity
            showQuantityPicker(contentView, currentQuantity);
        }
    }

    private void showQuantityPicker(TextView contentView, int currentQuantity) {
        // The current quantity is preselected in the picker.
        QuantityPickerBottomDialog dialog = DialogFactory.getNumPickerDialog(100, currentQuantity);
        dialog.setOnQuantityPickListener((quantity) -> applyQuantity(contentView, quantity));
        dialog.show(getSupportFragmentManager(), "picker");
    }

    /**
     * quantity must be a decimal integer string, because Integer.valueOf and Integer.parseInt
     * throw NumberFormatException otherwise. The value goes to the upsell state, then the session
     * cart item, then the DynamicItem in dynamic mode. Only after that does
     * onLoadingChanged(false) start order submission.
     */
    private void applyQuantity(TextView contentView, String quantity) {
        contentView.setText(quantity);
        McRibDeluxeUpsellState.getInstance().setProduct(McRibDeluxeUpsellState.getInstance().getSelectedSku().getSkuKey(), Integer.valueOf(quantity));
        UpsellSession.getInstance().getCartItem().setSelectedCount(McRibDeluxeUpsellState.getInstance().getSelectedSku().getSkuKey(), Integer.valueOf(quantity));
        if (McRibDeluxeUpsellState.isDynamicMcCanvas()){
            DynamicItem dynamicItem = DynamicItemRepository.getInstance().getItem(DynamicProductManager.getInstance().getSelectedTemplate());
            if (dynamicItem != null){
                dynamicItem.setQuantity(dynamicItem.getSkuKey(), Integer.parseInt(quantity));

            }
        }
        onLoadingChanged(false);
    }

    private void showDepthPicker(TextView contentView, String selectedSize, int currentQuantity) {
        // The preselected index comes from findDepthIndex, which falls back to 0 when no item
        // matches.
        List<DialogItem> items = McRibDeluxeUpsellState.getInstance().buildSummaryItems();
        BaseFormBottomDialog dialog = (BaseFormBottomDialog) DialogFactory.getFormDialog(DialogFactory.FORM_DEPTH, findDepthIndex(items), items);
        dialog.setOnActionDoneListener((item) -> onDepthSelected(contentView, currentQuantity, selectedSize, item));
        dialog.show(getSupportFragmentManager(), "depth");
    }

    /**
     * The row text is formatted from the state's currently selected SKU. selectedSize is the SKU
     * key captured when the dialog opened, so removeSizeData clears the entry stored under that
     * key. The count is then stored again with the image meta under the selected SKU's key. In
     * dynamic mode, the picked item's SKU key becomes both the selected upsell id and the
     * DynamicItem's key, keeping the same quantity.
     */
    private void onDepthSelected(TextView contentView, int quantity, String selectedSize, DialogItem item) {
        contentView.setText(McRibDeluxeUpsellState.getInstance().formatQuantity(McRibDeluxeUpsellState.getInstance().getSelectedSku()));
        McRibDeluxeUpsellState.getInstance().setProduct(McRibDeluxeUpsellState.getInstance().getSelectedSku().getSkuKey(), Integer.valueOf(quantity));
        UpsellSession.getInstance().getCartItem().removeSizeData(selectedSize);
        UpsellSession.getInstance().getCartItem().setCountWithMeta(McRibDeluxeUpsellState.getInstance().getSelectedSku().getSkuKey(), quantity, McRibDeluxeUpsellState.getInstance().getImageMeta());
        if (McRibDeluxeUpsellState.isDynamicMcCanvas()){
            DynamicProductManager.getInstance().setSelectedUpsellId(item.getProduct().getSkuKey());
            DynamicItem dynamicItem = DynamicItemRepository.getInstance().getItem(DynamicProductManager.getInstance().getSelectedTemplate());
            if (dynamicItem != null){
                dynamicItem.setSkuKey(item.getProduct().getSkuKey());
                dynamicItem.setQuantity(item.getProduct().getSkuKey(), quantity);
            }
        }
        onLoadingChanged(false);
    }

    private void showSizePicker(TextView contentView, String selectedSize, int currentQuantity) {
        // A SKU without thickness is treated as THICK, so buildItems always receives a value.
        Thickness thickness = McRibDeluxeUpsellState.getInstance().getSelectedSku().getThickness();
        if (thickness == null) thickness = Thickness.THICK;
        List<DialogItem> items = McRibDeluxeUpsellState.getInstance().buildItems(thickness);
        BaseFormBottomDialog dialog = (BaseFormBottomDialog) DialogFactory.getFormDialog(DialogFactory.FORM_SIZE, findSizeIndex(items), items);
        dialog.setOnActionDoneListener((item) -> onSizeSelected(contentView, currentQuantity, selectedSize, item));
        dialog.show(getSupportFragmentManager(), "size");
    }

    /**
     * Follows the same steps as onSizeSelected's depth counterpart, except the dynamic quantity.
     * That value is parsed from the first TextView_item_content the activity hierarchy returns,
     * and among the option rows the quantity row is always added first.
     */
    private void onSizeSelected(TextView contentView, int quantity, String selectedSize, DialogItem item) {
        contentView.setText(McRibDeluxeUpsellState.getInstance().formatSize(McRibDeluxeUpsellState.getInstance().getSelectedSku()));
        McRibDeluxeUpsellState.getInstance().setProduct(McRibDeluxeUpsellState.getInstance().getSelectedSku().getSkuKey(), Integer.valueOf(quantity));
        UpsellSession.getInstance().getCartItem().removeSizeData(selectedSize);
        UpsellSession.getInstance().getCartItem().setCountWithMeta(McRibDeluxeUpsellState.getInstance().getSelectedSku().getSkuKey(), quantity, McRibDeluxeUpsellState.getInstance().getImageMeta());
        if (McRibDeluxeUpsellState.isDynamicMcCanvas()){
            DynamicProductManager.getInstance().setSelectedUpsellId(item.getProduct().getSkuKey());
            DynamicItem dynamicItem = DynamicItemRepository.getInstance().getItem(DynamicProductManager.getInstance().getSelectedTemplate());
            if (dynamicItem != null){
                dynamicItem.setSkuKey(item.getProduct().getSkuKey());
                String qty = ((TextView) findViewById(R.id.TextView_item_content)).getText().toString();
                dynamicItem.setQuantity(item.getProduct().getSkuKey(), Integer.parseInt(qty));
            }
        }
        onLoadingChanged(false);
    }


    /**
     * Returns the first item whose size code and finish code both equal the selected SKU's.
     * TextUtils.equals is null-safe and treats two nulls as equal, so a SKU with size "A" and no
     * finish matches an item with size "A" and no finish. An empty list or no match gives 0.
     */
    private int findSizeIndex(List<DialogItem> items) {
        UpsellProduct sku = McRibDeluxeUpsellState.getInstance().getSelectedSku();
        for (int i = 0; i < items.size(); ++i) {
            DialogItem dialogItem = items.get(i);
            final boolean sizeMatch = TextUtils.equals(sku.getSizeCode(), dialogItem.getProduct().getSizeCode());
            final boolean sizeAndFinishMatch = TextUtils.equals(sku.getFinishCode(), dialogItem.getProduct().getFinishCode()) && sizeMatch;
            if (sizeAndFinishMatch) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Matches on depth code alone, with the same null-safe comparison and the same fallback to 0.
     */
    private int findDepthIndex(List<DialogItem> items) {
        UpsellProduct sku = McRibDeluxeUpsellState.getInstance().getSelectedSku();
        for (int i = 0; i < items.size(); ++i) {
            DialogItem dialogItem = items.get(i);
            final boolean depthMatch = TextUtils.equals(dialogItem.getProduct().getDepthCode(), sku.getDepthCode());
            if (depthMatch) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Option rows on this screen come only from addOptionRows into optionsContainer.
     */
    @Override
    public void setOptionsContainer(ViewGroup container) {
        // Intentionally empty.
    }

    @Override
    public void openShippingAddressEdit(){
        String email = AccountManager.getEmail();
        if (!ShippingAddressManager.getInstance().hasAddress(email)) {
            onBackPressed();
            return;
        }

        String currAddressId = AccountManager.getAddressBook().getDefaultAddress() == null ?
                null : AccountManager.getAddressBook().getDefaultAddress().id;
        ShippingAddressManager.getInstance().selectAddress(this, currAddressId, true, buildShippingAddressCallback());
        ShippingAddressManager.getInstance().setStartAddressSource(AddressCache.AddressSource.ShoppingCart);
    }

    /**
     * A back or done action is supplied only when an upsell is active in the US locale; otherwise
     * getAddressAction returns null. Selecting and changing an address both set it on the Cart,
     * make it the default address and release this activity from the address manager.
     */
    private ShippingAddressCallback buildShippingAddressCallback(){
        return new ShippingAddressCallback() {
            @Override
            public ShippingAddressAction getAddressAction() {
                if (MyDealsFacade.getInstance().hasActiveUpsell() && LocaleUtils.isUS()) {
                    return new ShippingAddressAction() {
                        @Override
                        public void onBack() {
                            // A deals flow refreshes the upsell cart through MyDealsUpsellManager;
                            // any other flow returns to home.
                            if (UpsellSource.isDeals(UpsellSession.getInstance().getFlowType())) {
                                MyDealsUpsellManager.getInstance().refreshUpsellCart(McRibUpsellShoppingCartActivity.this);
                            } else {
                                OrderNavigator.getInstance().goToHome(McRibUpsellShoppingCartActivity.this);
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
                Cart.getInstance().setShippingAddress(address);
                AccountManager.getAddressBook().setDefaultAddressId(address.id);
                ShippingAddressManager.getInstance().releaseActivity(McRibUpsellShoppingCartActivity.this);
            }

            @Override
            public void onAddressChanged(ShippingAddress address) {
                Cart.getInstance().setShippingAddress(address);
                AccountManager.getAddressBook().setDefaultAddressId(address.id);
                ShippingAddressManager.getInstance().releaseActivity(McRibUpsellShoppingCartActivity.this);
            }
        };
    }

    @Override
    protected void onContinueClicked() {

        // A second tap within the fast-double-click window is ignored, so checkout or exit starts
        // at most once per window.
        if (JsonUtils.isFastDoubleClick()){
            return;
        }


        // When orderSummary marks a separate order, noThanksPending is set before the upsell is
        // exited.
        if (orderSummary.separateOrder) {
            noThanksPending = true;
            goToNoThanks();
        } else {
            proceedToCheckout();
        }
    }

    @Override
    public void goToNoThanks() {
        UpsellManager.getInstance().exitUpsell(this);
    }

    @Override
    public void onBackPressed() {
        UpsellManager.getInstance().notifyUpsellListener();
        super.onBackPressed();
    }

    @Override
    public void proceedToCheckout() {

        if (countCartItemsForProduct() <= 0 && !MyDealsFacade.getInstance().hasActiveUpsell()) {
            goToNoThanks();
            return;
        }

        switch (UpsellManager.getInstance().getUpsellScreenType()) {
            case NORMAL_ORDER: {
                if (UpsellManager.getInstance().isInUpsellMode()) {
                    checkoutForOrderType(true);
                }
                else {
                    forceCardPayment = true;
                    checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
                    if (paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                        startCardCheckout(maskCardNumber(AccountManager.getCCNumber()));
                    }
                }
                break;
            }
            // New and split-first orders turn on upsell mode and open the payment page with
            // normal checkout.
            case NEW_ORDER:
            case SPLIT_FIRST_ORDER: {
                checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                UpsellManager.getInstance().setInUpsellMode(true);
                openPaymentPage();
                break;
            }
        }
    }

    private void startCardCheckout(String cardNumber) {
        // The current checkout mode is saved to savedCheckoutWay before either branch runs.
        savedCheckoutWay = checkoutMode;

        // 3-D Secure runs only outside the US, when it is enabled and the referral code is
        // non-empty. Every other case submits the card directly through the factory for
        // checkoutMode, and a null card number is sent as an empty string.
        boolean launch3Ds = Price.is3DSEnabled() && !TextUtils.isEmpty(UpsellManager.getInstance().getReferralCode());
        if (!LocaleUtils.isUS() && launch3Ds) {
            start3DSecureVerification(UpsellManager.getInstance().getReferralCode());
        } else {
            CheckoutFactory.getCheckoutFactory(checkoutMode)
                    .submitCreditCardPayment(this, "cc", cardNumber == null ? "" : cardNumber, "", "",
                            AccountManager.getRememberForUser(), false, originalOrderId, false,
                            AccountManager.isPolicyAccepted(), orderType, false);
        }
    }

    @Override
    protected void showCartBanner(JSONObject orderResponse){

        // optJSONObject returns null when the key is missing or is not an object; that null is
        // passed straight to setBanner.
        JSONObject jsonBannersShoppingCart = orderResponse.optJSONObject("banners_on_shopping_cart");
        // Every order response refreshes the emergency banner, because onOrderPlaced calls
        // this.
        liveTitleBanner.setBanner(jsonBannersShoppingCart, "emergency_banner_v2");
        liveTitleBanner.setOnLinkClickListener((url, type) -> handleBannerLink(url, type));
    }

    /**
     * The client id and language are appended with "&" when the URL already has a query and with
     * "?" when it does not. For example, "page" becomes "page?_app=<id>&_language=<locale>", and
     * "page?a=1" becomes "page?a=1&_app=<id>&_language=<locale>". TYPE_PO opens a cancelable
     * overlay, TYPE_WEB opens the URL with ACTION_VIEW, and any other link type is ignored.
     */
    private void handleBannerLink(String url, LiveText.LinkType type) {
        String urlResult = url.contains("?")
                ? url + "&_app=" + UrlConfig.getClientID() + "&_language=" + LocaleUtils.getLocaleString()
                : url + "?_app=" + UrlConfig.getClientID() + "&_language=" + LocaleUtils.getLocaleString();

        if (type == LiveText.LinkType.TYPE_PO) {
            PromoOverlayDialog powl = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return urlResult;
                }
            };
            powl.setCancelable(true);
            powl.show();

        } else if (type == LiveText.LinkType.TYPE_WEB) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlResult));
            startActivity(intent);

        }
    }

    @Override
    protected void onOrderPlaced(JSONObject orderResponse) {
        // The cart total is captured before the response is converted, so the later comparison can
        // tell whether the response changed it.
        double costBefore = Cart.getInstance().getPriceTotal();

        OrderSummary.convertResponseToOrderInfo(orderResponse, orderSummary);
        showCartBanner(orderResponse);
        refreshUpsellBanners();

        renderOrderSummary();
        try {
            // A non-empty shipping name gets a trailing colon when it lacks one, so "Shipping"
            // becomes "Shipping:". A missing or empty value leaves the label unchanged.
            if (orderResponse.has("shipping_name")) {
                String upsellShippingName = orderResponse.optString("shipping_name");
                if (!TextUtils.isEmpty(upsellShippingName)) {
                    if (!upsellShippingName.endsWith(":")) {
                        upsellShippingName = upsellShippingName + ":";
                        shippingNameView.setText(upsellShippingName);
                    } else {
                        shippingNameView.setText(upsellShippingName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cart result is treated as unchanged when the total equals the pre-response value, or
        // when it was negative and card payment was not forced. With forced card payment the user
        // goes to the payment page. Otherwise only the summary is redrawn.
        if ((Double.compare(costBefore, 0) < 0 && !forceCardPayment) || Double.compare(costBefore, Cart.getInstance().getPriceTotal()) == 0) {
            // upsellAsNewOrder chooses NORMAL checkout instead of UPSELL before the payment page
            // opens.
            if (forceCardPayment) {
                if (upsellAsNewOrder)
                    checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
                else checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
                openPaymentPage();
            } else {
                renderOrderSummary();
                try {
                    // Set shipping text.
                    if (orderResponse.has("shipping_text")) {
                        // Setting the shipping text shows its parent row. setFrLayoutWeights runs
                        // after renderOrderSummary, so in French layouts its weight of 11 replaces
                        // the 10 set earlier by adjustLayoutWeights during row binding. When the
                        // key is absent, the whole parent row is hidden.
                        shippingTextView.setText(orderResponse.optString("shipping_text"));
                        ((View) (shippingTextView.getParent())).setVisibility(View.VISIBLE);
                        setFrLayoutWeights();
                    } else {
                        ((View) (shippingTextView.getParent())).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            renderOrderSummary();
            try {
                // Set shipping text.
                if (orderResponse.has("shipping_text")) {
                    // Same shipping text handling as the unchanged-total branch, for a response
                    // that changed the total.
                    shippingTextView.setText(orderResponse.optString("shipping_text"));
                    ((View) (shippingTextView.getParent())).setVisibility(View.VISIBLE);
                    setFrLayoutWeights();
                } else {
                    ((View) (shippingTextView.getParent())).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setFrLayoutWeights() {
        // Only French layouts change weights, setting 11 on these four views; adjustLayoutWeights
        // later sets 10 on three of them.
        if (LocaleUtils.isFR()) {
            // Each view is null-checked before its layout params are cast to
            // LinearLayout.LayoutParams.
            if (shippingNameView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) shippingNameView.getLayoutParams();
                lp.weight = 11;
                shippingNameView.setLayoutParams(lp);
            }
            if (shippingTextView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) shippingTextView.getLayoutParams();
                lp.weight = 11;
                shippingTextView.setLayoutParams(lp);
            }
            if (textLabelView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textLabelView.getLayoutParams();
                lp.weight = 11;
                textLabelView.setLayoutParams(lp);
            }
            if (priceTotalView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) priceTotalView.getLayoutParams();
                lp.weight = 11;
                priceTotalView.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void renderOrderSummary() {

        try {
            LinearLayout layout = findViewById(R.id.cart_items_datail);
            if (layout != null) {
                layout.removeAllViews();
            }
            itemRowLayouts.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Refresh cart item rows.

        ArrayList<String> temporderSummaryCartItemsKeys = new ArrayList<String>(orderSummary.cartItems.keySet());
        try {
            // Keys are sorted only when the first item is of the T-shirt upsell type. An empty
            // cart makes get(0) throw inside this try, and the keys stay in map order.
            if (MyDealsFacade.isTShirtUpsellType(orderSummary.cartItems.get(temporderSummaryCartItemsKeys.get(0)).sizeKey)){
                Collections.sort(temporderSummaryCartItemsKeys, new UpsellShoppingCartActivity.CartItemComparator());}
        }catch (Exception e){
            e.printStackTrace();
        }

        for (int i=0; i<temporderSummaryCartItemsKeys.size(); ++i)
        {
            String key = temporderSummaryCartItemsKeys.get(i);
            CartItem item = orderSummary.cartItems.get(key);
            // A row is drawn only for a positive quantity, and only for an upsold item, a
            // NEW_ORDER screen or a split-first order. Prices and amounts at or below 0.0010 are
            // shown as the FREE string.
            if (item.quantity > 0 && (item.upsold || UpsellManager.getInstance().getUpsellScreenType() == UpsellOrderType.NEW_ORDER
                    || UpsellManager.getInstance().isSplitFirstOrder())) {
                addCartItemRowWithPrices(item.quantity, item.sizeKey, item.sizeKey, item.size, item.depth, item.caption,
                        item.price <= 0.0010f? getResources().getString(R.string.strFREE) : LocaleUtils.getRegionPrice(item.price),
                        item.amount <= 0.0010f? getResources().getString(R.string.strFREE) : LocaleUtils.getRegionPrice(item.amount));
            }

        }

        // A subtotal at or below 0.0001 is shown as free in red; any higher value is shown as a
        // regional price in the primary colour.
        if (orderSummary.subtotal <= 0.0001f) {
            setLabelText(R.id.lblSubtotal, getResources().getString(R.string.free));
            ((TextView)findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
        } else {
            setLabelText(R.id.lblSubtotal, LocaleUtils.getRegionPrice(orderSummary.subtotal));
            ((TextView)findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
        }

        if (LocaleUtils.isUS()) {
            // The tax row exists only for the US locale and is hidden when tax is exactly 0.
            if (java.lang.Float.compare(orderSummary.tax, 0) == 0) {
                findViewById(R.id.lblTaxLinearLayout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.lblTaxLinearLayout).setVisibility(View.VISIBLE);
                setTextById(R.id.lblTax, LocaleUtils.getRegionPrice(orderSummary.tax));
            }
        }

        ((TextView) findViewById(R.id.lblGrandtotal)).setText(LocaleUtils.getRegionPrice(orderSummary.total));

        if (orderSummary.shipping <= 0.0001f) {
            setTextById(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView)findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
        } else {
            setTextById(R.id.lblShipping, LocaleUtils.getRegionPrice(orderSummary.shipping));
            ((TextView)findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
        }

        final float discount;
        // The discount row is hidden when gross total minus total is under 0.001, or when the
        // computed discount is under 0.001. For example, gross 20.00 with total 20.00 hides it
        // without computing a discount.
        if (orderSummary.grossTotal - orderSummary.total < 0.001f) {
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            discount = OrderSummary.getDisocunt(orderSummary);
            if (discount < 0.001f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                TextView titleDiscountTextView = (TextView)findViewById(R.id.titleDiscount);
                FPABTestRepository.ABTestModel ssaModel = FPABTestRepository.getABTestModel("select_sizes_sale_experiment");
                if (titleDiscountTextView != null) {
                    // The order's discount title is used only when the
                    // select_sizes_sale_experiment model exists, sssDiscount is positive and the
                    // title is non-empty. Otherwise the generic discounts label is shown.
                    if (ssaModel != null && orderSummary.sssDiscount > 0 && !TextUtils.isEmpty(orderSummary.discountTitle)) {
                        titleDiscountTextView.setText(orderSummary.discountTitle);
                    } else {
                        titleDiscountTextView.setText(R.string.TXT_DISCOUNTS);
                    }
                }
                (new Handler()).post(new Runnable(){
                    @Override
                    public void run() {
                        setLabelText(R.id.lblDiscounttotal, "-" + LocaleUtils.getRegionPrice(discount));
                    }
                });
            }
        }
    }

    protected void addCartItemRowWithPrices(int quantity, String displaySize, String productKey, String sizeText, String depthText, String itemTitle, String unitPrice, String itemTotal){
        // Rows are keyed by productKey, and renderOrderSummary passes sizeKey as both productKey
        // and displaySize. An existing row is rebound in place; otherwise a new row is inflated
        // and registered.
        if (itemRowLayouts.containsKey(productKey)) {
            LinearLayout row = itemRowLayouts.get(productKey);
            if (row != null) {
                bindCartItemDetails(row, quantity, displaySize, itemTitle, sizeText, depthText, unitPrice, itemTotal);
            }
        }else {
            LinearLayout details_layout = findViewById(R.id.cart_items_datail);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout newRow = (LinearLayout)inflater.inflate(R.layout.mcrib_upsell_cart_item_linearlayout_1, null);
            TextView depthTextView = newRow.findViewById(R.id.lblCommonDepth);
            if (depthTextView != null) {
                depthTextView.setVisibility(View.GONE);
            }

            // The row is added before its layout params are read, because addView gives it default
            // LinearLayout.LayoutParams; that makes the cast valid.
            details_layout.addView(newRow);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newRow.getLayoutParams();
            params.width	= LinearLayout.LayoutParams.MATCH_PARENT;
            params.height	= LinearLayout.LayoutParams.WRAP_CONTENT;
            // A margin of 15dp on each side is converted to pixels with the screen density, so a
            // density of 2.0 gives 30 px.
            params.leftMargin= (int)(metrics.density * 15);
            params.rightMargin = (int)(metrics.density * 15);

            newRow.setLayoutParams(params);

            bindCartItemDetails(newRow, quantity, displaySize, itemTitle, sizeText, depthText, unitPrice, itemTotal);

            itemRowLayouts.put(productKey, newRow);
        }
    }

    /**
     * A null row is ignored. Easel-type titles drop to 10dip in the DE, AT, FR, IT and ES locales
     * and keep their layout size elsewhere.
     */
    private void bindCartItemDetails(LinearLayout row, int quantity, String displaySize, String itemTitle, String sizeText, String depthText, String unitPrice, String itemTotal) {
        if (row == null) {
            return;
        }
        TextView textView = row.findViewById(R.id.lbCommonCount);
        if (textView != null) {
            textView.setText(String.valueOf(quantity));
        }

        textView  =row.findViewById(R.id.lblCommonSizeTitle);
        if (textView != null) {
            textView.setText(itemTitle);
            if (ProductController.isEaselType(displaySize)) {
                if (LocaleUtils.isDE() || LocaleUtils.isAT()){
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                }else if (LocaleUtils.isFR()) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                } else if (LocaleUtils.isIT()) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                } else if (LocaleUtils.isES()) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                }
            }
        }

        textView  =row.findViewById(R.id.lblCommonSize);       textView.setText(sizeText);

        textView  =row.findViewById(R.id.lblCommonDepth);
        textView.setText(depthText);
        textView.setVisibility(View.GONE);

        // find label view for price and set item price.
        textView  =row.findViewById(R.id.lblCommonPrice);

        if (textView != null) {
            textView.setText(unitPrice);
            // The price is red when it equals the FREE string, ignoring case. In French layouts
            // the price is also right-aligned and adjustLayoutWeights resets the totals weights,
            // once for each bound row.
            if (unitPrice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                textView.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                textView.setTextColor(getResources().getColor(R.color.clr_order_primary_text));
            }

            if (LocaleUtils.isFR()) {
                textView  =row.findViewById(R.id.lblCommonDepth);
                textView.setVisibility(View.GONE);
                textView  =row.findViewById(R.id.lblCommonPrice);
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                adjustLayoutWeights();
            }
        }

        // find label view for the item total and set it.
        textView  =row.findViewById(R.id.lblCommonAmount);
        if (textView != null) {
            textView.setText(itemTotal);
            // The amount's colour is chosen by testing unitPrice, the same test used for the price
            // label, so both labels share one colour.
            if (unitPrice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                textView.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                textView.setTextColor(getResources().getColor(R.color.clr_order_primary_text));
            }
        }

        row.setVisibility(View.VISIBLE);
    }

    @Override
    public void adjustLayoutWeights() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textLabelView.getLayoutParams();
        lp.weight = 10;
        textLabelView.setLayoutParams(lp);

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) shippingNameView.getLayoutParams();
        lp1.weight = 10;

        shippingNameView.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) priceTotalView.getLayoutParams();
        lp2.weight = 10;
        priceTotalView.setLayoutParams(lp2);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

        startOrderSubmission();

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_mcrib_upsell_shoppingcard;
    }
}
