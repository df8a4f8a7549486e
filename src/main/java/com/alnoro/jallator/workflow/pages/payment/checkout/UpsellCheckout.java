/*
 * Turns card, ELV, nonce and payment-ID submissions into upsell checkout actions that upload the
 * exported cart file through JallaTorApi.checkoutUpsell. Each submit method builds a private
 * action and hands it to the inherited checkout, or to preCheckout with the payment method for the
 * payment-ID case. Every action extends BaseUpsellCheckout, which adds cartID, real_finalize_order
 * and fileName to the subclass's buildParams and reports to the PaymentCallback. A successful
 * perform stores the response's 3ds_nonce in UpsellManager as the referral code, and a later
 * CreditCardRequest sends that code as server_payment_nonce.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.SamsungPayNonce;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.JallaTorApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.ui.BraintreeDeviceData;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Payment processor for upsell orders; the policy flag and, for nonce payments, payAgain come from
 * AccountManager and UpsellManager rather than from the caller.
 */
class UpsellCheckout extends PaymentProcessor {

    /**
     * The policy flag given to the request is read from AccountManager.isPolicyAccepted() at
     * submit time.
     */
    @Override
    public void submitCreditCardPayment(
        PaymentCallback callback,
        String cardNumber,
        String cardHolder,
        String expiryString,
        String cardCVV,
        boolean isNewCard,
        boolean rememberCardFlag,
        String origOrder,
        boolean payAgain,
        boolean isAcceptPolicy,
        ProductType type,
        boolean saveCard) {

        CheckoutAction checkout = new CreditCardRequest(
            origOrder,
            cardNumber,
            cardHolder,
            expiryString,
            cardCVV,
            isNewCard,
            rememberCardFlag,
            payAgain,
            AccountManager.isPolicyAccepted(),
            type,
            saveCard);

        checkout(callback, checkout);
    }

    /**
     * Arguments go to ElvRequest by position: elvIBAN becomes bankCode, elvBIC accountNumber and
     * elvTAC memo.
     */
    @Override
    public void submitElvPayment(
        PaymentCallback callback,
        String elvPayerName,
        String elvIBAN,
        String elvBIC,
        String elvEmail,
        String elvPhone,
        String elvTAC,
        String origOrder,
        boolean payAgain,
        boolean elvSaveAccounts,
        ProductType type) {

        CheckoutAction checkout = new ElvRequest(
            origOrder,
            elvPayerName,
            elvIBAN,
            elvBIC,
            elvEmail,
            elvPhone,
            elvTAC,
            payAgain,
            elvSaveAccounts,
            type);

        checkout(callback, checkout);
    }

    /**
     * payAgain is not a parameter here; NonceRequest takes it from UpsellManager's upsell mode
     * when constructed.
     */
    @Override
    public void submitNoncePayment(
        PaymentCallback callback,
        String serverPaymentNonce,
        String clientPaymentNonce,
        String expiredServerNonce,
        String rechargeAgreementId,
        boolean recharge,
        String origOrder,
        PaymentMethodNonce paymentNonce,
        boolean rememberCard,
        ProductType type,
        PaymentMethod method,
        boolean rememberedForUser, boolean hasServerNonces) {

        // recharge comes first in the constructor, ahead of the nonce strings; type and method
        // follow rememberCard.
        CheckoutAction checkout = new NonceRequest(
            recharge, serverPaymentNonce, clientPaymentNonce,
            expiredServerNonce, rechargeAgreementId, origOrder,
            paymentNonce,
            rememberCard,
            type, method,
            rememberedForUser, hasServerNonces
        );

        checkout(callback, checkout);
    }

    /**
     * Only this path goes through preCheckout, which also receives the payment method.
     */
    @Override
    public void submitPreCheckout(PaymentCallback callback,
                                  ProductType type,
                                  String paymentId,
                                  PaymentMethod method) {
        CheckoutAction action = new PaymentIdRequest(type, paymentId);
        preCheckout(callback, action, method);
    }

    /**
     * A pre-checkout action via payment ID
     */
    static private class PaymentIdRequest extends BaseUpsellCheckout {

        /**
         * Sent as the only subclass parameter, under paymentID.
         */
        private String paymentId;

