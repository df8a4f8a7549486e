package com.alnoro.wrenda.commonlibrary.tools.convert;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Lenient number parsing and letter-case conversion of display text.
 */
public class NumberUtils {

    /** The number in the text, trimmed; 0 for empty or unreadable text. */
    public static float stringToFloat(String text) {
        return (float) stringToDouble(text);
    }

    public static double stringToDouble(String text) {
        if (TextUtils.isEmpty(text))
            return 0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The whole number in the text; a decimal such as "12.7" gives 12, unreadable text gives 0. */
    public static int stringToInt(String text) {
        if (TextUtils.isEmpty(text))
            return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return (int) stringToDouble(text);
        }
    }

    /** "hello big WORLD" gives "Hello Big World". */
    public static String titleCaseConversion(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                sb.append(c);
            } else if (startOfWord) {
                sb.append(Character.toUpperCase(c));
                startOfWord = false;
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /** "hello. big WORLD" gives "Hello. Big world": each sentence starts with a capital. */
    public static String sentenceCasingConversion(String text) {
        if (text == null)
            return null;
        String lower = text.toLowerCase(Locale.getDefault());
        StringBuilder sb = new StringBuilder(lower.length());
        boolean startOfSentence = true;
        for (char c : lower.toCharArray()) {
            if (startOfSentence && Character.isLetter(c)) {
                sb.append(Character.toUpperCase(c));
                startOfSentence = false;
            } else {
                sb.append(c);
            }
            if (c == '.' || c == '!' || c == '?')
                startOfSentence = true;
        }
        return sb.toString();
    }
}
