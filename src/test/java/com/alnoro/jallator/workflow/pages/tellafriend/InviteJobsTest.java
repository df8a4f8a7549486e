package com.alnoro.jallator.workflow.pages.tellafriend;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.rewards.SignedInBackend;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import server.BackendServer;

/** Invite and earn (FBYInviteAndEarnActivity as RewardsManager.openInviteAndEarn starts it) and the bonus history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteJobsTest {
    /**
     * Set per test in setUp; its port also forms the invite link that the second test expects in
     * the mail text.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start("ann@example.com");
        // On a device the manifest's provider starts the Facebook SDK (share dialog) with the app.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
    }

    @After
    public void tearDown() throws Exception {
        SignedInBackend.stop(backend);
    }

    @Test
    public void invitePageShowsTheCodeSharesItAndAFriendsSignUpShowsInTheBonusHistory() throws Exception {
        // The "from" extra marks the drawer as the entry point, as RewardsManager's entry point
        // enum names it.
        Intent open = new Intent().putExtra("from", RewardsManager.EntryPoint.DRAWER);
        FBYInviteAndEarnActivity activity = Robolectric.buildActivity(FBYInviteAndEarnActivity.class, open).setup().get();
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        // The code the page must show is the one AccountManager holds for the signed-in account
        // after setup.
        String code = AccountManager.getInviteCode();
        assertEquals(code, ((TextView) page.requireView().findViewById(R.id.tv_inviteCode)).getText().toString());

        page.requireView().findViewById(R.id.btnShare).performClick();
        assertEquals(WDShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The friend's sign-up goes to the backend directly rather than through the UI, so the
        // history's single line can only come from this request.
        BackendTestSupport.post(backend, "account.create", "first_name=Bo&last_name=Ng&password=secret2&email=bo@example.com&invite_code=" + code);
        // The fragment handles the history menu item itself; true means it consumed the item,
        // which also starts the history page.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.string.history)));
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(FBYBonusHistoryActivity.class.getName(), history.getComponent().getClassName());
        FBYBonusHistoryActivity historyPage = Robolectric.buildActivity(FBYBonusHistoryActivity.class, history).setup().get();
        ListView lines = (ListView) ((android.view.ViewGroup) historyPage.findViewById(android.R.id.content)).getChildAt(0);
        // The history rows load asynchronously, so the test polls until exactly one row is present
        // before reading it.
        waitFor(() -> lines.getAdapter().getCount() == 1);
        assertTrue(((String) lines.getAdapter().getItem(0)).contains("Bo joined"));
    }

    @Test
    public void invitingFromTheDrawerSharesTheCodeAndTheInviteLink() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launcher asks for its start-up data once it stops waiting for install attribution
        // (2 s); the preferences, with the invite link, come in a later reply.
        for (int i = 0; i < 100 && Price.getInviteAndEarnRule(true).isEmpty(); i++) {
            // Each round moves the main looper 300 ms and sleeps 50 ms of real time, so background
            // replies can land. At most 100 rounds (30 s of looper time) are run, and the loop
            // stops as soon as the invite rule is non-empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
        SignedInBackend.tapDrawerRow(home, R.id.menu_inviteearn_layout);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        assertTrue(shown instanceof FBYInviteAndEarnFragmentB);
        assertEquals("drawer", shown.getArguments().getString("fromPage"));
        // Drains every activity the launcher queued at start-up, so the next started activity read
        // after the share tap is the share sheet's intent.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the launcher's own pages
        }
        View share = shown.requireView().findViewById(R.id.btnShare);
        assertTrue(share.isShown() && share.getWidth() > 0 && share.getHeight() > 0);
        // The page's lines stand one under another ("Earn free prints" was drawn over "Share your invite
        // code"), the button under the code.
        View bonus = shown.requireView().findViewById(R.id.text_earn_bonus);
        View friends = shown.requireView().findViewById(R.id.text_share_friends);
        assertTrue(bonus.isShown() && friends.isShown() && friends.getTop() >= bonus.getBottom()
                && share.getTop() >= shown.requireView().findViewById(R.id.tv_inviteCode).getBottom());
        share.performClick();
        WDShareActivity sheet = Robolectric.buildActivity(WDShareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The sheet has no title bar; above its rows the invite page shows through.
        View window = sheet.getWindow().getDecorView();
        // The window is drawn into a bitmap its own size. A pixel at mid-width, 10 px from the
        // top, with alpha 0 shows nothing was painted there.
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        assertTrue(sheet.getSupportActionBar() == null && Color.alpha(drawn.getPixel(window.getWidth() / 2, 10)) == 0);

        // The rows are read as the bottom sheet's second child, and the row whose text is "Email"
        // is picked from them.
        ViewGroup menu = (ViewGroup) ((ViewGroup) sheet.findViewById(R.id.bottomsheet)).getChildAt(1);
        View email = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            if ("Email".equals(((TextView) menu.getChildAt(i)).getText().toString())) {
                email = menu.getChildAt(i);
            }
        }
        // 48 dp is turned into pixels with the display density; at density 2.0 the row must be at
        // least 96 px tall.
        assertTrue(email.isShown() && email.getWidth() > 0 && email.getHeight() >= 48 * sheet.getResources().getDisplayMetrics().density);
        // Its text reads clearly on the row's colour.
        assertTrue(ColorUtils.calculateContrast(((TextView) email).getCurrentTextColor(), ((ColorDrawable) email.getBackground()).getColor()) >= 4.5);
        email.performClick();
        Intent mail = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The code is read again from AccountManager, and the expected link points at the local
        // backend's port on 127.0.0.1.
        String code = AccountManager.getInviteCode();
        assertEquals("Use my code " + code + " for free prints: http://127.0.0.1:" + backend.port() + "/pages/invite/" + code,
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // Picking a row closes the sheet, so it must already be finishing after the mail intent
        // starts.
        assertTrue(sheet.isFinishing());
    }
}
