/*
 * Routes the self-service order actions (change address, reorder, reprint, cancel, feedback and
 * shipment tracking) to the server and on to the next screen, through one shared instance. Each
 * server action shows a progress dialog through showProgress, calls the API with a callback,
 * closes the dialog, then either starts a confirmation activity with the response packed into
 * intent extras or hands the error JSON to processErrorMessage. processErrorMessage picks a dialog
 * by the numeric "error" field, and the OK button of showAlertDialog may then go home or open the
 * feedback form. The instance holds the single progress dialog and the order set by
 * setSelectedOrder, which reprint reads when it builds its confirmation intent.
 */
package com.alnoro.jallator.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.PurpleRainApp.NavigationTarget;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.account.OrderDetails;
import com.alnoro.jallator.workflow.pages.account.OrderDetails.OrderState;
import com.alnoro.jallator.workflow.pages.account.OrderDetails.ShipState;
import com.alnoro.jallator.workflow.pages.account.OrderDetails.Shipment;
import com.alnoro.jallator.workflow.pages.account.ReorderPhotoLoader;
import com.alnoro.jallator.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.shippingaddress.SelfServiceReviewAddressActivity;
import com.alnoro.jallator.workflow.pages.shippingaddress.SelfServiceReviewAddressFragment;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderNavigator {
    private static final String TAG = "n";
    /**
     * Created eagerly when the class loads and never reassigned here; with the private
     * constructor, progressDialog and selectedOrder are shared by every caller of getInstance.
     */
    private static OrderNavigator INSTANCE = new OrderNavigator();

    /**
     * At most one dialog is tracked: showProgress dismisses the previous one before storing a new
     * one, and dismissProgress sets this to null so a second dismiss does nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only through setSelectedOrder and kept until replaced, so reprint forwards whichever
     * order was set last.
     */
    private com.alnoro.jallator.workflow.pages.account.OrderDetails selectedOrder;

    private OrderNavigator() {

    }

    public static OrderNavigator getInstance() {
        return INSTANCE;
    }

    /**
     * Dismisses any earlier dialog first so only one is tracked. The dialog is indeterminate but
     * can be cancelled with back (the last two arguments, false and true). If showing fails, the
     * exception is swallowed and progressDialog stays null.
     */
    private void showProgress(Context context, String title, String msg) {
        dismissProgress();
        try {
            progressDialog = ProgressDialog.show(context, title, msg, false, true);
        } catch (Exception e) {
        }
    }

    /**
     * Public so that callbacks and screens can close the dialog. An exception from dismiss is
     * swallowed, and the field is cleared either way.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            progressDialog = null;
        }
    }

    /**
     * changeType picks the message: 2 (passed by cancelOrder) gives the cancel-order text, 3
     * (passed by confirmChangedAddress) gives the change-address text, and anything else,
     * including 1 from reprint, gives the edit-book text. The dialog can be cancelled, and its OK
     * button only dismisses because all three follow-up flags are false.
     */
    public void showUnableToChangeDialog(Activity activity, JSONObject json, String orderId, int changeType) {
        String title = LocaleUtils.getString(R.string.DLG_TITLE_UNABLE_TO_CHANGE);
        String message;
        if (changeType == 2) {
            message = LocaleUtils.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CANCELORDER);
        } else if (changeType == 3) {
            message = LocaleUtils.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CHANGEADDRESS);
        } else {
            message = LocaleUtils.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_EDITBOOK);
        }
        showAlertDialog(activity, title, message, true, json, orderId, false, false, false);
    }

    /**
     * The dialog cannot be cancelled and goes home on OK by default, unless the JSON sets
     * is_need_back_home to false.
     */
    private void showErrorWithHomeDialog(Activity activity, JSONObject json, String orderId) {
        showErrorFromJson(activity, false, json, orderId, false, false, true);
    }

    /**
     * For changeType 3 or 1 (address change and reprint) the default is to stay on the screen. For
     * any other value, such as 2 from cancelOrder, OK returns home by default. Both defaults give
     * way to flags in the JSON.
     */
    private void showErrorDialog(Activity activity, JSONObject json, String orderId, int changeType) {
        if (changeType == 3 || changeType == 1) {
            showErrorFromJson(activity, false, json, orderId, false, false, false);
        } else {
            showErrorFromJson(activity, false, json, orderId, false, false, true);
        }
    }

    /**
     * The flags from the caller are only defaults: a boolean in the JSON under the matching key
     * wins. For example, needBackHomeFlag true with "is_need_back_home": false in the JSON leads
     * to no navigation. A missing title or message arrives as an empty string from optString.
     */
    private void showErrorFromJson(Activity activity, boolean cancelable, JSONObject json, String orderId, boolean needDeleteInProgressFlag,
            boolean needEmailFormFlag, boolean needBackHomeFlag) {
        boolean needDeleteInProgress = json.optBoolean("is_need_delete_inprogress", needDeleteInProgressFlag);
        boolean needBackHome = json.optBoolean("is_need_back_home", needBackHomeFlag);
        boolean needEmailForm = json.optBoolean("is_need_email_form", needEmailFormFlag);

        String errTitle = json.optString("title");
        String errMsg = json.optString("message");
        showAlertDialog(activity, errTitle, errMsg, cancelable, json, orderId, needDeleteInProgress, needEmailForm, needBackHome);
    }

    /**
     * Returns early with a log entry when the activity is null. On OK, needBackHome takes
     * precedence over needEmailForm, and with both false the button only dismisses. Any exception
     * while building or showing the dialog is printed and dropped.
     */
    private void showAlertDialog(Activity activity, String title, String msg, boolean cancelable, final JSONObject json, final String orderId,
            final boolean needDeleteInProgress, final boolean needEmailForm, final boolean needBackHome) {
        if (activity == null) {
            Logger.e(TAG, "showAlertDialog--->activity = null");
            return;
        }

        // When the SelfServiceErrorCodeOption preference is on, the numeric error is put in front
        // of the message: error 19 with message "Try later" gives "[Error 19] Try later", and a
        // JSON without "error" shows -100.
        if (PreferenceStore.instance().getBoolean("SelfServiceErrorCodeOption", false)) {
            msg = String.format(Locale.getDefault(), "[Error %d] %s", json.optInt("error", -100), msg);
        }

        // Covers JSON with a missing or empty title, since optString returns an empty string for a
        // missing key.
        if (TextUtils.isEmpty(title)) {
            title = LocaleUtils.getString(R.string.DLG_TITLE_WARNING);
        }

        try {
            AlertDialog.Builder alertbuilder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (needBackHome) {
                                goToHome(activity);
                            } else if (needEmailForm) {
                                openFeedback(activity, orderId);
                            }
                        }
                    });
            // cancelable comes from the caller. The default and error-21 branches of
            // processErrorMessage pass true. Branches 20, 19 and 17 pass false, so pressing back
            // cannot skip the OK handler and its navigation.
            alertbuilder.setCancelable(cancelable);
            alertbuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by cancelOrder both for onError and for a response whose result is not true.
     */
    private void showErrorResponse(Activity activity, JSONObject json, String orderId, int changeType) {
        processErrorMessage(activity, json, false, orderId, changeType);
    }

    /**
     * Dispatches on "error", read with optInt, so a missing or non-numeric value counts as 0 and
     * takes the default branch. 20 shows a dialog that goes home on OK. 19 defers to
     * showErrorDialog by changeType. 21 shows localized text chosen by changeType. 17 shows the
     * server text, and OK opens feedback. 22 opens feedback directly with no dialog. Anything else
     * shows the server title and message in a dialog that can be cancelled. A null json is only
     * logged. confirmChangedAddress and reprint pass a null orderId here.
     */
    public void processErrorMessage(Activity activity, JSONObject json, boolean cancelAllow, String orderId, int changeType) {
        if (json != null) {
            if (activity == null) {
                Logger.e(TAG, "processErrorMessage: activity = null");
                return;
            }
            if (json.optInt("error") == 20) {
                showErrorWithHomeDialog(activity, json, orderId);
            } else if (json.optInt("error") == 19) {
                showErrorDialog(activity, json, orderId, changeType);
            } else if (json.optInt("error") == 21) {
                showUnableToChangeDialog(activity, json, orderId, changeType);
            } else if (json.optInt("error") == 17) {
                showAlertDialog(activity, json.optString("title"), json.optString("message"), false, json, orderId, false, true, false);
            } else if (json.optInt("error") == 22) {
                openFeedback(activity, orderId);
            } else {
                showErrorFromJson(activity, true, json, orderId, false, false, false);
            }
        } else {
            Logger.e(TAG, "processErrorMessage: error json = null");
        }
    }

    /**
     * Always asks the feedback screen for a screenshot.
     */
    public void openFeedback(Activity activity, String orderId) {
        openFeedbackQuestion(activity, orderId, true);
    }

    /**
     * Builds the same intent as openFeedbackQuestion plus a "tag" extra. Both start the feedback
     * activity for a result with request code 1011, which the calling activity's onActivityResult
     * receives, so a change to the shared extras has to be made in both.
     */
    public void openFeedbackWithTag(Activity activity, String orderId, boolean needSreenshot, String tag) {
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        intent.putExtra("title", LocaleUtils.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", "Order Problem");
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", true);
        intent.putExtra("current_order_id", orderId);
        intent.putExtra("need_screen_shot", needSreenshot);

        intent.putExtra("tag", tag);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 1011);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    /**
     * The priority, subject and type extras are fixed English strings, while the title comes from
     * LocaleUtils. orderId can be null when this is reached from the address or reprint error
     * paths.
     */
    public void openFeedbackQuestion(Activity activity, String orderId, boolean needSreenshot) {
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        intent.putExtra("title", LocaleUtils.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", "Order Problem");
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", true);
        intent.putExtra("current_order_id", orderId);
        intent.putExtra("need_screen_shot", needSreenshot);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 1011);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing StartActivity in the task to the front and
     * removes the activities above it. JUMP_TO_PAGE 0 is passed for the start page to read, and
     * the caller is finished so it is not left behind.
     */
    public void goToHome(Activity activity) {
        Intent intent = new Intent(activity, StartActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("JUMP_TO_PAGE", 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();
    }

    /**
     * Resets the application's navigation target, records a home-shown tracking event and clears
     * McActivityManager.currentModel, all before goToHome starts the start page and finishes the
     * activity.
     */
    public void backToHome(Activity activity) {
        ((PurpleRainApp) activity.getApplication()).navigateBack(NavigationTarget.BacktoHome_ResetUpsell);
        TrackerHelper.doGADimensionByEvent(TrackerHelper.UserType.Returning, "Dimension", "Home Shown", "Returning", 1L);
        McActivityManager.currentModel = null;

        OrderNavigator.getInstance().goToHome(activity);
    }

    /**
     * UrlConfig builds the tracking URL from the two ids. WebViewActivity receives it under
     * WebData, together with a localized title and DoneActionBar set to false.
     */
    public void openTrackShipment(Activity activity, String addressId, String shipmentId) {
        String url = UrlConfig.getTrackShipmentUrl(addressId, shipmentId);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bundle = new Bundle();
        bundle.putString("WebData", url);
        bundle.putString("Title", LocaleUtils.getString(R.string.TXT_TRACK_SHIPMENT));
        bundle.putBoolean("DoneActionBar", false);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Opens the address picker. getAction returns null and cancelling does nothing, so only a
     * selection goes on. On selection, releaseActivity is called on the manager before
     * confirmChangedAddress sends the change with the chosen address id.
     */
    public void chooseShippingAddress(Activity activity, String orderId, String oldAddressId) {
        ShippingAddressManager.getInstance().newAddress(activity, true, new ShippingAddressCallback() {
            @Override
            public ShippingAddressAction getAction() {
                return null;
            }

            @Override
            public void onAddressSelected(ShippingAddress sa) {
                ShippingAddressManager.getInstance().releaseActivity(activity);
                confirmChangedAddress(activity, orderId, sa.id);
            }

            @Override
            public void onAddressCancelled(ShippingAddress sa) {
            }
        });
    }

    /**
     * The address id extra is added only when it is non-null, so in that case the review screen
     * finds the key absent rather than null. The option id array is passed as given, even if it is
     * null.
     */
    public void reviewAddress(Activity activity, String orderId, String addressId, String[] shippingMethodOptionIds) {
        Intent intent = new Intent(activity, SelfServiceReviewAddressActivity.class);
        intent.putExtra("orderId", orderId);
        if (addressId != null) {
            intent.putExtra(SelfServiceReviewAddressFragment.ADDRESS_ID_KEY, addressId);
        }
        intent.putExtra("optionIds", shippingMethodOptionIds);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * On onError, or on a response whose result is not true, the JSON goes to processErrorMessage
     * with changeType 3 and a null order id, so an error-19 reply stays on the screen by default.
     * A null success response is dropped silently once the progress dialog is closed.
     */
    public void confirmChangedAddress(final Activity activity, String orderId, final String addressId) {
        showProgress(activity, "", LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        JallaTorApi.getsInstance().changeOrderAddress(orderId, addressId, new JallaTorApi.ApiCallback() {
            @Override
            public void onError(JSONObject json) {
                dismissProgress();
                getInstance().processErrorMessage(activity, json, true, null, 3);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // The upsell source is reset before the result check, so the reset happens on
                // failed responses too.
                UpsellManager.getInstance().resetUpsellSource();
                dismissProgress();
                Logger.d(TAG, "onSuccess: " + json);
                if (json == null || !json.optBoolean("result")) {
                    if (json != null) {
                        OrderNavigator.getInstance().processErrorMessage(activity, json, true, null, 3);
                    }
                    return;
                }

                // Runs only after a confirmed result: the new address is marked used in the
                // address book, and the whole response is converted into an OrderSummary.
                AccountManager.getAddressBook().markAddressUsed(addressId);
                OrderSummary mOrderInfo = new OrderSummary();
                OrderSummary.selfServiceConvertResponseToOrderInfo(json, mOrderInfo);
                Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                // The full response travels as its JSON text ("" + json) next to the parsed
                // summary. Empty ShippingMethod and PayMethod and from=changeAddress mark this
                // flow for the confirm screen.
                intent.putExtra("orderInfo", "" + json);
                intent.putExtra("OrderSummary", mOrderInfo);
                intent.putExtra("ShippingMethod", "");
                intent.putExtra("PayMethod", "");
                intent.putExtra("addressId", addressId);
                intent.putExtra("from", "changeAddress");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        });
    }

    /**
     * Restores a previous order into the shared cart. onSuccess checks no result flag and closes
     * the progress dialog only when the activity is finishing, so otherwise the dialog stays open
     * until a later dismissProgress call. from names what ReorderPhotoLoader should load.
     */
    public void reorder(final Activity activity, String orderId, final String from) {
        showProgress(activity, LocaleUtils.getString(R.string.TXT_REORDER), LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        JallaTorApi.getsInstance().reorder(orderId, new JallaTorApi.ApiCallback() {
            @Override
            public void onError(JSONObject json) {
                // When the activity is finishing, the dialog is closed and no error is shown over
                // it.
                if (activity.isFinishing()) {
                    dismissProgress();
                    return;
                }
                Logger.d("self service reorder fail:", json.toString());
                dismissProgress();
                // optString gives "" rather than null for missing keys, so the null fallbacks of
                // showServerError do not apply here and a missing title shows as empty. OK on that
                // dialog finishes the activity.
                showServerError(activity, json.optString("title"), json.optString("message"));
            }

            @Override
            public void onSuccess(JSONObject json) {
                // A non-empty warning is shown at once, without waiting for OK, and the cart
                // restore goes ahead regardless.
                if (json.has("warning") && !json.optString("warning").isEmpty()) {
                    AlertDialog.Builder alertInfo = new AlertDialog.Builder(activity);
                    alertInfo.setTitle(R.string.TXT_REORDER).setMessage(json.optString("warning")).setPositiveButton(R.string.TXT_OK, null);
                    alertInfo.show();
                }
                UpsellManager.getInstance().resetUpsellSource();
                JSONObject jCart;
                try {
                    jCart = json.optJSONObject("reorderCart");
                    // Records the cart id as it is before restoreReorder replaces the cart
                    // contents below.
                    NavigationTracker.getInstance().record(Cart.getInstance().getCartId(),
                            NavigationTracker.ReorderReason.REASON_REORDER);
                    // The navigation stack is reset to its default target before restoreReorder
                    // loads the server's reorderCart into the shared cart. An exception in these
                    // steps is printed, and the flow continues to the message and photo steps.
                    PurpleRainApp.getLastInstance().navigateBack(NavigationTarget.Default);
                    Cart.getInstance().restoreReorder(jCart);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-empty message gets its own dialog, so a response with both a warning and a
                // message shows two stacked dialogs.
                if (json.has("message") && !json.optString("message").isEmpty()) {
                    AlertDialog.Builder alertInfo = new AlertDialog.Builder(activity);
                    alertInfo.setTitle(R.string.TXT_REORDER).setMessage(json.optString("message")).setPositiveButton(R.string.TXT_OK, null);
                    alertInfo.show();
                }
                // Stops before the photo step when the activity is finishing, since the activity
                // would otherwise be registered as the loader's listener.
                if (activity.isFinishing()) {
                    dismissProgress();
                    return;
                }
                // Photos load only when from is non-null and non-empty. The activity must
                // implement ReorderPhotoLoader.PhotosLoadListener, or the cast throws
                // ClassCastException.
                if (from != null) {
                    if (!from.isEmpty()) {
                        ReorderPhotoLoader.getInstance().setListener((ReorderPhotoLoader.PhotosLoadListener) activity);
                        ReorderPhotoLoader.getInstance().load(from);
                    }
                }
            }
        });
    }

    /**
     * type decides whether option ids are sent: only "reprint" copies optionIds into the request
     * list, and any other type sends an empty list. type must be non-null because equals is called
     * on it, and optionIds must be non-null when type is "reprint".
     */
    public void reprint(final Activity activity, String orderId, final String[] optionIds, final String addressId, final String type) {
        showProgress(activity, "", LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));

        final ArrayList<String> shipMethodOptions = new ArrayList<String>();

        if (type.equals("reprint")) {
            shipMethodOptions.addAll(Arrays.asList(optionIds));
        }

        // Every "FP" is removed from the order id before the request, so "FP10023" becomes
        // "10023". An id without it is sent unchanged.
        String reorderOrderId = orderId.replace("FP", "");
        JallaTorApi.getsInstance().reprintOrder(reorderOrderId, shipMethodOptions, addressId, type, new JallaTorApi.ApiCallback() {
            @Override
            public void onError(JSONObject json) {
                dismissProgress();
                // changeType 1 means an error-19 reply gets a dialog that stays on the screen, and
                // a 21 reply gets the edit-book unable-to-change text.
                getInstance().processErrorMessage(activity, json, true, null, 1);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // reset up_sell
                UpsellManager.getInstance().resetUpsellSource();
                dismissProgress();
                Logger.d(TAG, "onSuccess: " + json);
                // Only a true result counts as success. The remaining reprint count is decremented
                // and the address is marked used before the new order's details are parsed.
                if (json != null && json.optBoolean("result")) {
                    AccountManager.decreaseRemainReprintCount();
                    AccountManager.getAddressBook().markAddressUsed(addressId);
                    String new_orderId = json.optString("order_id", null);
                    ArrayList<String> optionIds = new ArrayList<>();
                    ArrayList<String> deliveredList = new ArrayList<>();
                    ArrayList<String> deliveredSList = new ArrayList<>();

                    // Each list entry adds its option_id, delivered and delivered_s at the same
                    // index j, so the three lists stay parallel, and missing fields become empty
                    // strings. A malformed entry throws JSONException, which ends the loop with
                    // the lists holding the entries read so far.
                    if (json.opt("list") != null) {
                        try {
                            JSONArray jsonArray = json.getJSONArray("list");
                            if (jsonArray != null) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jObject = jsonArray.getJSONObject(j);
                                    String option_id = jObject.optString("option_id", "");
                                    String deleverd = jObject.optString("delivered", "");
                                    String delivered_s = jObject.optString("delivered_s", "");
                                    optionIds.add(j, option_id);
                                    deliveredList.add(j, deleverd);
                                    deliveredSList.add(j, delivered_s);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // minDate and maxDate stay -1 when shipping_time is absent. When it is present
                    // but lacks min or max, optInt gives 0, so {"min":3} yields 3 and 0.
                    JSONObject jPackingDate = json.optJSONObject("shipping_time");
                    int minDate = -1, maxDate = -1;
                    if (jPackingDate != null) {
                        minDate = jPackingDate.optInt("min");
                        maxDate = jPackingDate.optInt("max");
                    }

                    String shippingMethod = json.optString("shippingMethod", "");
                    Intent reprintComfirmIntent = new Intent(activity, SelfServiceReprintOrderConfirmActivity.class);
                    reprintComfirmIntent.putExtra("orderid", new_orderId);
                    reprintComfirmIntent.putExtra("addressId", addressId);
                    reprintComfirmIntent.putExtra("optionIds", optionIds);
                    reprintComfirmIntent.putExtra("deliverdates", deliveredList);
                    reprintComfirmIntent.putExtra("deliverdates_s", deliveredSList);
                    reprintComfirmIntent.putExtra("shippingMethod", shippingMethod);
                    reprintComfirmIntent.putExtra("minDate", minDate);
                    reprintComfirmIntent.putExtra("maxDate", maxDate);
                    // The order set through setSelectedOrder is forwarded as raw JSON only when
                    // one is set.
                    if (selectedOrder != null) {
                        reprintComfirmIntent.putExtra("selected_order", selectedOrder.rawJson);
                    }
                    reprintComfirmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(reprintComfirmIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else if (json != null) {
                    OrderNavigator.getInstance().processErrorMessage(activity, json, true, null, 1);
                }
            }
        });
    }

    /**
     * Makes no server request. OK opens FeedbackCancelOrderQuestionActivity with the order id, and
     * the negative button only closes the dialog.
     */
    public void confirmCancelOrder(final Activity activity, final String orderId) {
        new AlertDialog.Builder(activity).setTitle(R.string.TXT_ARE_YOU_SURE).setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, FeedbackCancelOrderQuestionActivity.class);
                        intent.putExtra("orderId", orderId);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }).setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * OK opens the feedback form for this order with a screenshot. The dialog can also be closed
     * with back.
     */
    public void showCannotCancelDialog(final Activity activity, final String orderId) {
        if (activity == null) {
            Logger.e(TAG, "showCannotCancelDialog: context == null");
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.TXT_ARE_YOU_SURE).setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getInstance().openFeedback(activity, orderId);
                    }
                }).setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).create().show();
    }

    /**
     * The button roles are the reverse of showCannotCancelDialog: the positive OK only closes, and
     * the negative contact button opens feedback.
     */
    public void showCannotCancelContactDialog(final Activity activity, final String orderId) {
        if (activity == null) {
            Logger.e(TAG, "showCannotCancelDialog: context == null");
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.SS_CANNOT_CANCEL).setMessage(R.string.SS_CANNOT_CANCEL_BODY)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getInstance().openFeedback(activity, orderId);
                    }
                }).setCancelable(true).create().show();
    }

    /**
     * Shows the text the caller supplies. Unlike showServerError it has no fallback for a null
     * title or message, and OK only closes.
     */
    public void showCannotReprintDialog(final Activity activity, final String title, final String message) {
        if (activity == null) {
            Logger.e(TAG, "showCannotReprintDialog: context == null");
            return;
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * onError and a failed result both go to showErrorResponse with changeType 2, so an error-19
     * reply returns home on OK by default and a 21 reply uses the cancel-order text. A null
     * success response reaches processErrorMessage, which logs it.
     */
    public void cancelOrder(Activity activity, String orderId, String reasonCode, String reasonDetail) {
        showProgress(activity, LocaleUtils.getString(R.string.TXT_CANCEL_ORDER), LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
        JallaTorApi.getsInstance().cancelOrder(orderId, reasonCode, reasonDetail, new JallaTorApi.ApiCallback() {
            @Override
            public void onError(JSONObject json) {
                dismissProgress();
                showErrorResponse(activity, json, orderId, 2);
                Logger.d(TAG, "cancel order onFailed: " + json);
            }

            @Override
            public void onSuccess(JSONObject json) {
                dismissProgress();
                Logger.d(TAG, "cancel order onSuccess: " + json);
                if (json == null || !json.optBoolean("result")) {
                    showErrorResponse(activity, json, orderId, 2);
                    return;
                }

                if (activity == null) {
                    Logger.e(TAG, "onSuccess: activity == null");
                    return;
                }

                // Parses the nested orderInfo object with convertResponseToOrderInfo, whereas the
                // address flow converts the whole response with
                // selfServiceConvertResponseToOrderInfo. A missing orderInfo leaves the summary as
                // newly constructed.
                OrderSummary mOrderInfo = new OrderSummary();
                if (json.opt("orderInfo") != null) {
                    try {
                        OrderSummary.convertResponseToOrderInfo(json.getJSONObject("orderInfo"), mOrderInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                intent.putExtra("orderInfo", "" + json);
                intent.putExtra("OrderSummary", mOrderInfo);
                intent.putExtra("ShippingMethod", "");
                intent.putExtra("PayMethod", "");
                // from=cancel marks this flow, and unlike the address flow no addressId extra is
                // added.
                intent.putExtra("from", "cancel");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        });
    }

    /**
     * True only when orderChangeCount is exactly 5 and the order has neither blocked content nor
     * removed photos; 4 or 6 both give false.
     */
    public boolean canEditOrder(OrderDetails order, int orderChangeCount) {
        return orderChangeCount == 5 && !order.isContentBlocked && !order.isPhotosRemoved;
    }

    /**
     * Checks run in order. An item with state 9 never needs action, and this is decided even
     * before the null-order check. A null order never does. An order in auto_sending, printing or
     * on_hold needs action only while its cancel button is shown. A shipped order needs action
     * when no shipment is given and none of its shipments is dormant, or when the given shipment
     * is not dormant. Everything else gives false.
     */
    public boolean isActionRequired(OrderDetails order, OrderDetails.Item item, OrderDetails.Shipment shipment) {
        if (item != null && item.state == 9) {
            return false;
        }
        if (order == null) {
            return false;
        }
        if ((order.orderState == OrderState.auto_sending || order.orderState == OrderState.printing || order.orderState == OrderState.on_hold)
                && order.showCancelButton) {
            return true;
        }

        if (shipment == null) {
            if (order.orderState == OrderState.shipped && !hasDormantShipment(order)) {
                return true;
            }
        } else {
            if (order.orderState == OrderState.shipped && shipment.status.shipState != ShipState.shipped_dormant) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isActionRequired, on_hold does not count here, and the change-address button must
     * also be shown. A null order gives false.
     */
    public boolean isOrderInProduction(OrderDetails order) {
        return order != null && ((order.orderState == OrderState.auto_sending) || (order.orderState == OrderState.printing)) && order.showChangeAddressButton;
    }

    /**
     * A null or empty shipment list gives false. The order must be non-null, and each shipment's
     * status must be non-null because its shipState is read.
     */
    public boolean hasDormantShipment(OrderDetails order) {
        if (order.shipments != null && !order.shipments.isEmpty()) {
            for (Shipment s : order.shipments) {
                if (ShipState.shipped_dormant == s.status.shipState) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isMarked(OrderDetails orderDetail, int position) {
        if (position % 2 == 0) {
            return orderDetail.showReorderButton;
        } else {
            return orderDetail.showReorderButton;
        }
    }

    /**
     * A null title or message falls back to the generic server-error texts, while an empty string
     * is shown as it is. OK finishes the calling activity. The builder's default of cancelable
     * means back closes only the dialog.
     */
    public void showServerError(final Activity activity, final String title, final String msg) {
        new AlertDialog.Builder(activity).setTitle(title == null ? LocaleUtils.getString(R.string.DLG_TITLE_JALLATOR_SERVER_ERROR) : title)
                .setMessage(msg == null ? LocaleUtils.getString(R.string.DLG_TEXT_JALLATOR_SERVER_ERROR) : msg)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                }).create().show();
    }

    /**
     * Call this before reprint so the confirmation screen receives the order; passing null stops
     * the selected_order extra.
     */
    public void setSelectedOrder(OrderDetails selected) {
        selectedOrder = selected;
    }
}
