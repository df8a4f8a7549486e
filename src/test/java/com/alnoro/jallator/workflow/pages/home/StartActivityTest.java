package com.alnoro.jallator.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.workflow.pages.fpyw.FreePrintYourWorldActivity;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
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

import java.nio.file.Files;
import java.time.Duration;

import server.BackendServer;

/** The launcher's home page for a returning user, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(Files.createTempDirectory("uploads"));
        backend.start(0);
        ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + backend.port());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A new user's first start: the welcome page is closed and the stand-in's start-up data comes in. */
    private static StartActivity launch() throws InterruptedException {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        for (int i = 0; i < 200 && !(Price.isReady() && FPABTestRepository.getAbTestJsonObject() != null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(FPABTestRepository.getAbTestJsonObject() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home;
    }

    private static void assertShown(View view) {
        assertTrue(view + " shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    private static Intent started(StartActivity home, Class<?> type) {
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    @Test
    public void withNoCampaignThePlainHomeFillsThePageAndATapAnywhereStartsChoosingPhotos() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PurpleRainApp);
        // The stand-in puts every device in the control group: no campaign runs.
        StartActivity home = launch();
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        assertTrue(String.valueOf(page), page instanceof HomeFragment);

        View tapArea = page.requireView().findViewById(R.id.root_layout);
        assertShown(tapArea);
        assertTrue(tapArea.getHeight() > home.getWindow().getDecorView().getHeight() / 2);
        assertFalse(page.requireView().findViewById(R.id.debuglogLayout).isShown());
        tapArea.performClick();
        started(home, SelectPhotoActivity.class);
    }

    @Test
    public void theYourWorldIconOpensTheAppTiles() throws Exception {
        // Each preferences reply the app applies says whether to show the icon.
        int[] replies = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies[0]++;
            }
        }, new IntentFilter("action_show_freeprint_your_world"));
        StartActivity home = launch();
        for (int seen = -1, quiet = 0; replies[0] == 0 || quiet < 20; quiet = seen == replies[0] ? quiet + 1 : 0, seen = replies[0]) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The preferences' show_your_world_icon, which the stand-in does not send yet.
        Price.setShowFreePrintYourWorldIcon(true);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("action_show_freeprint_your_world"));
        shadowOf(Looper.getMainLooper()).idle();
        View icon = home.findViewById(R.id.img_fpyw);
        assertShown(icon);
        icon.performClick();

        FreePrintYourWorldActivity tiles = Robolectric.buildActivity(FreePrintYourWorldActivity.class,
                started(home, FreePrintYourWorldActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String[] labels = {"Free prints", "Photo books", "Photo tiles"};
        int[] cells = {R.id.fpyw_fp, R.id.fpyw_pb, R.id.fpyw_pt};
        for (int i = 0; i < cells.length; i++) {
            View cell = tiles.findViewById(cells[i]);
            assertShown(cell);
            assertEquals(labels[i], ((TextView) cell.findViewById(R.id.tv_fpyw)).getText().toString());
            assertShown(cell.findViewById(R.id.btn_fpyw));
        }
        assertShown(tiles.findViewById(R.id.actionbar));
        // This app's own tile says it is installed; its button closes the page.
        TextView ownApp = tiles.findViewById(R.id.fpyw_fp).findViewById(R.id.btn_fpyw);
        assertEquals("Got it", ownApp.getText().toString());
        ownApp.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(tiles.isFinishing());
    }
}
