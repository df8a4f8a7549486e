/*
 * Formats, length-checks and pattern-checks postal codes per country code. It uses small pattern
 * strings where '9' is a digit, 'A' an uppercase letter, '?' either, and any other character a
 * literal. The constructor maps lowercase country codes to pattern arrays, with "gb" and "uk"
 * sharing one. Each method first looks up the code; an unknown code makes formatZip return its
 * input and makes both checks pass. Letters are recognised only in uppercase, so lowercase input
 * fails any 'A' or '?' position.
 */
package com.jallator.shippingaddress.validation;

import java.util.HashMap;

public class ZipCodeValidator {
    protected String[] usZipFormats = new String[]{
            "99999-9999",
            "99999"
    };

    protected String[] frZipFormats = new String[]{
            "99999"
    };

    protected String[] luZipFormats = new String[]{
            "LU-9999"
    };

    /**
     * formatZip trims input to the first pattern's length without spaces, which is 7 here, so
     * shorter codes such as "A9 9AA" still fit under that limit.
     */
    protected String[] gbPostcodeFormats = new String[]{
            "AA9A 9AA",
            "AA99 9AA",
            "A9A 9AA",
            "A9 9AA",
            "A99 9AA",
            "AA9 9AA"
    };

    protected String[] deZipFormats = new String[]{
            "99999"
    };

    protected String[] atZipFormats = new String[]{
            "9999"
    };

    protected String[] itZipFormats = new String[]{
            "99999"
    };

    protected String[] esZipFormats = new String[]{
            "99999"
    };

    protected String[] ieEircodeFormats = new String[]{
            "A?? ????"
    };

    protected String[] nlZipFormats = new String[]{
            "9999 AA"
    };

    protected String[] beZipFormats = new String[]{
            "9999"
    };

    protected String[] plZipFormats = new String[]{
            "99-999"
    };

    protected HashMap<String, String[]> formatsByCountry;

    public ZipCodeValidator() {
        formatsByCountry = new HashMap<>();
        formatsByCountry.put("us", usZipFormats);
        formatsByCountry.put("fr", frZipFormats);
        formatsByCountry.put("lu", luZipFormats);
        formatsByCountry.put("gb", gbPostcodeFormats);
        formatsByCountry.put("uk", gbPostcodeFormats);
        formatsByCountry.put("de", deZipFormats);
        formatsByCountry.put("it", itZipFormats);
        formatsByCountry.put("es", esZipFormats);
        formatsByCountry.put("ie", ieEircodeFormats);
        formatsByCountry.put("nl", nlZipFormats);
        formatsByCountry.put("be", beZipFormats);
        formatsByCountry.put("pl", plZipFormats);
        formatsByCountry.put("at", atZipFormats);
    }

