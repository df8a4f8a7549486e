/*
 * Checks that NetConnectionChangedReceiver passes each connectivity broadcast to the observers
 * registered on its Observable, with the received Intent itself as the notification data. It also
 * checks that an observer removed with deleteObserver gets nothing from a later broadcast.
 */
package com.alnoro.jallator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetConnectionChangedReceiverTest {

    @Test
    public void aConnectivityBroadcastReachesTheScreensObservingIt() {
        NetConnectionChangedReceiver receiver = new NetConnectionChangedReceiver();
        final List<Object> seen = new ArrayList<>();
        // Records the data argument of each notification, so the list size counts deliveries and
        // its entry can be compared by identity with the Intent that was sent.
        Observer payment = (observable, data) -> seen.add(data);
        receiver.getObservable().addObserver(payment);

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver.onReceive(RuntimeEnvironment.getApplication(), change);
        assertEquals(1, seen.size());
        assertSame(change, seen.get(0));

        receiver.getObservable().deleteObserver(payment);
        receiver.onReceive(RuntimeEnvironment.getApplication(), change);
        assertEquals("a removed observer hears nothing more", 1, seen.size());
    }
}
