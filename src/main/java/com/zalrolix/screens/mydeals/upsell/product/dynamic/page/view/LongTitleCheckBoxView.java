/*
 * Renders a custom checkbox row with a title and an info button from a CheckBoxOptions, by
 * inflating a generated binding into this view. The checked flag only picks the background and
 * icon drawables. The view never toggles itself: the state changes on screen only when populate
 * runs again with new options.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrolix.mydeaslib.R;
import com.zalrolix.mydeaslib.binding.LongTitleCheckBoxBinding;
import com.zalrolix.views.UpsellDialog;

public class LongTitleCheckBoxView extends LinearLayout {

    /**
     * message is passed to the dialog as an image URL, not shown as text.
     */
    public static class CheckBoxOptions {
        public @NonNull String title = "";
        public @NonNull String message = "";
        public boolean checked = false;
        public OnClickListener clickListener;
        public UpsellDialog dialog;
    }

    private LongTitleCheckBoxBinding binding;

    public LongTitleCheckBoxView(Context context) {
        super(context);
    }

    public LongTitleCheckBoxView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LongTitleCheckBoxView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void populate(@NonNull Context context, @NonNull CheckBoxOptions options) {
        // Removing the old children before inflating keeps repeated populate calls from stacking
        // copies; inflate attaches straight to this view.
        this.removeAllViews();

        binding = LongTitleCheckBoxBinding.inflate(LayoutInflater.from(getContext()), this, true);
        binding.titleText.setText(options.title);
        binding.infoButton.setOnClickListener(v -> LongTitleCheckBoxView.showDialog(options, v));
        binding.checkBoxContainer.setOnClickListener(options.clickListener);
        binding.checkBoxContainer.setBackgroundResource(options.checked ?
                R.drawable.checkbox_background_checked : R.drawable.checkbox_background_unchecked);
        binding.checkIcon.setImageResource(options.checked ?
                R.drawable.checkbox_icon_checked : R.drawable.checkbox_icon_unchecked);
    }

    /**
     * Does nothing when no dialog was supplied. Otherwise it loads message as the dialog's image,
     * makes the dialog non-cancelable and shows it.
     */
    private static void showDialog(CheckBoxOptions options, View v) {
        if (options.dialog != null) {
            options.dialog.setImageUrl(options.message);
            options.dialog.setCancelable(false);
            options.dialog.show();
        }
    }

    public void populate(@NonNull CheckBoxOptions options) { populate(getContext(), options); }
}
