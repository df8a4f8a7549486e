/*
 * Answers locale questions about the country and language held by the shared LocaleManager, then
 * maps the active country to currency codes, locale identifiers, country codes, price formats,
 * package names and default links. Every country predicate (isFR, isUS and the rest) reads the
 * current country fresh from LocaleManager and returns false when none is set, so the predicate
 * chains fall to their defaults: the US value for codes, locales and packages, and an empty string
 * for links. Only one country code can match at a time, so the branch order matters only where a
 * branch also tests the language.
 */
package com.alnoro.jallator;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Holds only static members and caches nothing, so a change of country in LocaleManager shows up
 * on the next call.
 */
public class LocaleUtils {


    // Locales for Spain, Ireland and the Netherlands
    public static Locale spanishLocale = new Locale("es", "ES");
    /**
     * getRegionPrice formats prices for ES, IE and NL with these three, since Locale offers no
     * ready-made constant for those countries.
     */
    public static Locale irishLocale = new Locale("en", "IE");
    public static Locale dutchLocale = new Locale("nl", "NL");

    /**
     * A null current country yields false rather than an exception; otherwise the code is compared
     * exactly, so only an uppercase "FR" matches and a stored "fr" would not.
     */
    public static boolean isFR(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }

        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("FR")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isUS(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("US")){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The United Kingdom is matched by its ISO code "GB", not "UK"; getCountry turns it back into
     * "UK" for its callers.
     */
    public static boolean isUK(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("GB")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isDE(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("DE")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isIT(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("IT")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isCA(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("CA")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isES(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("ES")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isIE(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("IE")){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Belgium is the one country whose locale identifier also depends on the language; see
     * LocalIdentifier.
     */
    public static boolean isBE(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("BE")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isNL(){
        if (LocaleManager.sharedManager().getCurrentCountry() == null){
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("NL")){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isPL() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null) {
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("PL")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Austria keeps its own locale, codes and links below, but shares the German package name in
     * getPBPackageName.
     */
    public static boolean isAT() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null) {
            return false;
        }
        if (LocaleManager.sharedManager().getCurrentCountry().getCountryCode().equals("AT")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Compares the LocaleManager language ignoring case, so "FR" and "fr" both match; a null or
     * empty language gives false before equalsIgnoreCase is reached.
     */
    public static boolean isLaunguageFR() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getLanguage()) && LocaleManager.sharedManager().getLanguage().equalsIgnoreCase("fr")){
            return true;
        }
        return false;
    }

    /**
     * LocalIdentifier uses this to pick es_US for a Spanish-language US setting.
     */
    public static boolean isLaunguageES() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getLanguage()) && LocaleManager.sharedManager().getLanguage().equalsIgnoreCase("es")){
            return true;
        }
        return false;
    }

    /**
     * Belgium picks nl_BE in LocalIdentifier for any language other than French, without calling
     * this check.
     */
    public static boolean isLaunguageNL() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getLanguage()) && LocaleManager.sharedManager().getLanguage().equalsIgnoreCase("nl")){
            return true;
        }
        return false;
    }

    /**
     * Get current locale
     */
    public static Locale getCurrentLocale() {
        // Unlike the predicates, this reads the current country with no null check, so a country
        // must already be set.
        return LocaleManager.sharedManager().getCurrentCountry().getLocale();
    }

    /**
     * Get a string resource
     */
    public static String getString(int resourceId) {
        // Resolves the id through the most recent application instance, so one must exist when
        // this is called.
        return PurpleRainApp.getLastInstance().getString(resourceId);
    }

    /**
     * Get currency code
     */
    public static String getCurrencyCode() {
        // A null or unlisted country keeps this USD default.
        String currencyCode = "USD";
        // Eight euro countries share one branch; for example Austria and Belgium both give "EUR".
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE() || isAT()) {
            currencyCode = "EUR";
        } else if (isUS()) {
            currencyCode = "USD";
        } else if (isUK()) {
            currencyCode = "GBP";
        } else if (isCA()) {
            currencyCode = "CAD";
        } else if (isPL()) {
            currencyCode = "PLN";
        }
        return currencyCode;
    }



