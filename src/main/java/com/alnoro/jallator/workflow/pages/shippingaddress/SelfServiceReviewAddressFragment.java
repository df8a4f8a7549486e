/*
 * Fragment that shows one shipping address in an AddressCellView with two buttons: keep the
 * address or enter a new one. onCreate loads the address from the id in its arguments. setupViews
 * binds that address, builds the buttons and attaches a ReviewButtonListener to each. Index 0
 * opens a confirmation dialog whose buttons call the hosting SelfServiceReviewAddressActivity's
 * edit or keep method; index 1 calls its enterNewAddress. The activity later pushes a chosen
 * address back through setAddress.
 */
package com.alnoro.jallator.workflow.pages.shippingaddress;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.wrenda.commonlibrary.view.address.AddressCellView;
import com.zalrolix.fpfr.R;

public class SelfServiceReviewAddressFragment extends FBYBaseFragment {
    public final static String TAG = "SelfServiceReviewAddressFragment";

    private String addressId = null;
    /**
     * Key used by both the activity and the fragment for the address id in the intent and in the
     * fragment arguments.
     */
    public static String ADDRESS_ID_KEY = "selfservice_addressid_original";


    private Activity activity;
    /**
     * Array positions match ReviewButtonListener indexes: 0 is the keep/confirm path, 1 is the
     * new-address path.
     */
    private int[] buttonTextIds = {R.string.TXT_SHIPPINGADDRESS_CORRECT, R.string.TXT_ENTER_NEW_ADDRESS};
    private AddressCellView addressCellView;
    private ShippingAddress shippingAddress;

    @Override
    protected void release() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // shippingAddress stays null when no id is given, so the confirmation dialog then shows an
        // empty name and address.
        if (getArguments() != null) {
            String tmpID = getArguments().getString(ADDRESS_ID_KEY, null);
            if (!TextUtils.isEmpty(tmpID)) {
                addressId = getArguments().getString(ADDRESS_ID_KEY);
                shippingAddress = AccountManager.getAddressBook().getAddressById(addressId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.selfservice_address_review_fragment, container, false);
            setupViews(view, inflater);
            return view;
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
            return null;
        }
    }


    /**
     * Does nothing before setupViews has found the cell view. The cell is hidden when bindAddress
     * returns false. The shippingAddress field is not updated here, so the dialog keeps showing
     * the address loaded in onCreate.
     */
    public void setAddress(ShippingAddress shippingAddress) {
        try {
            if (addressCellView != null) {
                addressCellView.setCellMode(AddressCellView.AddressCellMode.CELL_REPRINT);
                if (addressCellView.bindAddress(shippingAddress)) {
                    addressCellView.setVisibility(View.VISIBLE);
                } else {
                    addressCellView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews(View view, LayoutInflater inflater) {
        addressCellView = (AddressCellView) view.findViewById(R.id.address_cell);
        // With a null addressId, the lookup result is passed straight to setAddress, which hides
        // the cell if binding fails.
        setAddress(AccountManager.getAddressBook().getAddressById(addressId));

        LinearLayout container = (LinearLayout) view.findViewById(R.id.container_btns);
        // One row per entry in buttonTextIds, each wired to the listener for its index.
        for (int i = 0; i < buttonTextIds.length; i++) {
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.photobook_contact_us_item, container, false);
            View icon = item.findViewById(R.id.contactUsQuestionIcon);
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }
            TextView contentTextView = (TextView) item.findViewById(R.id.contactUsQuestionText);
            contentTextView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentTextView.getLayoutParams();
            // Edits the row's existing layout params in place, so the 15dp left margin takes
            // effect when the row is added.
            lp.leftMargin = JsonUtils.dipToPixels(15); // set margin left to 15dp

            item.setOnClickListener(new ReviewButtonListener(i));

            contentTextView.setText(buttonTextIds[i]);
            container.addView(item);
        }

        // A single row gets fully rounded corners. Otherwise only the first and last rows get top
        // and bottom backgrounds, and middle rows keep their default.
        if (container.getChildCount() == 1) {
            container.getChildAt(0).setBackgroundResource(R.drawable.bg_round_rectangle);
        } else {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (i == 0) {
                    container.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                } else if (i == container.getChildCount() - 1) {
                    container.getChildAt(container.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                }
            }
        }
        // The generated rows are hidden; the visible keep and change buttons below trigger the
        // same two listener indexes.
        container.setVisibility(View.GONE);


        Button keepAddress = (Button)view.findViewById(R.id.btn_keep_address);
        keepAddress.setOnClickListener(new ReviewButtonListener(0));

        Button changeAddress = (Button) view.findViewById(R.id.btn_change_address);
        changeAddress.setOnClickListener(new ReviewButtonListener(1));
    }

    /**
     * 按钮关联事件，包括修改地址和保持地址
     *
     */
    public class ReviewButtonListener implements View.OnClickListener {
        private int buttonIndex = 0;

        public ReviewButtonListener(int position) {
            buttonIndex = position;
        }

        @Override
        public void onClick(View v) {

            // The casts require the fragment to be hosted by SelfServiceReviewAddressActivity.
            switch (buttonIndex) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.TXT_CHECK_YOUR_ADDRESS);
                // The message is built from the address loaded in onCreate: info text, full name,
                // then the address string, each separated by line breaks.
                String content = "\n" + LocaleUtils.getString(R.string.TXT_CHECK_ADDRESS_INFO) + "\n\n" + getFullName() + "\n" + (shippingAddress != null ? shippingAddress.toAddressString() : "") + "\n";
                builder.setMessage(content);

                builder.setNegativeButton(R.string.TXT_CHANGE_ADDRESS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // we updated address selected
                        ((SelfServiceReviewAddressActivity)activity).editCurrentAddress();
                    }
                });

                builder.setPositiveButton(R.string.TXT_KEEP_ADDRESS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((SelfServiceReviewAddressActivity)activity).keepCurrentAddress();
                    }
                });
                builder.show();
                break;
            }
            // Skips the confirmation and goes straight to entering a new address.
            case 1: {
                ((SelfServiceReviewAddressActivity)activity).enterNewAddress();
                break;
            }
            }

        }
    }

    /**
     * Joins first and last name with a space and trims the result. A null firstName with lastName
     * "B" gives " B", which becomes "B"; a null address gives "".
     */
    private String getFullName() {
        String fullname = "";
        if (shippingAddress != null) {
            if (shippingAddress.firstName != null) {
                fullname = fullname + shippingAddress.firstName;
            }
            if (shippingAddress.lastName != null) {
                fullname = fullname + " " + shippingAddress.lastName;
            }
            fullname = fullname.trim();
        }

        return fullname;
    }
}
