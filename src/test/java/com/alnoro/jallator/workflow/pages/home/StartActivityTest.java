package com.alnoro.jallator.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.combine.HomeCombineFragment;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.google.gson.JsonObject;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.repository.FPABTestRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * The app as its users start it (the README's start command runs this class): the launcher's
 * StartActivity under the manifest's PurpleRainApp, with the backend stand-in on a free port and the
 * app pointed at it through its own server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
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

    /** Lets the main looper and the app's HTTP threads run in turns until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private boolean homeReported(String version) {
        for (JsonObject report : backend.reports("site.track_events")) {
            if ("home".equals(report.has("screen_id") ? report.get("screen_id").getAsString() : null)
                    && ("Android-FPUS-" + version).equals(report.get("_app").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Continues on the welcome page StartActivity shows a new user, as the user does. */
    static void passTheWelcome(StartActivity home) throws Exception {
        runUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult welcome = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WelcomeViewController.class.getName(), welcome.intent.getComponent().getClassName());
        assertEquals(welcome.intent, shadowOf(home).getNextStartedActivity()); // the list of all starts holds it too
        WelcomeViewController page = Robolectric.buildActivity(WelcomeViewController.class, welcome.intent).setup().get();
        View next = page.findViewById(R.id.welcome_contineu_button);
        runUntil(() -> next.isShown() && next.getWidth() > 0 && next.getHeight() > 0);
        next.performClick();
        shadowOf(home).receiveResult(welcome.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertNull("the welcome is shown once", shadowOf(home).getNextStartedActivityForResult());
    }

    /**
     * As passTheWelcome, with a device's pauses: the welcome page covers the home until the
     * start-up data is in, then leaves (what its pause posts runs before the home comes back),
     * and the home comes back with its result.
     */
    static void passTheWelcome(ActivityController<StartActivity> start) throws Exception {
        StartActivity home = start.get();
        runUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        start.pause();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<WelcomeViewController> welcome = Robolectric.buildActivity(WelcomeViewController.class, request.intent).setup();
        View next = welcome.get().findViewById(R.id.welcome_contineu_button);
        runUntil(() -> PromoOverlayManager.getInstance().isLoaded() && next.isShown() && next.getWidth() > 0 && next.getHeight() > 0);
        next.performClick();
        welcome.pause();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).receiveResult(request.intent, shadowOf(welcome.get()).getResultCode(), shadowOf(welcome.get()).getResultIntent());
        start.resume();
        welcome.stop().destroy();
    }

    /** A new user's first start, past the welcome, until the stand-in's start-up data is in. */
    public static StartActivity launch() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        passTheWelcome(home);
        runUntil(() -> Price.isReady() && FPABTestRepository.getAbTestJsonObject() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home;
    }

    static void assertShown(View view) {
        assertTrue(view + " shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    static Intent started(android.app.Activity home, Class<?> type) {
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    @Test
    public void aNewUserGoesFromTheLauncherThroughTheWelcomeToTheHomePageWhereATapStartsChoosingPhotos() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PurpleRainApp);
        // The stand-in puts every device in the control group: no campaign runs.
        StartActivity home = launch();

        // The home page is up, and the stand-in kept the report it sent, with the app's version.
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        runUntil(() -> homeReported(version));
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        assertTrue(String.valueOf(page), page instanceof HomeFragment);

        // The stand-in's preferences show the your-world icon on the home.
        View icon = page.requireView().findViewById(R.id.img_fpyw);
        runUntil(icon::isShown);
        assertShown(icon);
        View tapArea = page.requireView().findViewById(R.id.root_layout);
        assertShown(tapArea);
        assertTrue(tapArea.getHeight() > home.getWindow().getDecorView().getHeight() / 2);
        assertFalse(page.requireView().findViewById(R.id.debuglogLayout).isShown());
        tapArea.performClick();
        started(home, SelectPhotoActivity.class);
    }

    private static long promoOverlaysShown() {
        return ShadowDialog.getShownDialogs().stream().filter(PromoOverlayDialog.class::isInstance).count();
    }

    @Test
    public void aNewUserSeesTheFirstLaunchPromoOnTheHomeAfterTheWelcomeAndALaterStartShowsNone() throws Exception {
        StartActivity.spinnerDisabled = false; // a new process: no photo chosen yet (an earlier test chose some)
        ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).setup();
        passTheWelcome(first);
        assertTrue(PromoOverlayManager.getInstance().isFirstLaunch() && PromoOverlayManager.getInstance().isNewCustomer());
        runUntil(() -> promoOverlaysShown() == 1 && ShadowDialog.getLatestDialog().isShowing());
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertEquals(first.get(), overlay.getOwnerActivity());
        WebView page = overlay.findViewById(R.id.fragment_webview_web);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/promo/TENOFF"));
        View close = overlay.findViewById(R.id.image_close);
        assertShown(close);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isShowing());

        // A later start, in a new process, whose promo is the one already shown: no overlay.
        first.pause().stop().destroy();
        PurpleRainApp.appVersionPending = false;
        Object earlier = FPABTestRepository.getAbTestJsonObject();
        Robolectric.buildActivity(StartActivity.class).setup();
        runUntil(() -> FPABTestRepository.getAbTestJsonObject() != earlier);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, promoOverlaysShown());
    }

    @Test
    public void aLinkWithTheAppsSchemeOpensTheAppAtThePageItNames() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("freeprintsapp://open?jump=signin"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(StartActivity.class.getName(), target.activityInfo.name);

        StartActivity home = Robolectric.buildActivity(StartActivity.class,
                link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        passTheWelcome(home);
        runUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SelectPage", -1));
    }

    @Test
    public void aReturningUserGetsTheCampaignThatRunsAtTheNextStart() throws Exception {
        Object earlier = FPABTestRepository.getAbTestJsonObject();
        ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).setup();
        passTheWelcome(first.get());
        runUntil(() -> FPABTestRepository.getAbTestJsonObject() != earlier); // the first start's launch data
        first.pause().stop().destroy();
        // A campaign starts; the user comes back in a new process, which has no launch data yet.
        backend.setCampaigns("mcmenu");
        PurpleRainApp.appVersionPending = false;

        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeCombineFragment);
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertFalse("the welcome is done", String.valueOf(next.getComponent()).contains(WelcomeViewController.class.getName()));
        }
    }
}
