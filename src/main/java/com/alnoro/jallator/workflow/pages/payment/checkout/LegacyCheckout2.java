/*
 * Turns card, ELV, nonce and payment-ID submissions into checkout actions and sends them, together
 * with the exported cart file, through JallaTorApi.checkoutUpsell. Each submit method packs its
 * arguments into a private action subclass. It then hands that action to the inherited checkout,
 * or to preCheckout along with the payment method in the payment-ID case. Every action extends
 * BaseCheckout, whose perform and performForType call the subclass's buildParams, add the cart ID,
 * a pretend_post_upsell flag and the file name, upload the cart file, and report the outcome to
 * the PaymentCallback. The cart file is deleted only after a successful response.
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
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.JallaTorApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Payment processor whose actions all post to checkoutUpsell with pretend_post_upsell set to "1";
 * it keeps no state of its own, so each submit call builds a fresh, independent action.
 */
class LegacyCheckout2 extends PaymentProcessor {


    /**
     * Passes isAcceptPolicy through unchanged as the request's policy flag; the constructor takes
     * origOrder first, so the arguments are reordered here.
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
            isAcceptPolicy,
            type,
            saveCard);

        checkout(callback, checkout);
    }

    /**
     * The arguments go to ElvRequest by position: elvIBAN becomes its bankCode, elvBIC its
     * accountNumber and elvTAC its memo, which is how they reach getBaseELVParamters.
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
     * NonceRequest runs with payAgain fixed to true whatever the caller's flow, so the request
     * always carries pay_again "1".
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

        // Argument order differs from this method's signature: recharge comes first, and the type
        // and method follow rememberCard.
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
     * Only this path uses preCheckout, which also receives the payment method.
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
    static private class PaymentIdRequest extends BaseCheckout {

        /**
         * Sent as the only subclass parameter, under the key paymentID.
         */
        private String paymentId;

        public PaymentIdRequest(ProductType type, String paymentId) {
            // No original order and payAgain false; buildParams uses neither, so only paymentID
            // comes from this class.
            super(null, false, type);
            this.paymentId = paymentId;
        }

        /**
         * Returns a one-entry map; the base class then adds cartID, pretend_post_upsell and
         * fileName before upload.
         */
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
    static private class NonceRequest extends BaseCheckout {

        /**
         * Server, client and expired server nonces are sent only for card nonces, only when
         * hasServerNonces is true, and each only when its value is non-empty.
         */
        private String serverPaymentNonce;
        private String clientPaymentNonce;
        private String expiredServerNonce;
        private boolean hasServerNonces;
        private boolean recharge;
        private String rechargeAgreementId;
        private String origOrder2;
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
            String origOrder2,
            PaymentMethodNonce paymentNonce,
            boolean rememberCard,
            ProductType type,
            PaymentMethod method,
            boolean rememberedForUser, boolean hasServerNonces) {

            // payAgain is fixed to true here, so pay_again is always "1" for nonce checkouts in
            // this processor.
            super(origOrder2, true, type);
            this.serverPaymentNonce = serverPaymentNonce;
            this.clientPaymentNonce = clientPaymentNonce;
            this.expiredServerNonce = expiredServerNonce;
            this.hasServerNonces = hasServerNonces;
            this.recharge = recharge;
            this.rechargeAgreementId = rechargeAgreementId;
            this.origOrder2 = origOrder2;
            this.paymentNonce = paymentNonce;
            this.rememberCard = rememberCard;
            this.paymentMethod = method;
            this.rememberedForUser = rememberedForUser;
        }

