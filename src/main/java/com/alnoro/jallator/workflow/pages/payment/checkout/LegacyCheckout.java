/*
 * Sends payment requests through ApiClient.postWithFiles, with every field set starting from the
 * base fields of the MDSelfInkStampCart singleton. Each request merges its subclass fields over
 * those base fields and then adds original_order_id from UpsellManager. The full checkout
 * (perform) posts no file and reports failure with onRequestError followed by onPaymentFailed. The
 * pre-checkout (performForType) attaches the ink stamp cart file, deletes it on success and
 * reports failure with onPaymentFailed alone.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.SamsungPayNonce;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.retrofit.ApiClient;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class LegacyCheckout extends PaymentProcessor {

    /**
     * Base for every request here; it keeps no product type, so both send paths behave the same
     * for every product.
     */
    private static abstract class CheckoutRequest2 implements CheckoutAction {

        public abstract HashMap<String, String> buildParams();

        /**
         * Full checkout: shows progress, merges the fields and posts them with an empty file map;
         * the outcome arrives through the ApiCallback below.
         */
        @Override
        public void perform(final PaymentCallback callback) {

            try {
                if (callback != null)
                    callback.showProgress();

                // Subclass fields are merged over the cart's base fields, so a subclass key
                // replaces a base key of the same name; a null map from buildParams makes putAll
                // throw, which ends in the catch below.
                HashMap<String, String> args = MDSelfInkStampCart.getInstance().getBaseParams();
                HashMap<String, String> params = buildParams();
                args.putAll(params);

                // Added after the merge, so this value wins over any original_order_id from either
                // map.
                args.put("original_order_id", UpsellManager.getInstance().getOrderId());

                // No file is attached on the full checkout path.
                HashMap<String, File> fileParams = new HashMap<>();

                // Set before posting; nothing in this class sets it back to false.
                HomeState.setCheckoutClicked(true);

                // only the parameter names are logged, the values contain payment data
                Logger.d("Holiday-Checkout", args.keySet().toString());
                ApiClient.getInstance().postWithFiles(args, fileParams, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (callback != null) {
                            callback.onPaymentSuccess(jsonObject, null);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject jsonObject) {
                        // Failure produces two calls in this order: onRequestError, then
                        // onPaymentFailed with the server body.
                        if (callback != null) {
                            callback.onRequestError();
                            callback.onPaymentFailed(jsonObject);
                        }
                    }
                });

            } catch (Exception e) {
                // An exception while building or posting is reported, and the callback gets the
                // same two failure calls.
                ErrorReporter.error(e.toString());
                if (callback != null) {
                    callback.onRequestError();
                    callback.onPaymentFailed(new JSONObject());
                }
            }
        }

        /**
         * Pre-checkout: the same merged fields plus the ink stamp cart file under Filedata, posted
         * after progress is hidden. On success the callback also receives paymentMethod. Unlike
         * perform, failure produces only onPaymentFailed.
         */
        @Override
        public void performForType(final PaymentCallback callback, final PaymentMethod paymentMethod) {

            try {
                HashMap<String, String> args = MDSelfInkStampCart.getInstance().getBaseParams();
                HashMap<String, String> params = buildParams();
                args.putAll(params);

                args.put("original_order_id", UpsellManager.getInstance().getOrderId());

                // The path reported by the ink stamp cart is attached as is.
                String filePath = MDSelfInkStampCart.getInstance().getFilePath();
                final File file = new File(filePath);

                HashMap<String, File> fileParams = new HashMap<>();
                fileParams.put("Filedata", file);

                HomeState.setCheckoutClicked(true);

                // only the parameter names are logged, the values contain payment data
                Logger.d("Holiday-Checkout", args.keySet().toString());
                if (callback != null)
                    callback.hideProgress();
                ApiClient.getInstance().postWithFiles(args, fileParams, new ApiClient.ApiCallback() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // File.delete just returns false if the file is already gone; on failure
                        // the file is left in place.
                        file.delete();
                        if (callback != null) {
                            callback.onPaymentSuccess(jsonObject, paymentMethod);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject jsonObject) {
                        if (callback != null) {
                            callback.onPaymentFailed(jsonObject);
                        }
                    }
                });

            } catch (Exception e) {
                ErrorReporter.error(e.toString());
                if (callback != null) {
                    callback.onPaymentFailed(new JSONObject());
                }
            }
        }
    }

    /**
     * Pre-checkout fields consisting of paymentID alone.
     */
    private static class PaymentIdParams extends CheckoutRequest2 {

        private String paymentId;

        public PaymentIdParams(ProductType upsellMode, String paymentId) {
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
    }

    /**
     * Nonce fields where useNonceIds chooses between sending the raw nonce and sending stored
     * nonce ids.
     */
    private static class CardNonceParams extends CheckoutRequest2 {

        String serverPaymentNonce;
        String clientPaymentNonce;
        /**
         * A boolean switch here, while the expired server nonce below is carried as a string.
         */
        boolean useNonceIds;
        boolean sandboxed;
        String rechargeAgreementId;
        String nonce;
        PaymentMethodNonce paymentMethod;
        boolean rememberedForUser;
        PaymentMethod paymentType;
        boolean saveCard;
        String expiredServerPaymentNonce;

        public CardNonceParams(boolean sandboxed, String serverPaymentNonce, String clientPaymentNonce,
                               String expiredServerPaymentNonce, String rechargeAgreementId, String nonce,
                               PaymentMethodNonce paymentMethod, boolean rememberedForUser, ProductType upsellMode,
                               PaymentMethod paymentType, boolean saveCard, boolean useNonceIds) {
            this.serverPaymentNonce = serverPaymentNonce;
            this.clientPaymentNonce = clientPaymentNonce;
            this.expiredServerPaymentNonce = expiredServerPaymentNonce;
            this.useNonceIds = useNonceIds;
            this.sandboxed = sandboxed;
            this.rechargeAgreementId = rechargeAgreementId;
            this.nonce = nonce;
            this.paymentMethod = paymentMethod;
            this.rememberedForUser = rememberedForUser;
            this.paymentType = paymentType;
            this.saveCard = saveCard;
        }

        /**
         * useNonceIds controls the nonce. When it is false, payment_nonce is sent. When it is
         * true, payment_nonce is left out, and only the plain CardNonce branch sends each
         * non-empty server, client and expired id. Example: a CardNonce with useNonceIds true,
         * saveCard false, a server id set and an empty client id gives rdoPaymentOption bt,
         * cc_num_last4, remembered_for_user 0, server_payment_nonce and nonceOption CC.
         */
        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("rdoPaymentOption", "bt");
                // payment nonce
                String nonceOption = null;
                if (paymentMethod != null) {
                    if (!useNonceIds) {
                        params.put("payment_nonce", paymentMethod.getNonce());
                    }
                    // Branch order matters: a Google Pay nonce, or a CardNonce under GOOGLE_PAY,
                    // stops at GPAY and never reaches the card branch, so it gets no card fields
                    // and no nonce ids.
                    if (paymentMethod instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if ((paymentType == PaymentMethod.GOOGLE_PAY) && (paymentMethod instanceof CardNonce)) {
                        nonceOption = "GPAY";
                    } else if (paymentMethod instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (paymentMethod instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (paymentMethod instanceof LocalPaymentResult) {
                        // An unmatched paymentType leaves nonceOption null, so no nonceOption key
                        // is sent.
                        if (paymentType == PaymentMethod.IDEAL) {
                            nonceOption = "IDEL";
                        } else if (paymentType == PaymentMethod.BANCONTACT) {
                            nonceOption = "BNCT";
                        } else if (paymentType == PaymentMethod.P24) {
                            nonceOption = "P24";
                        } else if (paymentType == PaymentMethod.SOFORT_BRAIN_TREE) {
                            nonceOption = "KPNS";
                        }
                    } else if (paymentMethod instanceof CardNonce) {
                        nonceOption = "CC";
                        CardNonce cardNonce = (CardNonce) paymentMethod;
                        params.put("cc_num_last4", cardNonce.getLastFour());
                        if (saveCard) {
                            params.put("remembered_for_user", "1");
                        } else {
                            params.put("remembered_for_user", "0");
                        }
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            params.put("recharge_agreement_id", rechargeAgreementId);
                        }
                        if (useNonceIds) {
                            if (!TextUtils.isEmpty(serverPaymentNonce)) {
                                params.put("server_payment_nonce", serverPaymentNonce);
                            }
                            if (!TextUtils.isEmpty(clientPaymentNonce)) {
                                params.put("client_payment_nonce", clientPaymentNonce);
                            }
                            if (!TextUtils.isEmpty(expiredServerPaymentNonce)) {
                                params.put("expired_server_payment_nonce", expiredServerPaymentNonce);
                            }
                        }
                    }
                    // add nonce option
                    if (!TextUtils.isEmpty(nonceOption)) {
                        params.put("nonceOption", nonceOption);
                    }
                }
            } catch (Exception e) {
                // After an exception the fields added so far are still returned.
                ErrorReporter.sendExceptionToGA(e);
            }

            return params;
        }
    }

    /**
     * Bank-account fields under the elv method code, built by the shared PaymentProcessor helper.
     */
    private static class ElvParams extends CheckoutRequest2 {

        String paymentMethodCode = "elv";
        String accountHolder;
        String bankCode;
        String accountNumber;
        String email;
        String phone;
        String rechargeAgreementId;
        boolean saveAccount;

        public ElvParams(String accountHolder, String bankCode, String accountNumber, String email, String phone,
                         String rechargeAgreementId, boolean saveAccount) {

            this.accountHolder = accountHolder;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.email = email;
            this.phone = phone;
            this.rechargeAgreementId = rechargeAgreementId;
            // A null agreement id is stored as an empty string before it reaches the helper.
            if (rechargeAgreementId == null) {
                this.rechargeAgreementId = "";
            }
            this.saveAccount = saveAccount;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            // If the helper throws, the exception is reported and the empty map created above is
            // returned.
            try {
                // start building up the params
                params = PaymentProcessor.getBaseELVParamters(paymentMethodCode, accountHolder, bankCode,
                        accountNumber, email, phone, rechargeAgreementId, saveAccount);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return params;
        }
    }

    private static class CreditCardParams extends CheckoutRequest2 {

        String cardholderName;
        String cardNumber;
        String expiry;
        String cvv;
        boolean optionAfterExpiry;
        boolean optionAfterCvv;
        boolean optionBeforeSave;
        boolean saveCard = false;

        public CreditCardParams(String cardholderName, String cardNumber, String expiry, String cvv,
                                boolean optionAfterExpiry, boolean optionAfterCvv, boolean optionBeforeSave,
                                boolean saveCard) {
            this.cardholderName = cardholderName;
            this.cardNumber = cardNumber;
            this.expiry = expiry;
            this.cvv = cvv;
            this.optionAfterExpiry = optionAfterExpiry;
            this.optionAfterCvv = optionAfterCvv;
            this.optionBeforeSave = optionBeforeSave;
            this.saveCard = saveCard;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            // If the helper throws, the exception is reported and the empty map created above is
            // returned.
            try {
                // start building up the params
                params = PaymentProcessor.getBaseCCParamters(cardholderName, cvv, optionAfterCvv, cardNumber, expiry,
                        optionAfterExpiry, optionBeforeSave, saveCard);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return params;
        }
    }

    /**
     * Wraps the card entry in CreditCardParams and starts a full checkout through the inherited
     * checkout entry point.
     */
    @Override
    public void submitCreditCardPayment(PaymentCallback callback, String cardholderName, String cardNumber, String expiry,
                                        String cvv, boolean optionAfterExpiry, boolean optionAfterCvv, String rechargeAgreementId,
                                        boolean tmpAgreement, boolean optionBeforeSave, ProductType upsellMode, boolean saveCard) {
        checkout(callback, new CreditCardParams(cardholderName, cardNumber, expiry, cvv, optionAfterExpiry, optionAfterCvv,
                optionBeforeSave, saveCard));
    }

    /**
     * Wraps the bank-account entry in ElvParams and starts a full checkout.
     */
    @Override
    public void submitElvPayment(PaymentCallback callback, String accountHolder, String bankCode, String accountNumber,
                                 String email, String phone, String rechargeAgreementId, String tmpAgreementId, boolean renewAgreement,
                                 boolean saveAccount, ProductType upsellMode) {
        checkout(callback, new ElvParams(accountHolder, bankCode, accountNumber, email, phone, rechargeAgreementId,
                saveAccount));
    }

    /**
     * Arguments follow this class's own order, with the expired server nonce as the third string
     * and useNonceIds as the last boolean.
     */
    @Override
    public void submitNoncePayment(PaymentCallback callback, String serverPaymentNonce, String clientPaymentNonce,
                                   String expiredServerPaymentNonce, String rechargeAgreementId, boolean sandboxed, String nonce,
                                   PaymentMethodNonce paymentMethodNonce, boolean rememberedForUser, ProductType upsellMode,
                                   PaymentMethod paymentType, boolean saveCard, boolean useNonceIds) {
        checkout(callback, new CardNonceParams(sandboxed, serverPaymentNonce, clientPaymentNonce,
                expiredServerPaymentNonce, rechargeAgreementId, nonce, paymentMethodNonce, rememberedForUser, upsellMode,
                paymentType, saveCard, useNonceIds));
    }

    /**
     * Builds a paymentID-only request and passes it, with paymentType, to the inherited
     * preCheckout entry point.
     */
    @Override
    public void submitPreCheckout(PaymentCallback callback, ProductType upsellMode, String paymentId,
                                  PaymentMethod paymentType) {
        preCheckout(callback, new PaymentIdParams(upsellMode, paymentId), paymentType);
    }

}
