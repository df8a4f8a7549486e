/*
 * Drives the app's own request classes against a local BackendServer and checks that each reply
 * reaches the singletons that read it: merged launch data, campaigns, the returning-customer
 * promo, photo upload through checkout and reorder, rewards, invites, account settings, reports
 * and dynamic templates. signIn starts a fresh server, waits for region detection, logs in and
 * stores the account, so every test begins signed in. stop clears the static state that launch
 * data fills, stops the server and saves LIVE as the server kind. Callbacks write into two-slot
 * arrays through keep, and succeeded waits until either slot fills.
 */
package com.alnoro.jallator.utilities.networking;

import static com.jallator.shippingaddress.BackendTestSupport.post;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.NotificationController;
import com.alnoro.jallator.workflow.pages.account.AccountHelper;
import com.jallator.shippingaddress.view.AddressRepository;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.workflow.pages.account.ReorderPhotoLoader;
import com.alnoro.jallator.workflow.pages.rewards.RewardItem;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.google.gson.JsonObject;
import com.jallator.shippingaddress.BackendTestSupport;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import server.BackendServer;

/**
 * The app's own request code against the backend stand-in, for the requests other than account,
 * order and price/checkout ones: start-up data, photo uploads, order albums, rewards, invites,
 * region, feedback and the reports the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestsTest {
    /**
     * Started anew in signIn and stopped in stop, so every test gets its own server and data.
     */
    private BackendServer backend;
    /**
     * Session key from the login reply; the launch test and the hand-built checkout send it
     * themselves.
     */
    private String sessionKey;

    @Before
    public void signIn() throws Exception {
        backend = BackendTestSupport.startBackend("ann@example.com");
        // As StartActivity does at launch: the region comes from the server.
        LocaleManager.sharedManager().detectRegion();
        // detectRegion answers asynchronously, so setup polls until the country reads US before
        // any login or test request.
        waitFor(() -> "US".equals(LocaleManager.sharedManager().getCountry()));
        JsonObject login = post(backend, "account.login", "email=ann@example.com&password=secret1");
        // The login reply is a Gson JsonObject; it goes through its string form because
        // AccountManager takes an org.json JSONObject.
        sessionKey = login.get("sessionKey").getAsString();
        AccountManager.updateAccountInfo(new JSONObject(login.toString()));
    }

    @After
    public void stop() {
        // What the start-up data left in the app's static state, so later test classes start clean.
        FPABTestRepository.clearABValues();
        PromoOverlayManager.getInstance().clearPromo();
        MyDealsUpsellManager.getInstance().clearProducts();
        backend.stop();
        ServerConfig.saveServer(ServerKind.LIVE, null);
    }

    /** An ApiCallback that keeps what it heard: [0] success, [1] error. */
    private static JallaTorApi.ApiCallback keep(final JSONObject[] heard) {
        // Slots are only ever written, never cleared, so a caller that reuses an array must null
        // the slot itself, as the rewards and invite tests do with heard[0].
        return new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                heard[0] = obj;
            }

            @Override
            public void onError(JSONObject obj) {
                heard[1] = obj;
            }
        };
    }

    /**
     * Polls until either slot is filled, then fails with the error object's text as the message if
     * the error slot is set, and otherwise returns the success reply. Because heard[1] is checked
     * after the wait, an error left from an earlier call on the same array also fails it.
     */
    private static JSONObject succeeded(JSONObject[] heard) throws InterruptedException {
        waitFor(() -> heard[0] != null || heard[1] != null);
        assertNull(String.valueOf(heard[1]), heard[1]);
        return heard[0];
    }

    @Test
    public void launchDataReachesEachOfItsReaders() throws Exception {
        // The app knows only its session key, as after an auto login; the rest comes from the server.
        AccountManager.updateAccountInfo(new JSONObject().put("result", true).put("sessionKey", sessionKey));
        // As StartActivity.requestMergedData asks at launch; preferences follow in their own request.
        List<String> apis = new ArrayList<>(Arrays.asList("register", "preferences", "ab", "activity", "customer"));
        JSONObject[] heard = new JSONObject[2];
        // One merged request fetches every API named in the list, and keep hears its outcome.
        MergeApiClient.getInstance().fetchMergedData(true, false, apis, keep(heard));
        succeeded(heard);
        // Advances the main looper's clock by five seconds and runs everything due by then,
        // including delayed tasks posted by the reply handlers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The price is a float, so it is compared within 0.001; waiting on it covers the
        // preferences, which arrive in their own request.
        waitFor(() -> Math.abs(Price.getPrintPrice("8x10", 2) - 5.98f) < 0.001);

        assertEquals("ann@example.com", AccountManager.getEmail());
        assertTrue(AccountManager.isMyDealsFromDrawerEnabled());
        assertTrue(AccountManager.shouldShowHolidayCard());
        assertEquals("TENOFF", PromoOverlayManager.getInstance().getPromo());
        assertTrue("a new customer's promo runs now", PromoOverlayManager.getInstance().shouldShowPromo());
        // No campaign runs: the device is in no test, so in every control group.
        assertNull(FPABTestRepository.getVariationValueWithoutDefaultValue("mcrib_exp_1902"));
        assertFalse(McActivityManager.getInstance().matchesActivity("shamrock_exp_1903"));
        // With no campaign running, getActivityModel(null) is expected to return null.
        assertNull(McActivityManager.getInstance().getActivityModel(null));
        assertFalse(PromoOverlayManager.getInstance().isAbTestB());
        assertFalse(RewardsManager.getInstance().isRewardsVariationActive());
        // Products arrive after the reply, so the test polls for the mug before reading its name.
        waitFor(() -> MyDealsUpsellManager.getInstance().getProduct("mug_11oz") != null);
        assertEquals("Mug 11 oz", MyDealsUpsellManager.getInstance().getProduct("mug_11oz").getProductName());

        // The address form's countries and states, the drawer's rows, sign-in buttons, invite link.
        assertEquals("us", AddressRepository.getInstance().getCountryList().get(0).code);
        assertTrue(AddressRepository.getInstance().getStateList().stream().anyMatch(state -> state.code.equals("IL")));
        assertEquals("Photo calendars", Price.getDrawItemById("partner_app_calendars", true).getText());
        assertTrue(AccountHelper.INSTANCE.getThirdPartInfo().hasGoogleLogin());
        // The invite rule is built on this server's port, with the %@ placeholder left unfilled.
        assertEquals("http://127.0.0.1:" + backend.port() + "/pages/invite/%@", Price.getInviteAndEarnRule(true));
        // The designers' templates.
        waitFor(() -> !PreferencesRepository.getInstance().getMugTemplates().isEmpty());
        assertTrue(PreferencesRepository.getInstance().getPillowTemplates().containsKey("square"));
        assertNotNull(MaskTemplateManager.getMaskTemplate("floral"));
        assertEquals("blanket_50x60", BlanketPriceCatalog.getInstance().getTemplate("fleece", 50, 60).getKey());
        assertNotNull(PopSocketTemplateManager.getInstance().getTemplate("round"));
        assertEquals(1, BaseTemplateManager.getInstance().getTemplate("kraft").getPhotoSlots().size());
        // The dynamic clock config is expected to come back with templateIsFromApi set.
        assertTrue(DynamicProductManager.getInstance().getProductConfigs().get("dynamic_clock").templateIsFromApi);
    }

    @Test
    public void theCampaignsARunStartsReachTheirReaders() throws Exception {
        // The server is given a comma-separated list of running campaigns before a merged fetch
        // that leaves out preferences.
        backend.setCampaigns("mcgiftcard,mcpo_2001,mcmenu,reward,last_push");
        JSONObject[] heard = new JSONObject[2];
        MergeApiClient.getInstance().fetchMergedData(true, false, new ArrayList<>(Arrays.asList("register", "ab", "activity", "customer")), keep(heard));
        succeeded(heard);
        // idle runs the tasks the reply posted to the main looper without advancing its clock,
        // unlike the five-second idleFor in the launch test.
        shadowOf(Looper.getMainLooper()).idle();

        // The running activity is the home's campaign; the AB tests start theirs by name.
        assertEquals("mcmenu", McActivityManager.getInstance().getActivityModel(null).getActivityName());
        // The menu model is cleared before the campaign checks, so matchesActivity is tested with
        // only the other campaigns in play.
        McActivityManager.getInstance().setMenuModel(null);
        assertTrue(McActivityManager.getInstance().matchesActivity("mcgiftcard"));
        assertEquals(McActivityModel.StatusEnum.claim, McActivityManager.getMcGiftCardModel().getStatus());
        assertFalse(McActivityManager.getInstance().matchesActivity("mcrib_exp_1902"));
        assertTrue("the promo home", PromoOverlayManager.getInstance().isAbTestB());
        assertTrue("the rewards row", RewardsManager.getInstance().isRewardsVariationActive());
        // The push with id push-1 is expected to carry the promo code text the server sent.
        assertEquals("Take 10% off your next prints with the code TENOFF.", NotificationController.sharedController().findItem("push-1").message);
    }

    @Test
    public void aCustomerWhoOrderedIsOfferedTheReturningPromo() throws Exception {
        // The device registered at an earlier launch; the customer ordered since.
        JSONObject[] earlier = new JSONObject[2];
        // A register-only fetch plays the earlier launch; the order is added only afterwards, so
        // the second fetch is the first to see it.
        MergeApiClient.getInstance().fetchMergedData(false, false, new ArrayList<>(Arrays.asList("register")), keep(earlier));
        succeeded(earlier);
        // Only the returned order id is used by the assertions below.
        String orderId = backend.addOrder("ann@example.com", "", 3, 0.57);
        JSONObject[] heard = new JSONObject[2];
        MergeApiClient.getInstance().fetchMergedData(false, false, new ArrayList<>(Arrays.asList("register", "customer")), keep(heard));
        succeeded(heard);
        assertEquals(orderId, AccountManager.getLastOrderNo());
        // With an order on record, the customer reply is expected to switch the promo from TENOFF
        // to HALFOFF and to clear isNewCustomer.
        assertEquals("HALFOFF", PromoOverlayManager.getInstance().getPromo());
        assertFalse(PromoOverlayManager.getInstance().isNewCustomer());
    }

    @Test
    public void photosUploadTheServerKeepsTheBytesAndTheOrdersAlbumGivesThemBack() throws Exception {
        // The file holds arbitrary bytes: the upload is only checked to come back byte for byte,
        // so they need not form a real image.
        File file = File.createTempFile("photo", ".jpg");
        byte[] bytes = "not really a jpeg, but bytes all the same".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        // As HomeBaseFragment adds picked photos.
        Photo picked = photo("p1", Source.Local, "file://" + file.getPath());
        Cart.CartItem local = Cart.getInstance().addPrintPhoto(picked.path, null, picked.path, picked);
        String online_url = "http://127.0.0.1:" + backend.port() + "/uploads/";
        // The second photo already has a URL on this server, and its fallback and low-res paths
        // both point to a second file name there.
        picked = photo("p2", Source.Instagram, online_url + "p2.jpg");
        picked.pathFallBack = picked.lowResPath = online_url + "p2_s.jpg";
        Cart.CartItem online = Cart.getInstance().addPrintPhoto(picked.path, picked.pathFallBack, picked.lowResPath, picked);

        // Both items are queued by id; the wait ends only when both sync infos report
        // uploadCompleted.
        UploadQueue.sharedController().queueUpload(local.getItemId());
        UploadQueue.sharedController().queueUpload(online.getItemId());
        waitFor(() -> local.getSyncInfo().uploadCompleted && online.getSyncInfo().uploadCompleted);

        assertEquals(Cart.getInstance().getCartId(), local.getSyncInfo().uploadCartId);
        // Fetching the stored file by the upload's guid and comparing the bytes shows the server
        // kept exactly what the queue sent.
        try (InputStream in = new URL("http://127.0.0.1:" + backend.port() + "/uploads/" + local.getSyncInfo().guid).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // For the online photo only a non-empty guid is checked.
        assertFalse(online.getSyncInfo().guid.isEmpty());

        // A free order of the uploaded photo; its album is what a reorder loads.
        File cart = File.createTempFile("cart", ".json");
        // The cart file is JSON naming the cart id, the FREEPRINTS code and the uploaded guid with
        // a 4x6 count of 2, which the reorder checks below expect back.
        Files.write(cart.toPath(), ("{\"cartID\":\"" + Cart.getInstance().getCartId() + "\",\"promoCode\":\"FREEPRINTS\",\"items\":[{\"guid\":\"" + local.getSyncInfo().guid
                + "\",\"sizes\":{\"4x6\":{\"count\":2}}}]}").getBytes("UTF-8"));
        // The checkout is built by hand on the method URL from getMethodNameQueryMap, so it adds
        // the session key as a form field and sends the cart file as the Filedata part.
        MultipartRequest checkout = new MultipartRequest(UrlConfig.urlMethod(JallaTorApi.getMethodNameQueryMap("prints.checkout")), null);
        checkout.addFormField("_sessionKey", sessionKey);
        checkout.addFormField("support_post_upsell", "4");
        checkout.addFilePart("Filedata", cart);
        JSONObject checkoutReply = new JSONObject(checkout.execute());
        String orderId = checkoutReply.getJSONObject("orderInfo").getString("orderID");
        // The deal offered after the order, as BasePaymentActivity.processPaymentResult reads it.
        MyDealsUpsellManager.UpsellItem upsell = MyDealsFacade.getInstance().findUpsell(checkoutReply);
        assertEquals(ProductType.MUG, upsell.getProductType());
        assertEquals("mug_11oz", upsell.getProduct().getSku());
        // The upsell's photo URL is expected to be the uploaded file's address on this server, the
        // same one read back above.
        assertEquals("http://127.0.0.1:" + backend.port() + "/uploads/" + local.getSyncInfo().guid, upsell.getPhotoUrl());
        // As the deals screen asks after checkout whether the cart was ordered.
        JSONObject[] ordered = new JSONObject[2];
        JallaTorApi.getsInstance().checkOrder(Cart.getInstance().getCartId(), keep(ordered));
        assertEquals(orderId, succeeded(ordered).getString("orderID"));
        // The order's invoice, as the order detail screen fetches and downloads it.
        JSONObject invoice = RetrofitHelper.getService(FPApiStores.class).getInvoice(orderId, "pdf").blockingFirst();
        // try-with-resources closes the downloaded body; its text must begin with the %PDF header.
        try (ResponseBody pdf = RetrofitHelper.getService(ApiStores.class).downloadFileWithDynamicUrlSync(invoice.getString("invoice_link")).blockingSingle()) {
            assertTrue(pdf.string().startsWith("%PDF"));
        }
        JSONObject[] notOrdered = new JSONObject[2];
        // A cart id the server never saw must end in onError, so only the error slot is awaited.
        JallaTorApi.getsInstance().checkOrder("cart-never-ordered", keep(notOrdered));
        waitFor(() -> notOrdered[1] != null);

        final List<HashMap<String, Photo>> loaded = new ArrayList<>();
        // Held here as the reorder screen holds itself: the loader keeps its listener weakly.
        ReorderPhotoLoader.PhotosLoadListener listener = loaded::add;
        ReorderPhotoLoader.getInstance().setListener(listener);
        // The album name is "album" followed by the order id; each load is expected to deliver one
        // map from guid to Photo to the listener.
        ReorderPhotoLoader.getInstance().load("album" + orderId);
        waitFor(() -> !loaded.isEmpty());
        Photo back = loaded.get(0).get(local.getSyncInfo().guid);
        assertEquals("http://127.0.0.1:" + backend.port() + "/uploads/" + local.getSyncInfo().guid, back.path);

        // The deals list shows the deals on that photo.
        final JSONObject[] deals = new JSONObject[2];
        // This request uses the library's ApiCallback, so a failure fills the error slot with an
        // empty object; succeeded then stops waiting and fails.
        MyDealsRepository.getInstance().getMyDealsListFromService(new com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                deals[0] = data;
            }

            @Override
            public void onFailure(String msg) {
                deals[1] = new JSONObject();
            }

            @Override
            public void onFinish() {
            }
        });
        succeeded(deals);
        // The drawer info saved from that reply is expected to point at the same photo path that
        // the reorder album returned.
        assertEquals(back.path, MyDealsRepository.getInstance().loadMyDealsFromDrawerInfo().getString("photoUrl"));
        UpsellSession.getInstance().loadDrawerDeals();
        // Each pair maps a deal id to the ProductType name that findUpsell should resolve; each
        // JSON object carries only its id field.
        String[][] dealTypes = {{"deal_mug", "MUG"}, {"deal_poster", "POSTER"}, {"deal_pillow", "PILLOW"}, {"deal_mask", "MASK"},
                {"deal_blanket", "BLANKET"}, {"deal_popsocket", "POPSOCKET"}, {"deal_journal", "JOURNAL"},
                {"deal_photobundle", "PHOTOBUNDLE"}, {"deal_clock", "DYNAMIC"}, {"deal_stamp", "STAMP"}, {"deal_holidaycard", "HOLIDAY_CARD"}};
        for (String[] dealType : dealTypes) {
            assertEquals(dealType[1], MyDealsUpsellManager.getInstance().findUpsell(new JSONObject().put("id", dealType[0])).getProductType().name());
        }

        // An album id without an order is expected to deliver a second, empty map rather than no
        // callback, which is why the wait counts two maps.
        ReorderPhotoLoader.getInstance().load("album-none");
        waitFor(() -> loaded.size() == 2);
        assertTrue("an unknown album loads nothing", loaded.get(1).isEmpty());

        // Ordering again, as OrderNavigator.reorder restores the cart the server gives back.
        String guid = local.getSyncInfo().guid;
        JSONObject[] reorder = new JSONObject[2];
        JallaTorApi.getsInstance().reorder(orderId, keep(reorder));
        JSONObject reorderCart = succeeded(reorder).getJSONObject("reorderCart");
        PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);
        // restoreReorder is expected to replace the cart: the cart id becomes the server's cartID,
        // and the cart holds one item with the original guid and the ordered 4x6 count of 2.
        assertTrue(Cart.getInstance().restoreReorder(reorderCart));
        assertEquals(reorderCart.getString("cartID"), Cart.getInstance().getCartId());
        assertEquals(1, Cart.getInstance().getItems().size());
        Cart.CartItem again = Cart.getInstance().getItems().get(0);
        assertEquals(guid, again.getSyncInfo().guid);
        assertEquals(2, again.getCount("4x6"));
    }

    /**
     * Builds a picked Photo with a fixed 1200x800 size; callers set any fallback or low-res paths
     * themselves.
     */
    private static Photo photo(String id, Source from, String path) {
        Photo photo = new Photo();
        photo.id = id;
        photo.path = path;
        photo.from = from;
        photo.width = 1200;
        photo.height = 800;
        return photo;
    }

    @Test
    public void rewardsAreEarnedByWhatTheCustomerDidAndRedeemedOnce() throws Exception {
        final JSONObject[] heard = new JSONObject[2];
        // One callback serves both the fetch and the redeem, so heard[0] is nulled between them,
        // which makes succeeded wait for the second reply.
        RewardsManager.RewardsCallback callback = new RewardsManager.RewardsCallback() {
            @Override
            public void onFailure(JSONObject obj) {
                heard[1] = obj;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject obj) {
                heard[0] = obj;
            }

            @Override
            public void onFinished() {
            }
        };
        // The rewards screen refreshes on the broadcast the fetch sends once it was heard.
        final List<Intent> refreshed = new ArrayList<>();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent);
            }
        }, new IntentFilter(RewardsManager.ACTION_PREFIX + "_do_refresh"));
        RewardsManager.getInstance().fetchRewards(callback);
        succeeded(heard);
        // The refresh broadcast goes through the main looper, which is advanced 300 ms so that
        // exactly one refresh is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, refreshed.size());
        List<RewardItem> available = RewardsManager.getInstance().getAvailableRewards();
        // The first available reward is expected to be earned and the second locked; the redeem
        // uses the first one's id parsed to an int.
        assertEquals(RewardItem.RewardStatus.EARNED, available.get(0).getStatus());
        assertEquals(RewardItem.RewardStatus.LOCKED, available.get(1).getStatus());

        heard[0] = null;
        RewardsManager.getInstance().redeemReward(Integer.parseInt(available.get(0).getId()), callback);
        succeeded(heard);
        assertEquals("WELCOME", RewardsManager.getInstance().getRedeemedRewards().get(0).getCode());

        // Both direct redeem calls are expected to fail; the wait ends only once both error slots
        // are filled.
        JSONObject[] again = new JSONObject[2];
        JallaTorApi.getsInstance().redeemReward(1, keep(again));
        JSONObject[] locked = new JSONObject[2];
        JallaTorApi.getsInstance().redeemReward(2, keep(locked));
        waitFor(() -> again[1] != null && locked[1] != null);
    }

    @Test
    public void sharingTheInviteEarnsOncePerChannelAndFriendsWhoJoinShowInTheHistory() throws Exception {
        final JSONObject[] heard = new JSONObject[2];
        AccountManager.AccountCallback callback = new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                heard[0] = obj;
            }

            @Override
            public void onFailure(JSONObject obj) {
                heard[1] = obj;
            }
        };
        AccountManager.inviteAndEarnWithEmail(AccountManager.getEmail(), "twitter", callback);
        succeeded(heard);
        // Sharing on a channel is expected to raise the earned count to 5; the same channel a
        // second time still succeeds but leaves the count at 5.
        assertEquals(5, AccountManager.getEarnedFreedCount());
        heard[0] = null;
        AccountManager.inviteAndEarnWithEmail(AccountManager.getEmail(), "twitter", callback);
        succeeded(heard);
        assertEquals("the same channel earns once", 5, AccountManager.getEarnedFreedCount());

        // A new account created with this account's invite code adds a second history entry, whose
        // description reports the friend joining.
        post(backend, "account.create", "first_name=Bo&last_name=Ng&password=secret2&email=bo@example.com&invite_code="
                + AccountManager.getInviteCode());
        JSONObject[] history = new JSONObject[2];
        JallaTorApi.getsInstance().getBonusHistory(AccountManager.getEmail(), keep(history));
        assertEquals(2, succeeded(history).getJSONArray("history").length());
        // history[0] is read again after succeeded returned, since succeeded leaves the array as
        // it was.
        assertEquals("Bo joined", history[0].getJSONArray("history").getJSONObject(1).getString("description"));
    }

    @Test
    public void accountSettingsChangeTheNameWithoutThePasswordAndTheEmailOnlyWithIt() throws Exception {
        // As ChangePasswordFragment sends a name and phone change: no password typed.
        JSONObject[] named = new JSONObject[2];
        // The two empty strings leave the password fields blank and the e-mail is unchanged, so
        // the name and phone change is expected to be accepted.
        JallaTorApi.getsInstance().changeInfo("ann@example.com", "", "", "Annie", "Lee", "5551234", null, keep(named));
        assertEquals("Annie", succeeded(named).getString("first_name"));

        JSONObject[] refused = new JSONObject[2];
        // Changing the e-mail with a wrong password is refused with the server's message.
        JallaTorApi.getsInstance().changeInfo("ann.lee@example.com", "wrong!", "wrong!", "Annie", "Lee", "5551234", null, keep(refused));
        waitFor(() -> refused[1] != null);
        assertEquals("The current password is incorrect.", refused[1].getString("message"));
        // The password the app asks for when the e-mail changes, sent again as the new one.
        JSONObject[] moved = new JSONObject[2];
        JallaTorApi.getsInstance().changeInfo("ann.lee@example.com", "secret1", "secret1", "Annie", "Lee", "5551234", null, keep(moved));
        assertEquals("ann.lee@example.com", succeeded(moved).getString("email"));
        // Logging in directly afterwards shows the server moved the account: the new address works
        // with the same password and the old one no longer does.
        assertTrue(post(backend, "account.login", "email=ann.lee@example.com&password=secret1").get("result").getAsBoolean());
        assertFalse(post(backend, "account.login", "email=ann@example.com&password=secret1").get("result").getAsBoolean());
    }

    @Test
    public void reportsTheAppSendsAreAnsweredAndKept() throws Exception {
        JSONObject[] heard = new JSONObject[2];
        // The server keeps this event, and it is read back further down through backend.reports.
        JallaTorApi.getsInstance().marketCollect("enter_screen", "home", keep(heard));
        succeeded(heard);

        // As FeedbackQuestionActivity sends a question, here with a screenshot.
        File screenshot = File.createTempFile("shot", ".png");
        Files.write(screenshot.toPath(), new byte[]{1, 2, 3});
        // The map's keys are form-field names, so the screenshot travels as the attachment part.
        HashMap<String, File> files = new HashMap<>();
        files.put("attachment", screenshot);
        JSONObject[] sent = new JSONObject[2];
        JallaTorApi.getsInstance().submitFeedback("Ann", "ann@example.com", "My prints are late", "order", "normal", null,
                "android", null, null, files, keep(sent));
        assertFalse(succeeded(sent).getString("ticket_id").isEmpty());
        JSONObject[] empty = new JSONObject[2];
        // An empty description with no files is expected to be refused with the server's message.
        JallaTorApi.getsInstance().submitFeedback("Ann", "ann@example.com", "", "order", "normal", null, "android", null, null,
                null, keep(empty));
        waitFor(() -> empty[1] != null);
        assertEquals("Please enter your email and describe the problem.", empty[1].getString("message"));

        // As the account settings ask to send the verification e-mail again.
        JSONObject[] verify = new JSONObject[2];
        JallaTorApi.getsInstance().resendEmailVerification("ann@example.com", keep(verify));
        assertTrue(succeeded(verify).getString("message").contains("ann@example.com"));

        // reports returns what the server kept for a method; the first site.track_events entry is
        // the marketCollect call, tagged with the signed-in account.
        JsonObject event = backend.reports("site.track_events").get(0);
        assertEquals("home", event.get("screen_id").getAsString());
        assertEquals("ann@example.com", event.get("account").getAsString());

        // Signing in with Google sends its e-mail while no one is signed in yet.
        AccountManager.logoutByUser();
        JSONObject[] email = new JSONObject[2];
        JallaTorApi.getsInstance().uploadGoogleEmail("ann.lee@gmail.example", keep(email));
        succeeded(email);
        // The upload is expected to succeed after logout, and the server keeps the sent e-mail.
        assertEquals("ann.lee@gmail.example", backend.reports("site.upload_google_email").get(0).get("email").getAsString());
    }

    @Test
    public void aDynamicDealsDesignerFetchesAndUnpacksItsTemplates() throws Exception {
        // A deal of the catalog sold as a dynamic product whose templates come from the server.
        DynamicTemplateManager.getInstance().parseConfig(new JSONObject("{\"templates\":{},"
                + "\"dynamic_pcu\":{\"mug_11oz\":{\"template\":\"mug\",\"template_is_get_from_api\":true}}}"));
        // The first deal of the drawer list, parsed as it would arrive, becomes the current
        // DYNAMIC order.
        JSONObject deal = new JSONObject(post(backend, "site.get_mydeals_drawer", "").toString())
                .getJSONObject("mydeals").getJSONArray("list").getJSONObject(0);
        UpsellSession.getInstance().setProductAndOrder(ProductType.DYNAMIC, MyDealsUpsellManager.getInstance().parseUpsellItem(deal));
        MyDealsUpsellManager.UpsellProduct product = UpsellSession.getInstance().getCurrentOrder().getProducts().get(0);
        // The product code looks up the config that parseConfig just installed with
        // template_is_get_from_api set.
        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getProductConfigs().get(product.getProductCode());

        // Counts success and failure calls; the wait ends on the first of either, then requires
        // that no failure was heard.
        final int[] heard = new int[2];
        DynamicTemplateManager.fetchDynamicTemplateIfNeed(RuntimeEnvironment.getApplication(), config, product,
                new com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        heard[0]++;
                    }

                    @Override
                    public void onFailure(String msg) {
                        heard[1]++;
                    }

                    @Override
                    public void onFinish() {
                    }
                });
        waitFor(() -> heard[0] + heard[1] > 0);
        assertEquals(0, heard[1]);
        // As the designer then loads them for the deal's product.
        DynamicProductManager.getInstance().loadTemplates();
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate("mug_11oz");
        // The fetched template is expected to be 850 wide with a first layout named single, and
        // mug_11oz is expected to be the only entry in the template order.
        assertEquals(850, template.getWidth());
        assertEquals("single", template.getLayouts().get(0).getLayoutId());
        assertEquals(Arrays.asList("mug_11oz"), DynamicProductManager.getInstance().getTemplateOrder());
        // A books.get_templates request for wall_clock is expected to come back without a success
        // field.
        assertFalse(post(backend, "books.get_templates", "pcu_type=wall_clock").has("success"));
        // Clearing the items by product id keeps the template set up here from carrying into other
        // tests, since stop leaves this manager alone.
        DynamicTemplateManager.getInstance().getItemsByProductId().clear();
    }
}
