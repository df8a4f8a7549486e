/*
 * Shows a dialog with a single NumberPicker, either for a count or for a size, chosen by the
 * "type" argument; the other picker is hidden. The fragment's arguments Bundle doubles as its
 * state: each picker change writes "count" or "size" into it, and Done reads them back and passes
 * them to OnResultListener. Count labels come from a plural resource or from a unit "price"
 * argument, and size labels come from the "size_list" argument. Call setMaxCount and setTitle
 * before the dialog is created, because onCreateDialog reads them.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SizeAndCountPickerDialog extends DialogFragment {

    /**
     * May stay null; Done then closes the dialog without reporting anything.
     */
    protected OnResultListener listener = null;
    /**
     * Upper bound of the count picker and of the count label array; the default is 100.
     */
    private int maxCount = 100;
    private int pluralResId;
    private String title;

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not saved: without it Done would drop the choice, so the dialog closes.
        if (savedInstanceState != null && listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(com.zalrolix.mydeaslib.R.layout.dialog_size_count_picker, null);
        // Both setup steps read the fragment arguments, so the fragment must be given arguments
        // before it is shown.
        setupCountPicker(dialogLayout);
        setupSizePicker(dialogLayout);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.zalrolix.mydeaslib.R.string.picker_done),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // These are the last values the pickers wrote into the arguments; if the
                        // user never moved a picker, they are whatever was passed in (0 when
                        // "count" is absent, null when "size" is absent).
                        int count = getCount();
                        String size = getSize();
                        if (listener != null)
                            listener.onResult(count, size);

                        dialog.dismiss();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(com.zalrolix.mydeaslib.R.string.picker_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Buttons are tinted in onShow because AlertDialog creates its buttons only when it is
        // shown; the null checks guard the lookup.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(ContextCompat.getColor(activity, com.zalrolix.mydeaslib.R.color.picker_accent));
                }
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setTextColor(ContextCompat.getColor(activity, com.zalrolix.mydeaslib.R.color.picker_accent));
                }
            }
        });
        View titleView = inflater.inflate(com.zalrolix.mydeaslib.R.layout.dialog_picker_title, null);
        TextView headerTitle = (TextView) titleView.findViewById(com.zalrolix.mydeaslib.R.id.picker_title);
        if (headerTitle != null) {
            headerTitle.setText(title);
        }
        // The info button starts hidden and is shown only when the "info_btn" argument is
        // non-empty.
        final ImageButton infoButton = (ImageButton) titleView.findViewById(com.zalrolix.mydeaslib.R.id.picker_info_button);
        infoButton.setImageResource(com.zalrolix.mydeaslib.R.drawable.ic_picker_info);
        if (infoButton != null) {
            infoButton.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(getInfoButtonText())) {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a WebPromoDialog whose getUrl returns the "info_btn" argument, so
                        // that argument is used as the page address.
                        WebPromoDialog promoDialog = new WebPromoDialog(getActivity(), false) {
                            @Override
                            protected String getUrl() {
                                return getInfoButtonText();
                            }
                        };
                        promoDialog.setCancelable(true);
                        promoDialog.show();
                    }
                });
            }
        }
        dialog.setCustomTitle(titleView);
        dialog.setView(dialogLayout);
        return dialog;
    }

    private void setupSizePicker(View dialogLayout) {
        NumberPicker sizePicker = (NumberPicker) dialogLayout.findViewById(com.zalrolix.mydeaslib.R.id.size_picker);
        sizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        DeviceUtils.setDividerColor(sizePicker, getActivity());

        // Comparing from the literal also covers a missing "type", which hides the size picker.
        if (!"size".equals(getArguments().getString("type"))) {
            sizePicker.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sizePicker.getLayoutParams();
            // The size picker is fixed at 150 dp wide, converted to pixels for the current screen.
            params.width = DeviceUtils.dipToPixels(getContext(), 150f);
            sizePicker.setLayoutParams(params);

            // Picker values run from 1 to the list length and are 1-based indexes into the size
            // list; for example, with [S, M, L] the value 2 stores "M".
            sizePicker.setMinValue(1);
            sizePicker.setMaxValue(getSizeList().length);
            sizePicker.setDisplayedValues(getSizeList());
            sizePicker.setLongClickable(false);

            sizePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    picker.requestFocus();
                    setSizeByIndex(newVal);
                }
            });

            // Preselects the entry equal to the current "size" argument; if none matches, the
            // picker stays at 1 and "size" is not written until the user scrolls.
            for (int i = 0; i < getSizeList().length; i++) {
                if (getSizeList()[i].equals(getSize())) {
                    sizePicker.setValue(i + 1);
                    break;
                }
            }
            tintSelectionDivider(sizePicker);
        }
    }

    private void setupCountPicker(View dialogLayout) {
        NumberPicker countPicker = (NumberPicker) dialogLayout.findViewById(com.zalrolix.mydeaslib.R.id.count_picker);
        countPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        DeviceUtils.setDividerColor(countPicker, getActivity());

        Bundle arguments = getArguments();
        if (arguments == null)
            return;

        if (!"count".equals(arguments.getString("type"))) {
            countPicker.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) countPicker.getLayoutParams();
            params.leftMargin = 0;
            // A missing or negative "minValue" falls back to 1; a value of 0 is kept, so a zero
            // count can be picked.
            final int minValue = arguments.getInt("minValue", -1);
            if (minValue > -1) {
                countPicker.setMinValue(minValue);
            } else {
                countPicker.setMinValue(1);
            }
            countPicker.setMaxValue(maxCount);
            // The labels are built from the picker's real minimum so their count, maxCount - min +
            // 1, matches the picker range; an empty array leaves the picker showing plain numbers.
            String[] displayedValues = buildDisplayValues(countPicker.getMinValue());
            if (displayedValues.length > 0)
                countPicker.setDisplayedValues(displayedValues);
            countPicker.setLongClickable(false);

            countPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    picker.requestFocus();
                    setCount(newVal);
                }
            });
            // Restores the count passed in the arguments; this is 0 when no "count" was given.
            countPicker.setValue(getCount());
            tintSelectionDivider(countPicker);
        }
    }

    /**
     * A non-zero plural resource takes priority over price; with neither, an empty array is
     * returned.
     */
    private String[] buildDisplayValues(int minValue) {
        Bundle arguments = getArguments();
        double price = arguments.getDouble("price", -1);
        // Example: with maxCount 100 and minValue 1, this gives 100 labels, one for each value
        // from 1 to 100.
        int size = maxCount - minValue + 1;
        if (pluralResId != 0) {
            final String[] displayedValues = new String[size];
            for (int i = 0; i < size; i++) {
                int value = minValue + i;
                displayedValues[i] = value + " " + AppConfig.getApplication().getResources().getQuantityString(pluralResId, value);
            }
            return displayedValues;
        }

        if (price > 0) {
            final String[] displayedValues = new String[size];
            for (int i = 0; i < size; i++) {
                int value = minValue + i;
                // Each label is the value followed by value × price formatted by RegionUtils; for
                // example, a price of 2.5 puts the formatted 7.5 beside 3, and a value of 0 gets
                // no price.
                displayedValues[i] = value + "        " + (value > 0 ? RegionUtils.getRegionPrice_EffectiveInteger(value * price) : "");
            }
            return displayedValues;
        }
        return new String[]{};
    }

    // Recolors the picker's private selection divider through reflection.
    private void tintSelectionDivider(NumberPicker picker) {
        // Scans NumberPicker's declared fields for the divider by name and stops at the first
        // match; if it is absent or cannot be set, the default divider remains and the error is
        // only printed.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(getResources().getColor(com.zalrolix.mydeaslib.R.color.picker_accent)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    private void setCount(int count) {
        // Writes into the arguments Bundle itself, so the choice is kept with the fragment's
        // arguments.
        getArguments().putInt("count", count);
    }

    private int getCount() {
        return getArguments().getInt("count");
    }

    /**
     * i is the 1-based picker value, hence the minus one.
     */
    private void setSizeByIndex(int i) {
        getArguments().putString("size", getSizeList()[i - 1]);
    }

    private String getSize() {
        return getArguments().getString("size");
    }

    private String[] getSizeList() {
        // Expects an ArrayList of strings; when it is absent, a single empty entry is returned, so
        // the size picker range is just 1 to 1.
        ArrayList<String> sizeList = (ArrayList<String>) getArguments().get("size_list");
        if (sizeList == null)
            return new String[]{""};
        return sizeList.toArray(new String[]{});
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String getInfoButtonText() {
        return getArguments().getString("info_btn");
    }

    public interface OnResultListener {
        void onResult(int count, String size);
    }
}