        /**
         * Puts the base keys first, then picks the nonceOption code from the nonce's runtime
         * class; the first matching branch wins, so a card nonce under PaymentMethod.GOOGLE_PAY
         * gets "GPAY" and no card fields. Example: a CardNonce with hasServerNonces true, server
         * nonce "s" and an empty client nonce yields rdoPaymentOption, pay_again, orig_order,
         * cc_num_last4, remembered_for_user, server_payment_nonce and nonceOption "CC", but no
         * payment_nonce.
         */
        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> parameters = new HashMap<>();
            try {
                parameters.put("pay_again", payAgain ? "1" : "0");
                parameters.put("orig_order", origOrder);

                //always use braintree
                parameters.put("rdoPaymentOption", "bt");

                // With a null nonce the map holds only pay_again, orig_order and rdoPaymentOption,
                // and no nonceOption is sent.
                if (paymentNonce != null) {
                    String paymentOption = null;

                    //don't pass payment nonce if we are using server payment nonce
                    if (!hasServerNonces) {
                        // hasServerNonces alone decides this, even for non-card nonces that never
                        // add server nonce keys; such a request then carries no nonce string at
                        // all.
                        parameters.put("payment_nonce", paymentNonce.getNonce());
                    }

                    if (paymentNonce instanceof GooglePaymentCardNonce
                        || (paymentMethod == PaymentMethod.GOOGLE_PAY && paymentNonce instanceof  CardNonce)) {
                        paymentOption = "GPAY";//Google Pay
                    } else if (paymentNonce instanceof SamsungPayNonce) {
                        paymentOption = "SAMS";//Samsung Pay
                    } else if (paymentNonce instanceof PayPalAccountNonce) {
                        paymentOption = "OTCH";//PayPal
                    } else if (paymentNonce instanceof LocalPaymentResult) {
                        // For a LocalPaymentResult the code comes from the selected method; any
                        // method other than these four leaves paymentOption null, so nonceOption
                        // is omitted.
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
                        // Card details are read by casting to CardNonce; only the last four digits
                        // go into the request.
                        paymentOption = "CC";

                        CardNonce ccNonce = (CardNonce) paymentNonce;

                        parameters.put("cc_num_last4", ccNonce.getLastFour());

                        if (rememberedForUser) {
                            parameters.put("remembered_for_user", "1");
                        } else {
                            parameters.put("remembered_for_user", "0");
                        }
                        // A null or empty agreement ID is skipped rather than sent as an empty
                        // value.
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            parameters.put("recharge_agreement_id", rechargeAgreementId);
                        }
                        // Each server-side nonce is added separately, so any subset of the three
                        // may be present.
                        if (hasServerNonces) {
                            if (!TextUtils.isEmpty(serverPaymentNonce)) {
                                parameters.put("server_payment_nonce", serverPaymentNonce);
                            }
                            if (!TextUtils.isEmpty(clientPaymentNonce)) {
                                parameters.put("client_payment_nonce", clientPaymentNonce);
                            }
                            if (!TextUtils.isEmpty(expiredServerNonce)) {
                                parameters.put("expired_server_payment_nonce", expiredServerNonce);
                            }
                        }

                    }

                    //set payment option
                    if (!TextUtils.isEmpty(paymentOption)) {
                        // Guarded because the local-payment branch, or a nonce class matching no
                        // branch, leaves paymentOption null.
                        parameters.put("nonceOption", paymentOption);
                    }

                }

            } catch (Exception e) {
                // Failures are reported, and whatever keys were already put are still returned.
                ErrorReporter.sendExceptionToGA(e);
            }
            return parameters;
        }
    }

    /**
     * Checkout action whose parameters come from getBaseELVParamters, plus pay_again and
     * orig_order.
     */
    private static class ElvRequest extends BaseCheckout {

        String accountHolder;
        String bankCode;
        String accountNumber;
        String email;
        String phone;
        String memo;
        /**
         * Fixed type tag passed first to getBaseELVParamters; nothing in this class changes it.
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
            // Repeats what the super constructor already stored; the value is the same.
            this.payAgain = payAgain;
            // A null memo is turned into an empty string before it reaches getBaseELVParamters.
            if (this.memo == null) {
                this.memo = "";
            }
            this.saveAccount = saveAccount;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> parameters = new HashMap<>();
            try {
                // The empty map created above is replaced by the helper's result. If the helper
                // throws, the empty map is returned. If it returns null, the following put throws,
                // the exception is reported and null is returned, which perform then replaces with
                // an empty map.
                parameters = getBaseELVParamters(elvType, accountHolder, bankCode, accountNumber, email, phone, memo, saveAccount);
                // Put after the helper call, so these two values override any same-named keys it
                // produced.
                parameters.put("pay_again", payAgain ? "1" : "0");
                parameters.put("orig_order", origOrder);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return parameters;
        }
    }

    /**
     * Checkout action for raw card details; the policy flag is the caller's isAcceptPolicy value.
     */
    private static class CreditCardRequest extends BaseCheckout {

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
                // Same pattern as the ELV request: helper result first, then orig_order and
                // pay_again override any keys of the same name.
                parameters = getBaseCCParamters(
                    cardNumber, cardCvv, rememberCardFlag, cardHolder,
                    cardExpiry, isNewCard, policyAccepted, saveCard);
                parameters.put("orig_order", origOrder);
                parameters.put("pay_again", payAgain ? "1" : "0");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return parameters;
        }

    }

    /**
     * Shared base for every action in this processor; subclasses supply only buildParams, while
     * perform and performForType do the upload.
     */
    abstract static private class BaseCheckout implements CheckoutAction {

        String origOrder;
        boolean payAgain;
        /**
         * The FRAME default is always overwritten by the constructor, even with null, which would
         * then be passed to exportCartFor.
         */
        ProductType productType = ProductType.FRAME;

        public BaseCheckout(String origOrder, boolean payAgain, ProductType type) {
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

                // Progress is shown before any parameters are built, so every later failure path
                // must hide it; notifyFailure does that.
                if (callback != null) {
                    callback.showProgress();
                }

                // A subclass may return null; it is replaced with an empty map so the common keys
                // can still be added.
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                // The common keys are put after buildParams, so they override any subclass keys
                // named cartID or pretend_post_upsell.
                String cartId = Cart.getInstance().getCartId();
                params.put("cartID", cartId);

                params.put("pretend_post_upsell", "1");

                // The cart is exported fresh for the action's product type on every call; the
                // file's existence, not the export call, decides whether a request is sent.
                final File file = new File(Cart.getInstance().exportCartFor(productType).getPath());
                // If the exported cart file is missing, no request is sent and the callback gets
                // a failure call. fileName is the cart ID plus ".json"; for example, cart 123
                // gives 123.json.
                if (file.exists()) {
                    //Set the filename
                    params.put("fileName", cartId + ".json");

                    //Set the binary file
                    java.util.HashMap<String, java.io.File> files = new java.util.HashMap<>();
                    // The file is attached under the form field name Filedata, alongside the
                    // fileName parameter.
                    files.put("Filedata", file);

                    JallaTorApi.getsInstance().checkoutUpsell(
                        params, files,
                        new ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                // The exported cart file is removed only on success; on error it
                                // stays on disk.
                                file.delete();
                                if (callback != null) {
                                    callback.onPaymentSuccess(json, null);
                                }
                            }

                            @Override
                            public void onError(JSONObject respond) {
                                // onRequestError is called before onPaymentFailed, which receives
                                // the server's error JSON.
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
         * Calls hideProgress, onRequestError and then onPaymentFailed with an empty JSON object,
         * in that order; does nothing when callback is null.
         */
        private static void notifyFailure(PaymentCallback callback) {
            if (callback != null) {
                callback.hideProgress();
                callback.onRequestError();
                callback.onPaymentFailed(new JSONObject());
            }
        }

        /**
         * Variant taking a payment method: it never calls showProgress, hides progress just before
         * sending, passes the method to onPaymentSuccess, and on failure calls only
         * onPaymentFailed, without onRequestError.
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

                params.put("pretend_post_upsell", "1");

                final File file = new File(Cart.getInstance().exportCartFor(productType).getPath());

                if(file.exists()) {
                    //Set the filename
                    params.put("fileName", cartId + ".json");

                    //Set the binary file
                    java.util.HashMap<String, java.io.File> files = new java.util.HashMap<String, java.io.File>();
                    files.put("Filedata", file);

                    // Progress is hidden before the network call, not after the response arrives.
                    if (callback != null) {
                        callback.hideProgress();
                    }

                    JallaTorApi.getsInstance().checkoutUpsell(
                            params, files,
                            new ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    file.delete();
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
                    // A missing cart file gives an empty JSON failure with no onRequestError call,
                    // unlike perform.
                    callback.onPaymentFailed(new JSONObject());
                }
            } catch (Exception e) {
                // Exceptions thrown by buildParams, the cart export or the API call all end here
                // with an empty JSON failure.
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
