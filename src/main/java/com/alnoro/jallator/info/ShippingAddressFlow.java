/*
 * Takes the user from choosing a shipping address to the next checkout screen. In the US,
 * proceedWithAddress falls back to the account's saved address and opens the address book if there
 * is none. Otherwise it saves the address through ShippingAddressManager, whose callback either
 * reopens the address book or moves on. Each address-book launch gets a callback from
 * createAddressCallback that puts the chosen address into the matching cart, then starts the
 * uploading screen or goes on to checkout. openNextPage chooses between the deals upsell cart and
 * the shopping cart screen, and most public methods below only forward to a few core ones.
 */
package com.alnoro.jallator.info;

import android.app.Activity;
import android.content.Intent;

import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.ui.ActivityTracker;

public class ShippingAddressFlow {

    /**
     * Only records the id with the manager; neither the carts nor the saved address change.
     */
    public void recordSelectedAddressId(String id) {
        ShippingAddressManager.getInstance().setOutsideSelectAddressId(id);
    }

    public ShippingAddress getSavedAddress() {
        // Looked up by the account email; null means no saved address, which callers treat as a
        // reason to open the address book.
        return ShippingAddressManager.getInstance().findAddress(AccountManager.getEmail());
    }

    public ShippingAddress getAddressById(final String id) {
        return ShippingAddressManager.getInstance().getAddress(id);
    }

    public void proceedWithAddress(final Activity activity, ShippingAddress address, final boolean requestPromoCode) {
        // Only the US region looks up and saves an address here; every other region goes straight
        // to the next page.
        if (RegionUtils.isUS()) {
            if (address == null) {
                address = getSavedAddress();
            }
            // When no address is found, the flow continues from the address book's
            // onAddressSelected callback and does not call openNextPage here.
            if (address == null) {
                launchAddressBook(activity);
            } else {
                ShippingAddressManager.getInstance().saveAddress(address, new ShippingAddressStore.AddressCallback() {
                    @Override
                    public void onAddressChecked(ShippingAddress shippingAddress, boolean require2storeAddress, boolean exitApp, boolean nativeSuggest, boolean exit) {
                        // When require2storeAddress is set, the user goes back to the address book
                        // instead of moving on; the other flags are not read.
                        if (require2storeAddress) {
                            launchAddressBook(activity);
                        } else {
                            // Only holiday card and stamp upsells receive the address on this
                            // path; Cart itself is not updated here, unlike in onAddressSelected.
                            if (MyDealsFacade.getInstance().getUpsellDetail() == ProductType.HOLIDAY_CARD) {
                                MDHolidayCardCart.getInstance().putShippingAddress(shippingAddress);
                            } else if (MyDealsFacade.getInstance().getUpsellDetail() == ProductType.STAMP) {
                                MDSelfInkStampCart.getInstance().setShippingAddress(shippingAddress);
                            }
                            openNextPage(activity, requestPromoCode);
                        }
                    }

                    @Override
                    public void onMessage(String s) {
                        // A message from the store still moves the flow on, so it does not block
                        // checkout.
                        openNextPage(activity, requestPromoCode);
                    }
                });
            }
        } else {
            openNextPage(activity, requestPromoCode);
        }
    }

    public void launchAddressBook(final Activity activity) {
        // The opening is marked before the address screen starts.
        ActivityTracker.getInstance().markAddressBookOpened();
        ShippingAddressManager.getInstance().startAddressActivity(activity, createAddressCallback(activity));
    }


    public void launchAddressBookForEdit(final Activity activity) {
        ShippingAddressManager.getInstance().newAddress(activity, true, createAddressCallback(activity));
    }

    public void editAddress(final Activity activity) {
        ShippingAddress saved = getSavedAddress();
        // With no saved address there is nothing to select, so the full address book opens
        // instead.
        if (saved == null) {
            launchAddressBook(activity);
            return;
        }
        ShippingAddressManager.getInstance().selectAddress(activity, saved.id, false, createAddressCallback(activity));
    }

    // The names the shopping cart, payment, order and sign-in screens use for the members above.

    public ShippingAddress getDefaultAddress() {
        // Both getters return the account's saved address, not the id recorded through
        // recordSelectedAddressId.
        return getSavedAddress();
    }

    public ShippingAddress getSelectedAddress() {
        return getSavedAddress();
    }

    public ShippingAddress getAddress(String id) {
        return getAddressById(id);
    }

    public ShippingAddress findAddressById(String id) {
        return getAddressById(id);
    }

    /**
     * All four setters only record the id through recordSelectedAddressId.
     */
    public void setSelectedAddressId(String id) {
        recordSelectedAddressId(id);
    }

    public void setSelectedAddress(String id) {
        recordSelectedAddressId(id);
    }

    public void setDefaultAddressId(String id) {
        recordSelectedAddressId(id);
    }

    public void markAddressUsed(String id) {
        recordSelectedAddressId(id);
    }

    public void confirmAddress(Activity activity, ShippingAddress address, boolean requestPromoCode) {
        proceedWithAddress(activity, address, requestPromoCode);
    }