    public static String LocalIdentifier() {
        String localeKey = "en_US";
        // Each country maps to language_COUNTRY with an underscore; a null or unknown country
        // keeps en_US.
        if (isFR())
            localeKey = "fr_FR";
        else if (isUK())
            localeKey = "en_GB";
        else if (isDE())
            localeKey = "de_DE";
        else if (isIT())
            localeKey = "it_IT";
        else if (isCA())
            localeKey = "en_CA";
        else if (isES())
            localeKey = "es_ES";
        else if (isIE())
            localeKey = "en_IE";
        else if (isNL())
            localeKey = "nl_NL";
        else if(isPL())
            localeKey = "pl_PL";
        else if(isAT())
            localeKey = "de_AT";
        else if (isBE()) {
            // Belgium picks by language: "fr" or "FR" gives fr_BE, while any other or empty
            // language, such as "de", gives nl_BE.
            if (isLaunguageFR()) {
                localeKey = "fr_BE";
            }
            else {
                localeKey = "nl_BE";
            }
        } else if (isUS() && isLaunguageES()) {
            // The US is the other language-sensitive case: Spanish gives es_US, otherwise the
            // en_US default stays.
            localeKey = "es_US";
        }

        return localeKey;
    }

    /**
     * Get lowercase country code
     */
    public static String getCountryCode() {
        // Lowercase two-letter code; the UK comes out as "gb", and a null or unknown country as
        // "us".
        String countryCode = "us";
        if (isFR()) {
            countryCode = "fr";
        } else if (isUK()) {
            countryCode = "gb";
        } else if (isDE()) {
            countryCode = "de";
        } else if (isIT()) {
            countryCode = "it";
        } else if (isCA()) {
            countryCode = "ca";
        } else if (isES()) {
            countryCode = "es";
        } else if (isIE()) {
            countryCode = "ie";
        } else if (isNL()) {
            countryCode = "nl";
        } else if (isBE()) {
            countryCode = "be";
        } else if(isPL()) {
            countryCode = "pl";
        } else if(isAT()) {
            countryCode = "at";
        }
        return countryCode;
    }

    /**
     * Get the local string in the format of {language}-{country}
     */
    public static String getLocaleString() {
        // %S upper-cases its argument, so language "fr" with country code "be" yields "fr-BE"; the
        // language part is passed exactly as stored.
        return String.format("%s-%S", LocaleManager.sharedManager().getLanguage(), LocaleManager.sharedManager().getCurrentCountry().getCountryCode());
    }

    /**
     * Get the region format for price
     **/
    public static String getRegionPrice(float price) {
        // Picks the locale whose currency and separators NumberFormat will apply; a null or
        // unknown country formats as US dollars.
        Locale pbLocale = Locale.US;
        if (isFR()) {
            pbLocale = Locale.FRANCE;
        } else if (isUK()) {
            pbLocale = Locale.UK;
        } else if (isDE()) {
            pbLocale = Locale.GERMANY;
        } else if (isIT()) {
            pbLocale = Locale.ITALY;
            // The Italian case skips NumberFormat only when the device default locale is also
            // Italy, building the separators and the trailing symbol by hand.
            if (Locale.getDefault().equals(Locale.ITALY)) {

                String symbol = NumberFormat.getCurrencyInstance(pbLocale).getCurrency().getSymbol();
                // The pattern always shows two decimals and groups thousands; with the symbols set
                // below, 1234.5f prints as "1.234,50", and DecimalFormat rounds half-even for
                // extra digits.
                DecimalFormat df = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(pbLocale);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(symbols);

                // The symbol follows the number after one space, so 1234.5f gives "1.234,50", a
                // space, then the symbol.
                return df.format(price) + " " + symbol;
            }
        } else if (isCA()) {
            pbLocale = Locale.CANADA;
        } else if(isES()) {
            pbLocale = spanishLocale;
        } else if (isIE()) {
            pbLocale = irishLocale;
        } else if (isNL()) {
            pbLocale = dutchLocale;
        } else if (isBE()) {
            // Belgium uses the locale carried by the current country entry from LocaleManager
            // instead of a fixed one, so its format follows that entry.
            pbLocale = LocaleUtils.getCurrentLocale();
        } else if(isPL()) {
            pbLocale = RegionLocales.POLAND;
        } else if(isAT()) {
            pbLocale = RegionLocales.AUSTRIA;
        }

        // Every branch except the Italian shortcut ends here; NumberFormat picks currency, symbol
        // position and separators from pbLocale, with the float widened to double.
        return NumberFormat.getCurrencyInstance(pbLocale).format(price);
    }

