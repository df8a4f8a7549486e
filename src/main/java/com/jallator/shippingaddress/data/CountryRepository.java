/*
 * Holds the countries offered for a shipping address in one static list. setCountryList refills
 * that list either from JSON or, when the JSON is null, from the device region. With JSON, each
 * key becomes a country code carrying the entry's display name and its blocked zip codes. Without
 * JSON, region checks pick a fixed set of entries, and getCountryName supplies the single local
 * name for regions with no special case. getCountryEntryList hands out that same list, so readers
 * see each later refill in place.
 */
package com.jallator.shippingaddress.data;

import android.text.TextUtils;

import com.jallator.shippingaddress.entity.Country;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 国家信息
 */
public class CountryRepository {

    /**
     * Shared by every caller and cleared at the start of each setCountryList call; the list object
     * itself is never replaced.
     */
    static final private List<Country> countryEntries = new ArrayList<>();

    static public void setCountryList(JSONObject json) {
        // Clearing first means a refill never keeps entries from an earlier call, even when the
        // new source adds nothing.
        countryEntries.clear();
        if (json != null) {
            for (String code : (Iterable<String>) json::keys) {
                // Empty keys and keys whose value is not a JSON object are skipped, so the list
                // can end up shorter than the key count.
                if (!TextUtils.isEmpty(code)) {
                    JSONObject entryObj = json.optJSONObject(code);
                    if (entryObj != null) {
                        String display = entryObj.optString("displayName");
                        ArrayList<String> blockZipList = new ArrayList<>();
                        JSONArray blocks = entryObj.optJSONArray("blockZips");
                        if (blocks != null) {
                            for (int i = 0; i < blocks.length(); i++) {
                                blockZipList.add(blocks.optString(i));
                            }
                        }
                        Country country = new Country(code, display, blockZipList);
                        countryEntries.add(country);
                    }
                }
            }
        } else {
            // US and UK regions leave the list empty when no JSON was given.
            if (RegionUtils.isUS() || RegionUtils.isUK()) {
                // Nothing
            } else {
                if (RegionUtils.isBE()) {
                    // Belgium lists itself first, with French or Dutch names chosen by the
                    // language check; the Netherlands lists itself first, followed by Belgium.
                    if (RegionUtils.isLaunguageFR()) {
                        countryEntries.add(new Country("be", "Belgique", null));
                        countryEntries.add(new Country("nl", "Pays-Bas", null));
                    } else {
                        countryEntries.add(new Country("be", "België", null));
                        countryEntries.add(new Country("nl", "Nederland", null));
                    }
                } else if (RegionUtils.isNL()) {
                    countryEntries.add(new Country("nl", "Nederland", null));
                    countryEntries.add(new Country("be", "België", null));
                } else {
                    // Other regions get one entry with an empty code, named by getCountryName.
                    // Because US, UK, BE and NL were handled above, this yields the FR, DE, IT,
                    // ES, IE, PL or AT name, or "United States" when none of those match.
                    countryEntries.add(new Country("", getCountryName(), null));
                }

            }
        }
    }

    static public List<Country> getCountryEntryList() {
        return countryEntries;
    }

    /**
     * Checks run in order and the first matching region wins; a region matching none falls through
     * to "United States".
     */
    static public String getCountryName() {
        if (RegionUtils.isFR()) {
            return "France";
        } else if (RegionUtils.isUK()) {
            return "United Kingdom";
        } else if (RegionUtils.isDE()) {
            return "Deutschland";
        } else if (RegionUtils.isIT()) {
            return "Italia";
        } else if (RegionUtils.isES()) {
            return "España";
        } else if (RegionUtils.isIE()) {
            return "Ireland";
        } else if (RegionUtils.isNL()) {
            return "Nederland";
        } else if (RegionUtils.isBE()) {
            if (RegionUtils.isLaunguageFR()) {
                return "Belgique";
            } else {
                return "België";
            }
        } else if (RegionUtils.isPL()) {
            return "Polska";
        } else if (RegionUtils.isAT()) {
            return "Österreich";
        } else { // Default
            return "United States";
        }
    }
}
