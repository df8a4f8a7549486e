/*
 * One Otto bus shared by the library; ThreadEnforcer.ANY allows posting and registering from any
 * thread.
 */
package com.zalrolix.fplib.tools;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The library's event bus.
 */
public final class AppBus {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private AppBus() {
    }

    public static Bus getDefault() {
        return BUS;
    }
}
