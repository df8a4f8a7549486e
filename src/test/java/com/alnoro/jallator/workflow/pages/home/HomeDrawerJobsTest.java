/*
 * Each test starts a fresh BackendServer, clears AccountManager's static account by reflection so
 * the app starts signed out, and builds StartActivity against the server. tap opens the drawer
 * with the menu button, checks that the row and its label are visible, clicks the row and runs
 * frames so the delayed action happens; shown() then reports which fragment holds root_layout.
 * find walks a view tree to collect views of one class, and choose uses it to pick a spinner
 * option from Robolectric's latest popup window. Teardown resets the shared LocaleManager to the
 * US, because one test changes the app's language.
 */
package com.alnoro.jallator.workflow.pages.home;

import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.workflow.pages.fpyw.FreePrintYourWorldActivity;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fpfr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import server.BackendServer;

/**
 * The home drawer's items (bound by StartActivity) show their labels and open what they name, about 500 ms after
 * the tap, and the Settings and contact-us pages they open, against the backend stand-in; the home's your-world
 * icon opens the app tiles. The screen is a phone's, tall enough for Settings to show its whole list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeDrawerJobsTest {
    private BackendServer backend;
    private StartActivity activity;

    @Before
    public void setUp() throws Exception {
        // A visitor: AccountManager keeps the signed-in account in a static field.
        java.lang.reflect.Field account = com.alnoro.jallator.info.AccountManager.class.getDeclaredField("accountJson");
        account.setAccessible(true);
        // Setting a static field with a null target clears it for the whole process, so the app
        // starts signed out whatever an earlier test left behind.
        account.set(null, null);
        backend = new BackendServer(Files.createTempDirectory("uploads"));
        backend.start(0);
        ServerConfig.saveServer(ServerKind.CUSTOM, "http://127.0.0.1:" + backend.port());
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // LocaleManager is a static singleton: the next test starts in the US again.
        LocaleManager.sharedManager().setLocale(RegionLocales.CountryEntry.COUNTRY_US, Locale.US);
        backend.stop();
    }

    /** Opens the drawer with the bar's menu button and taps the row, which shows its label. */
    private void tap(int id) {
        View menu = activity.findViewById(R.id.welcome_drawer_button);
        assertTrue(menu.isShown() && menu.getWidth() > 0);
        menu.performClick();
        frames();
        ViewGroup row = activity.findViewById(id);
        // The label is taken as the row's last child; an empty label fails even when the row
        // itself is shown.
        TextView label = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertTrue(row.isShown() && row.getHeight() > 0 && label.isShown() && label.getWidth() > 0);
        assertFalse(label.getText().toString().isEmpty());
        row.performClick();
        frames();
    }

    /** One second of frames: the drawer slides as the screen is drawn. */
    private void frames() {
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
    }

    /**
     * Depth-first, in child order, so results follow layout order; in the Settings list, get(0) is
     * the country spinner and get(1) the language one. A view that matches is added and its
     * children are not searched. The list passed in is filled and returned, so calls can be
     * chained.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static void assertTappable(View view) {
        assertTrue(view.isShown());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** Opens the spinner's drop-down and taps the option that reads the given name. */
    private static void choose(Spinner spinner, String name) {
        assertTappable(spinner);
        spinner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A spinner in drop-down mode shows its options in a PopupWindow, which Robolectric
        // records as the application's latest popup.
        PopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = find(dropDown.getContentView(), ListView.class, new ArrayList<>()).get(0);
        // Only rows the drop-down has laid out are searched, so an option scrolled out of view
        // ends in the "not offered" failure below.
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (name.equals(find(option, TextView.class, new ArrayList<>()).get(0).getText().toString())) {
                assertTappable(option);
                // The adapter position adds the first visible position to the child index, so a
                // scrolled list still reports the right option.
                options.performItemClick(option, options.getFirstVisiblePosition() + i, options.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen redraws
                return;
            }
        }
        throw new AssertionError(name + " is not offered");
    }

    @Test
    public void settingsFaqAndContactUsOpenTheirPages() {
        tap(R.id.menu_settings_layout);
        assertTrue(shown() instanceof SettingsFragment);
        tap(R.id.menu_faqs_layout);
        assertTrue(shown() instanceof PrivacyTermsFragment);
        tap(R.id.menu_contactus_layout);
        assertTrue(shown() instanceof FeedbackQuestionTempFragment);
    }

    @Test
    public void aMailLinkOnTheFaqsWithNoMailAppLeavesTheFaqsShown() {
        tap(R.id.menu_faqs_layout);
        WebView page = find(shown().getView(), WebView.class, new ArrayList<>()).get(0);
        // With activity checking on, startActivity throws when nothing resolves the intent, as on
        // a device without a mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here takes mail links

        // Returning true means the page's client took the mail link itself; the fragment check
        // after it shows the failed start did not close or replace the FAQ page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com"));
        assertTrue(shown() instanceof PrivacyTermsFragment);
    }

    @Test
    public void welcomeItemReplaysTheWelcomePages() {
        tap(R.id.menu_welcome_layout);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeViewController.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("displaywelcome", false));
    }

    @Test
    public void inviteAndEarnAsksAVisitorToSignUp() {
        tap(R.id.menu_inviteearn_layout);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w600dp-h1024dp") // a tablet: the whole Settings list fits its screen
    public void aBelgianUserWhoPicksDutchGetsTheAppInDutch() throws Exception {
        tap(R.id.menu_settings_layout);
        ListView settings = activity.findViewById(R.id.about_list);
        // A ListView only builds rows near what is on screen, so it is scrolled to the end to make
        // the country and language rows exist for find.
        settings.setSelection(settings.getCount() - 1); // scrolled down to the country
        shadowOf(Looper.getMainLooper()).idle();
        choose(find(settings, Spinner.class, new ArrayList<>()).get(0), "Belgium");
        choose(find(settings, Spinner.class, new ArrayList<>()).get(1), "Nederlands");
        // The count is taken before Done, so index sent is the first event recorded after the
        // language change.
        int sent = backend.reports("site.track_events").size();

        shadowOf(activity).clickMenuItem(R.id.navigate_next); // Done

        // Belgium with Dutch gives the locale string nl-BE, and the next tracked event must carry
        // the same language.
        assertEquals("nl-BE", LocaleUtils.getLocaleString());
        waitFor(() -> backend.reports("site.track_events").size() > sent);
        assertEquals("nl-BE", backend.reports("site.track_events").get(sent).get("_language").getAsString());
    }

    @Test
    public void settingsIsTitledAndItsPhotoSourceRowsNameTheSourcesTheAppOffers() {
        tap(R.id.menu_settings_layout);
        TextView title = activity.findViewById(R.id.home_subtitle);
        assertTrue(title.isShown());
        assertEquals("Settings", title.getText().toString());

        List<String> sources = new ArrayList<>();
        // Every Button in the Settings list is taken as a photo source's sign-out button, and the
        // header in the same parent names the source. The list below fixes both the set of sources
        // and their order.
        for (Button signOut : find(activity.findViewById(R.id.about_list), Button.class, new ArrayList<>())) {
            assertTappable(signOut);
            assertEquals("Sign out", signOut.getText().toString());
            // Signed out with no photo account linked, each sign-out button is shown but disabled.
            assertFalse("no photo account is linked", signOut.isEnabled());
            sources.add(((TextView) ((ViewGroup) signOut.getParent()).findViewById(R.id.item_header)).getText().toString());
        }
        assertEquals(List.of("Facebook", "Instagram", "Google Drive", "Dropbox", "OneDrive"), sources);
    }

    @Test
    public void contactUsListsItsQuestionsOneUnderAnotherWithinTheScreen() {
        tap(R.id.menu_contactus_layout);
        assertEquals("Contact us", ((TextView) activity.findViewById(R.id.home_subtitle)).getText().toString());
        ViewGroup questions = activity.findViewById(R.id.contactUsQuestionContainer);
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        // Starting at -1 lets the first question at any y of 0 or more pass; each later question
        // must be strictly lower than the one before it.
        int top = -1;
        for (TextView question : find(questions, TextView.class, new ArrayList<>())) {
            if (question.getId() != R.id.contactUsQuestionText) {
                continue; // a divider
            }
            assertTappable((View) question.getParent());
            int[] at = new int[2];
            question.getLocationInWindow(at);
            assertTrue(at[1] > top);
            // The right edge must stay within the window width, and one line means the text did
            // not wrap.
            assertTrue(question.getText() + " fits the screen", at[0] + question.getWidth() <= screenWidth);
            assertEquals(1, question.getLineCount());
            top = at[1];
        }
    }

    @Test
    public void aSignedInUsersDrawerListsTheOtherAppsOfTheDrawerListAndOpensTheirPages() throws Exception {
        // Creates the account on the server and signs in while the home is open; the partner row
        // is polled for because it only appears once the signed-in account's data arrives.
        BackendTestSupport.post(backend, "account.create", "first_name=Ann&last_name=Lee&password=secret1&email=ann@example.com");
        AccountManager.tryLogin("ann@example.com", "secret1", null);
        ViewGroup rows = activity.findViewById(R.id.sort_menu_linear_layout);
        StartActivityTest.runUntil(() -> rows.findViewWithTag("partner_app_calendars") != null);
        activity.findViewById(R.id.welcome_drawer_button).performClick();
        frames();

        // In drawer_list's order: the links the stand-in's preferences show (the UK's photo cards
        // are not offered in the US), then the partner app.
        List<String> shown = new ArrayList<>();
        // Rows that are hidden are skipped, so the list shows exactly what the user can see, each
        // entry as the row's tag followed by its first text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.isShown()) {
                assertTappable(row);
                shown.add(row.getTag() + " " + find(row, TextView.class, new ArrayList<>()).get(0).getText());
            }
        }
        assertEquals(List.of("pb Photo books", "pt Photo tiles", "ink Photo stamps", "fg Photo gifts",
                "partner_app_calendars Photo calendars"), shown);

        View photoBooks = activity.findViewById(R.id.SpringBoardItemView_pb);
        assertTappable(photoBooks);
        photoBooks.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The photo-books row opens the link Price provides, in whatever app handles ACTION_VIEW.
        assertEquals(Price.getPBLink(), opened.getDataString());

        rows.findViewWithTag("partner_app_calendars").performClick();
        frames();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The partner row's page is built on the local server's port, so its address comes from
        // the server.
        assertEquals("http://127.0.0.1:" + backend.port() + "/pages/photo-calendars", opened.getDataString());
    }

    @Test
    public void theYourWorldIconTheStandInShowsOpensTheAppTiles() throws Exception {
        View icon = activity.findViewById(R.id.img_fpyw);
        // The icon is not shown at once, so the test polls for it before tapping.
        StartActivityTest.runUntil(icon::isShown);
        assertTappable(icon);
        icon.performClick();

        FreePrintYourWorldActivity tiles = Robolectric.buildActivity(FreePrintYourWorldActivity.class,
                StartActivityTest.started(activity, FreePrintYourWorldActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String[] labels = {"Free prints", "Photo books", "Photo tiles"};
        // labels and cells are parallel arrays: index i of each describes the same tile.
        int[] cells = {R.id.fpyw_fp, R.id.fpyw_pb, R.id.fpyw_pt};
        for (int i = 0; i < cells.length; i++) {
            View cell = tiles.findViewById(cells[i]);
            assertTappable(cell);
            assertEquals(labels[i], ((TextView) cell.findViewById(R.id.tv_fpyw)).getText().toString());
            assertTappable(cell.findViewById(R.id.btn_fpyw));
        }
        assertTappable(tiles.findViewById(R.id.actionbar));
        // This app's own tile says it is installed; its button closes the page.
        TextView ownApp = tiles.findViewById(R.id.fpyw_fp).findViewById(R.id.btn_fpyw);
        assertEquals("Got it", ownApp.getText().toString());
        ownApp.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(tiles.isFinishing());
    }
}
