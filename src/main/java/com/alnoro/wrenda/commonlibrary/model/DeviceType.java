package com.alnoro.wrenda.commonlibrary.model;

import android.util.DisplayMetrics;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

/**
 * Screen shape classes used to pick background art and layouts: PAD_3x4 for tablets, PHONE_1x2 for
 * tall phones (aspect 2:1 or longer), PHONE_3_5 for short phones (3:5 or wider), DEFAULT otherwise.
 */
public enum DeviceType {
    DEFAULT,
    PHONE_3_5,
    PHONE_1x2,
    PAD_3x4;

    public static DeviceType getDeviceType() {
        if (AppConfig.getApplication() == null)
            return DEFAULT;
        DisplayMetrics dm = AppConfig.getApplication().getResources().getDisplayMetrics();
        return of(dm.widthPixels, dm.heightPixels, dm.densityDpi);
    }

    /**
     * Example: 1080x2160 gives PHONE_1x2, 480x800 gives PHONE_3_5, 1536x2048 at 320 dpi gives PAD_3x4.
     */
    public static DeviceType of(int width, int height, int densityDpi) {
        int shortSide = Math.min(width, height);
        int longSide = Math.max(width, height);
        if (shortSide <= 0)
            return DEFAULT;
        float ratio = (float) longSide / shortSide;
        float shortSideInches = densityDpi > 0 ? (float) shortSide / densityDpi : 0f;
        if (shortSideInches >= 4.2f && ratio <= 1.5f)
            return PAD_3x4;
        if (ratio >= 1.95f)
            return PHONE_1x2;
        if (ratio <= 1.67f)
            return PHONE_3_5;
        return DEFAULT;
    }
}
