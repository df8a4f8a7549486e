package com.alnoro.wrenda.commonlibrary.model;

import java.util.Locale;

/**
 * The country the app runs for, with the language chosen for it. The code is the upper-case ISO
 * region ("US", "GB", "FR"...).
 */
public class Country {
    private final String code;
    private final Locale locale;

    public Country(String code, Locale locale) {
        this.code = code == null ? "" : code.toUpperCase(Locale.US);
        this.locale = locale;
    }

    public String getCode() {
        return code;
    }

    /**
     * Lower-case form of the code, for example "gb".
     */
    public String getCountryCode() {
        return code.toLowerCase(Locale.US);
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return code + "_" + (locale == null ? "" : locale.getLanguage());
    }
}
