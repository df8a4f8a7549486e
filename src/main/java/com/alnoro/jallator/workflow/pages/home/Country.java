/*
 * Builds the country choices for a picker from the country list that LocaleManager exposes, and
 * finds which choice matches the current region. Each Country gets a one-based string id equal to
 * its list index plus one, so the number getCurrentCountryID returns uses the same numbering as
 * the ids CountryList hands out, as long as both read the same list. Display names come from
 * localized string resources chosen by the two-letter region code.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.text.TextUtils;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;
import java.util.List;

public class Country {
    public String id;
    public String name;
    public ArrayList<String> aliases;

    private Country(String id, String name, ArrayList<String> aliases) {
        this.id = id;
        this.name = name;
        this.aliases = aliases;
    }

    /**
     * Replaced with a new list on every CountryList call, so lists returned earlier are not
     * changed by a later call.
     */
    private static ArrayList<Country> countries;

    public static List<Country> CountryList(String countries_path) {
        countries = new ArrayList<>();
        for (int i=0; i<LocaleManager.sharedManager().getCountries().size(); i++) {
            RegionLocales.CountryEntry entry = LocaleManager.sharedManager().getCountries().get(i);
            // add(i, ...) at the current size appends, so the order matches the manager's order;
            // three entries give ids "1", "2", "3", and aliases stays null.
            countries.add(i, new Country(String.valueOf(i+1), getDisplayName(entry.getRegion()), null));
        }
        return countries;
    }

    /**
     * Codes match case-sensitively, so "gb" falls through; any unlisted code gets the US name, and
     * a null region makes the switch throw NullPointerException.
     */
    protected static String getDisplayName(String region) {
        switch (region) {
            case "US":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_US);
            case "GB":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_UK);
            case "FR":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_FR);
            case "BE":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_BE);
            case "PL":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_PL);
            case "NL":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_NL);
            case "DE":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_DE);
            case "AT":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_AT);
            case "IE":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_IE);
            case "IT":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_IT);
        }
        return LocaleUtils.getString(R.string.TXT_COUNTRY_US);
    }

    /**
     * Returns 1 when the region is empty or null or when no entry matches, otherwise the one-based
     * position; e.g. "de" matching the third entry returns 3. Unlike getDisplayName, matching
     * ignores case.
     */
    public static int getCurrentCountryID() {
        String curRegion = LocaleManager.sharedManager().getCurrentRegion();
        if (TextUtils.isEmpty(curRegion)) {
            return 1;
        } else {
            // The locale is refreshed before the scan and only when a region is set; the
            // empty-region path returns without it.
            LocaleManager.sharedManager().refreshLocale();
            for (int i=0; i<LocaleManager.sharedManager().getCountries().size(); i++) {
                RegionLocales.CountryEntry entry = LocaleManager.sharedManager().getCountries().get(i);
                if (curRegion.equalsIgnoreCase(entry.getRegion())) {
                    return i + 1;
                }
            }
        }
        return 1;
    }
}
