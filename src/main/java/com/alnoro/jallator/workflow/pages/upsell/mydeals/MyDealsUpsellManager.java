/*
 * Feeds the app's cart and order state into the MyDealsFacade deals screens, and turns the events
 * those screens report back into navigation. Most entry points first store UpsellParams or a
 * source on UpsellManager and prepare an order id. They then copy the order id, cart items and
 * cart id into the facade and install a MyDealsStatus listener before opening a screen, so the
 * listener is in place before any event arrives. Checkout events lead to a deal cart, the address
 * book, sign-in or address confirmation. Completion ends the order at once when there is no upsell
 * order id; otherwise it continues in a callback handed to UpsellManager before showing a
 * confirmation page. Other methods merge deal items and upsell type into order JSON built with
 * json-simple, edit MDCart items of the session's product, and keep drawer flags in
 * PreferenceStore, while almost all state lives in other singletons such as UpsellManager,
 * MyDealsFacade, Cart, MDCart and UpsellSession.
 */
package com.alnoro.jallator.workflow.pages.upsell.mydeals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.UpsellRouter;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardConfirmActivity;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.FPFullScreenImageActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellParams;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize.FPSelfInkShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.zalrolix.common.MDCart;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCache;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskRepository;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A single shared instance reached through getInstance; the deal state it works on is held in
 * other singletons, so every screen that calls it sees the same cart and order.
 */
public class MyDealsUpsellManager {
    private static final String TAG = "a";
    /**
     * Created on the first getInstance call and never replaced in this class.
     */
    private static MyDealsUpsellManager instance;

    /**
     * Starts true; isPatchEnabled requires it together with an active upsell.
     */
    private boolean upsellEnabled = true; //default true

    public static MyDealsUpsellManager getInstance() {
        if (instance == null) {
            instance = new MyDealsUpsellManager();
        }
        return instance;
    }

    private MyDealsUpsellManager() {
    }

    /**
     * Drawer entry point. A logged-in user's default address is copied to UpsellSession first;
     * without a login or a default address the session address is left as it was.
     */
    public final void openMyDealsFromDrawer(final Activity activity, final MyDealsStatus.StatusListener listener) {
        if (AccountManager.hasLogin()) {
            ShippingAddress address = AccountManager.getAddressBook().getDefaultAddress();
            if (address != null) {
                UpsellSession.getInstance().setShippingAddress(address);
            }
        }
        UpsellManager.getInstance().setUpsellSource(UpsellSource.DEALS_FROM_DRAWER);
        // Drawer deals run with no order id, whereas openNormalDeals and openPendingUpsell give
        // the facade UpsellManager's prepared id.
        MyDealsFacade.getInstance().setOrderId(null);
        // When the facade is ready and has a pending deal, the list opens at once with the
        // listener set beforehand; otherwise the loading screen gets the listener and cart id as
        // arguments.
        if (MyDealsFacade.getInstance().isReadyForDeals() && MyDealsFacade.getInstance().hasPendingUpsell()) {
            MyDealsStatus.setMyDealsStatusListener(listener);
            MyDealsFacade.getInstance().openMyDealsList(activity);
            // On this path the cart id reaches the facade only after openMyDealsList has been
            // called.
            MyDealsFacade.getInstance().setCartId(Cart.getInstance().getCartId());
        } else {
            MyDealsFacade.getInstance().openLoadingScreen(activity, listener, Cart.getInstance().getCartId());
        }
    }

    /**
     * The order of steps matters: prepareOrderId runs before getOrderId so the facade receives the
     * prepared id, and the items, cart id and listener are all set before openUpsellWithReset
     * opens the screen.
     */
    public final void openNormalDeals(final Activity activity, final MyDealsStatus.StatusListener listener) {
        UpsellManager.getInstance().setUpsellSource(UpsellSource.NORMAL_DEALS);
        UpsellManager.getInstance().prepareOrderId();
        MyDealsFacade.getInstance().setOrderId(UpsellManager.getInstance().getOrderId());
        // getUpsellCartItems returns null when the main cart is empty and MDCart holds no items.
        MyDealsFacade.getInstance().replaceCartItems(getUpsellCartItems());
        MyDealsFacade.getInstance().setCartId(Cart.getInstance().getCartId());
        MyDealsStatus.setMyDealsStatusListener(listener);
        MyDealsFacade.getInstance().openUpsellWithReset(activity);
    }