        public PaymentIdRequest(ProductType type, String paymentId) {
            // origOrder is null and payAgain false; buildParams uses neither, so only paymentID
            // comes from this class.
            super(null, false, type);
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> parameters = new HashMap<>();
            try {
                parameters.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parameters;
        }
    }

    /**
     * A checkout action via nonce
     */
    static private class NonceRequest extends BaseUpsellCheckout {

        /**
         * Server and expired server nonces are sent only when hasServerNonces is true and the
         * value is non-empty.
         */
        private String serverPaymentNonce;
        private String clientPaymentNonce;
        private String expiredServerNonce;
        private boolean hasServerNonces;
        private boolean recharge;
        private String rechargeAgreementId;
        private String origOrder3;
        private PaymentMethodNonce paymentNonce;
        private boolean rememberCard;
        private PaymentMethod paymentMethod;
        private boolean rememberedForUser;

        public NonceRequest(
            boolean recharge,
            String serverPaymentNonce,
            String clientPaymentNonce,
            String expiredServerNonce,
            String rechargeAgreementId,
            String origOrder3,
            PaymentMethodNonce paymentNonce,
            boolean rememberCard,
            ProductType type,
            PaymentMethod method,
            boolean rememberedForUser, boolean hasServerNonces) {

            // payAgain is taken from UpsellManager's upsell mode once, when the request is
            // created, so a later mode change does not alter pay_again.
            super(origOrder3, UpsellManager.getInstance().isInUpsellMode(), type);
            this.serverPaymentNonce = serverPaymentNonce;
            this.clientPaymentNonce = clientPaymentNonce;
            this.expiredServerNonce = expiredServerNonce;
            this.hasServerNonces = hasServerNonces;
            this.recharge = recharge;
            this.rechargeAgreementId = rechargeAgreementId;
            this.origOrder3 = origOrder3;
            this.paymentNonce = paymentNonce;
            this.rememberCard = rememberCard;
            this.paymentMethod = method;
            this.rememberedForUser = rememberedForUser;
        }

        /**
         * A non-null nonce always contributes its nonce string, and the first matching class test
         * picks nonceOption. A null nonce is treated as a card payment. Example: a null nonce,
         * rememberedForUser false, agreement ID "A" and hasServerNonces false give orig_order,
         * pay_again, rdoPaymentOption, nonceOption "CC", remembered_for_user "0" and
         * recharge_agreement_id "A".
         */
        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> parameters = new HashMap<>();
            try {
                parameters.put("orig_order", origOrder);
                parameters.put("pay_again", payAgain ? "1" : "0");

                //always use braintree
                parameters.put("rdoPaymentOption", "bt");

                if (paymentNonce != null) {
                    // Sent even when hasServerNonces is true, so a card request may carry both the
                    // nonce string and server nonces.
                    parameters.put("payment_nonce", paymentNonce.getNonce());

                    String paymentOption = null;
                    // Checked before the plain card branch, so a card nonce under
                    // PaymentMethod.GOOGLE_PAY becomes "GPAY" and gets no card fields.
                    if (paymentNonce instanceof GooglePaymentCardNonce
                        || (paymentMethod == PaymentMethod.GOOGLE_PAY && paymentNonce instanceof  CardNonce)) {
                        paymentOption = "GPAY";//Google Pay
                    } else if (paymentNonce instanceof SamsungPayNonce) {
                        paymentOption = "SAMS";//Samsung Pay
                    } else if (paymentNonce instanceof PayPalAccountNonce) {
                        paymentOption = "OTCH";//PayPal
                    } else if (paymentNonce instanceof LocalPaymentResult) {
                        // Any local-payment method other than these four leaves paymentOption
                        // null, and no nonceOption is sent.
                        if (paymentMethod == PaymentMethod.IDEAL) {
                            paymentOption = "IDEL";
                        } else if (paymentMethod == PaymentMethod.BANCONTACT) {
                            paymentOption = "BNCT";
                        } else if (paymentMethod == PaymentMethod.P24) {
                            paymentOption = "P24";
                        } else if (paymentMethod == PaymentMethod.SOFORT_BRAIN_TREE) {
                            paymentOption = "KPNS";
                        }
                    } else if (paymentNonce instanceof  CardNonce) {
                        // Only this branch can add cc_num_last4, which is taken from the nonce.
                        CardNonce ccNonce = (CardNonce) paymentNonce;

                        parameters.put("cc_num_last4", ccNonce.getLastFour());

                        if (rememberedForUser) {
                            parameters.put("remembered_for_user", "1");
                        } else {
                            parameters.put("remembered_for_user", "0");
                        }
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            parameters.put("recharge_agreement_id", rechargeAgreementId);
                        }
                        if (hasServerNonces) {
                            if (!TextUtils.isEmpty(serverPaymentNonce)) {
                                parameters.put("server_payment_nonce", serverPaymentNonce);
                            }

                            if (!TextUtils.isEmpty(expiredServerNonce)) {
                                parameters.put("expired_server_payment_nonce", expiredServerNonce);
                            }
                        }

                        // Set after the card fields; the value only matters at the nonceOption put
                        // below.
                        paymentOption =  "CC";
                    }

                    //set payment option
                    if (!TextUtils.isEmpty(paymentOption)) {
                        // Skipped when a local payment maps to no code.
                        parameters.put("nonceOption", paymentOption);
                    }

                } else {
                    // Without a nonce the request still declares a card payment and carries the
                    // same optional card keys, with no payment_nonce and no cc_num_last4.
                    parameters.put("nonceOption", "CC");
                    if (rememberedForUser) {
                        parameters.put("remembered_for_user", "1");
                    } else {
                        parameters.put("remembered_for_user", "0");
                    }
                    if (!TextUtils.isEmpty(rechargeAgreementId)) {
                        parameters.put("recharge_agreement_id", rechargeAgreementId);
                    }
                    // As in the card branch, the two server nonces are added one by one, each only
                    // if non-empty.
                    if (hasServerNonces) {
                        if (!TextUtils.isEmpty(serverPaymentNonce)) {
                            parameters.put("server_payment_nonce", serverPaymentNonce);
                        }

                        if (!TextUtils.isEmpty(expiredServerNonce)) {
                            parameters.put("expired_server_payment_nonce", expiredServerNonce);
                        }
                    }
                }

            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return parameters;
        }
    }

