/*
 * Drives the push service and the link screen through Robolectric: a push received while the app
 * is in the background is posted as a notification whose tap opens DeepLinkWatchDogActivity, which
 * opens the outside link and marks the item viewed. Foreground or empty pushes post nothing.
 * processLastPushinPO, given the activity on screen, either starts the alert screen or, with the
 * home screen on top, the screen a push link names. Each test starts signed out with an empty cart
 * and ends with the background flag cleared.
 */
package com.alnoro.jallator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import com.alnoro.jallator.info.AccountManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A push arriving through GCMIntentService, and the link of a tapped push (DeepLinkWatchDogActivity). */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Before
    public void signedOutWithAnEmptyCart() {
        // other test classes may leave a signed-in account or cart items behind
        if (AccountManager.hasLogin()) {
            AccountManager.logoutByUser();
        }
        Cart.getInstance().resetCart();
    }

    @After
    public void tearDown() {
        // The background flag is static and shared by every test in the process, so it is put back
        // to false after each one.
        PurpleRainApp.isBackground = false;
    }

    private static GCMIntentService service() {
        // A fresh, created service for each call, so no state is carried from one push to the
        // next.
        return Robolectric.buildService(GCMIntentService.class).create().get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void backgroundPushIsPostedAndItsTappedLinkOpensOutsideAndIsMarkedViewed() throws Exception {
        // Only a push received while the app is flagged as in the background is posted.
        PurpleRainApp.isBackground = true;
        service().onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("message", "Prints 50% off")
                .addData("msg_title", "Sale")
                .addData("msg_id", "m-7")
                .addData("ex_uri", "https://example.com/sale?code=PRINTS50&lang=en")
                .build());

        // The posted notification is read back under id 999.
        Notification posted = Shadows.shadowOf(notifications()).getNotification(999);
        assertNotNull(posted);
        assertEquals("Sale", posted.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Prints 50% off", posted.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals("channel_type_default", posted.getChannelId());
        Intent tapped = Shadows.shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(DeepLinkWatchDogActivity.class.getName(), tapped.getComponent().getClassName());
        // The tapped intent's data is a query string: ex_uri is percent-encoded so its own ?, &
        // and = do not split the outer query, and msg_id follows it.
        assertEquals("ex_uri=https%3A%2F%2Fexample.com%2Fsale%3Fcode%3DPRINTS50%26lang%3Den&msg_id=m-7", tapped.getDataString());
        assertEquals("m-7", tapped.getStringExtra("msgid_from_notification"));

        // The item is registered before the link screen runs, so findItem below finds the same
        // item and can report it as viewed.
        NotificationItem item = new NotificationItem();
        item.msgId = "m-7";
        NotificationController.sharedController().addOrUpdateItem(item);
        DeepLinkWatchDogActivity watchDog = Robolectric.buildActivity(DeepLinkWatchDogActivity.class, tapped).setup().get();
        // The link screen starts a view intent for the decoded ex_uri and then finishes.
        Intent opened = Shadows.shadowOf(watchDog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/sale?code=PRINTS50&lang=en", opened.getDataString());
        assertTrue(watchDog.isFinishing());
        assertTrue(NotificationController.sharedController().findItem("m-7").viewed);
    }

    @Test
    public void aBackgroundPushWhosePictureDoesNotLoadIsStillPostedWithItsTitle() {
        // Even when the picture cannot be fetched, the notification must still be posted with the
        // push's own title and text.
        PurpleRainApp.isBackground = true;
        // The campaign's picture link is broken, and its "mc" names no title of its own.
        service().onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("message", "Prints 50% off")
                .addData("msg_title", "Sale")
                .addData("mc", "{\"img_url\":\"http://127.0.0.1:9/sale.jpg\"}")
                .build());

        Notification posted = Shadows.shadowOf(notifications()).getNotification(999);
        assertNotNull(posted);
        assertEquals("Sale", posted.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Prints 50% off", posted.extras.getString(NotificationCompat.EXTRA_TEXT));
    }

    @Test
    public void foregroundOrEmptyPushesPostNothing_andALinkWithoutExUriOpensHome() {
        // Sent while the background flag is still false, so it is treated as a foreground push.
        service().onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("message", "hi").build());
        PurpleRainApp.isBackground = true;
        // Background now, but the message has no data at all.
        service().onMessageReceived(new RemoteMessage.Builder("app@fcm").build());
        // Neither of the two pushes above may post a notification.
        assertNull(Shadows.shadowOf(notifications()).getNotification(999));

        // A link whose query has no ex_uri, so the link screen falls back to the home screen.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), DeepLinkWatchDogActivity.class)
                .setData(android.net.Uri.parse("fpfr://jump?page=cart"));
        DeepLinkWatchDogActivity watchDog = Robolectric.buildActivity(DeepLinkWatchDogActivity.class, link).setup().get();
        assertEquals(StartActivity.class.getName(),
                Shadows.shadowOf(watchDog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inAppPushesShowTheAlertScreenWithTheirTitleAndType() throws Exception {
        // PromoOverlayManager hands in the activity on screen
        android.app.Activity app = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Given the activity on screen, a push's JSON, its text and a null last argument; the type
        // email_change must give the alert the title checked below.
        GCMIntentService.processLastPushinPO(app, new JSONObject()
                .put("msg_id", "m-9").put("type", "email_change"), "Check your inbox", null);
        Intent alert = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(com.alnoro.jallator.workflow.pages.home.NotificationAlert.class.getName(),
                alert.getComponent().getClassName());
        assertEquals("Check your inbox", alert.getStringExtra("notification_info"));
        assertEquals("E-mail verification", alert.getStringExtra("NOTIFICATION_ALERT_TITLE"));
        // The push is also stored in the controller under its message id.
        assertNotNull(NotificationController.sharedController().findItem("m-9"));

        // A ShipConfirmation push passes its type on to the alert and stores its item with
        // OrderSummaryActivity as the screen to open.
        GCMIntentService.processLastPushinPO(app, new JSONObject()
                .put("msg_id", "m-10").put("type", "ShipConfirmation").put("order_id", "PO-3"), "Shipped", null);
        alert = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("Shipped", alert.getStringExtra("notification_info"));
        assertEquals("ShipConfirmation", alert.getStringExtra("notification_type"));
        assertEquals("OrderSummaryActivity", NotificationController.sharedController().findItem("m-10").activityName);

        // With an ex_uri, no alert screen is started.
        GCMIntentService.processLastPushinPO(app, new JSONObject()
                .put("msg_id", "m-11").put("ex_uri", "https://example.com"), "Outside", null);
        assertNull("a push with an outside link gets no alert", Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPushLinkWithHomeOnTopOpensTheScreenItNames() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Drops the starts made while the home screen was set up, so the next read is the one the
        // push causes.
        Shadows.shadowOf(home).clearNextStartedActivities();
        GCMIntentService.processLastPushinPO(home, new JSONObject()
                .put("msg_id", "m-12").put("push_uri", "app://open?jump=signup"), "Join us", null);
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(com.alnoro.jallator.workflow.pages.account.SigninActivity.class.getName(),
                next.getComponent().getClassName());
        // jump=signup opens SigninActivity with SelectPage 0.
        assertEquals(0, next.getIntExtra("SelectPage", -1));
    }
}
