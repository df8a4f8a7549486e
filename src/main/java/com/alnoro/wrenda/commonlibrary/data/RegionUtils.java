/*
 * Derives region-specific values from AppConfig's selected country: per-country checks, currency
 * symbols and codes, region strings for identifiers, localized strings and formatted prices. Each
 * isXX check compares Country.getCode with an ISO code and returns false when no country is set,
 * so a missing or unmatched country falls through to the default at the end of each method. The
 * price formatters pick a Locale per country and let NumberFormat build the currency text, except
 * for hand-built formats for the UK and Italy when the device's default locale matches.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class RegionUtils {

    /**
     * The JDK has no Locale constants for these three, so the price formatters use them directly.
     */
    public static Locale spainLocale = new Locale("es", "ES");
    public static Locale irelandLocale = new Locale("en", "IE");
    public static Locale netherlandsLocale = new Locale("nl", "NL");

    public static boolean isFR() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("FR");
    }

    public static boolean isUS() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("US");
    }

    /**
     * The United Kingdom's code here is GB, not UK.
     */
    public static boolean isUK() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("GB");
    }

    public static boolean isDE() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("DE");
    }

    public static boolean isIT() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("IT");
    }

    public static boolean isCA() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("CA");
    }

    public static boolean isES() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("ES");
    }

    public static boolean isIE() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("IE");
    }

    public static boolean isBE() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("BE");
    }

    public static boolean isNL() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("NL");
    }

    public static boolean isPL() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("PL");
    }

    public static boolean isAT() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("AT");
    }

    public static boolean isIN() {
        return AppConfig.getCountry() != null && AppConfig.getCountry().getCode().equals("IN");
    }

    /**
     * Unlike the checks above, this one has no null guard and throws when no country is set; it
     * tests the locale's language, so any country whose locale language is French passes.
     */
    public static boolean isLaunguageFR() {
        return !TextUtils.isEmpty(AppConfig.getCountry().getLocale().getLanguage()) && AppConfig.getCountry().getLocale().getLanguage().equalsIgnoreCase(Locale.FRENCH.getLanguage());
    }


    /**
     * Needs a selected country; with a null country this throws.
     */
    public static Locale getCurrentLocale() {
        return AppConfig.getCountry().getLocale();
    }

    /**
     * The eurozone countries share the euro sign, and both US and CA get "$". An unmatched or
     * missing country returns the placeholder "TBD", whereas getCurrencyCode falls back to USD.
     */
    public static String getCurrencySymbol() {
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE() || isAT())
            return "\u20ac";

        if (isUS())
            return "$";

        if (isUK())
            return "\u00a3";

        if (isCA())
            return "$";

        if (isPL())
            return "z\u0142";

        return "TBD";
    }

    public static String getCurrencyCode() {
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE() || isAT())
            return "EUR";

        if (isUS())
            return "USD";

        if (isUK())
            return "GBP";

        if (isCA())
            return "CAD";

        if (isPL())
            return "PLN";

        return "USD";
    }

    /**
     * Returns uppercase region strings used in client ids: GB maps to "UK", and every unmatched
     * case, including US, IN and no country, returns "US".
     */
    public static String getCountry() {
        if (isFR()) {
            return "FR";
        }
        if (isUK()) {
            return "UK";
        }
        if (isDE()) {
            return "DE";
        }
        if (isIT()) {
            return "IT";
        }
        if (isCA()) {
            return "CA";
        }
        if (isES()) {
            return "ES";
        }
        if (isIE()) {
            return "IE";
        }
        if (isNL()) {
            return "NL";
        }
        if (isBE()) {
            return "BE";
        }
        if (isPL()) {
            return "PL";
        }
        if (isAT()) {
            return "AT";
        }
        return "US";
    }

    /**
     * Lowercase counterpart of getCountry, except that Britain yields "gb" rather than "uk";
     * unmatched cases give "us".
     */
    public static String getCountryCode() {
        if (isFR()) {
            return "fr";
        }
        if (isUK()) {
            return "gb";
        }
        if (isDE()) {
            return "de";
        }
        if (isIT()) {
            return "it";
        }
        if (isCA()) {
            return "ca";
        }
        if (isES()) {
            return "es";
        }
        if (isIE()) {
            return "ie";
        }
        if (isNL()) {
            return "nl";
        }
        if (isBE()) {
            return "be";
        }
        if (isPL()) {
            return "pl";
        }
        if (isAT()) {
            return "at";
        }
        return "us";
    }


    ///region for pricing display

    public static String getString(int resId) {
        // Looks the string up in the Resources built for the selected country's locale, so the
        // text follows the country rather than the device language.
        if (AppConfig.getCurrentLanguageResources() != null)
            return AppConfig.getCurrentLanguageResources().getString(resId);
        return null;
    }

    public static String getRegionPrice(int price) {
        return getRegionPrice(price, false);
    }

    /**
     * Formats whole currency units. A zero price with free_if_zero gives the localized free text;
     * otherwise a Locale is chosen per country, with US as the default. Example: US and 1999 give
     * "$1,999".
     */
    public static String getRegionPrice(int price, boolean free_if_zero) {
        if (price == 0 && free_if_zero)
            return getString(R.string.free);


        Locale loc = Locale.US;
        if (isFR()) {
            loc = Locale.FRANCE;
        } else if (isUK()) {
            // With a UK device default, whole units use ',' grouping with the symbol in front.
            // Example: 12345 becomes the symbol followed by "12,345".
            if (Locale.getDefault().equals(Locale.UK)) {
                loc = Locale.UK;
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance(loc);
                final String currencySymbol = numberFormat.getCurrency().getSymbol();
                final DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');
                df.setDecimalFormatSymbols(symbols);

                return currencySymbol + df.format(price);
            }

            loc = Locale.UK;

        } else if (isDE()) {
            loc = Locale.GERMANY;
        } else if (isIT()) {
            // With an Italian device default the text is built by hand, using '.' grouping and the
            // symbol after a space, e.g. 12345 gives "12.345" followed by a space and the symbol.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                loc = Locale.ITALY;
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance(loc);
                final String currencySymbol = numberFormat.getCurrency().getSymbol();
                final DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(symbols);

                return df.format(price) + " " + currencySymbol;
            }

            loc = Locale.ITALY;

        } else if (isCA()) {
            loc = Locale.CANADA;
        } else if (isES()) {
            loc = spainLocale;
        } else if (isIE()) {
            loc = irelandLocale;
        } else if (isNL()) {
            loc = netherlandsLocale;
        } else if (isBE()) {
            // Belgium uses the country's own locale, so that locale's language decides the format.
            loc = getCurrentLocale();
        } else if (isPL()) {
            loc = RegionLocales.POLAND;
        } else if (isAT()) {
            loc = RegionLocales.AUSTRIA;
        }

        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(loc);
        // With the maximum set to zero, the formatter prints no decimal part.
        numberFormat.setMaximumFractionDigits(0);
        return numberFormat.format(price);
    }

    /**
     * Decimal counterpart of the int version. Any price at or below 0.001, negatives included,
     * counts as zero for the free text; otherwise the currency's default fraction digits apply,
     * e.g. US and 5.0 give "$5.00". Unlike the int version, the UK has no hand-built branch.
     */
    public static String getRegionPrice(double price, boolean free_if_zero) {
        if (price <= 0.001f && free_if_zero)
            return getString(R.string.free);

        Locale loc = Locale.US;
        if (isFR()) {
            loc = Locale.FRANCE;
        } else if (isUK()) {
            loc = Locale.UK;
        } else if (isDE()) {
            loc = Locale.GERMANY;
        } else if (isIT()) {
            // Example: 1234.5 under an Italian default gives "1.234,50" followed by a space and
            // the symbol.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                loc = Locale.ITALY;
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance(loc);
                final String currencySymbol = numberFormat.getCurrency().getSymbol();
                final DecimalFormat df = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(symbols);

                return df.format(price) + " " + currencySymbol;
            }
            loc = Locale.ITALY;

        } else if (isCA()) {
            loc = Locale.CANADA;
        } else if (isES()) {
            loc = spainLocale;
        } else if (isIE()) {
            loc = irelandLocale;
        } else if (isNL()) {
            loc = netherlandsLocale;
        } else if (isBE()) {
            loc = getCurrentLocale();
        } else if (isPL()) {
            loc = RegionLocales.POLAND;
        } else if (isAT()) {
            loc = RegionLocales.AUSTRIA;
        }
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(loc);
        return numberFormat.format(price);
    }

    public static String getRegionPrice(float price) {
        // The float widens to double and is formatted without the free text.
        return getRegionPrice(price, false);
    }

    public static String getRegionPrice_EffectiveInteger(double price) {
        return getRegionPrice_EffectiveInteger(price, false);
    }

    public static String getRegionPrice_EffectiveInteger(double price, boolean free_if_zero) {
        // Example of the comma branch: a German price of 1000 formats as "1.000,00 €" and then
        // becomes "1.000 €". Free text passes through unchanged unless it ends in ".00".
        String priceStr = RegionUtils.getRegionPrice(price, free_if_zero);
        // Drops zero cents in either separator style. Examples: "$5.00" becomes "$5", and "5,00 €"
        // becomes "5 €"; a thousands comma as in "$1,000.50" is left alone.
        if (priceStr.endsWith(".00")) {
            priceStr = priceStr.replace(".00", "");
        } else if (priceStr.matches(".*,00(?!\\d).*")) {
            priceStr = priceStr.replaceAll(",00(?!\\d)", "");
        }
        return priceStr;
    }
    ///endregion
}