    /**
     * A checkout action via ELV
     */
    private static class ElvRequest extends BaseUpsellCheckout {

        String accountHolder;
        String bankCode;
        String accountNumber;
        String email;
        String phone;
        String memo;
        /**
         * Fixed type tag passed first to getBaseELVParamters.
         */
        String elvType = "elv";
        boolean saveAccount;

        public ElvRequest(
            String origOrder,
            String accountHolder,
            String bankCode,
            String accountNumber,
            String email,
            String phone,
            String memo,
            boolean payAgain,
            boolean saveAccount,
            ProductType type) {

            super(origOrder, payAgain, type);

            this.accountHolder = accountHolder;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.email = email;
            this.phone = phone;
            this.memo = memo;
            // Same value the super constructor already stored.
            this.payAgain = payAgain;
            // A null memo becomes an empty string before reaching the helper.
            if (this.memo == null) {
                this.memo = "";
            }
            this.saveAccount = saveAccount;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> parameters = new HashMap<>();
            try {
                // The helper's map replaces the empty one, and pay_again and orig_order are then
                // put on top, overriding same-named keys. If the helper returns null, the put
                // throws, the exception is reported and null is returned; perform replaces that
                // with an empty map.
                parameters = getBaseELVParamters(elvType, accountHolder, bankCode, accountNumber, email, phone, memo, saveAccount);
                parameters.put("pay_again", payAgain ? "1" : "0");
                parameters.put("orig_order", origOrder);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return parameters;
        }
    }

    /**
     * A checkout action via credit card details
     */
    private static class CreditCardRequest extends BaseUpsellCheckout {

        String cardNumber;
        String cardHolder;
        String cardExpiry;
        String cardCvv;
        boolean isNewCard;
        boolean rememberCardFlag;
        boolean policyAccepted;
        boolean saveCard = false;

