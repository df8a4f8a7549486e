package com.zalrolix.fplib;

import com.zalrolix.mydeaslib.R;

/**
 * The photo library's own resources, by role.
 */
public final class FpLibResources {
    private FpLibResources() {
    }

    public static final class StringRes {
        public static final int slot_photo_confirm = R.string.fplib_slot_photo_confirm;

        private StringRes() {
        }
    }
}
