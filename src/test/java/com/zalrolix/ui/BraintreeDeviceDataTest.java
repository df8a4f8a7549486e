/*
 * Tests the static device data state of BraintreeDeviceData: which correlation id it reports with
 * collection off, with collection on but no data, and with an id set, and how waitDeviceData calls
 * back. The state is static and shared by all tests, so tearDown switches collection off and
 * clears the id after each one.
 */
package com.zalrolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BraintreeDeviceDataTest {

    @After
    public void tearDown() {
        BraintreeDeviceData.setEnableCollectDeviceData(false);
        BraintreeDeviceData.clearBrainTreeCorrelationId();
    }

    @Test
    public void correlationIdTellsOffTimeOutAndCollected() {
        BraintreeDeviceData.setEnableCollectDeviceData(false);
        assertEquals("collect_data_off", BraintreeDeviceData.getBrainTreeCorrelationId());

        BraintreeDeviceData.setEnableCollectDeviceData(true);
        assertEquals("time_out", BraintreeDeviceData.getBrainTreeCorrelationId());

        BraintreeDeviceData.setBrainTreeCorrelationId("cid-42");
        assertEquals("cid-42", BraintreeDeviceData.getBrainTreeCorrelationId());

        // switching collection off and on again forgets the id
        BraintreeDeviceData.setEnableCollectDeviceData(false);
        BraintreeDeviceData.setEnableCollectDeviceData(true);
        assertEquals("time_out", BraintreeDeviceData.getBrainTreeCorrelationId());
    }

    @Test
    public void waitCompletesAtOnceWhenCollectionIsOff() {
        BraintreeDeviceData.setEnableCollectDeviceData(false);
        final boolean[] done = {false};
        // With collection off the callback runs before waitDeviceData returns, with no looper step
        // needed.
        BraintreeDeviceData.waitDeviceData(() -> done[0] = true);
        assertTrue(done[0]);
    }

    @Test
    public void twoWaitersBothCompleteWhileDataIsPending() throws InterruptedException {
        BraintreeDeviceData.setEnableCollectDeviceData(true);
        // Single-element arrays let the lambdas change a count, since lambdas can only capture
        // effectively final locals.
        final int[] done = {0};
        BraintreeDeviceData.waitDeviceData(() -> done[0]++);
        BraintreeDeviceData.waitDeviceData(() -> done[0]++);
        // no data comes; each waiter gives up after its 10 s
        long end = System.currentTimeMillis() + 30000;
        while (done[0] < 2 && System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock on by one second so that timeouts posted
            // there can fire; 30 s of wall-clock time bounds the loop if they never do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(2, done[0]);
    }
}