        public CreditCardRequest(
            String origOrder,
            String cardNumber,
            String cardHolder,
            String cardExpiry,
            String cardCvv,
            boolean isNewCard,
            boolean rememberCardFlag,
            boolean payAgain,
            boolean policyAccepted,
            ProductType type, boolean saveCard) {

            super(origOrder, payAgain, type);

            this.cardNumber = cardNumber;
            this.cardHolder = cardHolder;
            this.cardExpiry = cardExpiry;
            this.cardCvv = cardCvv;
            this.isNewCard = isNewCard;
            this.rememberCardFlag = rememberCardFlag;
            this.policyAccepted = policyAccepted;
            this.saveCard = saveCard;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> parameters = new HashMap<>();
            try {
                // The policy flag is read from AccountManager again at build time, so it reflects
                // the account state when perform runs rather than the policyAccepted field.
                parameters = getBaseCCParamters(
                    cardNumber, cardCvv, rememberCardFlag, cardHolder,
                    cardExpiry, isNewCard, AccountManager.isPolicyAccepted(), saveCard);
                parameters.put("orig_order", origOrder);
                parameters.put("pay_again", payAgain ? "1" : "0");

                //if there is an upsell referral code we want to add it to the checkout
                if(!TextUtils.isEmpty(UpsellManager.getInstance().getReferralCode())) {
                    // The referral code is the 3ds_nonce stored by storeThreeDsNonce after an
                    // earlier successful perform; it goes out as server_payment_nonce and
                    // overrides any such key from the helper.
                    parameters.put("server_payment_nonce", UpsellManager.getInstance().getReferralCode());
                }
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return parameters;
        }

    }

    /**
     * Public base for all actions here; subclasses supply only buildParams, while perform and
     * performForType attach the cart file and call JallaTorApi.
     */
    public static abstract class BaseUpsellCheckout implements CheckoutAction {

        String origOrder;
        boolean payAgain;
        /**
         * The FRAME default is always overwritten by the constructor argument, even null.
         */
        ProductType productType = ProductType.FRAME;

        public BaseUpsellCheckout(String origOrder, boolean payAgain, ProductType type) {
            this.origOrder = origOrder;
            this.payAgain = payAgain;
            this.productType = type;
        }

        /**
         * Execute the checkout action
         *
         * @param callback The callback to notify
         */
        @Override
        public void perform(final PaymentCallback callback) {
            // On a missing cart file or a caught exception, progress is hidden and the callback
            // gets a failure call.
            try {

                // Progress is shown first, so failure paths go through notifyFailure, which hides
                // it.
                if (callback != null) {
                    callback.showProgress();
                }

                // A null map from a subclass is replaced with an empty map so the common keys can
                // still be added.
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                // Common keys are put after buildParams and override subclass keys of the same
                // name.
                String cartId = Cart.getInstance().getCartId();
                params.put("cartID", cartId);

                // Only perform sends Braintree device data; performForType does not.
                params.put("device_data", BraintreeDeviceData.getBrainTreeCorrelationId());
                // Example: a pending upsell with two list entries gives "0"; one entry, or no
                // pending upsell, gives "1".
                if (MyDealsFacade.getInstance().hasPendingUpsell() && MyDealsFacade.getInstance().getUpsellList().size() > 1) {
                    params.put("real_finalize_order", "0");
                } else {
                    params.put("real_finalize_order", "1");
                }

                // Exported fresh for the action's product type on every call.
                final File file = new File(Cart.getInstance().exportCartFor(productType).getPath());
                // If the exported cart file is missing, no request is sent, the checkout-clicked
                // flag stays as it was, and the callback gets a failure call. fileName is the
                // cart ID plus ".json".
                if (file.exists()) {
                    //Set the filename
                    params.put("fileName", cartId + ".json");

                    //Set the binary file
                    java.util.HashMap<String, java.io.File> files = new java.util.HashMap<>();
                    // Attached under the form field name Filedata.
                    files.put("Filedata", file);

                    // Set before the request is sent, so it stays true even if the request then
                    // fails.
                    HomeState.setCheckoutClicked(true);

                    JallaTorApi.getsInstance().checkoutUpsell(
                        params, files,
                        new ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                file.delete();
                                // Runs before the callback, so the stored referral code is already
                                // updated when onPaymentSuccess runs.
                                storeThreeDsNonce(json);
                                if (callback != null) {
                                    callback.onPaymentSuccess(json, null);
                                }
                            }

                            @Override
                            public void onError(JSONObject respond) {
                                // onRequestError comes before onPaymentFailed, which gets the
                                // server's error JSON; the cart file is kept on error.
                                if (callback != null) {
                                    callback.onRequestError();
                                    callback.onPaymentFailed(respond);
                                }
                            }
                        });
                } else {
                    notifyFailure(callback);
                }


            } catch (Exception e) {
                ErrorReporter.error(e.toString());
                notifyFailure(callback);
            }
        }

