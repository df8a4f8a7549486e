/*
 * Turns each payment submission into a request object whose buildParams supplies the fields for
 * one payment method, then hands it to the inherited checkout or preCheckout entry point. The
 * shared base CheckoutRequest2 adds the cart-wide fields and exports the cart for the chosen
 * product type. It then posts the fields plus the exported file through JallaTorApi, either as a
 * full checkout (perform) or as a pre-checkout (performForType). Both paths set the HomeState
 * checkout-clicked flag before sending, delete the exported file only after success, and report
 * each outcome to a PaymentCallback that may be null. A successful full checkout also stores
 * several response fields in UpsellManager before the callback runs.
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
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.ui.BraintreeDeviceData;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checkout processor for the print cart. It sends through JallaTorApi with the cart exported as
 * a JSON file.
 */
class CartCheckout extends PaymentProcessor {

    /**
     * Base for every request type here: subclasses supply only buildParams and a product type, and
     * the two send paths add the shared fields, the cart file and all callback handling.
     */
    public abstract static class CheckoutRequest2 implements CheckoutAction {

        public abstract HashMap<String, String> buildParams();

        /**
         * Product type that selects which cart export is sent and feeds the support_post_upsell
         * decision and the error-path flag reset; the constructor always replaces this default.
         */
        ProductType upsellMode = ProductType.NORMAL_PRINT;
        protected PaymentCallback checkoutPage = null;

        public CheckoutRequest2(ProductType upsellMode) {
            this.upsellMode = upsellMode;
        }

