/*
 * Hosts the upsell step that follows a placed order: it shows one product fragment and the save
 * button that hands off to checkout through continueCheckout. onCreate chooses UPDATE_CART when
 * MyDealsFacade already has upsells and UPSELL otherwise, and reads the first order from the
 * intent unless pendingFlag is set. It then picks the fragment by orderType and may start a timer
 * that calls endUpsellFlow. The timer is shared with continueCheckout and finishUpsellFlow, and it
 * is cancelled when a payment response arrives or the activity is destroyed. onOrderPlaced opens
 * the payment page and moves on through UpsellManager.showNext.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellUiState;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellActionListener;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.product.GiftBoxFragment;

import java.io.Serializable;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives callbacks from UpsellManager, from the hosted fragment and from UpsellSession, which
 * enable the save button or submit the upsell.
 */
public class FPUpsellActivity extends BaseUpsellPaymentActivity implements UpsellManager.UpsellCallback , UpsellActionListener , UpsellSession.UpsellListener {
    private MDBaseUpsellFragment upsellFragment;
    /**
     * Holds the optional "post_upsell" object of the first response, or null when the response has
     * none.
     */
    private JSONObject postUpsell;
    private CheckoutFactory.PaymentMethod paymentMethod;
    private Button saveButton;
    /**
     * Created with the instance, so a recreated activity gets a fresh Timer after onDestroy
     * cancelled the old one.
     */
    private Timer timer = new Timer();
    /**
     * An absolute time in epoch milliseconds at which the timeout starts firing; 0 means not set
     * yet.
     */
    private long timeoutStamp = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check whether this is upsell or update upsell
        if (MyDealsFacade.getInstance().getUpsellList() != null
                && MyDealsFacade.getInstance().getUpsellList().size() >= 1) {
            // update upsell
            checkoutMode = CheckoutFactory.CheckoutType.UPDATE_CART;
        } else {
            checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
        }

        // A pending upsell skips the intent, so orderType, lastResponse and orderSummary keep the
        // values the base class holds.
        if (!pendingFlag) {
            // Get orderType and original order id from intent
            try {
                // The extra is optional; when it is absent, orderType is left unchanged.
                Serializable productSerializable = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
                if (productSerializable != null) {
                    orderType = (ProductType) productSerializable;
                }

                String orginalResp = getIntent().getStringExtra("orderInfo");
                // Any failure in this block, such as a missing extra or a response without
                // "orderInfo", is printed, and the fields set before it keep their values.
                lastResponse = new JSONObject(orginalResp);
                originalOrderId = lastResponse.getJSONObject("orderInfo").getString("orderID");
                postUpsell = lastResponse.optJSONObject("post_upsell");

                // PayMethod may be absent, in which case paymentMethod is null.
                paymentMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
                if(getIntent().hasExtra("OrderSummary"))
                    orderSummary = (OrderSummary) getIntent().getSerializableExtra("OrderSummary");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // add a if to avoid null exception
        if (TextUtils.isEmpty(originalOrderId)) {
            // Covers both the pending path and a failed parse above, falling back to the id
            // UpsellManager keeps.
            originalOrderId = UpsellManager.getInstance().getOriginalOrderId();
        }

        // Load activity
        setContentView(R.layout.fp_activity_upsell);

        // Set up toolbar
        setupToolbar(R.id.editor_actionbar);
        // Titled with the deal on offer, as the offer's template page is.
        if (UpsellSession.getInstance().getCurrentOrder() != null
                && !TextUtils.isEmpty(UpsellSession.getInstance().getCurrentOrder().getTitle())) {
            setTitle(UpsellSession.getInstance().getCurrentOrder().getTitle());
        }

        findViewById(R.id.layout_product);

        // Set up save button
        saveButton = findViewById(R.id.editor_save_button);
        // Pending upsells always read Checkout; otherwise the label follows the session's UI
        // state.
        if (pendingFlag) {
            saveButton.setText(R.string.TXT_CHECKOUT);
        } else {
            if (UpsellSession.getInstance().getUiState() == UpsellUiState.UIFinalizeHidden) {
                saveButton.setText(R.string.MY_DEALS_SUBMIT_ORDER);
            } else {
                saveButton.setText(R.string.TXT_CHECKOUT);
            }
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUpsell();
            }
        });

