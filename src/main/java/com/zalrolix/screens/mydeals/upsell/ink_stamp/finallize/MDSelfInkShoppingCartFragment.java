package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.base.BaseShoppingCart;

/**
 * The cart page of the self-inking stamp: a promo code row, a shipping row and a payment button,
 * each handed to the subclass. The order summary comes with the arguments ("OrderSummary"), or
 * starts empty.
 */
public abstract class MDSelfInkShoppingCartFragment extends Fragment {
    protected OrderSummary orderSummary;
    protected View promoCodeView;
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderSummary = (OrderSummary) getArguments().getSerializable("OrderSummary");
        }
        if (orderSummary == null) {
            // The cart is opened without a summary (openUpsellCart passes none): it starts empty.
            orderSummary = new OrderSummary();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Button promo = new Button(getContext());
        promo.setText("Promo code");
        promo.setOnClickListener(v -> showPromoCodeDialog());
        Button shipping = new Button(getContext());
        shipping.setText("Shipping");
        shipping.setOnClickListener(v -> onShippingClicked());
        Button payment = new Button(getContext());
        payment.setText("Payment");
        payment.setOnClickListener(v -> {
            if (!loading) {
                onPaymentClicked();
            }
        });
        root.addView(promo);
        root.addView(shipping);
        root.addView(payment);
        promoCodeView = promo;
        return root;
    }

    /**
     * The cart the page shows.
     */
    protected abstract BaseShoppingCart getCart();

    public abstract void showPromoCodeDialog();

    protected abstract void onPaymentClicked();

    protected abstract void onShippingClicked();

    /**
     * While loading, the payment button does nothing.
     */
    public void onLoadingChanged(boolean isLoading) {
        this.loading = isLoading;
    }
}