    /**
     * Each of these opening aliases calls launchAddressBook, so each also runs the tracking in
     * createAddressCallback.
     */
    public void openAddressBook(Activity activity) {
        launchAddressBook(activity);
    }

    public void showAddressPage(Activity activity) {
        launchAddressBook(activity);
    }

    public void show(Activity activity) {
        launchAddressBook(activity);
    }

    public void open(Activity activity) {
        launchAddressBook(activity);
    }

    public void openAddressList(Activity activity) {
        launchAddressBook(activity);
    }

    public void loadAddresses(Activity activity) {
        launchAddressBook(activity);
    }

    public void refresh(Activity activity) {
        launchAddressBook(activity);
    }

    public void openAddressEditor(Activity activity) {
        launchAddressBookForEdit(activity);
    }

    private ShippingAddressCallback createAddressCallback(final Activity activity){
        // These calls run each time a callback is built, that is, each time an address screen
        // opens, not when an address is chosen.
        AccountManager.setAddressUserInfo();
        McMenuTracking.ampTrackMcMenuAddressSelectionScreenDisplayed();
        McMenuTracking.trackMcMenuAddressView();

        return new ShippingAddressCallback() {
            @Override
            public ShippingAddressAction getAddressAction() {
                // A custom action is returned only with an active deals upsell under a US locale;
                // otherwise the result is null.
                if (MyDealsFacade.getInstance().hasActiveUpsell() && LocaleUtils.isUS()) {
                    return new ShippingAddressAction() {
                        @Override
                        public void onDone() {
                        }

                        // The address screens here report no edit event (ShippingAddressAction has
                        // onDone and onBack only), so nothing calls this yet.
                        public void onEditAddress() {
                            editAddress(activity);
                        }

                        @Override
                        public void onBack() {
                            // Back returns to My Deals when the upsell flow came from deals, and
                            // to the home screen otherwise.
                            if (UpsellSource.isDeals(UpsellSession.getInstance().getFlowType())) {
                                MyDealsUpsellManager.getInstance().openMyDealsFromDrawer(activity, null);
                            } else {
                                OrderNavigator.getInstance().goToHome(activity);
                            }
                        }
                    };
                }
                return null;
            }

            @Override
            public void onAddressSelected(ShippingAddress address) {
                ActivityTracker.getInstance().markAddressChosen();
                // address must not be null, since its id is read at once; recording it keeps the
                // manager's selection in line with the cart.
                recordSelectedAddressId(address.id);

                // With an active upsell, holiday card and stamp products get their own carts and
                // any other product uses the main Cart; without an upsell the main Cart is always
                // used.
                if (MyDealsFacade.getInstance().hasActiveUpsell()) {
                    if (MyDealsFacade.getInstance().getUpsellDetail() == ProductType.HOLIDAY_CARD) {
                        MDHolidayCardCart.getInstance().putShippingAddress(address);
                    } else if (MyDealsFacade.getInstance().getUpsellDetail() == ProductType.STAMP) {
                        MDSelfInkStampCart.getInstance().setShippingAddress(address);
                    } else {
                        Cart.getInstance().setShippingAddress(address);
                    }
                } else {
                    Cart.getInstance().setShippingAddress(address);
                }

                boolean isUpsellReady = Cart.getInstance().isUpsellReady();
                boolean hasDealsUpsell = MyDealsFacade.getInstance().hasActiveUpsell();
                // Example: with no deals upsell and a cart upsell that is not ready, the uploading
                // progress screen opens with a fade; if either one is true, checkout continues
                // with a promo code request.
                if (!hasDealsUpsell && !isUpsellReady) {
                    Intent intent = new Intent(activity, FBYUploadingProgressActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    continueToCheckout(activity);
                }
            }

            @Override
            public void onAddressCancelled(ShippingAddress address) {
                // reset Upsell
                if (MyDealsFacade.getInstance().hasActiveUpsell()) {
                    // The upsell is reset only when one is active.
                    MyDealsUpsellManager.getInstance().resetUpsell();
                }

                // A cancel that carries an address still records its id; a null address leaves the
                // selection as it was.
                if (address != null) {
                    ShippingAddressManager.getInstance().setOutsideSelectAddressId(address.id);
                }
            }
        };
    }


    private void openNextPage(final Activity activity, boolean requestPromoCode) {
        // The intent is used only in the shopping cart branch; the upsell branch opens its own
        // screen.
        Intent intent = new Intent();
        if (MyDealsFacade.getInstance().hasActiveUpsell()) {
            ProductType productType = MyDealsFacade.getInstance().getUpsellDetail();
            // The order id and payment method come from UpsellManager and are passed on with
            // requestPromoCode to the upsell cart.
            String orderId = UpsellManager.getInstance().getOrderId();
            CheckoutFactory.PaymentMethod paymentMethod = UpsellManager.getInstance().getPaymentListener();
            MyDealsUpsellManager.getInstance().openUpsellCart(activity, productType, orderId, requestPromoCode, paymentMethod);
        } else {
            intent.setClass(activity, ShoppingCartActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }


    private void continueToCheckout(final Activity activity) {
        // Continuing after a chosen address always asks for a promo code.
        openNextPage(activity, true);
    }

}