    /**
     * Params are stored first. The listener below routes checkout to proceedAfterCheckout,
     * completion and close to completeUpsellOrder, and product taps to gotoFPUpsell.
     */
    public final void openUpsellWithParams(final Activity activity, final UpsellParams params) {
        UpsellManager.getInstance().setUpsellParams(params);
        MyDealsUpsellManager.getInstance().openNormalDeals(activity, new MyDealsStatus.StatusListener() {
            @Override
            public void onCheckout(boolean isPurchased) {
                // The deal's product type and info are recorded on UpsellManager before checkout
                // moves on.
                UpsellManager.getInstance().setPurchasedDeal(MyDealsFacade.getInstance().getUpsellDetail(), MyDealsFacade.getInstance().getDealInfo());
                proceedAfterCheckout(activity, isPurchased);
            }

            @Override
            public void onCompleted(MyDealsStatus.CompletionType completionType, MyDealsStatus.ActionType actionType) {
                // The action type is ignored here, and unlike statusListener this listener does
                // not chain into pending deals.
                MyDealsUpsellManager.getInstance().completeUpsellOrder(activity, completionType);
            }

            @Override
            public void onOpenProduct(ProductType productType, MyDealsSource source, boolean newUser, UpsellSource origin) {
                MyDealsUpsellManager.gotoFPUpsell(activity, productType, source, newUser, origin);
            }

            @Override
            public void onClosed(FragmentActivity activity) {
                // This activity is the closed screen passed in by the event and shadows the outer
                // one, so completeUpsellOrder works on, and may finish, that screen.
                MyDealsUpsellManager.getInstance().completeUpsellOrder(activity, (MyDealsStatus.CompletionType) null);
            }
        });
    }

    /**
     * Performs the same cart sync as openNormalDeals, with three differences: the welcome text is
     * set first, the upsell source is left as it is, and the screen opens with the given upsell
     * JSON.
     */
    private void openPendingUpsell(final Activity activity, JSONObject upsellObj, MyDealsStatus.StatusListener listener) {
        setUpsellWelcomeMessage();
        UpsellManager.getInstance().prepareOrderId();
        MyDealsFacade.getInstance().setOrderId(UpsellManager.getInstance().getOrderId());
        MyDealsFacade.getInstance().replaceCartItems(getUpsellCartItems());
        MyDealsFacade.getInstance().setCartId(Cart.getInstance().getCartId());
        MyDealsStatus.setMyDealsStatusListener(listener);
        MyDealsFacade.getInstance().openUpsellWithData(activity, upsellObj);
    }

    /**
     * Post-PCU upsells open the upsell page of the deal's product (the deal becomes the current
     * one) with the order JSON as text. All other upsells show the pending upsell through the
     * facade, driven by the listener below.
     */
    public final void startUpsell(final Activity activity, final JSONObject upsellObj, final UpsellParams params) {
        // Params are stored before either branch; the listener built by statusListener also keeps
        // them so it can reopen deals later.
        UpsellManager.getInstance().setUpsellParams(params);
        // Example: a post-PCU deal of another product than card or stamp opens the page chosen by
        // FBYUploadingProgressActivity.upsellPageFor. Any deal that is not post-PCU goes to
        // openPendingUpsell.
        if (MyDealsFacade.getInstance().isPostPcuUpsell(upsellObj)) {
            MyDealsFacade.getInstance().storeUpsellJson(upsellObj);
            MyDealsFacade.getInstance().addUpsell(upsellObj);
            MyDealsFacade.getInstance().setDealSource(UpsellSource.NORMAL_POST_PCU);
            MyDealsFacade.getInstance().replaceCartItems(getUpsellCartItems());
            MyDealsFacade.getInstance().setCartId(Cart.getInstance().getCartId());
            // The listener is installed before any page opens, so the first checkout or completion
            // event already reaches it.
            MyDealsStatus.setMyDealsStatusListener(statusListener(activity, params));
            // Only the general product page below receives the shipping method.
            String shippingMethod = Cart.getInstance().getShippingMethod();
            ProductType dealType = MyDealsFacade.getInstance().getUpsellDetail();
            if (dealType == ProductType.HOLIDAY_CARD || dealType == ProductType.STAMP) {
                // Cards and stamps have their own offer pages, as the deals' flow after checkout opens them.
                gotoFPUpsell(activity, dealType, MyDealsSource.pcu, false, UpsellSource.CHECKOUT);
                return;
            }

            // The page class depends on the deal's product type. The whole order JSON travels as
            // text under orderInfo, with the shipping method and product type as further extras.
            Intent intent = new Intent(activity, FBYUploadingProgressActivity.upsellPageFor(MyDealsFacade.getInstance().getUpsellDetail()));
            intent.putExtra("orderInfo", upsellObj.toString());
            intent.putExtra("ShippingMethod", shippingMethod);
            intent.putExtra("INTENT_PARAM_PRODUCT", MyDealsFacade.getInstance().getUpsellDetail());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            openPendingUpsell(activity, upsellObj, statusListener(activity, params));
        }
    }

