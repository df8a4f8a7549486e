/*
 * Reformats user-entered phone numbers, postal codes and card numbers into per-country patterns,
 * which are kept as arrays of layout strings in a map keyed by code. format looks up the code,
 * strips the input to the characters isAllowedChar permits (via filterChars), then tries each
 * layout against that cleaned text and returns the first result that uses up every cleaned
 * character. getMaxLength reads the same map to get the longest layout length, with fixed caps for
 * the free-form patterns. Both filtering and matching depend on the exact code string and, for
 * some punctuation, on the current app locale.
 */
package com.alnoro.jallator.workflow.pages.shippingaddress;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.tools.ErrorReporter;

import java.util.HashMap;

/**
 * Formats addresses based on national standards for address fields
 */

public class AddressFormatter {
    //      phone field

    protected String[] phoneUs = new String[] { "(###) ###-####" };
    /**
     * "@" accepts a free-length run of phone characters; getMaxLength reports 30 for it. "gb" and
     * "ie" share this same array instance.
     */
    protected String[] phoneUkIe = new String[] { "@" };
    protected String[] phoneFr = new String[] { "## ## ## ## ##" };
    protected String[] phoneLu = new String[] { "## ## ## ## ##" };

    //      free text

    protected String[] freeTextDe = new String[] { "&" };
    /**
     * "&" makes format return the input untouched, and getMaxLength reports 50 for it.
     */
    protected String[] freeTextAt = new String[] { "&" };
    protected String[] freeTextIt = new String[] { "&" };
    protected String[] freeTextEs = new String[] { "&" };

    //      Added phone

    protected String[] phoneNl = new String[] { "#########", "0#########" };
    protected String[] phoneBe = new String[] { "########", "#########", "##########" };
    protected String[] phonePl = new String[] { "## ### ## ##" };
    protected String[] phoneJp = new String[] { "+81 ############", "001 $", "(0#) #######", "(0#) #### ####" };


    //      zipcommonLengths

    protected String[] zipUs = new String[] { "#####", "#####-####" };
    protected String[] zipFr = new String[] { "#####" };
    protected String[] zipLu = new String[] { "LU-####" };
    //   WC1V 6AA, W1V 6AA, S1V 6AA, SW1V 6AA, W11R 6HE, SE11 6SU
    protected String[] zipGb = new String[] { "**#* #**", "*#* #**", "*# #**", "*## #**", "**# #**", "**## #**" };
    protected String[] zipDe = new String[] { "#####" };
    protected String[] zipAt = new String[] { "####" };
    //5 digits
    protected String[] zipIt = new String[] { "#####" };
    //5 digits
    protected String[] zipEs = new String[] { "#####" };
    protected String[] zipIe = new String[] { "*?? ????" };
    //4 digits, 2 alpha
    protected String[] zipNl = new String[] { "#### **" };
    //4 digits
    protected String[] zipBe = new String[] { "####" };
    // 2 digits  -  3 digits
    protected String[] zipPl = new String[] { "##-###" };

    protected String[] ccFormatAm = new String[] { "#### ###### ######" };
    protected String[] ccFormatEu = new String[] { "#### #### #### #######" };

    /**
     * Layout symbols: '#' needs a digit, '*' needs an uppercase A-Z, '?' needs either, '@' repeats
     * over phone characters, '$' takes every remaining character, and any other character is a
     * separator or a required literal.
     */
    protected HashMap<String, String[]> itemLayouts = new HashMap<String, String[]>();


    /**
     * Two-letter codes hold phone or free-text layouts, codes ending in "ZIP" hold postal layouts,
     * and "ccFormatAM"/"ccFormatEU" hold card layouts. isAllowedChar compares the whole code, so
     * "deZIP" does not get the keep-everything rule that "de" gets.
     */
    public AddressFormatter() {
        this.itemLayouts.put("us", phoneUs); // United States
        this.itemLayouts.put("fr", phoneFr); // France
        this.itemLayouts.put("lu", phoneLu); // Luxembourg
        this.itemLayouts.put("gb", phoneUkIe); // GreatBritan
        this.itemLayouts.put("de", freeTextDe); // Germany
        this.itemLayouts.put("it", freeTextIt); // Italy
        this.itemLayouts.put("es", freeTextEs); // Spain
        this.itemLayouts.put("ie", phoneUkIe); // Ireland

        this.itemLayouts.put("nl", phoneNl); //NL
        this.itemLayouts.put("be", phoneBe); //BE
        this.itemLayouts.put("pl", phonePl); //PL
        this.itemLayouts.put("at", freeTextAt); //AT

        this.itemLayouts.put("usZIP", zipUs); // United States
        this.itemLayouts.put("frZIP", zipFr); // France
        this.itemLayouts.put("luZIP", zipLu); // Luxembourg
        this.itemLayouts.put("gbZIP", zipGb); // UK
        this.itemLayouts.put("deZIP", zipDe); // Germany
        this.itemLayouts.put("itZIP", zipIt); // Italy
        this.itemLayouts.put("esZIP", zipEs); // Spain
        this.itemLayouts.put("ieZIP", zipIe); // Ireland
        this.itemLayouts.put("nlZIP", zipNl); // Netherlands
        this.itemLayouts.put("beZIP", zipBe); // Belgium
        this.itemLayouts.put("plZIP", zipPl); // Poland
        this.itemLayouts.put("ccFormatAM", ccFormatAm); // CreditCard format AM
        this.itemLayouts.put("ccFormatEU", ccFormatEu); // CreditCard format Europe
        this.itemLayouts.put("atZIP", zipAt); // Austria
    }

