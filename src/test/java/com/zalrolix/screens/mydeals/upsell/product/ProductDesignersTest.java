package com.zalrolix.screens.mydeals.upsell.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketItemFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProductDesignersTest {

    private static FPUpsellTemplateActivity open(ProductType type, String sku) throws Exception {
        LocaleManager.sharedManager().setLocale("US", "en");
        UpsellSession.getInstance().setProductAndOrder(type, MyDealsUpsellManager.getInstance().parseUpsellItem(
                new JSONObject("{\"id\":\"o1\",\"type\":\"" + sku + "\",\"products\":[{\"sku\":\"" + sku + "\"}]}")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FPUpsellTemplateActivity.class)
                .putExtra("orderInfo", "{\"orderInfo\":{\"orderID\":\"A-9\"}}")
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true).putExtra("INTENT_PARAM_PRODUCT", type);
        FPUpsellTemplateActivity activity = Robolectric.buildActivity(FPUpsellTemplateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment shown(FPUpsellTemplateActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void aPickedTemplateOpensItsProductsDesignerAndBackLeavesIt() throws Exception {
        Object[][] cases = {{ProductType.MUG, "mug_11oz", MugFragment.class}, {ProductType.PILLOW, "pillow_16", PillowFragment.class},
                {ProductType.MASK, "mask_adult", MaskFragment.class}};
        for (Object[] c : cases) {
            FPUpsellTemplateActivity activity = open((ProductType) c[0], (String) c[1]);
            Fragment picker = shown(activity);
            activity.initBraintree("t1");
            Fragment designer = shown(activity);

            assertTrue(((Class<?>) c[2]).isInstance(designer));
            activity.onBackPressed();
            assertEquals(picker, shown(activity));
        }

        // A blanket's designer goes back to the design's item page rather than the picker.
        FPUpsellTemplateActivity activity = open(ProductType.BLANKET, "blanket_50x60");
        activity.initBraintree("t1");
        assertTrue(shown(activity) instanceof McBlanketFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof McBlanketItemFragment);
    }
}
