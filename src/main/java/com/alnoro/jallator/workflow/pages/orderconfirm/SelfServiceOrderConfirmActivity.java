/*
 * Shows the confirmation screen for a change made to an existing order. The mode comes from the
 * "from" extra: "edit", "cancel" or "changeAddress", with "edit" split further by the "source"
 * extra. onCreate reads an OrderSummary and an "orderInfo" JSON string from the launching intent,
 * sets the header for the mode and builds one row per ordered item. It then applies payment,
 * customer and date data and the order number from the JSON. Each onResume calls showPriceInfo,
 * which fills subtotal, shipping, tax, discount and totals from fields set in onCreate (fromMode,
 * payMethod, shippingMethod, orderSummary), and shows any "warning" found in the JSON. Back is
 * ignored, so the Done menu item is the way out, and it leads home.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartItem;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.address.AddressCellView;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfServiceOrderConfirmActivity extends FBYActivity {

    /**
     * JSON key for the order date inside the "orderInfo" object; only applyOrderInfo reads it.
     */
    private static String orderDateKey = "date_ordered";

    /**
     * Keeps "edit" when the intent has no "from" extra. showPriceInfo only checks for "cancel", so
     * the default gets the normal price and shipping layout.
     */
    private String fromMode = "edit";
    /**
     * Replaced by the "source" extra only when "from" is present. It is read only in edit mode,
     * where it chooses between "change_address" and "reprint" (case ignored).
     */
    private String source = "source";
    /**
     * Starts as the "PayMethod" intent extra. applyOrderInfo may overwrite it from the payment
     * keys in the JSON. showPriceInfo tests it for "elv" (ELV shipping days and text) and "gw"
     * (which grand-total view is filled).
     */
    private String payMethod = null;
    private String orderDate;
    /**
     * Stays null until onCreate parses the JSON. After a successful parse it is never null,
     * because optString returns an empty string for a missing key.
     */
    private String shippingMethod = null;
    private Typeface boldTypeface = null, regularTypeface = null;
    private OrderSummary orderSummary;
    private LinearLayout taxLayout;
    private TextView taxView;
    /**
     * Read once when the activity is constructed. The order of this list sets the order of the
     * regular product rows.
     */
    private final List<ProductController.SizeController> productTypes = ProductController.sharedController().getSizeControllers();
    private AddressCellView addressCell;
    private TextView shippingTitleView;
    private TextView shippingInfoView;
    private TextView updatedAddressView;
    /**
     * Set in onCreate only if the "orderInfo" extra parses. It stays null otherwise, and onResume
     * then skips the warning check.
     */
    private JSONObject orderJson;

    private String extraInfo = "";

    /**
     * Sets up the view and receiver, fixes the mode from the intent extras, then builds order rows
     * and applies the JSON. Price values are not written here; showPriceInfo writes them in
     * onResume, which runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationUtils.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_selfservice_orderconfirm);
        // Sets the toolbar's start inset to 16dp and its end inset to zero.
        getToolbar().setContentInsetsRelative(JsonUtils.dipToPixels(16),0);


        // Registered before any early finish() below. finish() inside onCreate still leads to
        // onDestroy, so the matching unregister always runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshRemainCountReceiver, new IntentFilter("refresh_remain_count"));
        // Requests a merged data fetch for these five categories. The call takes no callback and
        // nothing in this class waits on its result.
        List<String> categories = new ArrayList<>();
        categories.add("register");
        categories.add("ab");
        categories.add("activity");
        categories.add("preferences");
        categories.add("customer");
        MergeApiClient.getInstance().fetchMergedData(true, false, categories, null);

        // Clears any upsell state left from the order flow before this screen shows the finished
        // order.
        UpsellManager.getInstance().leaveUpsellMode();
        UpsellManager.getInstance().clearUpsellData();

        Intent intent = this.getIntent();
        // Without an intent there are no extras to show, so the screen closes before any view is
        // touched.
        if (intent == null) {
            finish();
            return;
        }
        setTitle(LocaleUtils.getString(R.string.title_activity_orderconfirm));
        shippingTitleView = findViewById(R.id.orderconfirm_shipping_title);
        shippingInfoView = findViewById(R.id.order_summary_shippinginfo);
        // Loads both Roboto faces once. Each label below is restyled only when both the view and
        // the bold face were found.
        regularTypeface = FontManager.getInstance().getTypeface(R.raw.roboto_regular,true);
        boldTypeface = FontManager.getInstance().getTypeface(R.raw.roboto_medium,true);
        TextView txt = findViewById(R.id.lblOrderID);
        if (null != txt && null != boldTypeface) {
            txt.setTypeface(boldTypeface);
        }
        txt = findViewById(R.id.lblOrderDate);
        if (null != txt && null != boldTypeface) {
            txt.setTypeface(boldTypeface);
        }
        TextView thankYouView = findViewById(R.id.order_confirme_thankyou);
        if (null != thankYouView && null != boldTypeface) {
            thankYouView.setTypeface(boldTypeface);
        }
        //total txt
        txt = findViewById(R.id.orderconfirm_grandtotal_title);
        if (null != txt && null != boldTypeface) {
            txt.setTypeface(boldTypeface);
        }

        txt = findViewById(R.id.orderconfirm_lblGrandtotal);
        if (null != txt && null != boldTypeface) {
            txt.setTypeface(boldTypeface);
        }
        // The tax row starts hidden. showPriceInfo shows it only for the US locale when the tax is
        // not exactly zero.
        taxLayout = findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);
        taxView = findViewById(R.id.orderconfirm_lblTax);


        // Without an OrderSummary the screen closes at once. Calling finish() inside onCreate
        // makes Android go straight to onDestroy, so onResume and showPriceInfo never see
        // a null summary.
        orderSummary = (OrderSummary) intent.getSerializableExtra("OrderSummary");
        if (orderSummary == null) {
            finish();
            return;
        }
        // May be null or malformed. In that case the parse below throws into its catch, orderJson
        // stays null and the mode-specific JSON handling is skipped.
        String orderInfo = getIntent().getStringExtra("orderInfo");
        payMethod = getIntent().getStringExtra("PayMethod");

        // Any "from" value other than the three handled here still replaces fromMode, but it
        // changes no views in this block.
        if (getIntent().getStringExtra("from")!=null) {
            fromMode = getIntent().getStringExtra("from");
            source = getIntent().getStringExtra("source");
            // Edit mode starts with the reprint header. The source then picks which address
            // heading and header text replace it.
            if ("edit".equals(fromMode)) {
                thankYouView.setText(R.string.TXT_REPRINT_TITLE);

                // An address change shows the address the "addressId" extra names, under the
                // updated-address heading, then swaps in the address-change header.
                if(source.equalsIgnoreCase("change_address")){
                    shippingInfoView.setVisibility(View.VISIBLE);
                    updatedAddressView = findViewById(R.id.tv_updated_address);
                    updatedAddressView.setVisibility(View.VISIBLE);
                    String addressId = getIntent().getStringExtra("addressId");
                    addressCell = findViewById(R.id.address_cell);
                    loadAddress(addressId);
                    thankYouView.setText(R.string.TXT_SELF_SERVICE_ORDER_CHANEG_ADDRESS);
                }else if(source.equalsIgnoreCase("reprint")){
                    shippingInfoView.setVisibility(View.VISIBLE);
                    updatedAddressView = findViewById(R.id.tv_updated_address);
                    updatedAddressView.setText(R.string.TXT_TITLE_REVIEW_ADDRESS);
                    updatedAddressView.setVisibility(View.VISIBLE);
                    String addressId = getIntent().getStringExtra("addressId");
                    addressCell = findViewById(R.id.address_cell);
                    loadAddress(addressId);
                    String shipInfo = null;
                    // Both day counts must be non-zero to use the summary's own estimate. For
                    // example, min 3 and max 5 are passed straight into the reprint format. If
                    // either is 0, the Price defaults are used instead.
                    if(orderSummary.shippingInfo != null && orderSummary.shippingInfo.minDays != 0 && orderSummary.shippingInfo.maxDays != 0){
                        shipInfo = String.format(getResources().getString(R.string.TXT_REPRINT_SHIPINFO),orderSummary.shippingInfo.minDays,orderSummary.shippingInfo.maxDays);

                    } else {
                        if (shippingMethod == null) {
                            shipInfo = String.format(getResources().getString(R.string.TXT_REPRINT_SHIPINFO), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
                        } else if (shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {
                            shipInfo = String.format(getResources().getString(R.string.TXT_REPRINT_SHIPINFO), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
                        } else {
                            shipInfo = String.format(getResources().getString(R.string.TXT_REPRINT_SHIPINFO), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
                        }
                    }

                    shippingInfoView.setText(shipInfo);
                }
            }else if("cancel".equals(fromMode)){
                TextView txtTemp = findViewById(R.id.orderconfirm_Discounttotal_title);
                txtTemp.setText(R.string.TXT_REFUND);

                thankYouView.setText(R.string.TXT_SELF_SERVICE_ORDER_CANCELLED);
            } else if ("changeAddress".equals(fromMode)) {
                shippingInfoView.setVisibility(View.VISIBLE);
                updatedAddressView = findViewById(R.id.tv_updated_address);
                updatedAddressView.setVisibility(View.VISIBLE);
                String addressId = getIntent().getStringExtra("addressId");
                addressCell = findViewById(R.id.address_cell);
                loadAddress(addressId);
                thankYouView.setText(R.string.TXT_SELF_SERVICE_ORDER_CHANEG_ADDRESS);
                findViewById(R.id.order_confirm_item_layout).setVisibility(View.GONE);
            }
        }

        JSONObject info = null;
        try {
            orderJson = new JSONObject(orderInfo);
            // getJSONObject throws when "orderInfo" is missing. The catch then leaves
            // shippingMethod null, although orderJson is already set.
            info = orderJson.getJSONObject("orderInfo");
            if ("cancel".equals(fromMode)) {
                // In cancel mode showPriceInfo never writes shippingInfoView, so this
                // refund message is what stays on screen.
                if (!TextUtils.isEmpty(orderJson.optString("msg_cancel_refund_issue"))) {
                    shippingInfoView.setText(orderJson.optString("msg_cancel_refund_issue"));
                }
            }
            // An empty string here matches neither SHIP_EXPRESS nor null, so showPriceInfo uses
            // the standard-shipping branch for it.
            shippingMethod = info.optString("shippingMethod");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //show order line
        if (orderSummary.cartItems != null) {
            for (ProductController.SizeController spt : productTypes) {
                String productType = spt.productType;
                // For the free product type, a "Free"-prefixed key adds a row with the free text
                // in every price column, placed just before the paid row of the same type.
                // addOrderLine colours that row red because its fee matches the free string.
                if (productType.compareToIgnoreCase(ProductController.sharedController().getFreeProductType()) == 0) {
                    //Free photo
                    if (orderSummary.cartItems.containsKey("Free" + productType)) {
                        CartItem cartItem = orderSummary.cartItems.get("Free" + productType);
                        // Rows with zero quantity, or whose sizeKey has no size controller, are
                        // left out rather than shown empty.
                        if (cartItem.quantity > 0) {
                            ProductController.SizeController spc = ProductController.sharedController().getSizeController(cartItem.sizeKey);
                            if (spc != null) {
                                String title = spc.displayName;
                                String freeTxt = getResources().getString(R.string.strFREE);
                                addOrderLine(cartItem.quantity, productType, title, freeTxt, freeTxt, freeTxt, freeTxt);
                            }
                        }
                    }
                }

                if (orderSummary.cartItems.containsKey(productType)) {
                    CartItem cartItem = orderSummary.cartItems.get(productType);
                    if (cartItem.quantity > 0) {
                        ProductController.SizeController spc = ProductController.sharedController().getSizeController(cartItem.sizeKey);
                        if (spc != null) {
                            String title = spc.displayName;
                            // Unit price and line amount are each formatted for the region. The
                            // same two strings are passed again as the last two arguments.
                            addOrderLine(cartItem.quantity, productType, title, LocaleUtils.getRegionPrice(cartItem.price), LocaleUtils.getRegionPrice(cartItem.amount), LocaleUtils.getRegionPrice(cartItem.price), LocaleUtils.getRegionPrice(cartItem.amount));
                        }
                    }
                }
            }
            // A fixed snapshot of the keys, reused by both upsell passes so they walk the map in
            // the same order.
            String keys[] = orderSummary.cartItems.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                CartItem cartItem = orderSummary.cartItems.get(keys[i]);
                // Upsold items are left for the merging pass, so no key is shown both as its own
                // row and inside a merged row.
                if (!cartItem.upsold) {
                    if (MyDealsFacade.isFrameUpsellType(keys[i]) || MyDealsFacade.isGiftBoxUpsellType(keys[i])
                            || MyDealsFacade.isCanvasUpsellType(keys[i]) || MyDealsFacade.isTShirtUpsellType(keys[i])
                            || MyDealsFacade.isPillowUpsellType(keys[i]) || MyDealsFacade.isPlateUpsellType(keys[i])
                            || MyDealsFacade.isWallFrameUpsellType(keys[i])
                            || MyDealsFacade.isPosterUpsellType(keys[i])
                            || MyDealsFacade.isMugUpsellType(keys[i])
                            || MyDealsFacade.isAcrylicUpsellType(keys[i])
                            || MyDealsFacade.isOrnamentUpsellType(keys[i])
                            || MyDealsFacade.isJournalUpsellType(keys[i])
                            || MyDealsFacade.isGroceryUpsellType(keys[i])
                            || MyDealsFacade.isPuzzleUpsellType(keys[i])
                            || MyDealsFacade.isMagnetUpsellType(keys[i])
                            || MyDealsFacade.isBlanketUpsellType(keys[i])
                            || MyDealsFacade.isMaskUpsellType(keys[i]) 
                            || MyDealsFacade.isDynamicUpsellType(keys[i]) 
                            || MyDealsFacade.isPopSocketUpsellType(keys[i]) 
                            || MyDealsFacade.isToteUpsellType(keys[i]) 
                            || MyDealsFacade.isFreeTileUpsellType(keys[i])
                            || MyDealsFacade.isWoodenHeartType(keys[i])
                            || MyDealsFacade.isPhotoBundleType(keys[i])) {
                        // This overwrites sizeKey on the entry inside orderSummary, not on a
                        // copy.
                        cartItem.sizeKey = MyDealsFacade.getInstance().getUpsellName(keys[i]);
                        String tile = MyDealsFacade.getInstance().getUpsellName(keys[i]);
                        // The upsell display name is used both as the row's productType and as its
                        // description. Row text has line breaks replaced by spaces.
                        addOrderLine(cartItem.quantity, tile, tile, LocaleUtils.getRegionPrice(cartItem.price), LocaleUtils.getRegionPrice(cartItem.amount), LocaleUtils.getRegionPrice(cartItem.price), LocaleUtils.getRegionPrice(cartItem.amount));
                    }
                }
            }
            // Upsell items are merged into one line per ProductType. The LinkedHashMap keeps the
            // order in which types are first seen. Counts, discounts and totals are summed, while
            // caption, group and unit price come from the last item merged. For example, two keys of
            // one type with counts 2 and 3 and totals 10.00 and 15.00 give one line with count 5
            // and total 25.00.
            LinkedHashMap<ProductType, CartItem> finalProduct2CartItemMap = new LinkedHashMap<>();
            // Becomes true once any upsold item is merged. In the US locale this reveals the extra
            // info line below.
            boolean hasMulitItem = false;
            for (int i = 0; i < keys.length; i++) {
                CartItem cartItem = orderSummary.cartItems.get(keys[i]);
                if (cartItem.upsold) {
                    if (MyDealsFacade.isFrameUpsellType(keys[i])
                            || MyDealsFacade.isEaselUpsellType(keys[i])
                            || MyDealsFacade.isGiftBoxUpsellType(keys[i])
                            || MyDealsFacade.isCanvasUpsellType(keys[i])
                            || MyDealsFacade.isTShirtUpsellType(keys[i])
                            || MyDealsFacade.isPillowUpsellType(keys[i])
                            || MyDealsFacade.isPlateUpsellType(keys[i])
                            || MyDealsFacade.isWallFrameUpsellType(keys[i])
                            || MyDealsFacade.isPosterUpsellType(keys[i])
                            || MyDealsFacade.isMugUpsellType(keys[i])
                            || MyDealsFacade.isAcrylicUpsellType(keys[i])
                            || MyDealsFacade.isOrnamentUpsellType(keys[i])
                            || MyDealsFacade.isJournalUpsellType(keys[i])
                            || MyDealsFacade.isGroceryUpsellType(keys[i])
                            || MyDealsFacade.isPuzzleUpsellType(keys[i])
                            || MyDealsFacade.isMagnetUpsellType(keys[i])
                            || MyDealsFacade.isBlanketUpsellType(keys[i])
                            || MyDealsFacade.isMaskUpsellType(keys[i]) 
                            || MyDealsFacade.isDynamicUpsellType(keys[i]) 
                            || MyDealsFacade.isPopSocketUpsellType(keys[i]) 
                            || MyDealsFacade.isToteUpsellType(keys[i]) 
                            || MyDealsFacade.isFreeTileUpsellType(keys[i])
                            || MyDealsFacade.isWoodenHeartType(keys[i])) {
                        // Keys that resolve to the same ProductType fall into the same map entry,
                        // and that entry becomes one row.
                        ProductType pType = MyDealsFacade.getInstance().getUpsellDetailFor(keys[i]);
                        CartItem aItem = finalProduct2CartItemMap.get(pType);
                        if (aItem == null) {
                            aItem = new CartItem();
                        }
                        // Holds the item quantity, but nothing later in the loop reads it.
                        int tmpCount = cartItem.quantity;
                        // The first key merged into a type supplies sizeKey, and that key later
                        // picks the line title.
                        if (aItem.sizeKey == null || aItem.sizeKey.length() <= 0) {
                            aItem.sizeKey = keys[i];
                        }
                        aItem.quantity += cartItem.quantity;
                        aItem.voucher += cartItem.voucher;
                        aItem.amount += cartItem.amount;
                        aItem.caption = cartItem.caption;
                        aItem.group = cartItem.group;
                        aItem.price = cartItem.price;
                        // Putting the entry back is required for a newly created item. For an item
                        // already in the map it just replaces the mapping with the same object and
                        // keeps its position.
                        finalProduct2CartItemMap.put(pType, aItem);
                        hasMulitItem = true;
                    }
                }
            }

            // The info line is made visible in the US locale even when the regular face did not
            // load; only the restyle depends on the face.
            if (hasMulitItem && (LocaleUtils.isUS())) {
                txt = findViewById(R.id.orderconfirm_PCU_info);
                if (null != txt && null != regularTypeface) {
                    txt.setTypeface(regularTypeface);
                }
                txt.setVisibility(View.VISIBLE);
            }

            if (finalProduct2CartItemMap.size() > 0) {
                Set<ProductType> sets = finalProduct2CartItemMap.keySet();
                for (ProductType ptype : sets) {
                    CartItem temp = finalProduct2CartItemMap.get(ptype);
                    // The row title comes from the sizeKey of the first key merged into this type,
                    // not from the last merged item.
                    String tile = MyDealsFacade.getInstance().getUpsellName(temp.sizeKey);
                    addOrderLine(temp.quantity, tile, tile, LocaleUtils.getRegionPrice(temp.price), LocaleUtils.getRegionPrice(temp.amount), LocaleUtils.getRegionPrice(temp.price), LocaleUtils.getRegionPrice(temp.amount));
                }
            }
        }

        //Gather order info, it could be shipping charge information, or it could be credit card information.
        try {
            // applyOrderInfo runs first, so payMethod is final before onResume reads it. A null
            // orderJson throws on its first access and lands in the catch below, which skips the
            // order number as well.
            applyOrderInfo(orderJson);

            //update order ID
            showOrderNumber(orderJson);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Looks up the address by id in the account address book. The cell is shown only when binding
     * succeeds and is hidden when binding fails. If the address or the cell is missing, the cell
     * keeps its layout visibility. Lookup errors are only printed.
     */
    private void loadAddress(String addressId) {
        try {
            ShippingAddress localAddress = AccountManager.getAddressBook().findAddressById(addressId);
            if (addressCell != null && localAddress != null) {
                // CELL_NOTOUCH is set before binding, because the address is only displayed here
                // and is not meant to be edited.
                addressCell.setCellMode(AddressCellView.AddressCellMode.CELL_NOTOUCH);
                if (!addressCell.bindAddress(localAddress)) {
                    addressCell.setVisibility(View.GONE);
                }else{
                    addressCell.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row to the detail list, filling count, description, unit price and line amount. The
     * price columns turn red when the fee equals the free string, compared without case.
     */
    private void addOrderLine(int count, String productType, String des, String fee, String price, String feeOrg, String priceOrg) {
        LinearLayout listLayout = findViewById(R.id.orderconfirm_datail_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent gives a view with no layout params. addView then assigns
        // the LinearLayout defaults, which is why getLayoutParams and the cast below come after
        // addView.
        LinearLayout info = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
        listLayout.addView(info);
        //Set width to full screen.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) info.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Each side margin is 15dp converted to pixels. At density 2.0 that is 30px, and at 3.0 it
        // is 45px.
        params.leftMargin = (int) (15 * dm.density);
        params.rightMargin = (int) (15 * dm.density);
        info.setLayoutParams(params);

        //Count
        TextView txt = info.findViewById(R.id.lbCommonCount);
        if (null != txt) {
            txt.setText(String.valueOf(count));
        }
        //Description
        txt = info.findViewById(R.id.lblCommonSizeTitle);
        if (null != txt) {
            String fixedDes = des.replace("\n", " ");
            txt.setText(fixedDes);

            // Easel rows use a smaller 10sp description in the German, Austrian, French,
            // French-speaking Belgian, Italian and Spanish locales. Other locales keep the layout
            // size.
            if (ProductController.isEaselType(productType)) {
                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } else if (LocaleUtils.isFR() || (LocaleUtils.isBE() && LocaleUtils.isLaunguageFR())) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } else if (LocaleUtils.isIT()) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } else if (LocaleUtils.isES()) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
            }
        }
        txt = info.findViewById(R.id.lblCommonPrice);
        if (null != txt) {
            // Both branches set the same text, so the unit price shows fee whatever the totals
            // are.
            if (orderSummary.grossTotal == orderSummary.total)
                txt.setText(fee);
            else
                txt.setText(fee);

            if (fee.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0)
                txt.setTextColor(getResources().getColor(R.color.clrRed));
        }

        txt = info.findViewById(R.id.lblCommonAmount);
        if (null != txt) {
            if (orderSummary.grossTotal == orderSummary.total)
                txt.setText(price);
            else
                txt.setText(price);

            // The amount column's colour follows fee, not price, so both columns turn red together
            // on free rows.
            if (fee.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0)
                txt.setTextColor(getResources().getColor(R.color.clrRed));
        }
    }

    //APPLY all order info if there is any.
    private void applyOrderInfo(JSONObject jobj) {
        JSONObject orderInfo = null;
        try {
            orderInfo = jobj.getJSONObject("orderInfo");
            if (orderInfo != null) {
                JSONObject paymentInfo = orderInfo.optJSONObject("payments");
                if (paymentInfo != null) {
                    // Keys are checked in a fixed order and the last one that is present and not
                    // JSON null wins. For example, if both "cc" and "paypal" are present the
                    // method becomes "paypal". If none are present, the intent's PayMethod stays.
                    if (!paymentInfo.isNull("cc"))
                        payMethod = "cc";
                    if (!paymentInfo.isNull("paypal"))
                        payMethod = "paypal";
                    if (!paymentInfo.isNull("KlarnaAuth")) {
                        payMethod = "KlarnaAuth";
                    }
                    if (!paymentInfo.isNull("elv"))
                        payMethod = "elv";
                    if (!paymentInfo.isNull("cab"))
                        payMethod = "cab";
                    if (!paymentInfo.isNull("gw"))
                        payMethod = "gw";
                    if (!paymentInfo.isNull("GPAY")) {
                        payMethod = "GPAY";
                    }
                    if (!paymentInfo.isNull("BNCT")) {
                        payMethod = "BNCT";
                    }

                    if (!paymentInfo.isNull("IDEL")) {
                        payMethod = "IDEL";
                    }

                    if (!paymentInfo.isNull("SAMS")) {
                        payMethod = "SAMS";
                    }
                    if (!paymentInfo.isNull("P24")) {
                        payMethod = "P24";
                    }
                    if (!paymentInfo.isNull("KPNS")) {
                        payMethod = "KPNS";
                    }
                }
            }

            JSONObject customerInfo = jobj.optJSONObject("customerInfo");

            if (customerInfo != null) {
                // For "gw" the customer address is saved as a Google Wallet address; for every
                // other method it updates the shipping address. This is why payment keys are read
                // before customer info.
                if(payMethod != null && payMethod.equals("gw")) {
                    AccountManager.rememberGoogleWalletAddress(customerInfo.getJSONObject(AccountManager.ADDRESS_KEY));
                } else {
                    AccountManager.updateShippingAddress(customerInfo.getJSONObject(AccountManager.ADDRESS_KEY));
                }
                // getJSONObject and getInt throw when their key is missing. The outer catch then
                // returns, so the order date below is never shown for that order.
                AccountManager.updateFreeCount(customerInfo.getInt(AccountManager.FREE_COUNT_KEY));
            }

            // The inner catch covers the date view as well, so a missing view or bad value only
            // loses the date.
            try {
                if (orderInfo != null) {
                    if (!orderInfo.isNull(orderDateKey)) {
                        orderDate = orderInfo.getString(orderDateKey);
                        TextView tv = findViewById(R.id.lblOrderDate);
                        tv.setText(orderDate);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

    }

    //Show order number.
    private void showOrderNumber(JSONObject jobj) {
        try {
            JSONObject orderInfo = jobj.getJSONObject("orderInfo");
            String orderID = orderInfo.getString("orderID");

            TextView tv = findViewById(R.id.lblOrderID);
            tv.setText(String.format(LocaleUtils.getString(R.string.TXT_ORDER_NUMBER_FORMAT), orderID));
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    //Show all price and others information in the page.
    private void showPriceInfo() {
        try {
            //If it's free, show free
            if (!fromMode.equalsIgnoreCase("cancel")) {
            if (orderSummary.subtotalWithoutCode <= 0.0001f) {
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.free);
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
            } else {
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(LocaleUtils.getRegionPrice(orderSummary.subtotalWithoutCode));
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.text_colors_primary_black));
            }} else {
                if (orderSummary.subtotal <= 0.0001f) {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.free);
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
                } else {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(LocaleUtils.getRegionPrice(orderSummary.subtotal));
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.text_colors_primary_black));
                }

            }
			
            // The size is derived from the shipping info view rather than from this view's own
            // size, so repeated resumes do not shrink it further. For example, 24px becomes 20px.
            if (updatedAddressView != null)
                updatedAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, shippingInfoView.getTextSize() * 10f / 12f);

            // A difference under 0.001 means no shipping discount: the original-price label is
            // hidden and the shipping shows as free or a price. With a discount, the reduced price
            // is shown, and outside cancel mode the struck-through original appears too. For
            // example, 5.99 without a code and 0.00 with one shows a formatted 0.00 and a struck
            // 5.99.
            if ((orderSummary.shippingWithoutCode - orderSummary.shipping) < 0.001f) {
                findViewById(R.id.orderconfirm_lblShippingOrg).setVisibility(View.INVISIBLE);

                if (orderSummary.shipping <= 0.0001f) {
                    setTextById(R.id.orderconfirm_lblShipping, getResources().getString(R.string.free));
                    ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
                } else {
                    setTextById(R.id.orderconfirm_lblShipping, LocaleUtils.getRegionPrice(orderSummary.shipping));
                    ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.text_colors_primary_black));
                }
            } else {
                setTextById(R.id.orderconfirm_lblShipping, LocaleUtils.getRegionPrice(orderSummary.shipping));
                if (!fromMode.equalsIgnoreCase("cancel")) {
                findViewById(R.id.orderconfirm_lblShippingOrg).setVisibility(View.VISIBLE);
                updateStrikeTextViewInPlace(R.id.orderconfirm_lblShippingOrg, R.id.orderconfirm_lblShipping, LocaleUtils.getRegionPrice(orderSummary.shippingWithoutCode));
                }
            }

            // The shipping title comes from the summary's shippingInfo text only when that text is
            // non-empty and both day counts are non-zero. Otherwise the title follows
            // shippingMethod, standard or express. The upgrade line is set to shippingText in
            // every branch.
            String shipTxt = "";
            if (orderSummary.shippingInfo != null && !TextUtils.isEmpty(orderSummary.shippingInfo.text) && orderSummary.shippingInfo.minDays != 0 && orderSummary.shippingInfo.maxDays != 0) {
                shippingTitleView.setText(orderSummary.shippingInfo.text);
                shipTxt += String.format(getResources().getString(R.string.arrive_days), orderSummary.shippingInfo.minDays, orderSummary.shippingInfo.maxDays);
                setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
            } else {
                if (shippingMethod == null) {
                    shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    shipTxt += String.format(getResources().getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                } else if (shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {
                    shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));
                    shipTxt += String.format(getResources().getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                } else {
                    shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    shipTxt += String.format(getResources().getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                }
                // ELV payments repeat the same title choice, using the ELV day counts for the
                // arrival string built here.
                if ("elv".equalsIgnoreCase(payMethod)) {
                    if (shippingMethod == null) {
                        shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                        shipTxt += String.format(getResources().getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                    } else if (shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {
                        shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));

                        shipTxt += String.format(getResources().getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExpMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExpMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                    } else {
                        shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                        shipTxt += String.format(getResources().getString(R.string.arrive_days), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                    }
                }
            }
            // Outside cancel mode, a non-empty orderCompleteMessage always replaces the computed
            // estimate in the shipping info view. The estimate uses the summary's day counts when
            // both are non-zero, otherwise the default counts for the shipping method.
            String shipStr = "";
            if (!fromMode.equalsIgnoreCase("cancel")) {
                if(orderSummary.shippingInfo != null && orderSummary.shippingInfo.minDays != 0 && orderSummary.shippingInfo.maxDays != 0){
                    shipStr = String.format(getResources().getString(R.string.order_summary_stand_ship_info), orderSummary.shippingInfo.minDays, orderSummary.shippingInfo.maxDays);
                    String message = TextUtils.isEmpty(orderSummary.orderCompleteMessage)?shipStr:orderSummary.orderCompleteMessage;
                    shippingInfoView.setText(message);

                }else {
                    if (shippingMethod == null) {
                        shipStr = String.format(getResources().getString(R.string.order_summary_stand_ship_info), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));

                        shipStr = TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shipStr : orderSummary.orderCompleteMessage;
                        shippingInfoView.setText(shipStr);
                    } else if (shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {

                        shipStr = String.format(getResources().getString(R.string.order_summary_stand_ship_info), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
                        shipStr = TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shipStr : orderSummary.orderCompleteMessage;
                        shippingInfoView.setText(shipStr);
                    } else {

                        shipStr = String.format(getResources().getString(R.string.order_summary_stand_ship_info), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
                        shipStr = TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shipStr : orderSummary.orderCompleteMessage;
                        shippingInfoView.setText(shipStr);
                    }
                }
                // ELV replaces the text written just above. For example, days 3 to 5 with 2 extra
                // days gives the ELV line for 3 and 5 followed by the extra-days line for 2. With
                // 0 extra days, the extra line is left out.
                if ("elv".equalsIgnoreCase(payMethod)) {
                    if(orderSummary.shippingInfo != null && orderSummary.shippingInfo.minDays != 0 && orderSummary.shippingInfo.maxDays != 0){
                        shipStr = String.format(getResources().getString(R.string.order_summary_elv_info), orderSummary.shippingInfo.minDays, orderSummary.shippingInfo.maxDays);

                        int extraDays = Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (extraDays > 0) {
                            shipStr += String.format(getResources().getString(R.string.order_summary_elv_extra_info), extraDays);
                        }
                        shipStr = TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shipStr : orderSummary.orderCompleteMessage;
                        shippingInfoView.setText(shipStr);

                    } else {
                        if (shippingMethod == null) {
                            shipStr = String.format(getResources().getString(R.string.order_summary_elv_info), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMax));
                            int extraDays = Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExtraDay);
                            if (extraDays > 0) {
                                shipStr += String.format(getResources().getString(R.string.order_summary_elv_extra_info), extraDays);
                            }
                            shipStr = TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shipStr : orderSummary.orderCompleteMessage;
                            shippingInfoView.setText(shipStr);

                        } else if (shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {
                            shipStr = String.format(getResources().getString(R.string.order_summary_elv_info), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExpMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExpMax));
                            int extraDays = Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExtraDay);
                            if (extraDays > 0) {
                                shipStr += String.format(getResources().getString(R.string.order_summary_elv_extra_info), extraDays);
                            }
                            shipStr = TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shipStr : orderSummary.orderCompleteMessage;
                            shippingInfoView.setText(shipStr);

                        } else {
                            shipStr = String.format(getResources().getString(R.string.order_summary_elv_info), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMin), Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvStdMax));
                            int extraDays = Price.getShippingDay(Price.ShippingDayType.FBYShippingDayElvExtraDay);
                            if (extraDays > 0) {
                                shipStr += String.format(getResources().getString(R.string.order_summary_elv_extra_info), extraDays);
                            }
                            shipStr = TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shipStr : orderSummary.orderCompleteMessage;
                            shippingInfoView.setText(shipStr);


                        }
                    }


                }
            }else{
                // Cancel mode hides the upgrade line and leaves the shipping info view as onCreate
                // set it.
                TextView upgradeTextView = findViewById(R.id.orderconfirm_txtUpgrade);
                if(upgradeTextView !=null) {
                    upgradeTextView.setTextColor(ContextCompat.getColor(this, R.color.clr_text_discount));
                    upgradeTextView.setVisibility(View.GONE);
                }
            }
            // Tax is shown only in the US. The exact Float.compare check means any non-zero value,
            // however small, shows the row.
            if (LocaleUtils.isUS()) {
                if (Float.compare(orderSummary.tax, 0.0f) == 0) {
                    taxLayout.setVisibility(View.GONE);
                } else {
                    taxLayout.setVisibility(View.VISIBLE);
                    taxView.setText(LocaleUtils.getRegionPrice(orderSummary.tax));
                }
            }
            //discount, called discount total
            if (orderSummary.grossTotal - orderSummary.total < 0.001f) {
                if (!"cancel".equalsIgnoreCase(fromMode)) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + LocaleUtils.getRegionPrice(orderSummary.refundAmount));
                    findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);

                }
            } else {
                if (!"cancel".equalsIgnoreCase(fromMode)) {
                    float promoValue = Math.abs(orderSummary.subtotalWithoutCode + orderSummary.shippingWithoutCode + orderSummary.tax - orderSummary.total);
                    if (promoValue < 0.001f) {
                        findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + LocaleUtils.getRegionPrice(promoValue));
                    }
                }else{
                    float promoValue = Math.abs(orderSummary.subtotalWithoutCode + orderSummary.shippingWithoutCode + orderSummary.tax - orderSummary.total);
                    if (promoValue < 0.001f) {
                        findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + LocaleUtils.getRegionPrice(promoValue));
                    }
                }
            }
            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(LocaleUtils.getRegionPrice(orderSummary.total));
            // Runs after the grand total is written, because it compares against that view's text.
            // The struck gross total appears only when its formatted string differs.
            updateStrikeTextView(R.id.orderconfirm_lblGrandtotalOrg, R.id.orderconfirm_lblGrandtotal, LocaleUtils.getRegionPrice(orderSummary.grossTotal));
            // Google Wallet payments write the total into the wallet view; other methods write it
            // into the card view. A missing card view is silently skipped by the inner catch.
            if(payMethod != null && payMethod.equals("gw"))
                ((TextView) findViewById(R.id.cc_grand_total_wallet)).setText(LocaleUtils.getRegionPrice(orderSummary.total));
            else {
                try {
                    ((TextView) findViewById(R.id.cc_grand_total)).setText(LocaleUtils.getRegionPrice(orderSummary.total));
                } catch(Exception e) {}
            }


            //Promotion info
            TextView promoCodeInfo = findViewById(R.id.orderconfirm_promocode_info);
            // Shows the promo code inside the localized promo message, or hides the line when the
            // code is empty.
            if (!orderSummary.promoCode.isEmpty() && promoCodeInfo != null) {
                promoCodeInfo.setText(String.format(getResources().getString(R.string.payment_promocode_info), orderSummary.promoCode));
            } else if (promoCodeInfo != null)
                promoCodeInfo.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Add strike text
    private void updateStrikeTextView(int targetId, int srcId, String fee) {
        if (((TextView) findViewById(srcId)).getText().toString().trim().equals(fee.trim())) {
            findViewById(targetId).setVisibility(View.INVISIBLE);
        } else {
            TextView tv = findViewById(targetId);
            if (tv != null) {
                tv.setText(fee);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Throws if the id has no view here. In showPriceInfo that ends all later updates through its
     * catch.
     */
    private void setTextById(int id, String val) {
        ((TextView) findViewById(id)).setText(val);
    }

    /**
     * Same comparison as updateStrikeTextView. It differs only in finding the target view again
     * for each call, without a null check.
     */
    private void updateStrikeTextViewInPlace(int targetId, int srcId, String fee) {
        if (((TextView) findViewById(srcId)).getText().toString().trim().equals(fee.trim())) {
            findViewById(targetId).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(targetId)).setText(fee);
            ((TextView) findViewById(targetId)).setPaintFlags(((TextView) findViewById(targetId)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Every configuration change re-requests portrait. Errors from either call are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Unregisters the receiver that onCreate registered before any early finish, keeping the two
     * calls paired.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshRemainCountReceiver);
        super.onDestroy();
    }

    /**
     * Only logs whether account info was fetched, defaulting to false when the extra is missing.
     * It does not change any view.
     */
    private final BroadcastReceiver mRefreshRemainCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGetAccountInfoSuccessfully = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            Logger.d("account update", "mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = " + isGetAccountInfoSuccessfully);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Price info is rebuilt on every resume, and the JSON warning dialog opens again each time the
     * activity resumes while the warning is present.
     */
    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "CreateOrder-OrderConfirm");
        showPriceInfo();
        if (orderJson != null && orderJson.has("warning")) {
            showWarning(orderJson.optString("warning", ""));
        }
        super.onResume();
    }



    /**
     * Leaving the screen has to go through the Done menu item.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single Done item to the menu.
        NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Done records the self-service reason against the current cart id, resets navigation to
        // home with upsell state reset, and then opens the home screen.
        if (id == R.id.navigate_next) {
            NavigationTracker.getInstance().trackReason(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_FP_SELFSERVICE_DONE);
            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.BacktoHome_ResetUpsell);
            OrderNavigator.getInstance().goToHome(this);
            return true;

        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Shows msg in a warning dialog with one OK button that only dismisses it. A failure while
     * building or showing the dialog is sent to the error reporter.
     */
    protected void showWarning(String msg) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.DLG_TITLE_WARNING);
            dialog.setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int whichButton) {
                    dlg.dismiss();
                }
            });
            dialog.create().show();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }
}
