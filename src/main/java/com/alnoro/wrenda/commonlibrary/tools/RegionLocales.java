package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Base of the app's locale manager: the countries an app flavour supports, each with its
 * languages, and the country and language chosen among them. The subclass stores the choice and
 * reacts to changes; every change is also pushed to AppConfig as its current Country.
 */
public abstract class RegionLocales {

    public static final Locale POLAND = new Locale("pl", "PL");
    public static final Locale AUSTRIA = new Locale("de", "AT");

    /** Local broadcast sent when the language changed. */
    public static final String localeChangedAction = "com.alnoro.wrenda.commonlibrary.LOCALE_CHANGED";

    /** Flavour variants that change the languages of a country. */
    public enum Variant {
        DEFAULT,
        US_WITH_SPANISH
    }

    /**
     * A country the app can run for, with its languages; the first language is the default.
     */
    public static class CountryEntry {
        public static final CountryEntry COUNTRY_US = new CountryEntry("US", Locale.US);
        public static final CountryEntry COUNTRY_UK = new CountryEntry("GB", Locale.UK);
        public static final CountryEntry COUNTRY_IE = new CountryEntry("IE", new Locale("en", "IE"));
        public static final CountryEntry COUNTRY_FR = new CountryEntry("FR", Locale.FRANCE);
        public static final CountryEntry COUNTRY_IT = new CountryEntry("IT", Locale.ITALY);
        public static final CountryEntry COUNTRY_NL = new CountryEntry("NL", new Locale("nl", "NL"), new Locale("en", "NL"));
        public static final CountryEntry COUNTRY_BE = new CountryEntry("BE", new Locale("fr", "BE"), new Locale("nl", "BE"));
        public static final CountryEntry COUNTRY_PL = new CountryEntry("PL", POLAND, new Locale("en", "PL"));
        public static final CountryEntry COUNTRY_AT = new CountryEntry("AT", AUSTRIA, new Locale("en", "AT"));

        private final String region;
        private final List<Locale> locales;

        CountryEntry(String region, Locale... locales) {
            this.region = region;
            this.locales = new ArrayList<>(Arrays.asList(locales));
        }

        /** Upper-case region, for example "GB". */
        public String getRegion() {
            return region;
        }

        public String getCountryCode() {
            return region;
        }

        public String getCode() {
            return region;
        }

        public List<Locale> getLocales() {
            return Collections.unmodifiableList(locales);
        }

        public Locale getLocale() {
            return locales.get(0);
        }

        /**
         * The locale whose language is the given one; the default locale when none matches or the
         * language is empty.
         */
        public Locale getLocale(String language) {
            if (!TextUtils.isEmpty(language)) {
                for (Locale l : locales) {
                    if (l.getLanguage().equalsIgnoreCase(language))
                        return l;
                }
            }
            return getLocale();
        }

        void setLocales(Locale... values) {
            locales.clear();
            locales.addAll(Arrays.asList(values));
        }
    }

    /**
     * The country and language currently applied.
     */
    protected static class LocaleSettings {
        private static CountryEntry country;
        private static Locale locale;

        public static String getCountryCode() {
            return country == null ? "" : country.getCountryCode();
        }

        public static Locale getLocale() {
            return locale == null ? Locale.US : locale;
        }
    }

    private final List<CountryEntry> supportedCountries = new ArrayList<>();

    /** Preferred language, used to pick a locale for a country that has several. */
    protected String localeOption;

    protected RegionLocales() {
        AppConfig.setLocaleManager(this);
    }

    /**
     * Sets the countries of this app flavour. A tag naming one country ("..._us", "..._uk"...) limits
     * the app to it; any other tag supports all countries, US first.
     */
    public void setAppTag(Context context, String tag, Variant variant) {
        supportedCountries.clear();
        if (variant == Variant.US_WITH_SPANISH) {
            CountryEntry.COUNTRY_US.setLocales(Locale.US, new Locale("es", "US"));
        } else {
            CountryEntry.COUNTRY_US.setLocales(Locale.US);
        }
        List<CountryEntry> all = Arrays.asList(CountryEntry.COUNTRY_US, CountryEntry.COUNTRY_UK, CountryEntry.COUNTRY_IE,
                CountryEntry.COUNTRY_FR, CountryEntry.COUNTRY_IT, CountryEntry.COUNTRY_NL, CountryEntry.COUNTRY_BE,
                CountryEntry.COUNTRY_PL, CountryEntry.COUNTRY_AT);
        String lower = tag == null ? "" : tag.toLowerCase(Locale.US);
        for (CountryEntry entry : all) {
            String suffix = "_" + entry.getRegion().toLowerCase(Locale.US);
            if (lower.endsWith(suffix) || ("GB".equals(entry.getRegion()) && lower.endsWith("_uk")))
                supportedCountries.add(entry);
        }
        if (supportedCountries.isEmpty())
            supportedCountries.addAll(all);
        localeOption = getStoredLanguage();
        refreshLocale();
    }

    public List<CountryEntry> getSupportedCountries() {
        return supportedCountries;
    }

    public List<CountryEntry> getCountries() {
        return supportedCountries;
    }

    public CountryEntry getDefaultRegion() {
        return supportedCountries.isEmpty() ? CountryEntry.COUNTRY_US : supportedCountries.get(0);
    }

    public abstract String getStoredCountry();

    public abstract String getStoredLanguage();