        // Load upsell fragment based on product
        if (orderType == ProductType.GIFTBOX) {
            // GIFTBOX gets its own fragment; every other type uses whatever
            // MDUpsellActivity.designerFor returns, cast to the base fragment type.
            upsellFragment = new GiftBoxFragment();
        } else {
            // Other products have the designer the deals' sized upsell page shows for them.
            upsellFragment = (MDBaseUpsellFragment) MDUpsellActivity.designerFor(orderType);
        }

        // Pending upsells show the up arrow, and the fragment is told through its arguments that
        // it was opened from My Deals.
        if(pendingFlag) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Bundle args = new Bundle();
            args.putBoolean("INTENT_PARAM_FROM_MYDEALS", pendingFlag);
            upsellFragment.setArguments(args);
        }

        // Runs after the pending branch, so a PHOTOBUNDLE hides the up arrow even when pending.
        if(orderType == ProductType.PHOTOBUNDLE) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Show upsell fragment
        showFragment(upsellFragment);
        HomeState.setCheckoutClicked(true);

        // Restore the timeout timestamp, so an upsell that already timed out ends right away
        // once the activity is recreated.
        if (savedInstanceState != null) {
            Logger.d("UpsellActivity", "onCreate--->savedInstanceState != null");
            // The key is missing on a first launch, so timeoutStamp stays 0 there.
            if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
                timeoutStamp = savedInstanceState.getLong("TimeOutTimeStamp");
            }
        }

        // Called on every creation, pending or not.
        UpsellManager.getInstance().markPendingUpsell();

        if(!pendingFlag){
            // Only types outside this list of nineteen, for example GIFTBOX, get the confirmation
            // dialog; the same list makes onBackPressed do nothing.
            if(orderType != ProductType.TSHIRT && orderType != ProductType.PILLOW && orderType != ProductType.PLATE && orderType != ProductType.WALLFRAME
                    && orderType != ProductType.POSTER && orderType != ProductType.EASEL && orderType != ProductType.CANVAS_SHIP
                    && orderType != ProductType.ACRYLIC && orderType != ProductType.ORNAMENT && orderType != ProductType.GROCERY
                    && orderType != ProductType.PUZZLE && orderType != ProductType.MAGNET && orderType != ProductType.WOODENHEART
                    && orderType != ProductType.PHOTOBUNDLE && orderType != ProductType.BLANKET && orderType != ProductType.MASK && orderType !=ProductType.POPSOCKET
                    && orderType != ProductType.TOTE && orderType != ProductType.TILE) {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Show confirmation dialog
                                UpsellManager.showConfirmationDlg(FPUpsellActivity.this);
                            }
                        }
                );
            }

            //18 mins for timeout
            Logger.d("==================", "product:" + orderType);
            // The timeout only starts when setUpsellDetail accepts this product type.
            if(MyDealsFacade.getInstance().setUpsellDetail(orderType)){
                if (timeoutStamp == 0) {
                    timeoutStamp = System.currentTimeMillis() + (18000 * 60L);
                }

                // If a recreated activity finds the stamp already past, the first run is scheduled
                // for now, so the flow ends at once.
                Date startTime = timeoutStamp < System.currentTimeMillis() ? new Date() : new Date(timeoutStamp);

                // Fixed-delay scheduling: endUpsellFlow runs at startTime and then every 30,000 ms
                // until the timer is cancelled.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.d("==================", "refuseUpsell:");
                        endUpsellFlow();
                    }
                }, startTime, 30000);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Stops any pending timeout so that endUpsellFlow cannot run for a destroyed activity.
        timer.cancel();
        Logger.d("==================", "timer.cancel");
    }

    @Override
    protected boolean shouldShowUpsell(){
        // True only for a GIFTBOX that is not pending and for which need3DSecure reports true.
        if(need3DSecure() && orderType == ProductType.GIFTBOX && !pendingFlag)
            return true;
        else return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //save the time stamp of timeout, so when activity recreate, the upsell flow will be timeout for this product.
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so that the 18-minute deadline survives recreation instead of
        // restarting.
        outState.putLong("TimeOutTimeStamp", timeoutStamp);
    }

    @Override
    public void onSizeChanged(SizeF selectedSizeInch) {

    }

    @Override
    public void onUpsellReset() {
        // Do nothing.
    }

    @Override
    public void onUpsellFinished() {

    }

    @Override
    public void onUpsellResult(boolean isEnabled) {
        // The button is set in onCreate, so a callback that arrives earlier is ignored.
        if (saveButton != null) {
            if (isEnabled) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            }  else {
                saveButton.setEnabled(false);
                // A disabled button also takes the disabled radio-button color, while an enabled
                // one is drawn in white.
                saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
            }
        }
    }

    @Override
    public void onUpsellLoaded() {

    }
    @Override
    public void onPaymentResponseWithType(JSONObject paymentResp, String paymentType) {
        super.onPaymentResponseWithType(paymentResp, paymentType);
        // Once a payment response has come, the 30-second ticks must not end the flow.
        timer.cancel();
        Logger.d("==================", "timer.cancel");
    }

    public void endUpsellFlow() {
        // Shared by the timer task and the cancel dialog's Yes button.
        finishUpsellFlow(timer);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so for the listed types Back does nothing; for the
        // rest it only asks for confirmation.
        if(orderType != ProductType.TSHIRT && orderType != ProductType.PILLOW && orderType != ProductType.PLATE && orderType != ProductType.CANVAS_SHIP
                && orderType != ProductType.EASEL && orderType != ProductType.WALLFRAME && orderType != ProductType.POSTER && orderType != ProductType.ACRYLIC
                && orderType != ProductType.ORNAMENT && orderType != ProductType.WOODENHEART && orderType != ProductType.PHOTOBUNDLE
                && orderType != ProductType.GROCERY && orderType != ProductType.PUZZLE && orderType != ProductType.MAGNET && orderType != ProductType.BLANKET
                && orderType != ProductType.MASK && orderType != ProductType.POPSOCKET  && orderType != ProductType.TOTE && orderType != ProductType.TILE)
            showCancelDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is handled the same way as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.string.TXT_FINALIZE_ORDER
                || item.getItemId() == R.string.TXT_CHECKOUT
                || item.getItemId() == R.string.TXT_FEEDBACKQUESTION_SUBMIT) {
            submitUpsell();
        }
        return true;
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A fragment that is already added is shown rather than added a second time.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.layout_product, fragment);
        }

        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            // commit throws IllegalStateException once the state is saved, so the fallback still
            // adds the fragment, at the risk of losing that change on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void submitUpsell() {
        // Passes the shared timer on, so continueCheckout can use the same timeout.
        continueCheckout(timer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (upsellFragment != null) {
            // Forwards results so that the fragment also sees the results of activities started
            // through this activity.
            upsellFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onOrderPlaced(JSONObject response) {
        // Copies the order details from the response into the existing orderSummary.
        OrderSummary.convertResponseToOrderInfo(response, orderSummary);
        // Reset to UPSELL even when the activity started in UPDATE_CART mode.
        checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
        openPaymentPage();
        showNextScreen();
    }

    @Override
    public void showCancelDialog()
    {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.TXT_ARE_YOU_SURE)
                    .setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
                    .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes drops this product type's upsells from the Cart before ending
                            // the flow; a null orderType skips that clearing.
                            dialog.dismiss();
                            if (orderType != null){
                                Cart.getInstance().clearUpsellsFor(orderType);
                            }

                            endUpsellFlow();
                        }
                    })
                    .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // A failure in building or showing the dialog is printed, and Back then has no visible
            // effect.
            e.printStackTrace();
        }
    }

    /**
     * Goes on to the next upsell of the chain, or ends it.
     */
    private void showNextScreen() {
        // UpsellManager decides, with this activity, whether another upsell follows or the chain
        // ends.
        UpsellManager.getInstance().showNext(this);
    }
}