    /**
     * What the deal's pages report (MyDealsStatus): checkout confirms the address on to the deal's
     * cart; completion chains into the pending deals or ends the order.
     */
    private MyDealsStatus.StatusListener statusListener(final Activity activity, final UpsellParams params) {
        // Each call builds a fresh listener bound to this activity and these params.
        return new MyDealsStatus.StatusListener() {
            @Override
            public void onCheckout(boolean isPurchased) {
                UpsellManager.getInstance().setPurchasedDeal(MyDealsFacade.getInstance().getUpsellDetail(), MyDealsFacade.getInstance().getDealInfo());
                // The address comes from the main cart, and the false flag differs from
                // proceedAfterCheckout, which passes true to confirmAddress.
                AccountManager.getAddressBook().confirmAddress(activity, Cart.getInstance().getShippingAddress(), false);
            }

            @Override
            public void onCompleted(MyDealsStatus.CompletionType completionType, MyDealsStatus.ActionType actionType) {
                // Pending deals take priority. openUpsellWithParams reopens the deals with the
                // same params and installs its own listener, so later events go through
                // proceedAfterCheckout instead of this listener.
                if (MyDealsFacade.getInstance().hasPendingUpsell()) {
                    openUpsellWithParams(activity, params);
                } else if (completionType == MyDealsStatus.CompletionType.PCA && actionType == MyDealsStatus.ActionType.GET_APP) {
                    cleanUpAfterPurchase(activity);
                } else {
                    completeUpsellOrder(activity, completionType);
                }
            }

            @Override
            public void onOpenProduct(ProductType productType, MyDealsSource source, boolean newUser, UpsellSource origin) {
                MyDealsUpsellManager.gotoFPUpsell(activity, productType, source, newUser, origin);
            }

            @Override
            public void onClosed(FragmentActivity activity) {
                // The parameter shadows the outer activity, so the closed screen is the one passed
                // on.
                completeUpsellOrder(activity, (MyDealsStatus.CompletionType) null);
            }
        };
    }