        /**
         * Order: hideProgress, onRequestError, then onPaymentFailed with an empty JSON object;
         * does nothing for a null callback.
         */
        private static void notifyFailure(PaymentCallback callback) {
            if (callback != null) {
                callback.hideProgress();
                callback.onRequestError();
                callback.onPaymentFailed(new JSONObject());
            }
        }

        /**
         * Stores the 3ds_nonce of the checkout response for later upsell checkouts.
         *
         * @param jsonCheckoutResponse Response of the checkout
         */
        private void storeThreeDsNonce(JSONObject jsonCheckoutResponse) {
            // A null response leaves the promo code, flags and referral code untouched.
            if (jsonCheckoutResponse == null) {
                return;
            }

            // Any non-null response, even one without a 3ds_nonce, resets the promo code and the
            // UpsellManager flags.
            UpsellManager.getInstance().setPromoCode("");
            UpsellManager.getInstance().clearFlags();

            // optString gives an empty string when the key is missing, so the referral code is
            // then set to "" and the next card request sends no server_payment_nonce.
            String threeDsNonce = jsonCheckoutResponse.optString("3ds_nonce");
            if (TextUtils.isEmpty(threeDsNonce)) {
                UpsellManager.getInstance().setReferralCode("");
            } else {
                UpsellManager.getInstance().setReferralCode(threeDsNonce);
            }
        }

        /**
         * Variant taking a payment method: no showProgress and no device_data, progress is hidden
         * before sending, and no storeThreeDsNonce runs on success, so the referral code stays as
         * it was; errors call only onPaymentFailed.
         */
        @Override
        public void performForType(final PaymentCallback callback, final PaymentMethod paymentMethod) {
            try {

                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                String cartId = Cart.getInstance().getCartId();
                params.put("cartID", cartId);

                // Same rule as in perform: "0" only with a pending upsell and more than one list
                // entry.
                if (MyDealsFacade.getInstance().hasPendingUpsell() && MyDealsFacade.getInstance().getUpsellList().size() > 1) {
                    params.put("real_finalize_order", "0");
                } else {
                    params.put("real_finalize_order", "1");
                }

                final File file = new File(Cart.getInstance().exportCartFor(productType).getPath());
                if (file.exists()) {
                    //Set the filename
                    params.put("fileName", cartId + ".json");

                    //Set the binary file
                    java.util.HashMap<String, java.io.File> files = new java.util.HashMap<>();
                    files.put("Filedata", file);

                    // Set only when the cart file exists, before the request goes out.
                    HomeState.setCheckoutClicked(true);

                    if(callback != null) {
                        callback.hideProgress();
                    }

                    JallaTorApi.getsInstance().checkoutUpsell(
                            params, files,
                            new ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    // Existence is checked again before deletion, which perform
                                    // does not do.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    if (callback != null) {
                                        callback.onPaymentSuccess(json, paymentMethod);
                                    }
                                }

                                @Override
                                public void onError(JSONObject respond) {
                                    if (callback != null) {
                                        callback.onPaymentFailed(respond);
                                    }
                                }
                            });

                } else if (callback != null) {
                    // A missing cart file gives an empty JSON failure without onRequestError.
                    callback.onPaymentFailed(new JSONObject());
                }

            } catch (Exception e) {
                // Any exception from building, exporting or sending ends in an empty JSON failure
                // here, with no onRequestError call.
                ErrorReporter.error(e.toString());
                if (callback != null) {
                    callback.onPaymentFailed(new JSONObject());
                }
            }
        }

        /**
         * The subclass should build the API parameters
         *
         * @return The API parameter, null if none needed
         */
        public abstract HashMap<String, String> buildParams();
    }
}
