package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.page.MDCardDesignerActivity;

/**
 * The holiday card screen: a card of the season's template with the user's photo, added to the
 * holiday card cart, which goes to the address the flow carries. Where it was opened from
 * (INTENT_PARAM_FROM) is kept for the payment, which reports a purchase by it.
 */
public class MDHolidayCardActivity extends MDCardDesignerActivity {
    private static UpsellSource comeFrom = UpsellSource.CHECKOUT;

    public static UpsellSource getComeFrom() {
        return comeFrom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        comeFrom = from instanceof UpsellSource ? (UpsellSource) from : UpsellSource.CHECKOUT;
    }

    @Override
    protected String getProductName() {
        return PreferencesRepository.getNameForHCPCU();
    }

    @Override
    protected void addToCart(Bitmap design) {
        MDHolidayCardCart cart = MDHolidayCardCart.getInstance();
        MDHolidayCardCart.CardItem card = new MDHolidayCardCart.CardItem(MDHolidayCardTemplateManager.getHolidayId(), 1);
        card.setPreview(design);
        cart.setSelectedCardItem(card);
        cart.putShippingAddress(UpsellSession.getInstance().getShippingAddress());
        MyDealsUpsellManager.getInstance().openUpsellCart(this, ProductType.HOLIDAY_CARD, null, false, null);
    }
}