    /**
     * The cleaned string is computed once and shared by all layouts, which are tried in array
     * order.
     */
    public String format(String input, String code) {
        try {
            String[] layouts = itemLayouts.get(code);
            // An unregistered code returns the raw input without any filtering.
            if (layouts == null) {
                return input;
            }

            String cleanString = filterChars(input, code);
            for (int i = 0; i < layouts.length; i++) {
                String layout = layouts[i];
                // Returns the original input, not the uppercased, filtered copy.
                if (layout.equals("&")) {
                    return input;
                }

                String result = "";
                int j = 0;
                int k = 0;
                // j indexes the cleaned input and k the layout. The loop stops when either one
                // runs out, so layout characters after the last input character are never emitted,
                // and a short input yields a partial result: "123" against "#####" returns "123".
                for (; j < cleanString.length() && k < layout.length(); k++) {
                    char ch = layout.charAt(k);
                    boolean isSpecialChar = isAllowedChar(ch, code);

                    char word = cleanString.charAt(j);
                    // k-- cancels the loop's k++, so '$' stays active and swallows every remaining
                    // input character.
                    if (ch == '$') {
                        k--;
                        result += word;
                        j++;
                    } else if (ch == '#') {
                        if ((word < '0') || (word > '9')) {
                            break;
                        }

                        result += word;
                        j++;
                    } else if (ch == '*') {
                        if ((word < 'A') || (word > 'Z')) {
                            break;
                        }

                        result += word;
                        j++;
                    } else if (ch == '?') {
                        boolean isNumber = false;
                        boolean isUppercaseLetter = false;

                        isNumber = (word >= '0') && (word <= '9');
                        isUppercaseLetter = (word >= 'A') && (word <= 'Z');
                        if ((isNumber) || (isUppercaseLetter)) {
                            result += word;
                            j++;
                        } else {
                            // Since neither test passed, isNumber is false here: the character is
                            // stepped over and this layout attempt ends.
                            if (isNumber) {
                                if (isUppercaseLetter) {}
                            } else {
                                j++;
                                break;
                            }
                            break;
                        }

                    } else if (ch == '@') {
                        // Like '$', '@' holds its layout position, but it stops at the first
                        // letter. "(01) 2-3" under "gb" is kept character for character.
                        if ((word >= '0') && (word <= '9') || (word == '(') || (word == ')') || (word == '-') || (word == ' ') || (word == '+')) {
                            k--;
                            result += word;
                            j++;
                        } else {
                            break;
                        }
                    }// Text + Num + spaces expected at this phase
                    else if (isSpecialChar) {
                        if (word != ch) {
                            break;
                        }

                        result = result + word;
                        j++;
                    } else {
                        // The separator is always written out but consumes input only when the
                        // input has it. "5551234567" with "us" becomes "(555) 123-4567", because
                        // '(' ')' ' ' '-' were filtered out and are simply inserted. Under a UK/IE
                        // locale, '-', '(' and ')' count as special instead.
                        result += ch;
                        if (word == ch) {
                            j++;
                        }
                    }
                }

                // A layout wins only if it consumed all cleaned characters. For "gbZIP", "sw1v
                // 6aa" cleans to "SW1V6AA" (the space is dropped), and the first layout "**#* #**"
                // re-inserts the space to give "SW1V 6AA".
                if (j == cleanString.length()) {
                    return result;
                }
            }
            // If no layout fits, the filtered, uppercased text is returned, e.g. "AB12" for
            // "ab-12" under "plZIP" outside a UK/IE locale.
            return cleanString;
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
            return input;
        }
    }

    /**
     * Returns the longest layout length for the code, e.g. 10 for "usZIP" (from "#####-####"). The
     * code must be a registered key: otherwise result is null and the loop throws.
     */
    public int getMaxLength(String code) {
        String[] result = itemLayouts.get(code);
        int maxLen = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i].equals("@")) {
                int tmpLen = 30;
                if (tmpLen > maxLen) {
                    maxLen = tmpLen;
                }
            } else if (result[i].equals("&")) {
                int tmpLen = 50;
                if (tmpLen > maxLen) {
                    maxLen = tmpLen;
                }
            } else if (result[i].length() > maxLen) {
                maxLen = result[i].length();
            }
        }
        return maxLen;
    }

    /**
     * Uppercases first so that lowercase letters pass the A-Z test in isAllowedChar, then keeps
     * characters in their original order.
     */
    protected String filterChars(String input, String code) {
        String output = "";
        input = input.toUpperCase();

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (isAllowedChar(ch, code)) {
                output += ch;
            }
        }
        return output;
    }

    /**
     * "de" and "it" keep every character. A space is kept only for "uk", "gb" and "ie". '-', '(' and ')'
     * are kept for any code while the app locale is UK or IE. '+' is always kept, and so are the
     * layout symbols '*' and '#'.
     */
    protected boolean isAllowedChar(char ch, String code) {
        // Only the exact codes are matched here; "ZIP" and card codes fall through to the
        // alphanumeric rule at the end.
        if (code.equals("de")) {
            return true;
        }
        if (code.equals("it")) {
            return true;
        }
        if ((code.equals("uk") || code.equals("gb") || code.equals("ie")) && (ch == ' ')) {
            return true;
        }
        if (((LocaleUtils.isUK()) || (LocaleUtils.isIE())) && ((ch == '-') || (ch == '(') || (ch == ')') || (ch == '+')))
            return true;
        if (ch == '+') {
            return true;
        }
        // Letters are tested only in uppercase; filterChars uppercases before calling, but format
        // passes layout characters directly.
        return (ch == '*') || (ch == '#') || ((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z'));
    }
}
