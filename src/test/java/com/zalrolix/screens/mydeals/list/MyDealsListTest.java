package com.zalrolix.screens.mydeals.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyDealsListTest {

    @Test
    public void theDrawerListsTheServersDealsAndATapOpensThatDeal() throws Exception {
        BackendServer backend = BackendTestSupport.startBackend("deals@example.com");
        try {
            AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            MyDealsUpsellManager.getInstance().openMyDeals(home, new MyDealsStatus.StatusListener() {
            });
            Intent loading = shadowOf(home).getNextStartedActivity();
            assertEquals(MDLoadingActivity.class.getName(), loading.getComponent().getClassName());

            MDLoadingActivity loader = Robolectric.buildActivity(MDLoadingActivity.class, loading).setup().get();
            BackendTestSupport.waitFor(loader::isFinishing);
            Intent listIntent = shadowOf(loader).getNextStartedActivity();
            MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup().get();

            RecyclerView rows = list.findViewById(R.id.md_mydeals_list);
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 4000);
            assertEquals(2, rows.getAdapter().getItemCount());
            TextView title = rows.getChildAt(1).findViewById(R.id.md_mydeals_item_title);
            assertEquals("Poster", title.getText().toString());

            rows.getChildAt(1).performClick();
            Intent deal = shadowOf(list).getNextStartedActivity();
            assertEquals(MDUpsellActivity.class.getName(), deal.getComponent().getClassName());
            assertTrue(deal.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false));
            assertEquals(ProductType.POSTER, UpsellSession.getInstance().getProductType());
            assertEquals("deal_poster", UpsellSession.getInstance().getCurrentOrder().getId());
        } finally {
            backend.stop();
        }
    }
}
