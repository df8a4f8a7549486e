package com.zalrolix.screens.mydeals.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.upload.UploadController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DealsFlowTest.App.class)
public class DealsFlowTest {

    public static class App extends BaseApplication {
        @Override
        public void onCreate() {
            AppConfig.init(this, AppName.JallaTor);
        }

        @Override
        public void initComponents() {
        }

        @Override
        public void initLibraries() {
        }
    }

    @Test
    public void eachSourceBelongsToTheFlowAndCartFamilyItNames() {
        assertTrue(UpsellSource.isFromDrawer(UpsellSource.DEALS_FROM_DRAWER));
        assertTrue(UpsellSource.isDeals(UpsellSource.DEALS_FROM_DRAWER));
        assertEquals("drawer", UpsellSource.DEALS_FROM_DRAWER.getValue());
        assertTrue(UpsellSource.isFromDeeplink(UpsellSource.PCU_FROM_DEEPLINK));
        assertTrue(UpsellSource.isPCU(UpsellSource.PCU_FROM_DEEPLINK));
        assertEquals("deeplink", UpsellSource.PCU_FROM_DEEPLINK.getValue());
        assertTrue(UpsellSource.isNormal(UpsellSource.POST_PCU_BEFORE_CHECKOUT));
        assertFalse(UpsellSource.isNormal(UpsellSource.DEALS_FROM_DEEPLINK));
        assertFalse(UpsellSource.isNormal(null));
        assertFalse(UpsellSource.isDeals(UpsellSource.PCU_FROM_DRAWER));
    }

    @Test
    public void productCodesFindTheirTypeAndStoredNamesReadBack() {
        assertEquals(ProductType.PHOTOTILES_GIF, ProductType.fromKey("phototiles_gif_8x8"));
        assertEquals(ProductType.PHOTOTILE, ProductType.fromKey("PhotoTiles"));
        assertEquals(ProductType.MUG, ProductType.fromKey("mug_11oz"));
        assertNull(ProductType.fromKey("socks_xl"));
        assertNull(ProductType.fromKey(null));
        for (ProductType type : ProductType.values()) {
            assertEquals(type, ProductType.valueOf(type.getTypeName()));
        }
    }

    @Test
    public void holidayCardObserversHearWhetherTemplatesCanBeLaidOut() throws Exception {
        final List<String> heard = new ArrayList<>();
        MDHolidayCardTemplateManager.IHolidayCardTemplateObserver observer = new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
            @Override
            public void LayoutTemplateSucceeded() {
                heard.add("ok");
            }

            @Override
            public void LayoutTemplateFailed(String error) {
                heard.add("failed");
            }
        };
        MDHolidayCardTemplateManager manager = MDHolidayCardTemplateManager.getInstance();
        manager.addObserver(observer);
        manager.addObserver(observer);

        MDHolidayCardTemplateManager.setTemplates(null);
        manager.updateFromServer();
        assertEquals("", MDHolidayCardTemplateManager.getHolidayId());

        MDHolidayCardTemplateManager.setTemplates(new JSONObject().put("holiday_id", "xmas")
                .put("templates", new JSONArray().put(new JSONObject().put("image_url", "https://img/1.png"))));
        manager.updateFromServer();
        manager.cacheAllTemplateImage();
        manager.removeObserver(observer);
        manager.updateFromServer();

        assertEquals(Arrays.asList("failed", "ok"), heard);
        assertEquals("xmas", MDHolidayCardTemplateManager.getHolidayId());
        assertEquals(Arrays.asList("https://img/1.png"), manager.getCachedImageUrls());
    }

    @Test
    public void holidayCardScreenRemembersWhereItWasOpenedFrom() {
        Intent fromDrawer = new Intent(RuntimeEnvironment.getApplication(), MDHolidayCardActivity.class)
                .putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
        Robolectric.buildActivity(MDHolidayCardActivity.class, fromDrawer).setup();
        assertEquals(UpsellSource.LEFT_DRAWER, MDHolidayCardActivity.getComeFrom());

        Robolectric.buildActivity(MDHolidayCardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MDHolidayCardActivity.class)).setup();
        assertEquals(UpsellSource.CHECKOUT, MDHolidayCardActivity.getComeFrom());
    }

    @Test
    public void photosWaitForUploadOnceInTheOrderQueued() {
        UploadController queue = UploadController.sharedController();
        queue.cancelUploads();
        queue.enqueue("a");
        queue.enqueue("b");
        queue.enqueue("a");
        queue.enqueue(null);
        assertEquals(Arrays.asList("a", "b"), queue.getPending());
        assertEquals("a", queue.next());
        queue.cancelUploads();
        assertNull(queue.next());
    }
}