    /**
     * getPackageName for PB
     */
    public static String getPBPackageName() {
        // The US package is also the result for a null or unknown country.
        String packageName = "com.alnoro.wrendaus";
        if (isUS()) {
            packageName = "com.alnoro.wrendaus";
        } else if (isUK()) {
            packageName = "com.zalrolix.wrendauk";
        } else if (isDE() || isAT()) {
            // Austria shares the German package.
            packageName = "com.zalrolix.wrendade";
        } else if (isFR()) {
            packageName = "com.zalrolix.wrendafr";
        } else if (isIT()) {
            packageName = "com.zalrolix.wrendait";
        } else if (isCA()) {
            packageName = "com.zalrolix.wrendaca";
        } else if (isES()) {
            packageName = "com.zalrolix.wrendaes";
        } else if (isIE()) {
            packageName = "com.zalrolix.wrendaie";
        } else if (isNL() || isBE() || isPL()) {
            // The Netherlands, Belgium and Poland all share one package.
            packageName = "com.zalrolix.wrendanl";
        }

        return packageName;

    }

    /**
     * getPackageName for FP
     */
    public static String getFPPackageName() {
        // Returns one fixed package name whatever the country.
        return "com.zalrolix.fpfr";
    }


    /**
     * getCountry
     */
    public static String getCountry() {
        // Uses two sources: with no region setting it trusts a stored country code checked against
        // the supported list; with one it derives the code from the current country through the
        // predicates.
        String country = "US";
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getRegionSetting())) {
            // The fallback is the first supported country's code, so this branch requires a
            // non-empty supported list.
            String currentCountryCode = LocaleManager.sharedManager().getSupportedCountries().get(0).getCountryCode();
            String savedCountryCode = LocaleManager.sharedManager().getStoredCountryCode();
            if (!TextUtils.isEmpty(savedCountryCode)) {
                boolean isContain = false;
                // Case-insensitive membership scan, so a stored "gb" matches a supported "GB".
                for (int i = 0; i < LocaleManager.sharedManager().getSupportedCountries().size(); i ++) {
                    RegionLocales.CountryEntry countryEntry = LocaleManager.sharedManager().getSupportedCountries().get(i);
                    if (countryEntry.getCountryCode().equalsIgnoreCase(savedCountryCode)) {
                        isContain = true;
                    }
                }
                if (isContain) {
                    // A stored "gb" in any case becomes "UK"; other stored codes come back in the
                    // case they were saved in, so a stored "fr" stays lowercase.
                    if (savedCountryCode.equalsIgnoreCase("gb")) {
                        return "UK";
                    } else {
                        return savedCountryCode;
                    }
                } else {
                    // A stored code that is not in the supported list is ignored in favour of the
                    // first supported country.
                    return currentCountryCode;
                }
            } else {
                return currentCountryCode;
            }

        } else {
            // Returns uppercase codes, "UK" for Great Britain, and the "US" default for a null or
            // unmatched country.
            if (isFR()) {
                country = "FR";
            } else if (isUK()) {
                country = "UK";
            } else if (isDE()) {
                country = "DE";
            } else if (isIT()) {
                country = "IT";
            } else if (isCA()) {
                country = "CA";
            } else if (isES()) {
                country = "ES";
            } else if (isIE()) {
                country = "IE";
            } else if (isNL()) {
                country = "NL";
            } else if (isBE()) {
                country = "BE";
            } else if(isPL()) {
                country = "PL";
            } else if(isAT()) {
                country = "AT";
            }
        }

        return country;
    }


    /**
     * getDefaultFCLinkClassifiedByLocale
     */
    public static String getDefaultFCLinkClassifiedByLocale() {
        String defaultLink = "";

        // Only the UK has a default link here; every other country, and a null one, gets an empty
        // string.
        if (isUK())
            defaultLink = "https://stationery.example/springboard_d";
        else
            defaultLink = "";

        return defaultLink;
    }


    /**
     * getDefaultFGLinkClassifiedByLocale
     */
    public static String getDefaultFGLinkClassifiedByLocale() {
        String defaultLink = "";

        // Only the US has a default link here; all others get an empty string.
        if (isUS())
            defaultLink = "https://presents.example/springboard";
        else
            defaultLink = "";

        return defaultLink;

    }

    /**
     * getDefaultPTLinkClassifiedByLocale
     */
    public static String getDefaultPTLinkClassifiedByLocale() {

        String defaultLink = "";

        // Nine countries have their own link; Canada, the Netherlands, Belgium and a null country
        // fall to the empty string.
        if (isUS())
            defaultLink = "https://walldecor.example/ussb";
        else if (isUK())
            defaultLink = "https://walldecor.example/uksb";
        else if (isIE())
            defaultLink = "https://walldecor.example/iesb";
        else if (isFR())
            defaultLink = "https://walldecor.example/frsb";
        else if (isIT())
            defaultLink = "https://walldecor.example/itsb";
        else if (isPL())
            defaultLink = "https://walldecor.example/plsb";
        else if (isAT())
            defaultLink = "https://walldecor.example/atsb";
        else if (isDE())
            defaultLink = "https://walldecor.example/desb";
        else if (isES())
            defaultLink = "https://walldecor.example/essb";
        else
            defaultLink = "";

        return defaultLink;
    }


    /**
     * getDefaultPBLinkClassifiedByLocale
     */
    public static String getDefaultPBLinkClassifiedByLocale() {
        String defaultLink = "";

        // Every country but Canada gets a link; Belgium and Poland use the same host as the
        // Netherlands, and Austria the same host as Germany.
        if (isUS())
            defaultLink = "https://albums-us.example/ussb";
        else if (isUK())
            defaultLink = "https://albums-uk.example/uksb";
        else if (isIE())
            defaultLink = "https://albums-ie.example/iesb";
        else if (isFR())
            defaultLink = "https://albums-fr.example/frsb";
        else if (isIT())
            defaultLink = "https://albums-it.example/itsb";
        else if (isNL())
            defaultLink = "https://albums-nl.example/nlsb";
        else if (isBE())
            defaultLink = "https://albums-nl.example/besb";
        else if (isPL())
            defaultLink = "https://albums-nl.example/plsb";
        else if (isAT())
            defaultLink = "https://albums-de.example/atsb";
        else if (isDE())
            defaultLink = "https://albums-de.example/desb";
        else if (isES())
            defaultLink = "https://albums-es.example/essb";
        else
            defaultLink = "";




        return defaultLink;
    }


    /**
     * getDefaultINKLinkClassifiedByLocale
     */
    public static String getDefaultINKLinkClassifiedByLocale() {
        String defaultLink = "";

        // Only the US has a default link here; all others get an empty string.
        if (isUS())
            defaultLink = "https://letterpress.example/springboard_d";
        else
            defaultLink = "";
        return defaultLink;
    }
}
