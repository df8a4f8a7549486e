package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;

import com.jallator.shippingaddress.AppIds;
import com.google.android.material.internal.CheckableImageButton;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

/**
 * Phone field that always counts as valid. While it is empty it shows an info button that opens a
 * dialog about the phone number.
 */
public class PhoneEditText extends AddressEditView implements View.OnClickListener {
    private AppCompatImageButton clearButton;

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created in the constructor because onFinishInflate, which runs later, attaches it to the
        // layout.
        clearButton = new AppCompatImageButton(context);
        clearButton.setImageResource(AppIds.DrawableIds.phoneInfo);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // The info button shows only while the field is empty.
        if (s.length() > 0) {
            clearButton.setVisibility(GONE);
        } else {
            clearButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(AppIds.StringIds.phoneInfoTitle));
        builder.setPositiveButton(AppIds.StringIds.ok, null);
        builder.setMessage(getResources().getString(AppIds.StringIds.phoneInfoMessage));
        builder.create().show();
    }

    @Override
    protected void onFinishInflate() {
        // super must run first, since it creates editText.
        super.onFinishInflate();
        // Overrides the text input type set by the parent.
        editText.setInputType(EditorInfo.TYPE_CLASS_PHONE);

        // Place the button next to the layout's end icon
        CheckableImageButton eyeIcon = (CheckableImageButton) findViewById(AppIds.ViewIds.textInputEndIcon);
        ((FrameLayout) eyeIcon.getParent()).addView(clearButton);
        // The params come from the FrameLayout the button was just added to, which makes this cast
        // valid.
        FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) clearButton.getLayoutParams();
        layoutParams.rightMargin = DeviceUtils.dipToPixels(2.0F);
        layoutParams.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
    }

    @Override
    public boolean isValid() {
        // Always valid, so the field acts as optional whatever the optional attribute says.
        return true;
    }
}
