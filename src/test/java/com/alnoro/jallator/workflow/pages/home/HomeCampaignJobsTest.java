/*
 * Each test sets one campaign name on a fresh BackendServer, launches StartActivity with
 * StartActivityTest's helpers and waits until the fragment in root_layout is that campaign's home.
 * Taps on that home either start photo selection, open a server page with ACTION_VIEW, or record a
 * deep link. dealOpened follows such a link through LoadingActivity to the deal page and returns
 * its product extra. The promo test goes through the welcome itself and closes an overlay dialog
 * before its home appears.
 */
package com.alnoro.jallator.workflow.pages.home;

import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.assertShown;
import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.launch;
import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.passTheWelcome;
import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.runUntil;
import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeMcGiftCardFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeShamrockFragment;
import com.alnoro.jallator.workflow.pages.upsell.LoadingActivity;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;

import server.BackendServer;

/**
 * The home each campaign of the backend stand-in selects, from the launcher through the welcome, and
 * what its taps do: the home picture starts choosing photos, the campaign's offer follows its link.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCampaignJobsTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Uploads go to a new temporary directory each time; start(0) lets the server pick a free
        // port, which is then saved as the custom server the app talks to.
        backend = new BackendServer(Files.createTempDirectory("uploads"));
        backend.start(0);
        ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + backend.port());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts the app with the campaign running and waits for the home it selects. */
    private <T extends Fragment> T homeOf(String campaign, Class<T> type) throws Exception {
        // The campaign is set before launch, so the app that starts gets this campaign.
        backend.setCampaigns(campaign);
        StartActivity home = launch();
        // Polls until the fragment is the expected class, since another fragment can sit in
        // root_layout first.
        runUntil(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.root_layout)));
        // The home's animation plays before it takes taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The fragment is looked up again after the wait instead of being kept from runUntil, and
        // the cast throws if another fragment has replaced it.
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.root_layout));
    }

    private static void tap(View view) {
        assertShown(view);
        view.performClick();
        // Each tap is followed by half a second of looper time, so click handling that is posted
        // or delayed has run before the caller checks what started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Follows the offer's link through the loading page to the deal page it opens; the deal's product. */
    private static Object dealOpened(Fragment page, Class<?> dealPage) throws Exception {
        // The page's recorded LoadingActivity intent is used to build that activity for real, and
        // the test polls until it starts the deal page.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, started(page.requireActivity(), LoadingActivity.class)).setup().get();
        runUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent deal = started(loading, dealPage);
        // Building the deal page from the forwarded intent checks that it sets up with what the
        // loading page sent, not just that an intent exists.
        Robolectric.buildActivity(dealPage.asSubclass(android.app.Activity.class), deal).setup();
        return deal.getSerializableExtra("INTENT_PARAM_PRODUCT");
    }

    @Test
    public void theGiftCardCampaignShowsTheGiftCardHomeWhosePictureStartsChoosingPhotos() throws Exception {
        HomeMcGiftCardFragment page = homeOf("mcgiftcard", HomeMcGiftCardFragment.class);
        assertShown(page.requireView().findViewById(R.id.img_giftcard));
        tap(page.requireView().findViewById(R.id.mcrib_home));
        started(page.requireActivity(), SelectPhotoActivity.class);
        // The banner opens the campaign's page.
        tap(page.requireView().findViewById(R.id.animator_view));
        Intent opened = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The gift-card page address is built on the local server's port, so the link comes from
        // the server's configuration.
        assertEquals("http://127.0.0.1:" + backend.port() + "/pages/gift-card", opened.getDataString());
    }

    @Test
    public void theShamrockCampaignShowsTheShamrockHomeWhoseBannerFollowsTheCampaignsLink() throws Exception {
        HomeShamrockFragment page = homeOf("shamrock_exp_1903", HomeShamrockFragment.class);
        tap(page.requireView().findViewById(R.id.animator_view));
        // The banner's link is read from DeepLinkManager's shared controller, which holds the
        // current deep link once the banner is tapped.
        assertEquals("app://open?pcu=mug&products=mug_11oz&from=shamrock_exp_1903", DeepLinkManager.sharedController().getCurrentDeepLink().url);
        // The link names a mug, and the deal page opened from it must carry ProductType.MUG.
        assertEquals(ProductType.MUG, dealOpened(page, MDUpsellTemplateActivity.class));
    }

    @Test
    public void theMcRibCampaignShowsTheCombinedHomeWithItsOfferUnderThePicture() throws Exception {
        HomeCombineFragment page = homeOf("mcrib_exp_1902", HomeCombineFragment.class);
        View offer = page.requireView().findViewById(R.id.bottomView);
        assertShown(offer);
        assertShown(page.requireView().findViewById(R.id.headView));
        // The offer panel's second child is its label.
        assertEquals("See the offer", ((TextView) ((ViewGroup) offer).getChildAt(1)).getText().toString());

        tap(offer);
        assertEquals(ProductType.POSTER, dealOpened(page, MDUpsellActivity.class));
        tap(page.requireView().findViewById(R.id.headView));
        started(page.requireActivity(), SelectPhotoActivity.class);
    }

    @Test
    public void thePromoCampaignOffersItsPromoAfterTheWelcomeAndOnceTheOfferIsClosedShowsThePromoHome() throws Exception {
        backend.setCampaigns("mcpo_2001");
        StartActivity.spinnerDisabled = false; // a new process: no photo chosen yet (the earlier tests chose some)
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        passTheWelcome(start);
        StartActivity home = start.get();
        // Both must hold: the promo manager has put this run in group B, and the latest dialog is
        // the promo overlay.
        runUntil(() -> PromoOverlayManager.getInstance().isAbTestB() && ShadowDialog.getLatestDialog() instanceof PromoOverlayDialog);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.image_close));
        // The combined home only takes root_layout after the overlay is closed.
        runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeCombineFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The promo home's panel (the promo ends tomorrow) starts choosing photos.
        tap(home.findViewById(R.id.bottomView));
        started(home, SelectPhotoActivity.class);
    }
}
