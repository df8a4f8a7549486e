/*
 * Builds the language choices for one country entry and finds which one matches the current
 * language. Ids are one-based positions in the entry's locale list. getCurrentLanguageID therefore
 * uses the same numbering as LanguageList. Names come from string resources chosen by lowercase
 * language code.
 */
package com.alnoro.jallator.workflow.pages.home;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;
import java.util.List;

public class Language {
    public int id;
    public String name;

    private Language(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Replaced by a new list on every LanguageList call.
     */
    private static ArrayList<Language> languages;

    public static List<Language> LanguageList(RegionLocales.CountryEntry entry) {
        languages = new ArrayList<>();
        for (int i = 0; i < entry.getLocales().size(); i++) {
            // Entries keep the entry's locale order; an entry with two locales yields ids 1 and 2.
            languages.add(new Language(i + 1, getDisplayName(entry.getLocales().get(i).getLanguage())));
        }
        return languages;
    }

    /**
     * Matching is case-sensitive; unmatched codes, including uppercase ones, fall back to the
     * English name, and a null code makes the switch throw.
     */
    protected static String getDisplayName(String language) {
        switch (language) {
            case "us":
                return LocaleUtils.getString(R.string.TXT_LANGUAGE_EN);
            case "gb":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_UK);
            case "be":
                return LocaleUtils.getString(R.string.TXT_COUNTRY_BE);
            case "fr":
                return LocaleUtils.getString(R.string.TXT_LANGUAGE_FR);
            case "es":
                return LocaleUtils.getString(R.string.TXT_LANGUAGE_ES);
            case "nl":
                return LocaleUtils.getString(R.string.TXT_LANGUAGE_NL);
            case "pl":
                return LocaleUtils.getString(R.string.TXT_LANGUAGE_PL);
            case "de":
                return LocaleUtils.getString(R.string.TXT_LANGUAGE_DE);
        }
        return LocaleUtils.getString(R.string.TXT_LANGUAGE_EN);
    }

    /**
     * Comparison ignores case and returns 1 when nothing matches, making the first language the
     * default; the current language must be non-null because equalsIgnoreCase is called on it.
     */
    public static int getCurrentLanguageID(RegionLocales.CountryEntry countryEntry) {
        String curLanguage = LocaleManager.sharedManager().getCurrentLanguage();
        for (int i=0; i<countryEntry.getLocales().size(); i++) {
            if (curLanguage.equalsIgnoreCase(countryEntry.getLocales().get(i).getLanguage())) {
                return i + 1;
            }
        }
        return 1;
    }
}
