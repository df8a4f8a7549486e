package com.alnoro.jallator.workflow.pages.home;

import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.assertShown;
import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.launch;
import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.runUntil;
import static com.alnoro.jallator.workflow.pages.home.StartActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeMcGiftCardFragment;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeShamrockFragment;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        backend.setCampaigns(campaign);
        StartActivity home = launch();
        runUntil(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.root_layout)));
        // The home's animation plays before it takes taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.root_layout));
    }

    private static void tap(View view) {
        assertShown(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theGiftCardCampaignShowsTheGiftCardHomeWhosePictureStartsChoosingPhotos() throws Exception {
        HomeMcGiftCardFragment page = homeOf("mcgiftcard", HomeMcGiftCardFragment.class);
        assertShown(page.requireView().findViewById(R.id.img_giftcard));
        tap(page.requireView().findViewById(R.id.mcrib_home));
        started((StartActivity) page.requireActivity(), SelectPhotoActivity.class);
    }

    @Test
    public void theShamrockCampaignShowsTheShamrockHomeWhoseBannerFollowsTheCampaignsLink() throws Exception {
        HomeShamrockFragment page = homeOf("shamrock_exp_1903", HomeShamrockFragment.class);
        tap(page.requireView().findViewById(R.id.animator_view));
        assertEquals("app://open?products=mug_11oz&from=shamrock_exp_1903", DeepLinkManager.sharedController().getCurrentDeepLink().url);
    }

    @Test
    public void theMcRibCampaignShowsTheCombinedHomeWithItsOfferUnderThePicture() throws Exception {
        HomeCombineFragment page = homeOf("mcrib_exp_1902", HomeCombineFragment.class);
        View offer = page.requireView().findViewById(R.id.bottomView);
        assertShown(offer);
        assertShown(page.requireView().findViewById(R.id.headView));
        assertEquals("See the offer", ((TextView) ((ViewGroup) offer).getChildAt(1)).getText().toString());

        tap(offer);
        assertEquals("app://open?products=poster_16x20&from=mcrib_exp_1902", DeepLinkManager.sharedController().getCurrentDeepLink().url);
        tap(page.requireView().findViewById(R.id.headView));
        started((StartActivity) page.requireActivity(), SelectPhotoActivity.class);
    }
}
