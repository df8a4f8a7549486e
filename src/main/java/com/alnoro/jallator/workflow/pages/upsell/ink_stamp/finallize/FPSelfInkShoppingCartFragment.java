/*
 * Drives the self-inking stamp shopping cart: promo code entry, the payment button and shipping
 * address selection. The promo dialog opens only when the promo toggle is off and the deal came
 * from a deep link or the drawer; it gets the order summary and whether a promo code is already
 * set. Payment goes straight to PaymentActivity for a logged-in user, or to sign-in with
 * PaymentActivity as the page to forward to. Shipping opens ShippingAddressManager's picker with a
 * callback that writes the chosen address to both carts and the address book. onResume shows the
 * promo code view only when the toggle is on.
 */
package com.alnoro.jallator.workflow.pages.upsell.ink_stamp.finallize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentResultListener;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.alnoro.wrenda.commonlibrary.base.BaseShoppingCart;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

public class FPSelfInkShoppingCartFragment extends MDSelfInkShoppingCartFragment implements PaymentResultListener {

    @Override
    public void showPromoCodeDialog() {
        // The dialog opens only when both hold: the promo toggle is off and the deal source is a
        // deep link or the drawer; otherwise the call does nothing.
        if (!Price.getPCUTogglePromoCode() &&
                (UpsellSource.isFromDeeplink(MyDealsFacade.getInstance().getDealSource()) ||
                        UpsellSource.isFromDrawer(MyDealsFacade.getInstance().getDealSource()))) {
            PromoCodeDialog dialog = new PromoCodeDialog();
            // The fragment itself receives the dialog's result, which is why the class implements
            // PaymentResultListener.
            dialog.listener = this;
            Bundle args = new Bundle();
            args.putSerializable("OrderSummary", orderSummary);
            String promoCode = Cart.getInstance().getPromoCode();
            promoCode = promoCode.trim();
            // Trimming first means a code made only of spaces counts as none, e.g. "  " sends
            // hasPromoCode false.
            if (promoCode.isEmpty()) {
                args.putBoolean("hasPromoCode", false);
            } else {
                args.putBoolean("hasPromoCode", true);
            }
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "PromoCodeDialog");
        }
    }

    @Override
    protected BaseShoppingCart getCart() {
        // The base class works on this cart, which is read with ShippingAddress as the address
        // type.
        return MDSelfInkStampCart.getInstance().getCart(ShippingAddress.class);
    }

    @Override
    protected void onPaymentClicked() {
        // Logged-in users go to payment with the stamp product, the self-ink checkout type and the
        // order total as a double.
        if (AccountManager.hasLogin()) {
            Intent paymentIntent = new Intent(getActivity(), PaymentActivity.class);
            paymentIntent.putExtra("INTENT_PARAM_PRODUCT", ProductType.STAMP);
            paymentIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", CheckoutFactory.CheckoutType.SELF_INK_STAMP);
            paymentIntent.putExtra("INTENT_PARAM_HOLIDAY_CARD_PRICE", (double) orderSummary.total);

            paymentIntent.addCategory(Intent.CATEGORY_DEFAULT);

            startActivity(paymentIntent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            // Guests go to sign-in with SelectPage 1 and a forward page name that drops the
            // package prefix, e.g. com.alnoro.jallator.workflow.pages.payment.PaymentActivity
            // becomes workflow.pages.payment.PaymentActivity.
            Bundle args = new Bundle();
            args.putInt("SelectPage", 1);
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            intent.putExtra(
                    "ForwardPage",
                    PaymentActivity.class.getName().replace(
                            "com.alnoro.jallator.", ""));
            intent.putExtras(args);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    @Override
    protected void onShippingClicked() {
        // With no saved address for the logged-in email, the host activity is simply backed out of
        // instead of opening the picker.
        if (!ShippingAddressManager.getInstance().hasAddress(AccountManager.getEmail())) {
            getActivity().onBackPressed();
            return;
        }
        String addressId;
        // A null id is passed when the address book has no selected address.
        if (AccountManager.getAddressBook().getSelectedAddress() == null) {
            addressId = null;
        } else {
            addressId = AccountManager.getAddressBook().getSelectedAddress().id;
        }
        ShippingAddressManager.getInstance().selectAddress(getActivity(), addressId, true, createShippingAddressListener());
        ShippingAddressManager.getInstance().setStartAddressSource(AddressCache.AddressSource.ShoppingCart);
    }

    /**
     * Each call builds a new callback that reads getActivity() when it runs, so the fragment must
     * still be attached when the address picker returns.
     */
    private ShippingAddressCallback createShippingAddressListener() {
        return new ShippingAddressCallback() {
            // Selecting and updating an address do the same steps: store it on the carts, mark it
            // selected, release the activity from the manager, then call onLoadingChanged(false).
            @Override
            public void onAddressSelected(ShippingAddress shippingAddress) {
                Cart.getInstance().setShippingAddress(shippingAddress);
                MDSelfInkStampCart.getInstance().setShippingAddress(shippingAddress);
                AccountManager.getAddressBook().setSelectedAddressId(shippingAddress.id);
                ShippingAddressManager.getInstance().releaseActivity(getActivity());
                onLoadingChanged(false);
            }

            @Override
            public void onAddressChanged(ShippingAddress shippingAddress) {
                Cart.getInstance().setShippingAddress(shippingAddress);
                MDSelfInkStampCart.getInstance().setShippingAddress(shippingAddress);
                AccountManager.getAddressBook().setSelectedAddressId(shippingAddress.id);
                ShippingAddressManager.getInstance().releaseActivity(getActivity());
                onLoadingChanged(false);
            }

            @Override
            public ShippingAddressAction getAction() {
                // A custom back/done action is supplied only for the US locale with deals enabled;
                // returning null leaves the manager's default handling.
                if (MyDealsFacade.getInstance().isDealsEnabled() && LocaleUtils.isUS()) {
                    return new ShippingAddressAction() {
                        @Override
                        public void onBack() {
                            // Back refreshes the upsell cart in a deals flow, and otherwise
                            // returns to the home screen.
                            if (UpsellSource.isDeals(UpsellSession.getInstance().getFlowType())) {
                                MyDealsUpsellManager.getInstance().refreshUpsellCart(getActivity());
                            } else {
                                OrderNavigator.getInstance().goToHome(getActivity());
                            }
                        }

                        @Override
                        public void onDone() {

                        }
                    };
                } else {
                    return null;
                }
            }
        };
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs after the base onResume so the promo code view shown there reflects the current
        // toggle each time the fragment returns; any failure is printed and ignored.
        try {
            if (promoCodeView != null) {
                if (!Price.getPCUTogglePromoCode()) {
                    promoCodeView.setVisibility(View.GONE);
                } else {
                    promoCodeView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
