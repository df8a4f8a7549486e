/*
 * Checks that a NotificationItem survives a trip to a JSON string and back, that a raw push
 * payload is read into its fields, and how two items or an id are matched: by message id when
 * there is one, otherwise by push id.
 */
package com.alnoro.jallator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationItemTest {

    @Test
    public void storedItemReadsBackWithItsStateAndPayloadKeysReadIn() {
        NotificationItem item = new NotificationItem();
        item.msgId = "m-1";
        item.timestamp = "1700000000";
        item.activityName = "OrderSummaryActivity";
        item.showDialog = false;
        item.confirmed = true;

        // Only the fields set above should come back; promoCode was never set, so it must stay
        // null.
        NotificationItem back = NotificationItem.fromJsonString(item.toJsonString());
        assertEquals("m-1", back.msgId);
        assertEquals("1700000000", back.timestamp);
        assertEquals("OrderSummaryActivity", back.activityName);
        assertFalse(back.showDialog);
        assertTrue(back.confirmed);
        assertNull(back.promoCode);

        // A payload as a push carries it, with msg_id, badge and message keys and no dlg key.
        NotificationItem push = NotificationItem.fromJsonString(
                "{\"msg_id\":\"m-2\",\"badge\":\"3\",\"message\":\"50% off\"}");
        assertEquals("3", push.badge);
        assertEquals("50% off", push.message);
        assertTrue("a push without dlg shows its dialog", push.showDialog);

        // Text that is not JSON gives null rather than an exception.
        assertNull(NotificationItem.fromJsonString("not json"));
        assertNull(NotificationItem.fromJsonString(""));
    }

    @Test
    public void itemsMatchByMessageIdElsePushId() {
        NotificationItem a = new NotificationItem();
        a.msgId = "m-1";
        NotificationItem b = new NotificationItem();
        b.msgId = "m-1";
        b.pushId = "p-9";
        // Same message id, so they match even though only b has a push id.
        assertTrue(a.isSameItem(b));
        assertTrue(a.matchesId("m-1"));
        // An empty or null id never matches, even against an item with a message id.
        assertFalse(a.matchesId(""));
        assertFalse(a.matchesId(null));

        NotificationItem c = new NotificationItem();
        c.pushId = "p-9";
        NotificationItem d = new NotificationItem();
        d.pushId = "p-9";
        assertTrue(c.isSameItem(d));
        assertTrue(c.matchesId("p-9"));
        // b has a message id, so c's matching push id is not enough.
        assertFalse("an item with a message id is not matched by another's push id", b.isSameItem(c));
        // Two items with neither id never match.
        assertFalse(new NotificationItem().isSameItem(new NotificationItem()));
    }
}
