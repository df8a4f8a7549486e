package com.zalrolix.screens.mydeals.upsell.product.photobundle.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ViewGroup;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundleView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhotoBundleDesignerTest {

    @Test
    public void theBundleOpensOnTheDefaultTemplateWithSubmitHeldBack() throws Exception {
        AppConfig.setCountry(new Country("US", Locale.US));
        MyDealsUpsellManager.UpsellItem deal = MyDealsUpsellManager.getInstance().parseUpsellItem(new JSONObject(
                "{\"id\":\"pb\",\"type\":\"photobundle\",\"products\":[{\"sku\":\"photobundle_school\",\"product_id\":\"pb1\","
                        + "\"slots\":{\"8x10\":1,\"5x7\":2,\"2.5x3.5\":4}}]}"));
        UpsellSession.getInstance().setProductAndOrder(ProductType.PHOTOBUNDLE, deal);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true).putExtra("INTENT_PARAM_PRODUCT", ProductType.PHOTOBUNDLE);
        MDUpsellTemplateActivity activity = Robolectric.buildActivity(MDUpsellTemplateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        PhotoBundleFragment page = (PhotoBundleFragment) activity.getSupportFragmentManager().getFragments().get(0);
        PhotoBundleView bundle = (PhotoBundleView) ((ViewGroup) page.getView().findViewById(R.id.photo_container)).getChildAt(0);
        // The default bundle: the 8x10 first, whose photo the other prints follow.
        assertEquals(7, bundle.getPhotoSlotIds().size());
        assertEquals("slot_8x10", bundle.getPhotoSlotIds().get(0));
        // Nothing can be submitted before a photo is placed.
        assertFalse(page.getView().findViewById(R.id.md_submit).isEnabled());
    }
}
