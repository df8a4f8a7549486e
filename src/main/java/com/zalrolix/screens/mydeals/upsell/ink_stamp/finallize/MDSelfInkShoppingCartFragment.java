package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.base.BaseShoppingCart;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The cart page of the self-inking stamp: the stamp designed with its price, the address it goes
 * to, a promo code button, a shipping button and a payment button, each handed to the subclass. The
 * order summary comes with the arguments ("OrderSummary"), or starts empty; its total is the
 * stamp's price from the backend's price table (padesign.get_price_table, "price" of one stamp)
 * times the quantity.
 */
public abstract class MDSelfInkShoppingCartFragment extends Fragment {
    protected OrderSummary orderSummary;
    protected View promoCodeView;
    private boolean loading;
    private TextView priceText;
    private TextView addressText;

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
        View root = inflater.inflate(R.layout.md_card_cart, container, false);
        priceText = root.findViewById(R.id.md_cart_item_price);
        addressText = root.findViewById(R.id.md_cart_address);
        MDSelfInkStampCart.StampItem stamp = MDSelfInkStampCart.getInstance().getSelectedCardItem();
        if (stamp != null) {
            ((TextView) root.findViewById(R.id.md_cart_item_name)).setText(getString(R.string.md_cart_item,
                    PreferencesRepository.getNameForInkStampPCUSingle(), stamp.getQuantity()));
            ImageLoader.getInstance().displayImage(ImageScheme.ImageSource.FILE.wrap(stamp.getFilePath()),
                    (ImageView) root.findViewById(R.id.md_cart_item_image));
            fetchPrice(stamp.getQuantity());
        }
        promoCodeView = root.findViewById(R.id.md_cart_promo);
        promoCodeView.setOnClickListener(v -> showPromoCodeDialog());
        root.findViewById(R.id.md_cart_shipping).setOnClickListener(v -> onShippingClicked());
        root.findViewById(R.id.md_cart_payment).setOnClickListener(v -> {
            if (orderSummary.total <= 0) {
                // Without a price from the price table, ask for it again instead of paying.
                if (stamp != null) {
                    fetchPrice(stamp.getQuantity());
                }
                Toast.makeText(getContext(), getString(R.string.md_cart_price_unknown), Toast.LENGTH_SHORT).show();
            } else if (!loading) {
                onPaymentClicked();
            }
        });
        showPrice();
        showAddress();
        return root;
    }

    private void fetchPrice(final int quantity) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("product", "stamp");
        JallaTorApi.getsInstance().fetchHcPriceTable(fields, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject reply) {
                orderSummary.subtotal = (float) reply.optDouble("price", 0) * quantity;
                orderSummary.total = orderSummary.subtotal;
                showPrice();
            }

            @Override
            public void onError(JSONObject reply) {
            }
        });
    }

    private void showPrice() {
        if (priceText != null) {
            priceText.setText(orderSummary.total > 0 ? LocaleUtils.getRegionPrice(orderSummary.total)
                    : getString(R.string.md_cart_price_unknown));
        }
    }

    private void showAddress() {
        Object address = getCart().getShippingAddress();
        if (addressText != null && address instanceof ShippingAddress) {
            ShippingAddress shipTo = (ShippingAddress) address;
            addressText.setText(shipTo.getFirstName() + " " + shipTo.getLastName() + "\n" + shipTo.toAddressString());
        }
    }

    /**
     * The cart the page shows.
     */
    protected abstract BaseShoppingCart getCart();

    public abstract void showPromoCodeDialog();

    protected abstract void onPaymentClicked();

    protected abstract void onShippingClicked();

    /**
     * While loading, the payment button does nothing; once done, the page shows the cart again.
     */
    public void onLoadingChanged(boolean isLoading) {
        this.loading = isLoading;
        if (!isLoading) {
            showAddress();
        }
    }
}
