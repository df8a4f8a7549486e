package com.zalrolix.fplib;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.util.Locale;

/**
 * Strings in the app's current language, which may differ from the device's.
 */
public final class AppStrings {
    private AppStrings() {
    }

    public static String getString(int resId) {
        return AppConfig.getCurrentLanguageResources().getString(resId);
    }

    /**
     * "{language}-{COUNTRY}" of the current country's locale, e.g. "fr-FR".
     */
    public static String getLocaleString() {
        Locale locale = AppConfig.getCountry().getLocale();
        return String.format("%s-%S", locale.getLanguage(), locale.getCountry());
    }
}
