/*
 * Screen where the user confirms or replaces the shipping address for an order before it is
 * reprinted. onCreate reads the address id, order id and option ids from the intent. Every
 * onResume builds a new SelfServiceReviewAddressFragment with that address id. The fragment's
 * buttons call back into keepCurrentAddress, editCurrentAddress or enterNewAddress. Each path ends
 * in handleSelectedAddress or a direct OrderNavigator.reprint call with the chosen address id,
 * after which the fragment is told to show that address.
 */
package com.alnoro.jallator.workflow.pages.shippingaddress;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.zalrolix.fpfr.R;

public class SelfServiceReviewAddressActivity extends FBYActivity {

    private Context context;
    /**
     * Always the fragment created by the latest onResume; the callbacks update this instance.
     */
    private SelfServiceReviewAddressFragment fragment = null;

    /**
     * orderId and optionIds come only from the intent and are passed unchanged to every reprint
     * call.
     */
    private String orderId = null;
    /**
     * Set once from the intent and never reassigned, so later comparisons in handleSelectedAddress
     * always use the original id.
     */
    private String addressId = null;
    private String[] optionIds = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            context = this;
            setContentView(R.layout.address_review_activity);
            NavigationUtils.CommonSetActionbarIcon(this);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(LocaleUtils.getString(R.string.title_review_fragment));

            try {
                addressId = null;
                Intent intent = getIntent();
                if (intent != null) {
                    // The key constant is shared with the fragment, which reads the same id back
                    // from its arguments.
                    addressId = intent.getStringExtra(SelfServiceReviewAddressFragment.ADDRESS_ID_KEY);
                    if (intent.getExtras().containsKey("orderId")) {
                        orderId = intent.getStringExtra("orderId");
                    }
                    if (intent.getExtras().containsKey("optionIds")) {
                        optionIds = intent.getStringArrayExtra("optionIds");
                    }
                }
            } catch (Exception ex) {
                // A failure while reading extras is only printed, leaving whichever fields were
                // already set.
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Resets the stored shipping-address page number, and cancels requests still pending for
        // this screen before it leaves the foreground.
        PreferenceStore.instance().putInt("ShippingAddress_page_number", 0);
        cancelPendingRequests();
        super.onPause();
    }

    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(context, "Shipping Address - ReviewAddress");
        try {
            // A fresh fragment replaces the old one on every resume, so its view and address are
            // rebuilt from addressId each time the screen returns.
            fragment = new SelfServiceReviewAddressFragment();
            if (addressId != null) {
                Bundle bundle = new Bundle();
                bundle.putString(SelfServiceReviewAddressFragment.ADDRESS_ID_KEY, addressId);
                fragment.setArguments(bundle);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragment).commit();
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }

        PromoOverlayManager.getInstance().tryShow(this);
        super.onResume();
    }

    /**
     * when config changed
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Any configuration change pins the screen back to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }

    /**
     * Falls back to the address book's default address when no id was passed. Nothing happens if
     * the fragment has not been created or no address is found.
     */
    public void keepCurrentAddress() {
        if (fragment != null) {
            ShippingAddress shipAddress = null;
            if (!TextUtils.isEmpty(addressId)) {
                shipAddress = AccountManager.getAddressBook().getAddressById(addressId);
            } else {
                shipAddress = AccountManager.getAddressBook().getDefaultAddress();
            }
            if (shipAddress != null) {
                // Triggers the reprint with the existing address id and the action name "reprint",
                // then refreshes the fragment's card.
                OrderNavigator.getInstance().reprint(this, orderId, optionIds, shipAddress.id, "reprint");
                if (fragment != null) {
                    fragment.setAddress(shipAddress);
                }
            }
        }
    }

    public void editCurrentAddress() {
        // Opens address selection preselected on the original id. The callback releases this
        // activity from the manager before acting on the choice; onAddressChanged is ignored and
        // no action is supplied.
        ShippingAddressManager.getInstance().selectAddress(this, addressId, false, new ShippingAddressCallback() {
            @Override
            public void onAddressSelected(ShippingAddress address) {
                ShippingAddressManager.getInstance().releaseActivity(SelfServiceReviewAddressActivity.this);
                handleSelectedAddress(address);
            }

            @Override
            public void onAddressChanged(ShippingAddress address) {}

            @Override
            public ShippingAddressAction getAction() {
                return null;
            }
        });
    }

    public void enterNewAddress() {
        // Same flow as editCurrentAddress, but for a newly entered address, so no id is passed.
        ShippingAddressManager.getInstance().newAddress(this, false, new ShippingAddressCallback() {
            @Override
            public void onAddressSelected(ShippingAddress address) {
                ShippingAddressManager.getInstance().releaseActivity(SelfServiceReviewAddressActivity.this);
                handleSelectedAddress(address);
            }

            @Override
            public void onAddressChanged(ShippingAddress address) {}

            @Override
            public ShippingAddressAction getAction() {
                return null;
            }
        });
    }

    private void handleSelectedAddress(ShippingAddress newShipAddress) {
        String oldAddressId = addressId;
        // Ids are compared ignoring case; if either id is empty, the choice is treated as a
        // different address.
        if (!TextUtils.isEmpty(oldAddressId) && !TextUtils.isEmpty(newShipAddress.id) && oldAddressId.equalsIgnoreCase(newShipAddress.id)) {

            // Picking the same address only shows an informational dialog; no reprint is started.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
            builder.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();

        } else {
            // A different address starts the reprint with its id, but addressId keeps the original
            // value.
            OrderNavigator.getInstance().reprint(this, orderId, optionIds, newShipAddress.id, "reprint");
            if (fragment != null) {
                fragment.setAddress(newShipAddress);
            }
        }
    }
}