        /**
         * Full checkout: shows progress, builds the fields, exports the cart and posts both
         * through JallaTorApi.checkout. Results arrive later through the ApiCallback below. Any
         * exception thrown in this method is reported and turned into onPaymentFailed with an
         * empty JSON object.
         */
        @Override
        public void perform(final PaymentCallback callback) {

            try {
                if (callback != null)
                    callback.showProgress();

                // A null map from buildParams is replaced so the shared keys can still be added;
                // every key set after this point overwrites a same-named key the subclass
                // returned.
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                String cartId = Cart.getInstance().getCartId();
                params.put("cartID", cartId);
                // Only the full checkout path sends the device-data correlation id; performForType
                // leaves it out.
                params.put("device_data", BraintreeDeviceData.getBrainTreeCorrelationId());
                // pretend_post_upsell is sent as a constant 0 on both paths.
                String pretendPostUpsell = "0";
                // The value is 0 only for a product other than NORMAL_PRINT on a screen type other
                // than NEW_ORDER, otherwise 4; for example NORMAL_PRINT always yields 4. The
                // deeplink check below can turn a 0 into 4 but never the reverse.
                String supportPostUpsell = (upsellMode != ProductType.NORMAL_PRINT
                        && UpsellManager.getInstance().getUpsellScreenType() != UpsellOrderType.NEW_ORDER)
                        ? "0" : "4";
                if (McActivityManager.getInstance().isDeeplinkWithFrom(MyDealsFacade.getInstance().getDealSource())) {
                    supportPostUpsell = "4";
                }
                params.put("support_post_upsell", supportPostUpsell);
                params.put("pretend_post_upsell", pretendPostUpsell);
                boolean areAllSquare = Cart.getInstance().areAllItemsSquare();
                // Sent as 1 when the cart reports every item square, otherwise 0.
                params.put("is_all_square_photos", areAllSquare ? "1" : "0");


                // The export depends on upsellMode; its path is wrapped in a File so its existence
                // can be checked before upload and the file removed after success.
                Cart.ExportResult exportResult = Cart.getInstance().exportCartFor(upsellMode);
                final File file = new File(exportResult.getPath());
                // If the exported file is missing, nothing is sent and the callback gets a
                // failure.
                if (file.exists()) {
                    // The upload name comes from the cart id, so a cart id abc is sent as abc.json
                    // whatever the exported file is called on disk.
                    params.put("fileName", cartId + ".json");
                    HashMap<String, File> files = new HashMap<>();
                    files.put("Filedata", file);
                    // Set before the request goes out, so it is already true while the call is in
                    // flight; only the error branch below can set it back to false.
                    HomeState.setCheckoutClicked(true);
                    JallaTorApi.getsInstance().checkout(params, files, new JallaTorApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // The exported file is removed only on success; after an error it
                            // stays on disk.
                            if (file.exists()) {
                                file.delete();
                            }
                            // Runs on the raw response before the CDN key replacement and before
                            // the callback, so UpsellManager is already updated when the page
                            // reacts.
                            onPaymentResult(jsonObject);
                            JSONObject cdnReplacedJson = JsonUtils.replaceKeyOfCDNUrl(jsonObject);
                            // The callback gets the result of replaceKeyOfCDNUrl, not the raw
                            // response, and a null PaymentMethod.
                            if (callback != null) {
                                callback.onPaymentSuccess(cdnReplacedJson, null);
                            }
                        }

                        @Override
                        public void onError(JSONObject jsonObject) {
                            // The flag is cleared only when the error body has a result key that
                            // reads as false and the product is NORMAL_PRINT; a null body, a
                            // missing key or another product leaves it true.
                            if (jsonObject != null && jsonObject.has("result") && !jsonObject.optBoolean("result")
                                    && upsellMode == ProductType.NORMAL_PRINT) {
                                HomeState.setCheckoutClicked(false);
                            }
                            if (callback != null) {
                                callback.onPaymentFailed(jsonObject);
                            }
                        }
                    });
                } else if (callback != null) {
                    // No request is made when the export produced no file; an empty JSON object
                    // stands in place of a server body.
                    callback.onPaymentFailed(new JSONObject());
                }
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
                if (callback != null) {
                    callback.onPaymentFailed(new JSONObject());
                }
            }
        }

        /**
         * A null response changes nothing. Otherwise the promo code is emptied and the
         * UpsellManager flags are cleared first. Then three optional response fields are stored,
         * each defaulting to an empty string or false when absent.
         */
        private void onPaymentResult(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }

            // clear promo code
            UpsellManager.getInstance().setPromoCode("");
            UpsellManager.getInstance().clearFlags();
            UpsellManager.getInstance().setReferralCode(jsonObject.optString("3ds_nonce", ""));
            UpsellManager.getInstance().setHasPendingChange(jsonObject.optBoolean("liability_shifted", false));
            UpsellManager.getInstance().setCartType(jsonObject.optString("last_agreement_id", ""));
        }


        /**
         * Pre-checkout for a chosen PaymentMethod: the same field building and cart export as
         * perform, but without device_data, sent through JallaTorApi.preCheckout. It never calls
         * showProgress. Instead it hides progress just before sending, so any indicator the caller
         * showed is gone while the request runs.
         */
        @Override
        public void performForType(final PaymentCallback callback, final PaymentMethod paymentMethod) {

            Logger.d("payment log", "preCheckout: before execute 1");
            try {
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                String cartId = Cart.getInstance().getCartId();
                params.put("cartID", cartId);
                String pretendPostUpsell = "0";
                String supportPostUpsell = (upsellMode != ProductType.NORMAL_PRINT
                        && UpsellManager.getInstance().getUpsellScreenType() != UpsellOrderType.NEW_ORDER)
                        ? "0" : "4";
                if (McActivityManager.getInstance().isDeeplinkWithFrom(MyDealsFacade.getInstance().getDealSource())) {
                    supportPostUpsell = "4";
                }
                params.put("support_post_upsell", supportPostUpsell);
                params.put("pretend_post_upsell", pretendPostUpsell);
                boolean areAllSquare = Cart.getInstance().areAllItemsSquare();
                params.put("is_all_square_photos", areAllSquare ? "1" : "0");


                Cart.ExportResult exportResult = Cart.getInstance().exportCartFor(upsellMode);
                final File file = new File(exportResult.getPath());
                // If the exported file is missing, nothing is sent and the callback gets a failure.
                if (file.exists()) {
                    params.put("fileName", cartId + ".json");
                    HashMap<String, File> files = new HashMap<>();
                    files.put("Filedata", file);
                    HomeState.setCheckoutClicked(true);
                    if (callback != null)
                        callback.hideProgress();

                    Logger.d("payment log", "preCheckout: before execute 2");
                    JallaTorApi.getsInstance().preCheckout(params, files, new JallaTorApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Logger.d("payment log", "preCheckout: success " + jsonObject);

                            if (file.exists()) {
                                file.delete();
                            }
                            if (callback != null) {
                                // On this path the callback gets the raw response together with
                                // paymentMethod; there is no UpsellManager update and no CDN key
                                // replacement.
                                callback.onPaymentSuccess(jsonObject, paymentMethod);
                            }
                        }

                        @Override
                        public void onError(JSONObject jsonObject) {
                            Logger.d("payment log", "preCheckout: failed " + jsonObject);
                            if (jsonObject != null && jsonObject.has("result") && !jsonObject.optBoolean("result")
                                    && upsellMode == ProductType.NORMAL_PRINT) {
                                HomeState.setCheckoutClicked(false);
                            }
                            if (callback != null) {
                                callback.onPaymentFailed(jsonObject);
                            }
                        }
                    });
                } else if (callback != null) {
                    callback.onPaymentFailed(new JSONObject());
                }
            } catch (Exception e) {
                // Exceptions are reported, and the callback receives a failure call.
                e.printStackTrace();
                ErrorReporter.error(e.toString());
                if (callback != null) {
                    callback.onPaymentFailed(new JSONObject());
                }
            }
        }
    }

    /**
     * Pre-checkout fields consisting of paymentID alone; a null id is stored as a null value,
     * which HashMap accepts.
     */
    private static class PaymentIdParams extends CheckoutRequest2 {

        private String paymentId;

        public PaymentIdParams(ProductType upsellMode, String paymentId) {
            super(upsellMode);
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
     * Holds the values passed through from submitNoncePayment for a Braintree nonce payment.
     */
    private static class CardNonceParams extends CheckoutRequest2 {

        String serverPaymentNonce;
        String clientPaymentNonce;
        String useNonceIds;
        boolean sandboxed;
        boolean expiredServerPaymentNonce;
        private String rechargeAgreementId;
        String nonce;
        PaymentMethodNonce paymentMethod;
        boolean rememberedForUser;
        PaymentMethod paymentType;
        boolean saveCard;


        public CardNonceParams(boolean sandboxed, String useNonceIds, String serverPaymentNonce, String clientPaymentNonce,
                               String rechargeAgreementId, String nonce,
                               PaymentMethodNonce paymentMethod, boolean rememberedForUser, ProductType upsellMode,
                               PaymentMethod paymentType, boolean saveCard, boolean expiredServerPaymentNonce) {
            super(upsellMode);
            this.sandboxed = sandboxed;
            this.useNonceIds = useNonceIds;
            this.serverPaymentNonce = serverPaymentNonce;
            this.clientPaymentNonce = clientPaymentNonce;
            this.rechargeAgreementId = rechargeAgreementId;
            this.nonce = nonce;
            this.paymentMethod = paymentMethod;
            this.rememberedForUser = rememberedForUser;
            this.paymentType = paymentType;
            this.saveCard = saveCard;
            this.expiredServerPaymentNonce = expiredServerPaymentNonce;
        }

        /**
         * rdoPaymentOption is always bt, and every other field needs a non-null paymentMethod. The
         * instanceof chain is ordered: a GooglePaymentCardNonce, or a CardNonce when paymentType
         * is GOOGLE_PAY, becomes GPAY before the generic CardNonce branch, so those get no card
         * fields. Example: a plain CardNonce with saveCard true and a non-empty agreement id gives
         * payment_nonce, cc_num_last4, remembered_for_user 1, recharge_agreement_id and
         * nonceOption CC.
         */
        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("rdoPaymentOption", "bt");
                // payment nonce
                String nonceOption = null;
                if (paymentMethod != null) {
                    params.put("payment_nonce", paymentMethod.getNonce());
                    if (paymentMethod instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if ((paymentType == PaymentMethod.GOOGLE_PAY) && (paymentMethod instanceof CardNonce)) {
                        nonceOption = "GPAY";
                    } else if (paymentMethod instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (paymentMethod instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (paymentMethod instanceof LocalPaymentResult) {
                        // A LocalPaymentResult with a paymentType outside these four leaves
                        // nonceOption null, so no nonceOption key is sent.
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
                        // remembered_for_user is taken from saveCard, as 1 or 0.
                        if (saveCard) {
                            params.put("remembered_for_user", "1");
                        } else {
                            params.put("remembered_for_user", "0");
                        }
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            params.put("recharge_agreement_id", rechargeAgreementId);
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
     * Bank-account fields under the elv method code, built entirely by the shared PaymentProcessor
     * helper.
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
                         String recharge_agreement_id, boolean saveAccount, ProductType upsellMode) {
            super(upsellMode);
            this.accountHolder = accountHolder;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.email = email;
            this.phone = phone;
            this.rechargeAgreementId = recharge_agreement_id;
            // A null agreement id is stored as an empty string before it reaches the helper.
            if (recharge_agreement_id == null) {
                rechargeAgreementId = "";
            }
            this.saveAccount = saveAccount;
        }

        @Override
        public HashMap<String, String> buildParams() {
            // start building up the params
            return PaymentProcessor.getBaseELVParamters(paymentMethodCode, accountHolder, bankCode, accountNumber, email,
                    phone, rechargeAgreementId, saveAccount);

        }
    }

    /**
     * Raw card entry fields, passed to the helper in its own argument order, with cvv and its
     * option ahead of the number and expiry.
     */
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
                                ProductType upsellMode, boolean saveCard) {
            super(upsellMode);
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
            // start building up the params
            return PaymentProcessor.getBaseCCParamters(cardholderName, cvv, optionAfterCvv, cardNumber, expiry,
                    optionAfterExpiry, optionBeforeSave, saveCard);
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
                optionBeforeSave, upsellMode, saveCard));
    }

    /**
     * Wraps the bank-account entry in ElvParams and starts a full checkout.
     */
    @Override
    public void submitElvPayment(PaymentCallback callback, String accountHolder, String bankCode, String accountNumber,
                                 String email, String phone, String rechargeAgreementId, String tmpAgreementId, boolean renewAgreement,
                                 boolean saveAccount, ProductType upsellMode) {
        checkout(callback,
                new ElvParams(accountHolder, bankCode, accountNumber, email, phone, rechargeAgreementId, saveAccount, upsellMode));
    }

    /**
     * Wraps the nonce data in CardNonceParams, with sandboxed first and useNonceIds second in the
     * constructor, and starts a full checkout.
     */
    @Override
    public void submitNoncePayment(PaymentCallback callback, String useNonceIds, String serverPaymentNonce,
                                   String clientPaymentNonce, String rechargeAgreementId, boolean sandboxed, String nonce,
                                   PaymentMethodNonce paymentMethodNonce, boolean rememberedForUser, ProductType upsellMode,
                                   PaymentMethod paymentType, boolean saveCard, boolean expiredServerPaymentNonce) {
        checkout(callback, new CardNonceParams(sandboxed, useNonceIds, serverPaymentNonce, clientPaymentNonce,
                rechargeAgreementId, nonce, paymentMethodNonce, rememberedForUser, upsellMode, paymentType, saveCard,
                expiredServerPaymentNonce));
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
