/*
 * Builds the cart from the shared MDHolidayCardCart instance: its selected card item gives the
 * name, preview and quantity, and its address list fills the address text. The price is fetched
 * asynchronously into total, which showPrice renders and pay checks; in both places a total of 0
 * means the price is unknown. pay sends the total to PaymentActivity only for a signed-in user
 * with a positive total.
 */
package com.alnoro.jallator.workflow.pages.holidaycard.finallize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fpfr.R;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Cart screen of holiday card orders: the card designed with its price (the backend's price table,
 * padesign.get_price_table, "price" of one card, times the quantity), the addresses it goes to
 * (Shipping adds one from the address book) and Payment, which pays that price as a holiday card.
 */
public class FPHolidayCardShoppingCartActivity extends AppCompatActivity {
    /**
     * Card price times quantity, or 0 until a price reply arrives; it stays 0 when the reply has
     * no "price" or fails.
     */
    private float total;
    private TextView priceText;
    private TextView addressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocaleUtils.getString(R.string.shopping_cart));
        setContentView(R.layout.md_card_cart);
        priceText = findViewById(R.id.md_cart_item_price);
        addressText = findViewById(R.id.md_cart_address);
        findViewById(R.id.md_cart_promo).setVisibility(View.GONE);
        findViewById(R.id.md_cart_shipping).setOnClickListener(v -> selectAddress());
        findViewById(R.id.md_cart_payment).setOnClickListener(v -> pay());
        MDHolidayCardCart.CardItem card = MDHolidayCardCart.getInstance().getSelectedCardItem();
        if (card != null) {
            ((TextView) findViewById(R.id.md_cart_item_name)).setText(getString(R.string.md_cart_item,
                    PreferencesRepository.getNameForHCPCU(), card.getQuantity()));
            ((ImageView) findViewById(R.id.md_cart_item_image)).setImageBitmap(card.getPreview());
            // With no selected card, no price is fetched and the page shows the unknown-price
            // text.
            fetchPrice(card.getQuantity());
        }
        // This runs before the reply comes back, so the unknown-price text shows first and the
        // callback replaces it.
        showPrice();
        showAddresses();
    }

    private void fetchPrice(final int quantity) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("product", "holidaycard");
        JallaTorApi.getsInstance().fetchHcPriceTable(fields, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject reply) {
                // For example, a price of 1.5 and a quantity of 4 gives 6.0. A reply without
                // "price" gives 0, which keeps the unknown text and blocks payment.
                total = (float) reply.optDouble("price", 0) * quantity;
                showPrice();
            }

            // Errors are ignored, so total keeps its earlier value and pay asks again while it is
            // still 0.
            @Override
            public void onError(JSONObject reply) {
            }
        });
    }

    private void showPrice() {
        // Only a positive total is shown as a price.
        priceText.setText(total > 0 ? LocaleUtils.getRegionPrice(total) : getString(R.string.md_cart_price_unknown));
    }

    private void showAddresses() {
        StringBuilder text = new StringBuilder();
        for (ShippingAddress address : MDHolidayCardCart.getInstance().getShippingAddress()) {
            // Addresses are separated by a blank line, and each is the name on one line followed
            // by the address string.
            text.append(text.length() > 0 ? "\n\n" : "").append(address.getFirstName()).append(' ')
                    .append(address.getLastName()).append('\n').append(address.toAddressString());
        }
        // With no addresses, the view keeps the text from the layout.
        if (text.length() > 0) {
            addressText.setText(text);
        }
    }

    private void selectAddress() {
        // On selection, the address is put into the shared cart, the manager releases this
        // activity, and the text is rebuilt from the whole list.
        ShippingAddressManager.getInstance().selectAddress(this, null, true, new ShippingAddressCallback() {
            @Override
            public void onAddressSelected(ShippingAddress address) {
                MDHolidayCardCart.getInstance().putShippingAddress(address);
                ShippingAddressManager.getInstance().releaseActivity(FPHolidayCardShoppingCartActivity.this);
                showAddresses();
            }
        });
    }

    /**
     * A signed-in user pays the card's price; payment checks the card and its addresses.
     */
    private void pay() {
        if (!AccountManager.hasLogin()) {
            // Sign-in comes back to this cart.
            MyDealsUpsellManager.getInstance().gotoAddressBookOrSignin(this);
            return;
        }
        if (total <= 0) {
            // Without a price from the price table, ask for it again instead of paying.
            MDHolidayCardCart.CardItem card = MDHolidayCardCart.getInstance().getSelectedCardItem();
            if (card != null) {
                fetchPrice(card.getQuantity());
            }
            Toast.makeText(this, getString(R.string.md_cart_price_unknown), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", ProductType.HOLIDAY_CARD);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", CheckoutFactory.CheckoutType.HOLIDAY_CARD);
        // The float total is widened to a double, so float rounding carries over; for example,
        // 6.1f arrives as 6.099999904632568.
        intent.putExtra("INTENT_PARAM_HOLIDAY_CARD_PRICE", (double) total);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }
}
