package com.zalrolix.screens.mydeals.upsell.product.journal.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;

import com.jallator.shippingaddress.BackendTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class JournalDesignerTest {

    @Test
    public void theCentredPageOfThePagerOpensItsDesigner() throws Exception {
        BaseTemplateManager.updateTemplates(new JSONObject("{\"templates\":{\"journal\":["
                + "{\"uid\":\"kraft\",\"name\":\"Kraft\",\"sort_index\":2,\"width\":600,\"height\":800},"
                + "{\"uid\":\"linen\",\"name\":\"Linen\",\"sort_index\":1,\"width\":600,\"height\":800}]}}"));
        AppConfig.setCountry(new Country("US", Locale.US));
        File banner = File.createTempFile("banner", ".png");
        ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", banner);
        MyDealsUpsellManager.UpsellItem deal = MyDealsUpsellManager.getInstance().parseUpsellItem(
                new JSONObject().put("id", "dj").put("type", "journal").put("banner_url", "file://" + banner.getPath())
                        .put("products", new JSONArray().put(new JSONObject().put("sku", "journal_a5"))));
        UpsellSession.getInstance().setProductAndOrder(ProductType.JOURNAL, deal);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("INTENT_PARAM_FROM_MYDEALS", true).putExtra("INTENT_PARAM_PRODUCT", ProductType.JOURNAL);
        MDUpsellTemplateActivity activity = Robolectric.buildActivity(MDUpsellTemplateActivity.class, intent).setup().get();
        JournalViewPagerFragment pager = (JournalViewPagerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView pages = pager.getView().findViewById(R.id.journal_recycler_view);
        BackendTestSupport.waitFor(() -> pages.getAdapter() != null);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        pager.getView().findViewById(R.id.action_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        Fragment shown = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof JournalFragment);
        // Pages start at the first by sort index; on this narrow screen the snap centres the next.
        assertEquals("kraft", BaseTemplateManager.getInstance().getCurrentPageKey());

        // The page designer works on a journal item of that page.
        assertEquals("kraft", JournalManager.getInstance().getCurrentItem().getUid());
    }
}

