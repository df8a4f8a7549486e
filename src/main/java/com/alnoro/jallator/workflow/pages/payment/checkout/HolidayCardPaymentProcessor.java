/*
 * Turns each holiday-card submit call into an action object that holds the payment fields and
 * hands it to the base class checkout or preCheckout. checkout performs these actions at once,
 * because they are not among the types it makes wait for device data. When run, an action takes
 * the holiday card cart's post parameters, lays its own buildParams map over them and adds the
 * original order id. It then writes the card preview to a file and posts everything as a multipart
 * request through ApiClient. Outcomes reach the PaymentCallback from the request's reply handlers,
 * or from the catch block if setup throws.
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
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.retrofit.ApiClient;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class HolidayCardPaymentProcessor extends PaymentProcessor {

    @Override
    public void submitCreditCardPayment(PaymentCallback callback,
                                        final String paymentParams, final String cardNumber,
                                        final String cardExpiry, final String cardCvv, final boolean rememberForUser,
                                        final boolean isSavedCard, final String rechargeAgreementId, final boolean isUpsell,
                                        final boolean isRecharge, ProductType pageType, boolean isCvvRequired) {
        // Only the card fields are kept here; the parameter map is built later, when perform calls
        // buildParams.
        checkout(callback, new CreditCardParams(paymentParams, cardNumber, cardExpiry,
                cardCvv, rememberForUser, isSavedCard, isRecharge, isCvvRequired));
    }

    @Override
    public void submitElvPayment(PaymentCallback callback,
                                 String accountHolderName, String accountNumber, String bankLocation, String bankLocationId,
                                 String bankName, String rechargeAgreementId, String countryCode, boolean isUpsell,
                                 boolean rememberForUser, ProductType pageType) {
        // The account number travels on as the action's cardNumber field and ends up under the
        // same key that card payments use for the card number.
        checkout(callback, new ElvPaymentParams(accountHolderName, accountNumber, bankLocation,
                bankLocationId, bankName, rechargeAgreementId, rememberForUser));
    }

    @Override
    public void submitNoncePayment(PaymentCallback callback, String savedPaymentNonce,
                                   String clientPaymentNonce, String expiredServerPaymentNonce, String rechargeAgreementId,
                                   boolean isReusable, String cardHolderName, PaymentMethodNonce clientNonce, boolean cvvCheckRequired,
                                   ProductType pageType, CheckoutFactory.PaymentMethod paymentMethod, boolean rememberForUser,
                                   boolean hasExambleNonces) {
        // The nonce action decides the reported payment option from the nonce's class when
        // buildParams runs.
        checkout(callback, new NonceParams(isReusable, savedPaymentNonce, clientPaymentNonce, expiredServerPaymentNonce, rechargeAgreementId,
                cardHolderName, clientNonce, cvvCheckRequired, pageType, paymentMethod, rememberForUser, hasExambleNonces));
    }

    @Override
    public void submitPreCheckout(PaymentCallback callback, ProductType pageType, String paymentId, CheckoutFactory.PaymentMethod paymentMethod) {
        // Goes through preCheckout to performForType, the only path here that passes the payment
        // method on to onPaymentSuccess; the other submit methods lead to perform, which reports
        // null.
        preCheckout(callback, new PaymentIdPayload(pageType, paymentId), paymentMethod);
    }

    /**
     * Keeps the card data until buildParams hands it all to the shared base-class builder.
     */
    private static class CreditCardParams extends HolidayCheckoutAction {

        String paymentOption, cardNumber, cardExpiry, cvv;
        boolean rememberForUser;
        boolean isSavedCard;
        boolean isRecharge;
        boolean isCvvRequired = false;

        public CreditCardParams(String paymentOption, String cardNumber, String cardExpiry, String cvv,
                                boolean rememberForUser,
                                boolean isSavedCard, boolean isRecharge, boolean isCvvRequired) {
            super();
            this.paymentOption = paymentOption;
            this.cardNumber = cardNumber;
            this.cardExpiry = cardExpiry;
            this.cvv = cvv;
            this.rememberForUser = rememberForUser;
            this.isSavedCard = isSavedCard;
            this.isRecharge = isRecharge;
            this.isCvvRequired = isCvvRequired;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> defaultParams = new HashMap<>();
            try {
                // If the builder throws, the exception is reported and the empty map is returned,
                // so perform still posts the cart parameters without payment fields.
                defaultParams = PaymentProcessor.getBaseCCParamters(this.paymentOption, cvv, isSavedCard, cardNumber, cardExpiry, rememberForUser, isRecharge, isCvvRequired);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return defaultParams;
        }
    }

    private static class ElvPaymentParams extends HolidayCheckoutAction {
        /**
         * Sent as the rdoPaymentOption value by getBaseELVParamters.
         */
        String paymentOption = "elv";

        String accountHolderName;
        String cardNumber;
        String bankLocation;
        String bankLocationId;
        String bankName;
        String rechargeAgreementId;
        boolean rememberForUser;

        public ElvPaymentParams(String accountHolderName, String accountNumber, String bankLocation, String bankLocationId,
                                String bankName, String rechargeAgreementId, boolean rememberForuser) {
            super();
            this.accountHolderName = accountHolderName;
            this.cardNumber = accountNumber;
            this.bankLocation = bankLocation;
            this.bankLocationId = bankLocationId;
            this.bankName = bankName;
            this.rechargeAgreementId = rechargeAgreementId;

            // A null recharge agreement id becomes an empty string, so the posted map never
            // carries a null value for that key.
            if (rechargeAgreementId == null) {
                this.rechargeAgreementId = "";
            }

            this.rememberForUser = rememberForuser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> defaultParams = new HashMap<String, String>();
            try {
                // An exception is reported and leaves the empty map, as in the card action.
                defaultParams = PaymentProcessor.getBaseELVParamters(this.paymentOption, this.accountHolderName, this.cardNumber,
                        this.bankLocation, this.bankLocationId, this.bankName, this.rechargeAgreementId, rememberForUser);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return defaultParams;
        }
    }

    /**
     * Carries a single payment id for the pre-checkout path; buildParams yields a one-entry map
     * under "paymentID".
     */
    private static class PaymentIdPayload extends HolidayCheckoutAction {
        private String paymentId;

        public PaymentIdPayload(ProductType type, String jsonString) {
            super();
            this.paymentId = jsonString;
        }

        @Override
        public HashMap<String, String> buildParams() {
            final HashMap<String, String> result = new HashMap<>();

            try {
                // HashMap accepts a null value, so a null paymentId is posted under the key rather
                // than being left out.
                result.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Builds parameters for a Braintree nonce. The nonce's class, and for some classes the chosen
     * payment method, decide which option code is sent and whether card-only fields are added.
     */
    private static class NonceParams extends HolidayCheckoutAction {

        String serverPaymentNonce, clientPaymentNonce, expiredServerPaymentNonce;
        boolean isReusable;
        String rechargeAgreementId;
        String cardholderName;
        PaymentMethodNonce paymentNonce;
        boolean isAddedToAccount;
        CheckoutFactory.PaymentMethod paymentType;
        boolean rememberForUser;
        boolean hasExistingNonces;

        public NonceParams(boolean isReusable, String serverPaymentNonce, String clientPaymentNonce, String expiredServerPaymentNonce, String rechargeAgreementId,
                           String cardHolderName, PaymentMethodNonce clientNonce, boolean isAddedToAccount,
                           ProductType pageType, CheckoutFactory.PaymentMethod paymentMethod, boolean rememberForUser, boolean hasExistingNonces) {
            super();
            this.serverPaymentNonce = serverPaymentNonce;
            this.clientPaymentNonce = clientPaymentNonce;
            this.expiredServerPaymentNonce = expiredServerPaymentNonce;
            this.hasExistingNonces = hasExistingNonces;
            this.isReusable = isReusable;
            this.rechargeAgreementId = rechargeAgreementId;
            this.cardholderName = cardHolderName;
            this.paymentNonce = clientNonce;
            this.isAddedToAccount = isAddedToAccount;
            this.paymentType = paymentMethod;
            this.rememberForUser = rememberForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> defaultParams = new HashMap<String, String>();
            String nonceOption = null;

            try {
                // This key is written first and is the only entry when no nonce object was given.
                defaultParams.put("rdoPaymentOption", "bt");

                if (this.paymentNonce != null) {

                    // The raw nonce string is sent only when there are no stored nonces; with
                    // stored nonces, the card branch below sends those instead.
                    if (!hasExistingNonces) {
                        defaultParams.put("payment_nonce", this.paymentNonce.getNonce());
                    }

                    // The first matching check wins. A CardNonce submitted with the GOOGLE_PAY
                    // method is caught by the second test, so only CardNonces under other methods
                    // reach the card branch.
                    if (this.paymentNonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (paymentType == CheckoutFactory.PaymentMethod.GOOGLE_PAY && paymentNonce instanceof CardNonce) {
                        nonceOption = "GPAY";
                    } else if (this.paymentNonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (this.paymentNonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (this.paymentNonce instanceof LocalPaymentResult) {
                        if (paymentType == CheckoutFactory.PaymentMethod.IDEAL) {
                            nonceOption = "IDEL";
                        } else if (paymentType == CheckoutFactory.PaymentMethod.BANCONTACT) {
                            nonceOption = "BNCT";
                        } else if (paymentType == CheckoutFactory.PaymentMethod.P24) {
                            nonceOption = "P24";
                        } else if (paymentType == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
                            nonceOption = "KPNS";
                        }
                    } else if (this.paymentNonce instanceof CardNonce) {
                        // The card branch is the only one that adds the last four digits, the
                        // remember flag, the recharge id and the stored nonces.
                        nonceOption = "CC";
                        defaultParams.put("cc_num_last4", ((CardNonce) this.paymentNonce).getLastFour());

                        if (rememberForUser) {
                            defaultParams.put("remembered_for_user", "1");
                        } else {
                            defaultParams.put("remembered_for_user", "0");
                        }

                        if (!TextUtils.isEmpty(this.rechargeAgreementId)) {
                            defaultParams.put("recharge_agreement_id", this.rechargeAgreementId);
                        }

                        // Each stored nonce is added only when it is non-empty, so any subset of
                        // the three keys may appear.
                        if (hasExistingNonces) { // credit card only
                            if (!TextUtils.isEmpty(serverPaymentNonce)) {
                                defaultParams.put("server_payment_nonce", serverPaymentNonce);
                            }
                            if (!TextUtils.isEmpty(clientPaymentNonce)) {
                                defaultParams.put("client_payment_nonce", clientPaymentNonce);
                            }
                            if (!TextUtils.isEmpty(expiredServerPaymentNonce)) {
                                defaultParams.put("expired_server_payment_nonce", expiredServerPaymentNonce);
                            }
                        }
                    }
                    // TextUtils.isEmpty treats null as empty. Example: a PayPalAccountNonce
                    // without stored nonces yields rdoPaymentOption=bt, payment_nonce=<nonce
                    // string> and nonceOption=OTCH.
                    if (!TextUtils.isEmpty(nonceOption)) {
                        defaultParams.put("nonceOption", nonceOption);
                    }

                }
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }

            return defaultParams;
        }
    }

    /**
     * Shared request logic for all holiday-card actions. Subclasses supply only buildParams.
     */
    private abstract static class HolidayCheckoutAction implements CheckoutAction {

        @Override
        public void perform(final PaymentCallback callback) {
            try {
                if (callback != null) {
                    callback.showProgress();
                }

                // Cart parameters go in first, so putAll lets any key from buildParams replace a
                // cart key of the same name.
                HashMap<String, String> params = MDHolidayCardCart.getInstance().toPostParams();
                params.putAll(buildParams());

                //Set original order id.
                UpsellManager upsellManager = UpsellManager.getInstance();
                // Written after the merge, so this value wins over any original_order_id from the
                // cart or from the payment parameters.
                params.put("original_order_id", upsellManager.getOrderId());

                String previewAbsolutePath = MDHolidayCardCart.getInstance().convertPreviewBitmapToFile();
                // new File throws NullPointerException on a null path. That lands in the catch
                // block, which hides progress and reports a request error.
                final File previewFile = new File(previewAbsolutePath);

                HashMap<String, File> files = new HashMap<>();
                files.put("Filedata", previewFile);
                // The flag is set before the post is started, so it is already true even if the
                // request later fails.
                HomeState.setCheckoutClicked(true);

                // Only parameter names are logged, the values hold payment data.
                Logger.d("Holiday-Checkout", params.keySet().toString());
                // In this method hideProgress is called only from the catch block; after a reply,
                // ending the progress indicator is left to the callback's outcome handlers.
                ApiClient.getInstance().postWithFiles(params, files, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The temporary preview file is removed once the post succeeds. On this
                        // path success is reported with a null payment method.
                        previewFile.delete();
                        if (callback != null) {
                            callback.onPaymentSuccess(jsonObject, null);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject jsonObject) {
                        if (callback != null) {
                            // On a failed reply the callback gets onRequestError first and then
                            // onPaymentFailed with the reply.
                            callback.onRequestError();
                            callback.onPaymentFailed(jsonObject);
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions thrown before or while starting the post are logged, progress is
                // hidden and the callback gets a request error.
                ErrorReporter.error(e.toString());
                if (callback != null) {
                    callback.hideProgress();
                    callback.onRequestError();
                }
            }
        }

        @Override
        public void performForType(final PaymentCallback callback, final CheckoutFactory.PaymentMethod paymentMethod) {
            try {
                HashMap<String, String> params = MDHolidayCardCart.getInstance().toPostParams();
                params.putAll(buildParams());

                //Set original order id.
                UpsellManager upsellManager = UpsellManager.getInstance();
                params.put("original_order_id", upsellManager.getOrderId());

                String previewAbsolutePath = MDHolidayCardCart.getInstance().convertPreviewBitmapToFile();
                final File previewFile = new File(previewAbsolutePath);

                HashMap<String, File> files = new HashMap<>();
                files.put("Filedata", previewFile);
                HomeState.setCheckoutClicked(true);
                // Only parameter names are logged, the values hold payment data.
                Logger.d("Holiday-Checkout", params.keySet().toString());

                if (callback != null) {
                    callback.hideProgress();
                }
                ApiClient.getInstance().postWithFiles(params, files, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        previewFile.delete();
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
                    callback.hideProgress();
                    callback.onRequestError();
                }
            }
        }

        /**
         * Returns this action's payment fields. They are merged over the cart parameters, so they
         * take precedence on every key except original_order_id.
         */
        public abstract HashMap<String, String> buildParams();
    }
}
