/*
 * Supplies Android InputFilter implementations for form fields. AngleBracketFilter rejects any
 * inserted text that contains an angle bracket. LengthLimitFilter caps field length, but only when
 * LocaleUtils reports the US. When it trims or rejects input, it shows an alert whose message
 * depends on the FieldType. Both filters follow the InputFilter contract: null keeps the inserted
 * text, and a returned sequence replaces it.
 */
package com.alnoro.jallator;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.fpfr.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFilters {
    public enum FieldType {
        FIRST_NAME,
        LAST_NAME,
        ADDRESS1,
        NUMERO_CIVICO,
        ADDRESS2,
        ADDRESS3,
        CITY,
        COUNTY,
        STATE,
        ZIP,
        PHONE,
        KNOWUS,
        COUNTRY,
        ADDRESSLIST,
        INMATE_NUMBER,
        NOTICE
    }

    private static String[] fieldNames = new String[]{"FIRST_NAME","LAST_NAME","ADDRESS1","NUMERO_CIVICO", "ADDRESS2","ADDRESS3","CITY","STATE","ZIP","PHONE","KNOWUS","COUNTRY", "INMATE_NUMBER", "ADDRESSLIST", "NOTICE"};

    /**
     * Whole-chunk rejection: if the inserted text contains '<' or '>' anywhere, none of it is
     * kept. For example, pasting "a<b" inserts nothing, rather than "ab".
     */
    public static class AngleBracketFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The pattern is compiled again on every keystroke or paste. It is matched against the
            // whole source, not just the start..end range.
            Pattern tagPattern = Pattern.compile(invalidCharsRegex);
            Matcher matcher = tagPattern.matcher(source.toString());

            if (matcher.find())
                return "";
            else
                return null;
        }
    }

    /**
     * Limits only the US locale. In every other locale the filter accepts input unchanged.
     * FIRST_NAME and LAST_NAME read editText, so they need the four-argument constructor.
     */
    public static class LengthLimitFilter implements InputFilter {
        private final Context context;
        private int maxLength;
        private EditText editText;
        private FieldType fieldType = null;

        public LengthLimitFilter(int maxLength, Context _context, FieldType filterType) {
            this.maxLength = maxLength;
            context = _context;
            fieldType = filterType;
        }

        public LengthLimitFilter(int maxLength, Context _context, FieldType filterType, EditText _editText) {
            this(maxLength,_context,filterType);
            editText = _editText;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!LocaleUtils.isUS()) {
                return null;
            }

            String msg = "";
            switch (fieldType) {
                case FIRST_NAME:
                case LAST_NAME:
                    // Overwrites the maxLength field on each call, so the limit becomes 31 minus
                    // the current text length of the attached EditText.
                    maxLength = 31-editText.getText().length();
                    msg = context.getString(R.string.TXT_REQUIRE_FIELDS_NAME_LIMIT);
                    break;
                case ADDRESS1:
                    msg = context.getString(R.string.TXT_REQUIRE_FIELDS_ADDRESS1_LIMIT);
                    break;
                case ADDRESS2:
                    msg = context.getString(R.string.TXT_REQUIRE_FIELDS_ADDRESS2_LIMIT);
                    break;
            }


            // keep is how many new chars still fit: the limit minus the chars that will remain
            // after the replaced range dend-dstart is removed. Example: limit 10, dest length 8,
            // pure insert (dend==dstart) gives keep 2. Pasting 5 chars then falls to the trimming
            // branch and keeps 2.
            int keep = maxLength - (dest.length() - (dend - dstart));

            // No room left: the insert is dropped entirely and the alert is shown.
            if (keep <= 0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setMessage(msg)
                        .create().show();
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // Converts keep from a count into an end index inside source.
                keep += start;
                // don't cut a surrogate pair in half
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    // After backing off the split pair nothing remains. The input is dropped
                    // without showing the alert.
                    if (keep == start) {
                        return "";
                    }
                }

                new AlertDialog.Builder(context)
                        .setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setMessage(msg)
                        .create().show();

                return source.subSequence(start, keep);
            }
        }



    }


    private static String invalidCharsRegex = "[<>]";
}