    public abstract void saveCountryAndLanguage(String country, String language);

    public abstract void onCountryUpdated(String country);

    /**
     * @param localeChanged         the language differs from the one applied before
     * @param countryChanged        the country differs from the one applied before
     * @param matchingConfiguration the new choice is the one already stored
     */
    public abstract void onLocaleChanged(boolean localeChanged, boolean countryChanged, boolean matchingConfiguration);

    public abstract void refresh();

    CountryEntry findCountry(String code) {
        if (TextUtils.isEmpty(code))
            return null;
        if ("UK".equalsIgnoreCase(code))
            code = "GB";
        for (CountryEntry entry : supportedCountries) {
            if (entry.getCountryCode().equalsIgnoreCase(code))
                return entry;
        }
        return null;
    }

    /** Applies the default country with the preferred language. */
    public void applyDefaultCountry() {
        CountryEntry entry = getDefaultRegion();
        setCountry(entry, entry.getLocale(localeOption));
    }

    /**
     * Applies a country and language, stores them, and reports the change to the subclass.
     */
    public void setCountry(CountryEntry entry, Locale locale) {
        if (entry == null)
            return;
        if (locale == null)
            locale = entry.getLocale(localeOption);
        boolean countryChanged = LocaleSettings.country != entry;
        boolean localeChanged = LocaleSettings.locale == null || !LocaleSettings.locale.equals(locale);
        boolean matching = entry.getCountryCode().equalsIgnoreCase(getStoredCountry())
                && locale.getLanguage().equalsIgnoreCase(getStoredLanguage());
        apply(entry, locale);
        saveCountryAndLanguage(entry.getCountryCode(), locale.getLanguage());
        if (countryChanged)
            onCountryUpdated(entry.getCountryCode());
        if (countryChanged || localeChanged)
            onLocaleChanged(localeChanged, countryChanged, matching);
    }

    public void setLocale(CountryEntry entry, Locale locale) {
        setCountry(entry, locale);
    }

    /**
     * Country by code ("GB" or "UK" alike) and language; an unsupported code falls back to the
     * default country.
     */
    public void setLocale(String countryCode, String language) {
        CountryEntry entry = findCountry(countryCode);
        if (entry == null)
            entry = getDefaultRegion();
        setCountry(entry, entry.getLocale(language));
    }

    private void apply(CountryEntry entry, Locale locale) {
        LocaleSettings.country = entry;
        LocaleSettings.locale = locale;
        localeOption = locale.getLanguage();
        AppConfig.setCountry(new Country(entry.getCountryCode(), locale));
    }

    /**
     * Re-reads the stored country and language and applies them without reporting a change. Nothing
     * is applied while no supported country is stored.
     */
    public void refreshLocale() {
        CountryEntry entry = findCountry(getStoredCountry());
        if (entry != null)
            apply(entry, entry.getLocale(getStoredLanguage()));
    }

    /** Makes sure a country is applied: the stored one, else the default. */
    public void setup(Context context) {
        refreshLocale();
        if (LocaleSettings.country == null)
            applyDefaultCountry();
    }

    /** Pushes the applied choice to AppConfig again, for example after AppConfig was reset. */
    public void syncLocale() {
        if (LocaleSettings.country == null) {
            refreshLocale();
            return;
        }
        Country current = AppConfig.getCountry();
        if (current == null || !current.getCode().equalsIgnoreCase(LocaleSettings.country.getCountryCode())
                || !LocaleSettings.getLocale().equals(current.getLocale()))
            apply(LocaleSettings.country, LocaleSettings.getLocale());
    }

    /** Stores the applied choice, so it survives the process being ended in the background. */
    public void pauseServices(Context context) {
        if (LocaleSettings.country != null)
            saveCountryAndLanguage(LocaleSettings.getCountryCode(), LocaleSettings.getLocale().getLanguage());
    }

    public CountryEntry getCurrentCountry() {
        return LocaleSettings.country;
    }

    /** Applied country code, "" when none. */
    public String getCountry() {
        return LocaleSettings.getCountryCode();
    }

    public String getCurrentRegion() {
        return LocaleSettings.getCountryCode();
    }

    public String getRegionCode() {
        return LocaleSettings.getCountryCode();
    }

    /** Region of the applied locale; "" until a country is applied. */
    public String getLocaleRegion() {
        return LocaleSettings.country == null ? "" : LocaleSettings.getCountryCode();
    }

    /** Lower-case applied country code, for example "gb". */
    public String getCountryCode() {
        return LocaleSettings.getCountryCode().toLowerCase(Locale.US);
    }

    /** The stored country setting, "" when the user never chose one. */
    public String getRegionSetting() {
        return getStoredCountry();
    }

    public String getStoredCountryCode() {
        return getStoredCountry();
    }

    public String getCurrentLanguage() {
        return LocaleSettings.getLocale().getLanguage();
    }

    public String getLanguage() {
        return LocaleSettings.getLocale().getLanguage();
    }

    public String getLanguageCode() {
        return LocaleSettings.getLocale().getLanguage();
    }

    /** Language and country, for example "fr_BE". */
    public String getLocaleCode() {
        return LocaleSettings.getLocale().getLanguage() + "_" + LocaleSettings.getCountryCode();
    }

    public boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(LocaleSettings.getLocale()) == View.LAYOUT_DIRECTION_RTL;
    }
}