    /**
     * A non-empty order-complete message on the first order entry wins. Otherwise the text shows a shipping
     * day range: the express range when the method matches SHIP_EXPRESS ignoring case, the
     * standard range in every other case, including null.
     */
    private void setUpsellWelcomeMessage() {
        // This default title is replaced only by a non-empty custom title that comes with a
        // non-empty custom message.
        String title = LocaleUtils.getString(R.string.DLG_TITLE_UPSELL_ORDER_COMPLETE);
        String content = null;
        OrderSummary orderSummary = null;
        // Any exception while reading the first order entry is swallowed; the summary stays null
        // and the shipping-day text is used instead.
        try {
            LinkedList<Cart.OrderEntry> orders = Cart.getInstance().getOrderList();
            if (orders != null && orders.size() > 0) {
                Cart.OrderEntry firstEntry = orders.get(0);
                orderSummary = firstEntry.getShoppingCart();
            }
        } catch (Exception e) {

        }

        if (orderSummary != null && !TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
            content = orderSummary.orderCompleteMessage;
            if (!TextUtils.isEmpty(orderSummary.orderCompleteTitle)) {
                title = orderSummary.orderCompleteTitle;
            }

        } else {
            // Example: a method equal to Cart.SHIP_EXPRESS apart from case fills the two
            // placeholders with the express minimum and maximum days; null or any other method
            // gets the standard pair.
            String shippingMethod = Cart.getInstance().getShippingMethod();
            if (shippingMethod == null) {
                content = String.format(LocaleUtils.getString(R.string.TXT_UPSELL_WELCOME),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
            } else if (shippingMethod.compareToIgnoreCase(Cart.SHIP_EXPRESS) == 0) {
                content = String.format(LocaleUtils.getString(R.string.TXT_UPSELL_WELCOME),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMin),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayExpMax));
            } else {
                content = String.format(LocaleUtils.getString(R.string.TXT_UPSELL_WELCOME),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMin),
                        Price.getShippingDay(Price.ShippingDayType.FBYShippingDayStdMax));
            }
        }

        // Title and text are only stored on the facade here; no screen is opened.
        MyDealsFacade.getInstance().setWelcomeMessage(title, content);
    }

    /**
     * Does nothing unless the facade has an active upsell. Otherwise it repeats the sync done
     * before opening deals (order id, items, cart id) and asks the facade to refresh the deals
     * shown.
     */
    public final void refreshUpsellCart(Activity activity) {
        if (!MyDealsFacade.getInstance().hasActiveUpsell()) {
            return;
        }
        UpsellManager.getInstance().prepareOrderId();
        MyDealsFacade.getInstance().setOrderId(UpsellManager.getInstance().getOrderId());
        MyDealsFacade.getInstance().replaceCartItems(getUpsellCartItems());
        MyDealsFacade.getInstance().setCartId(Cart.getInstance().getCartId());
        MyDealsFacade.getInstance().refreshDeals(activity);
    }

    /**
     * Holiday cards and stamps open their own cart pages and ignore orderId, fromMyDeals and
     * paymentMethod. Every other type goes to the page given by UpsellRouter, with all four values
     * as extras.
     */
    public final void openUpsellCart(final Activity activity, ProductType productType, String orderId, boolean fromMyDeals, CheckoutFactory.PaymentMethod paymentMethod) {
        if (productType == ProductType.HOLIDAY_CARD) {
            Intent intent = new Intent();
            intent.setClass(activity, FPHolidayCardShoppingCartActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (productType == ProductType.STAMP) {
            Intent intent = new Intent();
            intent.setClass(activity, FPSelfInkShoppingCartActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            // This branch starts its page without overriding the transition, unlike the two above.
            Intent intent = new Intent(activity, UpsellRouter.getTargetUpsellActivity());
            intent.putExtra("INTENT_PARAM_PRODUCT", productType);
            intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
            intent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
            intent.putExtra("PayMethod", paymentMethod);
            activity.startActivity(intent);
        }
    }

    /**
     * Logged-in users go to the address book. Others go to sign-in with SelectPage 1, forwarding
     * to the holiday card cart whatever the deal's product is.
     */
    public final void gotoAddressBookOrSignin(final Activity activity) {
        if (AccountManager.hasLogin()) {
            AccountManager.getAddressBook().openAddressBook(activity);
        } else {
            Bundle param = new Bundle();
            param.putInt("SelectPage", 1);
            Intent intent = new Intent(activity, SigninActivity.class);
            // The forward page is the class name with "com.alnoro.jallator." removed,
            // for example
            // "workflow.pages.holidaycard.finallize.FPHolidayCardShoppingCartActivity".
            intent.putExtra("ForwardPage", FPHolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.jallator.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            // Slides in from the left, unlike the right-hand slide used for the deal pages.
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
        }
    }

    /**
     * Only HOLIDAY_CARD and STAMP are handled; any other product type, including null, opens
     * nothing.
     */
    public static void gotoFPUpsell(Activity activity, ProductType productType, MyDealsSource source, boolean newUser, UpsellSource origin) {
        if (productType == ProductType.HOLIDAY_CARD) {
            if (AccountManager.hasLogin() && AccountManager.getAddressBook().getDefaultAddress() != null) {
                UpsellSession.getInstance().setShippingAddress(AccountManager.getAddressBook().getDefaultAddress());
            }
            // The source is kept on the card cache, not passed in the intent.
            MDCardCacheManager.getInstance().setHolidaySource(source);
            // Once the PCU screen has been shown, the card page opens directly with screen 0
            // turned off; before that, the full-screen image page opens at screen 0. In both cases
            // newUser is sent under INTENT_PARAM_FROM_MYDEALS.
            if (MDCardCacheManager.getInstance().hasPCUShown()) {
                Intent intent = new Intent(activity, MDHolidayCardActivity.class);
                intent.putExtra("INTENT_PARAM_FROM", origin);
                intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", newUser);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, FPFullScreenImageActivity.class);
                intent.putExtra("INTENT_PARAM_FROM", origin);
                intent.putExtra("INTENT_PARAM_SRCEEN", 0);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", newUser);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
            }
        } else if (productType == ProductType.STAMP) {
            // As with cards, the source goes to the stamp cache, and the stamp page always opens
            // without screen 0.
            InkStampCardCache.getInstance().setSource(source);
            Intent intent = new Intent(activity, MDSelfInkStampActivity.class);
            intent.putExtra("INTENT_PARAM_FROM", origin);
            intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
            intent.putExtra("INTENT_PARAM_FROM_MYDEALS", newUser);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
        }
    }

    /**
     * Items from the main cart take priority. When that cart is null or empty, MDCart items are
     * used, and an empty MDCart gives null rather than an empty list. Each item gives the fields
     * that MyDealsFacade.replaceCartItems reads: its id as name, source, size and faces.
     */
    public ArrayList<MyDealsFacade.CartItemData> getUpsellCartItems() {
        // The list is filled from one source only: with two main-cart items the result has two
        // entries and MDCart is not read.
        ArrayList<MyDealsFacade.CartItemData> upsellCartItemList = new ArrayList<>();
        List<Cart.CartItem> itemList = Cart.getInstance().getItems();
        if (itemList == null || itemList.isEmpty()) {
            List<MDCart.MDCartItem> mdCartItemList = MDCart.getInstance().getItems();

            for (MDCart.MDCartItem item : mdCartItemList) {
                MyDealsFacade.CartItemData itemData = new MyDealsFacade.CartItemData();
                itemData.name = item.getItemId();
                itemData.source = item.getSource();
                itemData.face = item.getFace();
                itemData.faces = item.getFaces();

                // MDCart items report image width and height, and main-cart items plain width and
                // height; both fill the same fields.
                itemData.width = item.getImageWidth();
                itemData.height = item.getImageHeight();
                upsellCartItemList.add(itemData);
            }
            if (mdCartItemList != null && !mdCartItemList.isEmpty()) return upsellCartItemList;
            return null;
        }
        for (Cart.CartItem item : itemList) {
            MyDealsFacade.CartItemData itemData = new MyDealsFacade.CartItemData();
            itemData.name = item.getItemId();
            itemData.source = item.getSource();
            itemData.face = item.getFace();
            itemData.faces = item.getFaces();
            itemData.width = item.getWidth();
            itemData.height = item.getHeight();
            upsellCartItemList.add(itemData);
        }
        return upsellCartItemList;
    }

    /**
     * A cart screen that ends the upsell itself: its params are stored first, then the order is
     * completed as on close (no completion type).
     */
    public final void completeUpsellOrder(final Activity activity, final UpsellParams params) {
        UpsellManager.getInstance().setUpsellParams(params);
        completeUpsellOrder(activity, (MyDealsStatus.CompletionType) null);
    }

    /**
     * There are three paths. With no upsell order id, queued uploads are dropped and the order
     * ends at once. A PCA completion with at least one order entry opens that entry's confirmation
     * at once. Every other case hands a callback to notifyNoUpsellAndClearOnSuccess and continues
     * inside it.
     */
    public final void completeUpsellOrder(final Activity activity, MyDealsStatus.CompletionType completionType) {
        if (TextUtils.isEmpty(UpsellManager.getInstance().getOrderId())) {
            UploadQueue.sharedController().clearAll();

            LinkedList<Cart.OrderEntry> orders = Cart.getInstance().getOrderList();
            Cart.OrderEntry entry = null;
            if (orders != null && orders.size() > 0) {
                entry = orders.get(0);
            }

            // Card and stamp orders get their own confirmation; otherwise the cart is reset and
            // the app navigates back with MyDeals_NoThanks before this screen finishes.
            if (routeCompletedOrder(activity, entry)) {
                return;
            }
            Cart.getInstance().resetCart();
            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.MyDeals_NoThanks);
            activity.finish();
            return;
        }
        // A PCA completion with an empty or null order list falls through to the dialog path
        // below.
        if (completionType == MyDealsStatus.CompletionType.PCA) {
            List<Cart.OrderEntry> entries = Cart.getInstance().getOrderList();
            if (entries != null && entries.size() > 0) {
                // No callback is given, so the confirmation opens without waiting for a result,
                // using the first entry and the cart's shipping method.
                UpsellManager.getInstance().notifyNoUpsellAndClearOnSuccess(null);
                Cart.OrderEntry entry = entries.get(0);
                OrderConfirmActivity.actionStart(activity, entry.getOrderInfo(), entry.getShoppingCart(), Cart.getInstance().getShippingMethod(), null, null, false, 0);
                return;
            }
        }

        // Show the dialog on the foreground activity when it is not the caller
        Activity lastActivity = activity;
        try {
            // Classes are compared by simple name, ignoring case; when the names match, or the
            // lookup throws, the caller's activity is kept.
            boolean mainActivityIsAlive = (BaseActivity.getLastPossibleActivity() != null && !BaseActivity.getLastPossibleActivity().getClass().getSimpleName().equalsIgnoreCase(activity.getClass().getSimpleName()));
            if (mainActivityIsAlive) {
                lastActivity = BaseActivity.getLastPossibleActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is prepared here but shown only from onComplete and dismissed in onResult;
        // the user cannot cancel it.
        final ProgressDialog progressDialog = new ProgressDialog(lastActivity);
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
        }

        UpsellManager.UpsellCallback callback = new UpsellManager.UpsellCallback() {
            @Override
            public void onComplete() {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject orderInfo) {
                try {
                    // getBoolean throws when "result" is missing or not readable as a boolean.
                    // That is logged, and the method goes on to dismiss the dialog and route as it
                    // would for a failed result.
                    if (orderInfo.getBoolean("result")) {
                        MyDealsFacade.getInstance().setOrderPlaced(true);
                        MyDealsFacade.getInstance().setInProgress(false);
                        // The response is converted into an OrderSummary and kept as a new order
                        // entry paid by "cc". If the conversion throws, no entry is added, but the
                        // order stays marked as placed.
                        try {
                            OrderSummary orderSummary = new OrderSummary();
                            OrderSummary.convertPayResponseToOrderInfo(orderInfo, orderSummary);
                            Cart.OrderEntry entry = new Cart.OrderEntry();
                            entry.setOrderInfo(orderInfo.toString());
                            entry.setPayMethod("cc");
                            entry.setShoppingCart(orderSummary);
                            Cart.getInstance().addOrderEntry(entry);
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The list's first entry decides the page: card and stamp confirmations finish the
                // activity themselves, and anything else opens OrderConfirmActivity. With an empty
                // list, only the activity is finished.
                if (Cart.getInstance().getOrderList() != null && Cart.getInstance().getOrderList().size() > 0) {
                    Cart.OrderEntry entry = Cart.getInstance().getOrderList().get(0);
                    if (routeCompletedOrder(activity, entry)) {
                        return;
                    }
                    if (entry != null) {
                        OrderConfirmActivity.actionStart(activity, entry.getOrderInfo(), entry.getShoppingCart());
                    }
                }

                // This line is also reached after OrderConfirmActivity starts, so the caller
                // always closes unless routeCompletedOrder has already finished it.
                activity.finish();
            }
        };

        // Everything after this point happens in the callback above.
        UpsellManager.getInstance().notifyNoUpsellAndClearOnSuccess(callback);
    }

    /**
     * Opens the confirmation page of a holiday card or self-ink stamp order.
     *
     * @return true when a confirmation page was opened and the activity finished
     */
    private boolean routeCompletedOrder(Activity activity, Cart.OrderEntry entry) {
        // A hidden entry is checked first, so an entry that is both hidden and archived opens the
        // holiday card confirmation.
        if (entry != null && entry.isHidden()) {
            FPHolidayCardConfirmActivity.actionStart(activity, entry);
            activity.finish();
            return true;
        }
        if (entry != null && entry.isArchived()) {
            FPSelfInkOrderConfirmActivity.actionStart(activity, entry.getOrderInfo());
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * Two independent parts. The facade's upsell type is copied into the order's upsellType
     * object. When the user's deal cart has items, those replace the order's items, together with
     * cart id, version, source and PCU order.
     */
    public void addUpsellInfo(org.json.simple.JSONObject cart) throws ParseException {
        JSONObject upsellTypeJson = MyDealsFacade.getInstance().getUpsellTypeJson();
        if (upsellTypeJson != null) {
            // The order must already hold an upsellType object; its keys are overwritten in place.
            org.json.simple.JSONObject upsellTypeJsonObj = (org.json.simple.JSONObject) cart.get("upsellType");
            for (Iterator iterator = upsellTypeJson.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                // optString turns every value into text, so a number 2 is written as "2".
                String value = upsellTypeJson.optString(key);
                upsellTypeJsonObj.put(key, value);
            }
            cart.put("upsellType", upsellTypeJsonObj);
        }

        JSONObject userCartJson = MyDealsFacade.getInstance().getCartJsonObject();
        // Example: an items value whose text is "[]" counts as empty and leaves the order
        // untouched by this part.
        if (userCartJson != null && userCartJson.has("items") && userCartJson.optString("items") != null && !userCartJson.optString("items").equals("[]")) {
            // Items and PCU order are re-parsed from text because the order uses json-simple types
            // while the facade supplies org.json ones.
            String cartItems = userCartJson.optJSONArray("items").toString();
            String pcuOrder = MyDealsFacade.getInstance().getPcuOrder().toString();
            JSONArray objectItemJson = null;
            JSONArray objectPCUJson = null;
            try {
                // A parse failure is only logged. If the items fail, nothing is written; if only
                // the PCU order fails, pcu_order is written as null.
                objectItemJson = (JSONArray) new JSONParser().parse(cartItems);
                objectPCUJson = (JSONArray) new JSONParser().parse(pcuOrder);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (objectItemJson != null) {
                cart.put("cartVersion", MyDealsFacade.getInstance().getCartVersion());
                cart.put("cartID", MyDealsFacade.getInstance().getCartId());
                cart.put("items", objectItemJson);
                // The source comes from getUpsellSource, which prefers a matching MC activity.
                cart.put("source", getUpsellSource());
                cart.put("pcu_order", objectPCUJson);
                cart.put("promoOverlayLoggingInfo", new org.json.simple.JSONObject());
            }
        }
    }

    /**
     * Unlike addUpsellInfo, this appends the deal items to the items already in the order instead
     * of replacing them.
     */
    public void mergeUpsellItems(org.json.simple.JSONObject cart) {

        JSONObject userCartJson = MyDealsFacade.getInstance().getCartJsonObject();
        if (userCartJson != null && userCartJson.has("items") && userCartJson.optString("items") != null && !userCartJson.optString("items").equals("[]")) {
            String cartItems = userCartJson.optJSONArray("items").toString();
            JSONArray objectCartJson = (JSONArray) cart.get("items");
            JSONArray objectUserCartJson = null;
            try {
                objectUserCartJson = (JSONArray) new JSONParser().parse(cartItems);
                // Example: an order with two items and a deal cart with three ends with five, in
                // the same array object.
                objectCartJson.addAll(objectUserCartJson);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (objectCartJson != null) {
                cart.put("items", objectCartJson);
            }

            // Set whenever the deal cart has items, even when parsing them failed.
            cart.put("source", JallaTorApi.getSource());
        }
    }

    /**
     * The MC activity's source is used only when UpsellManager's MC activity id is found in the
     * list and findActivity(null) returns an activity with a non-empty source; otherwise the
     * facade's source is returned.
     */
    private String getUpsellSource() {
        String source = null;
        boolean hasMcActivity = McActivityManager.getInstance().hasActivity(UpsellManager.getInstance().getMcActivityId(), McActivityManager.getInstance().getActivityList());
        if (hasMcActivity) {
            McActivityModel activity = McActivityManager.getInstance().findActivity(null);
            if (activity != null) {
                source = activity.getSource();
            }

        }
        if (!TextUtils.isEmpty(source)) {
            return source;
        }
        return MyDealsFacade.getInstance().getUpsellSource();
    }

    /**
     * Clears the deal cart items only while an upsell is active.
     */
    public void resetUpsell() {
        if (!MyDealsFacade.getInstance().hasActiveUpsell()) {
            return;
        }
        MyDealsFacade.getInstance().clearCartItems();
    }

    /**
     * True only for an active upsell whose cart JSON has a non-empty items array.
     */
    public boolean hasUpsellItems() {
        if (!MyDealsFacade.getInstance().hasActiveUpsell()) {
            return false;
        }
        JSONObject userCartJson = MyDealsFacade.getInstance().getCartJsonObject();
        return userCartJson != null && userCartJson.has("items") && userCartJson.optJSONArray("items").length() > 0;
    }

    /**
     * Shows the "new" icon until markDrawerMyDealsClicked has stored true.
     */
    public void setDrawerIcon(ImageView iconView) {
        boolean showNew = !PreferenceStore.instance().getBoolean("is_drawer_mydeals_clicked", false);
        iconView.setImageResource(showNew ? R.drawable.mydeals_drawer_new_icon : R.drawable.ic_drawer_mydeals);
    }

    /**
     * Stores false under is_first_see_drawer_mydeals.
     */
    public void markFirstSeeDrawerMyDeals() {
        PreferenceStore.instance().putBoolean("is_first_see_drawer_mydeals", false);
    }

    public void markDrawerMyDealsClicked() {
        PreferenceStore.instance().putBoolean("is_drawer_mydeals_clicked", true);
    }

    /**
     * Only NEW_ORDER can open a deal cart. SPLIT_FIRST_ORDER and NORMAL_ORDER always confirm the
     * address, and any other order type does nothing.
     */
    public void proceedAfterCheckout(Activity activity, boolean isPurchased) {
        switch (UpsellManager.getInstance().getOrderType()) {
            case NEW_ORDER:
                // Example: a MASK deal that is not customized, with isPurchased false and a cart
                // address set, goes to confirmAddress; the same deal with no address goes to
                // gotoAddressBookOrSignin. The cart opens only for a customized mask, popsocket or
                // dynamic deal, or a purchase, when an address exists.
                if (((MyDealsFacade.getInstance().getUpsellDetail() == ProductType.MASK
                        && MaskRepository.getInstance().isCustomized())
                        || (MyDealsFacade.getInstance().getUpsellDetail() == ProductType.POPSOCKET
                        && PopSocketRepository.getInstance().isCustomized())
                        || (MyDealsFacade.getInstance().getUpsellDetail() == ProductType.DYNAMIC
                        && DynamicItemRepository.getInstance().isCustomized())
                        || isPurchased)
                        && Cart.getInstance().getShippingAddress() != null) {
                    MyDealsUpsellManager.getInstance().openUpsellCart(activity, MyDealsFacade.getInstance().getUpsellDetail(), UpsellManager.getInstance().getOrderId(), true, UpsellManager.getInstance().getPaymentMethod());
                } else if (Cart.getInstance().getShippingAddress() == null) {
                    MyDealsUpsellManager.getInstance().gotoAddressBookOrSignin(activity);
                } else {
                    AccountManager.getAddressBook().confirmAddress(activity, Cart.getInstance().getShippingAddress(), true);
                }
                return;
            case SPLIT_FIRST_ORDER:
            case NORMAL_ORDER:
                AccountManager.getAddressBook().confirmAddress(activity, Cart.getInstance().getShippingAddress(), true);
                break;
        }
    }

    /**
     * Order of steps: UpsellManager is notified without a callback and reset, MC activities are
     * cleared, the purchase reason is recorded under the current cart id, and the facade clears
     * its purchase data; only then does the home screen open.
     */
    public void cleanUpAfterPurchase(Activity activity) {
        UpsellManager.getInstance().notifyNoUpsellAndClearOnSuccess(null);
        UpsellManager.getInstance().resetState();
        UpsellManager.getInstance().clearCache();
        McActivityManager.getInstance().clear();
        McActivityManager.getInstance().resetPending();

        NavigationTracker.getInstance().recordReason(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_PURCHASED);
        MyDealsFacade.getInstance().clearAfterPurchase();

        OrderNavigator.getInstance().backToHome(activity);
    }

    /**
     * Returns null, never an empty list, when the type is null or has no MDCart items.
     */
    private List<MDCart.MDCartItem> getItemsForProduct(ProductType productType) {
        if (!isValidProduct(productType))
            return null;

        List<MDCart.MDCartItem> items = MDCart.getInstance().getItemsByCategory(productType);
        if (items == null || items.isEmpty()) {
            return null;
        }

        return items;
    }

    private boolean isValidProduct(ProductType productType) {
        return productType != null;
    }

    /**
     * This method and the three below act on the MDCart items of the session's current product,
     * and do nothing when there are none.
     */
    public void setItemsValue(String value) {
        List<MDCart.MDCartItem> items = getItemsForProduct(UpsellSession.getInstance().getProductType());
        if(items == null || items.isEmpty()) return;
        for (MDCart.MDCartItem i : items) {
            i.addUpsellingItem(value);
        }
    }

    public void setItemsOptions(String value, boolean ink1, boolean ink2, boolean gloss) {
        List<MDCart.MDCartItem> items = getItemsForProduct(UpsellSession.getInstance().getProductType());
        if(items == null || items.isEmpty()) return;
        for (MDCart.MDCartItem i : items) {
            i.setUpsellingFinalResult(value, ink1, ink2, gloss);
        }
    }

    public void resetDealItems() {
        List<MDCart.MDCartItem> items = getItemsForProduct(UpsellSession.getInstance().getProductType());
        if(items == null || items.isEmpty()) return;
        for (MDCart.MDCartItem i : items) {
            i.clearUpsellingFinalResult();
        }
    }

    public void reloadDealItems() {
        List<MDCart.MDCartItem> items = getItemsForProduct(UpsellSession.getInstance().getProductType());
        if(items == null || items.isEmpty()) return;
        for (MDCart.MDCartItem i : items) {
            i.clearUpsellingData();
        }
    }

    /**
     * The session is reset before the holiday card is selected in it; the default address is then
     * set for a logged-in user.
     */
    public void openHolidayCardFromDeeplink(final Activity activity, boolean gotoPCU) {
        UpsellSession.getInstance().reset();
        MyDealsFacade.getInstance().setDealSource(UpsellSource.PCU_FROM_DEEPLINK);
        UpsellSession.getInstance().selectProduct(ProductType.HOLIDAY_CARD, null);
        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.pcu_deeplink);
        if (AccountManager.hasLogin() && AccountManager.getAddressBook().getDefaultAddress() != null) {
            UpsellSession.getInstance().setShippingAddress(AccountManager.getAddressBook().getDefaultAddress());
        }
        // Only checkout is handled. It passes false as purchased, so under NEW_ORDER a deal cart
        // opens only for a customized mask, popsocket or dynamic deal that has an address.
        MyDealsStatus.setMyDealsStatusListener(new MyDealsStatus.StatusListener() {
            @Override
            public void onCheckout(boolean isPurchased) {
                proceedAfterCheckout(activity, false);
            }

            @Override
            public void onCompleted(MyDealsStatus.CompletionType completionType, MyDealsStatus.ActionType actionType) {

            }

            @Override
            public void onOpenProduct(ProductType productType, MyDealsSource source, boolean newUser, UpsellSource origin) {

            }

            @Override
            public void onClosed(FragmentActivity activity) {
            }
        });
        Intent intent = new Intent(activity, MDHolidayCardActivity.class);
        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
        // All the setup above runs either way; the card page starts only when gotoPCU is true.
        if (gotoPCU) activity.startActivity(intent);
    }

    /**
     * Calls loadMyDealsBCInfo twice; true when it returns something whose text is non-empty.
     */
    public boolean hasMyDealsBCInfo() {
        return MyDealsRepository.getInstance().loadMyDealsBCInfo() != null && !TextUtils.isEmpty(MyDealsRepository.getInstance().loadMyDealsBCInfo().toString());
    }

    /**
     * Needs both stored BC info and the facade's deal source set to POST_PCU_BEFORE_CHECKOUT.
     */
    public boolean isPostPcuBeforeCheckout() {
        return hasMyDealsBCInfo() && MyDealsFacade.getInstance().getDealSource() == UpsellSource.POST_PCU_BEFORE_CHECKOUT;
    }

    public boolean getUpsellEnabled() {
        return upsellEnabled;
    }

    /**
     * Returns an empty list, not null, when the facade has no item JSON, and one CartItem per JSON
     * object, in the same order.
     */
    public List<Cart.CartItem> getCartItemsFromJson() {
        List<Cart.CartItem> itemList = new ArrayList<>();
        List<JSONObject> userCartItems = MyDealsFacade.getInstance().getCartItemJsons();
        if (userCartItems == null) return itemList;
        for (int i = 0; i < userCartItems.size(); i++) {
            itemList.add(new Cart.CartItem(userCartItems.get(i)));
        }
        return itemList;
    }

    /**
     * Starts the normal deals after checkout with these params.
     */
    public final void startUpsell(final Activity activity, final UpsellParams params) {
        openUpsellWithParams(activity, params);
    }

    /**
     * Same as the three-argument startUpsell.
     */
    public final void startUpsellWithData(final Activity activity, final JSONObject upsellObj, final UpsellParams params) {
        startUpsell(activity, upsellObj, params);
    }

    /**
     * Goes on with the deals already open: the cart is brought up to date and the deals shown
     * again.
     */
    public final void continueUpsell(final Activity activity) {
        // refreshUpsellCart returns early when no upsell is active, but the deals are reopened
        // with reset in either case.
        refreshUpsellCart(activity);
        MyDealsFacade.getInstance().openUpsellWithReset(activity);
    }

    /**
     * Shows the deals again, from the cart of a deal.
     */
    public final void start(final Activity activity) {
        MyDealsFacade.getInstance().openMyDealsList(activity);
    }

    /**
     * Same as startUpsell with params: normal deals with the openUpsellWithParams listener.
     */
    public final void start(final Activity activity, final UpsellParams params) {
        openUpsellWithParams(activity, params);
    }

    /**
     * Same as openMyDealsFromDrawer, including the drawer source.
     */
    public final void openMyDeals(final Activity activity, final MyDealsStatus.StatusListener listener) {
        openMyDealsFromDrawer(activity, listener);
    }

    /**
     * Deal items may be added to the print order while upsell is on and the deals are active.
     */
    public boolean isPatchEnabled() {
        return getUpsellEnabled() && MyDealsFacade.getInstance().hasActiveUpsell();
    }

    /**
     * Same as hasUpsellItems.
     */
    public boolean hasPatchedItems() {
        return hasUpsellItems();
    }

    /**
     * Same as getCartItemsFromJson, so the result is never null.
     */
    public List<Cart.CartItem> getPatchedItems() {
        return getCartItemsFromJson();
    }

    /**
     * Adds the deal items to the print order's items.
     */
    public void appendPatchData(org.json.simple.JSONObject cart) {
        mergeUpsellItems(cart);
    }

    /**
     * Writes the deal order's items and upsell type into the order; a user cart that does not
     * parse leaves it as it was.
     */
    public void appendOrderData(org.json.simple.JSONObject cart) {
        try {
            addUpsellInfo(cart);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
