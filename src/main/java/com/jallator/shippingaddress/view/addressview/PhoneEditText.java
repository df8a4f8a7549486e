/*
 * Turns the address field into a phone field with an info button that opens an explanation dialog
 * and shows only while the field is empty; the field is never counted as invalid, whether optional
 * or not.
 */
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

public class PhoneEditText extends AddressEditView implements View.OnClickListener {
    /**
     * Created in the constructor, before onFinishInflate registers the text listener, so
     * afterTextChanged can always reach it.
     */
    private AppCompatImageButton infoButton;

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoButton = new AppCompatImageButton(context);
        infoButton.setImageResource(AppIds.DrawableIds.phoneInfo);
        infoButton.setBackgroundColor(Color.TRANSPARENT);
        infoButton.setOnClickListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the parent's reset to the normal style before toggling the button.
        super.afterTextChanged(s);
        if (s.length() > 0) {
            infoButton.setVisibility(GONE);
        } else {
            infoButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(AppIds.StringIds.phoneInfoTitle));
        // A null listener lets the OK button simply dismiss the dialog.
        builder.setPositiveButton(AppIds.StringIds.ok, null);
        builder.setMessage(getResources().getString(AppIds.StringIds.phoneInfoMessage));
        builder.create().show();
    }

    @Override
    protected void onFinishInflate() {
        // Parent inflation must run first, since it creates editText; the phone input type then
        // replaces the default text type.
        super.onFinishInflate();
        editText.setInputType(EditorInfo.TYPE_CLASS_PHONE);

        // Place the button next to the layout's end icon
        CheckableImageButton endIcon = (CheckableImageButton) findViewById(AppIds.ViewIds.textInputEndIcon);
        ((FrameLayout) endIcon.getParent()).addView(infoButton);
        // The layout params exist only after addView supplies FrameLayout params; they are edited
        // in place to place the button at the end, centred vertically, 2dp from the edge.
        FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) infoButton.getLayoutParams();
        layoutParams.rightMargin = DeviceUtils.dipToPixels(2.0F);
        layoutParams.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
    }

    @Override
    public boolean isValid() {
        // Always valid, overriding the parent's optional and emptiness checks.
        return true;
    }
}