    /**
     * Strips spaces, trims, then tries each pattern in order and returns the first result that
     * consumed every input character. A pattern literal that the input lacks is inserted: for
     * "us", "123456789" walks "99999-9999", gets '-' after five digits and becomes "12345-6789".
     * For "gb", "M11AE" fails the first three patterns and fits "A9 9AA" as "M1 1AE". If no
     * pattern consumes all the input, the stripped and trimmed string is returned.
     */
    public String formatZip(String zip, String countryCode) {
        String[] formats = formatsByCountry.get(countryCode);
        if (formats == null) {
            return zip;
        }
        // From here on zip must be non-null, since the country was found.
        zip = zip.replace(" ", ""); // Remove all spaces first, replaced with format spaces.

        if (countryCode.equals("gb") || countryCode.equals("ie")) {
            // Drop any leading digits.
            int digitStart = 0;
            for (digitStart = 0; digitStart < zip.length(); digitStart++) {
                char ch = zip.charAt(digitStart);
                if (ch >= '0' && ch <= '9') {
                    continue;
                }
                break;
            }
            zip = zip.substring(digitStart);
        } else if (countryCode.equals("nl")) {
            // Drop any leading capital letters.
            int chStart;
            for (chStart = 0; chStart < zip.length(); chStart++) {
                char ch = zip.charAt(chStart);
                if (ch >= 'A' && ch <= 'Z') {
                    continue;
                }
                break;
            }
            zip = zip.substring(chStart);
        }

        // If longer than the length of the first format, trim it down.
        if (zip.length() > formats[0].replace(" ", "").length()) {
            zip = zip.substring(0, formats[0].replace(" ", "").length());
        }

        for (int formatIndex = 0; formatIndex < formats.length; formatIndex++) {
            String format = formats[formatIndex];
            StringBuilder sb = new StringBuilder();
            int zipIndex = 0;
            // The loop stops when the input runs out, so a short input gives a partial result with
            // no trailing literals; for example, "123" for "us" stays "123". If the pattern runs
            // out first, zipIndex stays short and the next pattern is tried.
            for (int formatCharIndex = 0; zipIndex < zip.length() && formatCharIndex < format.length(); formatCharIndex++) {
                char formatChar = format.charAt(formatCharIndex);
                char zipChar = zip.charAt(zipIndex);
                if (formatChar == '9') { // Check for one numeric char
                    if (zipChar >= '0' && zipChar <= '9') {
                        sb.append(zipChar);
                    } else {
                        break;
                    }
                } else if (formatChar == 'A') { // Check for one alphabetical char
                    if (zipChar >= 'A' && zipChar <= 'Z') {
                        sb.append(zipChar);
                    } else {
                        break;
                    }
                } else if (formatChar == '?') { // Check for one alphanumeric char
                    if ((zipChar >= '0' && zipChar <= '9') || (zipChar >= 'A' && zipChar <= 'Z')) {
                        sb.append(zipChar);
                    } else {
                        break;
                    }

                } else if (zipChar == formatChar) { // Exact match, continue both
                    sb.append(zipChar);
                } else { // Insert non-matching chars.
                    sb.append(formatChar);
                    // continue skips zipIndex++, so the same input character is tested against the
                    // next pattern character.
                    continue;
                }

                zipIndex++;
            }

            if (zipIndex == zip.length()) {
                return sb.toString();
            }
        }

        return zip;
    }

    /**
     * Compares against the full pattern length including spaces and hyphens, so it expects
     * formatted input: "12345-6789" and "12345" pass for "us", but "123456789" does not.
     */
    public boolean isLengthValid(String zip, String countryCode) {
        String[] formats = formatsByCountry.get(countryCode);
        if (formats == null) {
            return true; // don't know of this country, so don't block for length.
        } else {
            for (String format : formats) {
                if (format.length() == zip.length()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Each pattern must match from the start, character by character. Characters after the
     * pattern's end are not checked, so "123456" passes for "fr" because its first five characters
     * fit "99999".
     */
    public boolean matchesFormat(String zip, String countryCode) {
        String[] formats = formatsByCountry.get(countryCode);
        boolean formatsMatch = false;
        if (formats == null) {
            formatsMatch = true; // don't know of this country, so don't block for format.
        } else {
            for (String formatString : formats) {
                int chainedFormatsMatchCount = 0;

                for (int i = 0; i < formatString.length(); i++) {
                    char formatChar = formatString.charAt(i);
                    if (i < zip.length()) {
                        char zipChar = zip.charAt(i);
                        if (formatChar == '9') { // Check for one numeric char
                            if (zipChar < '0' || zipChar > '9') {
                                break; // no match
                            }
                        } else if (formatChar == 'A') { // Check for one alphabetical char
                            if (zipChar < 'A' || zipChar > 'Z') {
                                break; // no match
                            }
                        } else if (formatChar == '?') { // Check for one alphanumeric char
                            if (!(zipChar >= '0' && zipChar <= '9') && !(zipChar >= 'A' && zipChar <= 'Z')) {
                                break; // no match
                            }
                        } else if (zipChar != formatChar) { // Check for direct match
                            break; // no match
                        }

                        chainedFormatsMatchCount++;
                    } else { // Running out of characters to compare, string exhausted.
                        break; // no match
                    }
                }

                // The count equals the pattern length only when no position broke the loop and the
                // input was at least as long as the pattern.
                if (chainedFormatsMatchCount == formatString.length()) {
                    formatsMatch = true;
                    break;
                }
            }
        }
        return formatsMatch;
    }
}
