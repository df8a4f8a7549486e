/*
 * Drives RegionLocales through an in-memory subclass and checks what AppConfig and RegionUtils
 * report after each setLocale. The subclass keeps its stored country and language in a map and
 * logs each onLocaleChanged call as "locale/country/matching". The app tag passed to the
 * constructor decides the supported countries: "fr_flaNormal" gives nine and "fp_uk" one. Country
 * state in AppConfig and RegionUtils is static, so each test sets a locale first instead of
 * relying on what another test left behind.
 */
package com.alnoro.wrenda.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Choosing a country and language, and what the rest of the library reads from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonTestApp.class)
public class RegionTest {

    /** A locale manager keeping its choice in memory, as the app's keeps it in preferences. */
    static class Locales extends RegionLocales {
        /**
         * Holds what preferences would hold, under the keys "country" and "language".
         */
        final Map<String, String> store = new HashMap<>();
        /**
         * One entry per onLocaleChanged call, in call order.
         */
        final List<String> changes = new ArrayList<>();

        Locales(String tag) {
            // The tag and the Variant are fixed at construction and decide which countries are
            // offered.
            setAppTag(RuntimeEnvironment.getApplication(), tag, Variant.US_WITH_SPANISH);
        }

        @Override
        public String getStoredCountry() {
            return store.get("country");
        }

        @Override
        public String getStoredLanguage() {
            return store.get("language");
        }

        @Override
        public void saveCountryAndLanguage(String country, String language) {
            store.put("country", country);
            store.put("language", language);
        }

        @Override
        public void onCountryUpdated(String country) {
        }

        @Override
        public void onLocaleChanged(boolean localeChanged, boolean countryChanged, boolean matching) {
            // Booleans joined with "/", for example "true/true/false".
            changes.add(localeChanged + "/" + countryChanged + "/" + matching);
        }

        @Override
        public void refresh() {
        }
    }

    @Test
    public void choosingACountrySetsTheAppCountryPricesAndClientId() {
        Locales locales = new Locales("fr_flaNormal");
        assertEquals(9, locales.getSupportedCountries().size());
        locales.setLocale("US", "en");
        // Clearing after the first choice leaves only the change to the UK in the log.
        locales.changes.clear();

        // "UK" is accepted as input, but the stored and reported code becomes "GB".
        locales.setLocale("UK", "en");

        assertEquals("GB", AppConfig.getCountry().getCode());
        assertTrue(RegionUtils.isUK());
        assertEquals("\u00a3", RegionUtils.getCurrencySymbol());
        assertEquals("GBP", RegionUtils.getCurrencyCode());
        assertTrue(AppConfig.getClientId().startsWith("Android-FPUK-"));
        assertEquals("GB", locales.store.get("country"));
        // Moving from US to UK in English changes the locale as well as the country, and the new
        // locale does not match the previous one.
        assertEquals("en_US to en_GB is a new locale too", "true/true/false", locales.changes.get(0));

        locales.setLocale("GB", "en");
        // Because "UK" was stored as "GB", choosing "GB" changes nothing and adds no entry.
        assertEquals("the same choice again reports nothing", 1, locales.changes.size());
    }

    @Test
    public void languageFollowsTheCountryAndUnknownOnesFallBack() {
        Locales locales = new Locales("fr_flaNormal");
        locales.setLocale("US", "es");
        assertEquals("es", locales.getCurrentLanguage());
        assertEquals(new Locale("es", "US"), AppConfig.getCountry().getLocale());

        locales.setLocale("BE", "de");
        // Belgium does not offer German, so its first language, French, is used.
        assertEquals("an unknown language takes the country's first", "fr", locales.getCurrentLanguage());

        locales.setLocale("ZZ", "en");
        // "ZZ" is not supported, so the region falls back to the US.
        assertEquals("an unknown country takes the default", "US", locales.getCurrentRegion());
    }

    @Test
    public void aSingleCountryFlavourKeepsToItsCountryAndRestoresTheStoredChoice() {
        Locales first = new Locales("fp_uk");
        assertEquals(1, first.getSupportedCountries().size());
        first.setLocale("FR", "fr");
        // A one-country flavour ignores the request for France and stays on GB.
        assertEquals("GB", first.getLocaleRegion());

        Locales second = new Locales("fp_uk");
        // Copying the store into a fresh manager stands for the choice surviving a restart.
        second.store.putAll(first.store);
        second.refreshLocale();
        assertEquals("GB", second.getCountry());
        // getCountryCode reports lower case, unlike getCode's "GB" above.
        assertEquals("gb", AppConfig.getCountry().getCountryCode());
        assertFalse(second.isRTL());
    }

    @Test
    public void pricesAreWrittenTheCountrysWay() {
        Locales locales = new Locales("fr_flaNormal");
        locales.setLocale("US", "en");
        // Whole amounts drop the decimals, zero with the free flag reads "FREE", and large amounts
        // get a thousands separator, as in "$1,000.50".
        assertEquals("$5", RegionUtils.getRegionPrice(5));
        assertEquals("FREE", RegionUtils.getRegionPrice(0, true));
        assertEquals("$12", RegionUtils.getRegionPrice_EffectiveInteger(12.0));
        assertEquals("$1,000.50", RegionUtils.getRegionPrice_EffectiveInteger(1000.5));

        locales.setLocale("FR", "fr");
        String fr = RegionUtils.getRegionPrice_EffectiveInteger(5.0);
        // Only the shape is checked: it starts with 5, ends with the euro sign and has no ",00".
        assertTrue(fr, fr.startsWith("5") && fr.endsWith("\u20ac") && !fr.contains(",00"));
        assertEquals("EUR", RegionUtils.getCurrencyCode());
    }
}
