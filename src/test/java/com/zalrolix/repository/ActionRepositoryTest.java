/*
 * Subscribes to ActionRepository's shared LiveData and checks that one sendAction carrying only an
 * object delivers exactly one event, with that object and default int and string fields.
 */
package com.zalrolix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrolix.ActionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionRepositoryTest {

    @Test
    public void eachActionReachesObserversWithOnlyItsValue() {
        List<ActionEvent> seen = new ArrayList<>();
        ActionRepository.getInstance().getActionLiveData().observeForever(seen::add);
        // LiveData hands a new observer its current value; idling and then clearing drops that
        // replay before the action is sent.
        ShadowLooper.idleMainLooper();
        seen.clear();

        Object payload = new Object();
        ActionRepository.getInstance().sendAction(null, payload);
        ShadowLooper.idleMainLooper();

        assertEquals(1, seen.size());
        ActionEvent event = seen.get(0);
        assertEquals(payload, event.objectValue);
        assertEquals(0, event.intValue);
        assertNull(event.stringValue);
    }
}
