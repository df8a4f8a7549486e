package com.alnoro.wrenda.commonlibrary.view.address;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.base.BaseAddress;

/**
 * A read-only card showing a shipping address: the name on the first line, the address below.
 * The mode says where it is shown; only CELL_NOTOUCH ignores taps.
 */
public class AddressCellView extends LinearLayout {

    public enum AddressCellMode {
        CELL_NOTOUCH,
        CELL_REPRINT,
        CELL_REPRINT_ORDER_CONFIRM,
        CELL_SELFSERVICE
    }

    private final TextView nameView;
    private final TextView addressView;

    public AddressCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        nameView = new TextView(context);
        addressView = new TextView(context);
        addView(nameView);
        addView(addressView);
        setCellMode(AddressCellMode.CELL_NOTOUCH);
    }

    public void setCellMode(AddressCellMode mode) {
        boolean touchable = mode != AddressCellMode.CELL_NOTOUCH;
        setClickable(touchable);
        setFocusable(touchable);
    }

    /**
     * Shows the address; false, with nothing shown, when there is no address or it is incomplete.
     */
    public boolean bindAddress(BaseAddress address) {
        if (address == null || !address.isValid()) {
            nameView.setText("");
            addressView.setText("");
            return false;
        }
        String name = (TextUtils.isEmpty(address.getFirstName()) ? "" : address.getFirstName())
                + " " + (TextUtils.isEmpty(address.getLastName()) ? "" : address.getLastName());
        nameView.setText(name.trim());
        addressView.setText(address.toAddressString());
        return true;
    }
}
