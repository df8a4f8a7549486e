/*
 * Checks that SpringBoardLinkBinder.bind calls each DrawerItem update exactly once and in a fixed
 * order, using a fake item that logs every call.
 */
package com.alnoro.jallator.workflow.pages.home.view;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SpringBoardLinkBinderTest {

    /**
     * isAvailable is logged too, so its absence from the expected list shows bind does not call
     * it.
     */
    private static class RecordingItem implements DrawerItem {
        final List<String> calls = new ArrayList<>();

        @Override public boolean isAvailable() { calls.add("isAvailable"); return true; }
        @Override public void updateContainerVisibility() { calls.add("container"); }
        @Override public void updateLayout() { calls.add("layout"); }
        @Override public void updateSubtitle() { calls.add("subtitle"); }
        @Override public void updateNewBadge() { calls.add("badge"); }
        @Override public void updateItemVisibility() { calls.add("item"); }
    }

    @Test
    public void bindAppliesEveryUpdateOnceContainerFirst() {
        RecordingItem item = new RecordingItem();

        SpringBoardLinkBinder.create(item).bind();

        // The order is part of the contract: container visibility comes first and item visibility
        // last.
        assertEquals(Arrays.asList("container", "layout", "subtitle", "badge", "item"), item.calls);
    }
}
