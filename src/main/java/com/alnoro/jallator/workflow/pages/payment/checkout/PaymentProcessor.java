/*
 * Base class for payment processors. It declares one submit method per payment kind and gives
 * subclasses static builders for the common card and ELV parameter maps. Subclasses wrap their
 * data in a CheckoutAction and pass it to checkout, which calls perform, or to preCheckout, which
 * calls performForType. checkout waits for Braintree device data first, but only for three action
 * types. sendPaymentRequest is a separate path: it fetches a context through JallaTorApi and maps
 * the reply onto the PaymentCallback methods.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.ui.BraintreeDeviceData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base implementation of Payment Processing
 */

abstract public class PaymentProcessor {

    /**
     * Providing payment data for different payment methods
     */
    abstract public void submitCreditCardPayment(PaymentCallback callback, String paymentParams, String cardNumber, String cardExpiry, String cardCvv,
                                                 boolean rememberForUser, boolean isSavedCard, String rechargeAgreementId, boolean isUpsell, boolean isRecharge, ProductType pageType, boolean isCvvRequired);

    /**
     * countryCode and isUpsell are handed to the subclass, which decides which of them reach the
     * request.
     */
    abstract public void submitElvPayment(PaymentCallback callback, String accountHolderName, String accountNumber, String bankLocation,
                                          String bankLocationId, String bankName, String rechargeAgreementId, String countryCode, boolean isUpsell, boolean rememberForUser, ProductType pageType);

    /**
     * Subclasses receive both the Braintree nonce object and any stored nonce strings; the final
     * flag tells whether the stored strings are to be sent.
     */
    abstract public void submitNoncePayment(PaymentCallback callback, String savedPaymentNonce, String clientPaymentNonce, String expiredServerPaymentNonce,
                                            String rechargeAgreementId, boolean isReusable, String cardHolderName, PaymentMethodNonce clientNonce,
                                            boolean cvvCheckRequired, ProductType pageType, CheckoutFactory.PaymentMethod paymentMethod, boolean rememberForUser,
                                            boolean hasNonce);

    /**
     * Submit purchases
     */
    abstract public void submitPreCheckout(PaymentCallback callback, ProductType pageType, String nonce, CheckoutFactory.PaymentMethod paymentMethod);

    /**
     * Build basic payment params for credit card.
     */
    protected static HashMap<String, String> getBaseCCParamters(String paymentOption, String cvv, boolean isSavedCard, String cardNum,
                                                                String cardExpiry, boolean bRemeberCC, boolean isSubscriptionRecharge, boolean isCvvRequired) {
        // Entries put before an exception stay in the map, so a failure mid-way returns a partial
        // map instead of throwing.
        HashMap<String, String> defaultParams = new HashMap<>();
        try {
            defaultParams.put("rdoPaymentOption", paymentOption);
            defaultParams.put("email", AccountManager.getEmail());

            // The CVV is sent only outside the US and only when it is non-null.
            if (!com.alnoro.jallator.LocaleUtils.isUS() && cvv != null) {
                defaultParams.put("cc_cvv2", cvv);
            }

            // A saved card sends no number, expiry, remember flag or recharge id. For a new card
            // the recharge id comes from AccountManager, not from the caller.
            if (!isSavedCard) {
                defaultParams.put("cc_num", cardNum);
                defaultParams.put("cc_exp", cardExpiry);
                if (bRemeberCC) {
                    defaultParams.put("remembered_for_user", "1");
                } else {
                    defaultParams.put("remembered_for_user", "0");
                }
                // fetch the RechargeAgreementId, if any
                defaultParams.put("recharge_agreement_id", AccountManager.getRechargeAgreementId());
            }

            // The two browser headers are added together, and only when both are available.
            if ((JsonUtils.getBrowserInfoAcceptHeader() != null) && (JsonUtils.getBrowserInfoUserAgent() != null)) {
                defaultParams.put("barclay_browser_acceptHeader", JsonUtils.getBrowserInfoAcceptHeader());
                defaultParams.put("barclay_browser_userAgent", JsonUtils.getBrowserInfoUserAgent());
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

        return defaultParams;
    }

    /**
     * Build basic payment param for ELV.
     */
    protected static HashMap<String, String> getBaseELVParamters(String paymentOption, String accountHolderName, String accountNumber,
                                                                 String bankLocation, String bankLocationId, String bankName, String rechargeAgreementId, boolean isSubscriptionRecharge) {

        HashMap<String, String> defaultParams = new HashMap<String, String>();
        try {
            defaultParams.put("rdoPaymentOption", paymentOption);
            defaultParams.put("email", AccountManager.getEmail());

            defaultParams.put("elv_accountHolderName", accountHolderName);
            // The account number goes under the card-number key, so ELV and card requests share
            // that field name.
            defaultParams.put("cc_num", accountNumber);
            defaultParams.put("elv_bankLocation", bankLocation);
            defaultParams.put("elv_bankLocationId", bankLocationId);
            defaultParams.put("elv_bankName", bankName);
            defaultParams.put("remembered_for_user", "1");
            defaultParams.put("recharge_agreement_id", rechargeAgreementId);
        } catch (Exception e) {
            // As with the card builder, a thrown exception leaves whatever entries were already
            // put.
            ErrorReporter.sendExceptionToGA(e);
        }

        return defaultParams;
    }

    /**
     * Performs the checkout action; for Braintree based checkouts it first waits for the device data.
     */
    protected static void checkout(final PaymentCallback callback, final CheckoutAction action) {

        // Only these three action types wait for device data. Any other action, including the
        // holiday-card actions, is performed at once in the caller.
        if (action instanceof CartCheckout.CheckoutRequest2
                || action instanceof UpsellCheckout.BaseUpsellCheckout
                || action instanceof UpdateCartCheckout.UpdateBaseCheckout) {
            // Wait for braintree callback
            BraintreeDeviceData.waitDeviceData(new BraintreeDeviceData.DeviceDataCallback() {
                @Override
                public void onComplete() {
                    // Braintree device data ready.
                    action.perform(callback);
                }
            });
        } else {
            action.perform(callback);
        }
    }

    /**
     * Performs the checkout action for the given payment method.
     */
    protected static void preCheckout(final PaymentCallback callback, final CheckoutAction action, CheckoutFactory.PaymentMethod paymentMethod) {
        // Calls performForType directly, with no device-data wait and no type check.
        action.performForType(callback, paymentMethod);
    }

    /**
     * Send payload to web server for processing.
     */
    public void sendPaymentRequest(final PaymentCallback callback, String context) {
        // Progress is shown here but never hidden by this method; the callback handles that.
        if (callback != null) {
            callback.showProgress();
        }

        JallaTorApi.getsInstance().fetchContent(context, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (callback != null) {
                        callback.onPaymentSuccess(jsonObject, null);
                    }
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }

            @Override
            public void onError(JSONObject jsonObject) {
                // The checkout-clicked flag is reset only when the reply has a "result" entry and
                // carries neither the network nor the server error key.
                if (jsonObject != null && jsonObject.has("result")) {
                    if (!jsonObject.has(NetworkRequests.NETWORK_ERROR_KEY) && !jsonObject.has(NetworkRequests.FRSERVER_ERROR_KEY)) {
                        HomeState.setCheckoutClicked(false);
                    }
                }

                // A null payload becomes onRequestError, and result false becomes onPaymentFailed.
                // Result true on this error path calls nothing. A missing or non-boolean "result"
                // makes getBoolean throw JSONException, which is reported and becomes
                // onRequestError.
                try {
                    if (jsonObject == null && callback != null) {
                        callback.onRequestError();
                    } else if (!jsonObject.getBoolean("result") && callback != null) {
                        callback.onPaymentFailed(jsonObject);
                    }
                } catch (JSONException e) {
                    ErrorReporter.sendExceptionToGA(e);
                    if (callback != null) {
                        callback.onRequestError();
                    }
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        });
    }

    /**
     * checkout drives perform and preCheckout drives performForType; implementations decide how
     * progress and outcomes are reported for each.
     */
    public interface CheckoutAction {
        void perform(PaymentCallback callback);

        void performForType(PaymentCallback callback, CheckoutFactory.PaymentMethod paymentMethod);
    }

}
