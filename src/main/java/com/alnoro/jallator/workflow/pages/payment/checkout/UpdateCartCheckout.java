/*
 * Each submit method wraps its arguments in an action built on UpdateBaseCheckout and passes it to
 * the inherited checkout or preCheckout helper. The action's buildParams supplies the payment
 * fields. The base class adds the cart id, exports the cart for the print type, and uploads both
 * to updateCart. perform also shows progress first, adds Braintree device data, and stores the
 * response's 3ds_nonce in UpsellManager before the callback runs. performForType leaves out those
 * three steps and reports the payment method on success. A missing cart file, or an exception
 * while the request is being prepared, ends in a hidden progress indicator and onPaymentFailed
 * with an empty object.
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
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.ui.BraintreeDeviceData;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Processor for updating an existing order's cart. Its actions post to updateCart and carry
 * the original order and pay_again alongside the payment fields.
 */
class UpdateCartCheckout extends PaymentProcessor {
    @Override
    public void submitPreCheckout(PaymentCallback callback, ProductType printType, String paymentId, CheckoutFactory.PaymentMethod type) {
        // The payment id goes into an action with no original order and a payAgain of false.
        preCheckout(callback,new UpdatePaymentIdCheckout(printType,paymentId),type);
    }

    @Override
    public void submitCreditCardPayment(PaymentCallback callback, String firstName, String lastName, String postalCode, String paymentNonce, boolean saveCard, boolean usevault, String originalCartId, boolean payAgain, boolean reuseTheCardType,ProductType type, boolean save4UserCard) {
        // originalCartId becomes the action's originalOrderId, which is sent as orig_order next to
        // the card fields.
        checkout(callback,new UpdateCreditCardCheckout(originalCartId, firstName, lastName, postalCode, paymentNonce,saveCard,usevault,payAgain,reuseTheCardType,type,save4UserCard));

    }



    @Override
    public void submitElvPayment(PaymentCallback callback, String accountOwner, String bankName, String bankCode, String accountNumber, String email, String phone, String originalCartId, boolean payAgain, boolean saveAccount,ProductType type) {

        // ELV updates likewise carry the original id and the pay-again flag, as orig_order and
        // pay_again.
        checkout(callback,  new UpdateElvCheckout(originalCartId, accountOwner, bankName,  bankCode,  accountNumber,  email,  phone, payAgain,saveAccount,type));
    }

    @Override
    public void submitNoncePayment(PaymentCallback callback, String firstName, String lastName, String paymentNonce, String originalCartId, boolean payAgain, String orderId, PaymentMethodNonce nonce, boolean googlePayRetry,ProductType type,CheckoutFactory.PaymentMethod paymentMethod,boolean saveCard,boolean startOrder) {

        checkout(callback,new UpdateNonceCheckout( payAgain, firstName,  lastName,  paymentNonce,  originalCartId, orderId,  nonce, googlePayRetry,type,paymentMethod,saveCard,startOrder));
    }

    /**
     * Base for every update action. It holds the original order id and pay-again flag that
     * subclasses add to their parameters, and it performs the upload.
     */
    public abstract static class UpdateBaseCheckout implements PaymentProcessor.CheckoutAction {

        boolean payAgain;
        String originalOrderId;
        /**
         * The FRAME initializer never survives, because the constructor assigns printType
         * unconditionally, even when the value is null.
         */
        ProductType printType = ProductType.FRAME;


         public UpdateBaseCheckout(String originalOrderId,boolean payAgain,ProductType printType){
             this.originalOrderId = originalOrderId;
             this.payAgain = payAgain;
             this.printType = printType;
         }
        /**
         * May return null, in which case the request starts from an empty map. cartID and fileName
         * are written afterwards and override same-named keys.
         */
        public abstract HashMap<String, String> buildParams();
        /**
         * Exceptions are logged, then progress is hidden and the callback is told of the failure.
         * With no cart file no request is made, and the callback is told of the failure likewise.
         */
        public void perform(PaymentCallback callback){try{
            if(null != callback){
                // Progress is shown before any work starts. The missing-file and exception paths
                // hide it again through notifyFailure.
                callback.showProgress();
            }
            HashMap<String, String> params = buildParams();

            if (params == null) {
                params = new HashMap<String, String>();
            }
            String cartID = Cart.getInstance().getCartId();
            params.put("cartID", cartID);
            // Only perform sends device_data; performForType does not add it.
            params.put("device_data", BraintreeDeviceData.getBrainTreeCorrelationId());
            File file = new File(Cart.getInstance().exportCartFor(printType).getPath());
            if (file.exists()) {
                // As in the pre-checkout flow, cart id 123 uploads as 123.json in the Filedata
                // part.
                params.put("fileName", cartID + ".json");

                HashMap<String, File> fileParams = new HashMap<String, File>();
                fileParams.put("Filedata", file);
                HomeState.setCheckoutClicked(true);
                JallaTorApi.getsInstance().updateCart(params, fileParams, new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jo) {
                        // The uploaded file is removed, and the 3ds_nonce is stored before the
                        // callback runs.
                        file.delete();
                        storeThreeDsNonce(jo);
                        if (null != callback)
                            callback.onPaymentSuccess(jo,null);

                    }

                    @Override
                    public void onError(JSONObject error) {
                        if(null != callback){
                            // A server error calls onRequestError first, then onPaymentFailed with
                            // the error object.
                            callback.onRequestError();
                            callback.onPaymentFailed(error);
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
         * Shared failure report: hides progress, then fails with an empty JSON object. Does
         * nothing when the callback is null.
         */
        private void notifyFailure(PaymentCallback callback) {
            if (null != callback) {
                callback.hideProgress();
                callback.onPaymentFailed(new JSONObject());
            }
        }

        /**
         * Does nothing for a null response. Otherwise it clears the payment token and resets the
         * payment state, then stores the nonce as the last write. optString returns "" for a
         * missing key, so {"3ds_nonce":"abc"} stores abc, and a response without the key stores an
         * empty string.
         */
        private void storeThreeDsNonce(JSONObject jo) {
             if(jo == null){
                 return;
             }
            UpsellManager.getInstance().setPaymentToken("");
        UpsellManager.getInstance().resetPaymentState();
        String nonce = jo.optString("3ds_nonce");
        if(TextUtils.isEmpty(nonce)){
            UpsellManager.getInstance().setThreeDsNonce("");
        }else{
            UpsellManager.getInstance().setThreeDsNonce(nonce);
        }
         }

        /**
         * Same upload as perform, but with no progress show, no device_data and no nonce storage.
         * It hides progress once the cart file is found. The success path passes the payment
         * method to the callback, and the error path calls only onPaymentFailed.
         */
        public void performForType(PaymentCallback callback, CheckoutFactory.PaymentMethod type) {
            try {

                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                String cartID = Cart.getInstance().getCartId();
                params.put("cartID", cartID);

                File file = new File(Cart.getInstance().exportCartFor(printType).getPath());
                if (file.exists()) {
                    params.put("fileName", cartID + ".json");

                    HashMap<String, File> fileParams = new HashMap<String, File>();
                    fileParams.put("Filedata", file);
                    if(callback != null){
                        callback.hideProgress();
                    }
                    HomeState.setCheckoutClicked(true);


                    JallaTorApi.getsInstance().updateCart(params, fileParams, new JallaTorApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jo) {
                            file.delete();
                            if(null != callback)
                                callback.onPaymentSuccess(jo,type);

                        }

                        @Override
                        public void onError(JSONObject error) {
                            if(null != callback)
                                callback.onPaymentFailed(error);
                        }
                    });
                } else {
                    notifyFailure(callback);
                }


            } catch (Exception e) {
                ErrorReporter.error(e.toString());
                notifyFailure(callback);
            }
        };
    }
    /**
     * Nonce action for updates. Besides the card fields, it can send server, client and expired
     * server nonces when hasServerNonce is set.
     */
    private static class UpdateNonceCheckout extends UpdateBaseCheckout{
        /**
         * This field shadows the base class's payAgain. buildParams reads the base field instead.
         */
        boolean payAgain =false;

        String orderNumber;
        String rechargeAgreementId;
        PaymentMethodNonce nonce;

        CheckoutFactory.PaymentMethod paymentMethod;
        boolean rememberForUser;
        boolean sendNonce;
        private boolean hasServerNonce;
        private String expiredServerNonce;
        private String serverNonce;
        private String clientNonce;

        public UpdateNonceCheckout(boolean payAgain, String serverNonce, String clientNonce,String expiredServerNonce, String rechargeAgreementId, String orderNumber, PaymentMethodNonce nonce, boolean sendNonce, ProductType type,CheckoutFactory.PaymentMethod paymentMethod,boolean rememberForUser,boolean hasServerNonce) {
            // The base pay-again flag comes from UpsellManager's upsell mode, not from the
            // payAgain argument, and orderNumber becomes originalOrderId.
            super(orderNumber,(UpsellManager.getInstance().isInUpsellMode()),type);
            this.serverNonce = serverNonce;
            this.clientNonce = clientNonce;
            this.expiredServerNonce = expiredServerNonce;
            this.payAgain = payAgain;
            this.hasServerNonce = hasServerNonce;
            this.rechargeAgreementId = rechargeAgreementId;
            this.orderNumber = orderNumber;
            this.nonce = nonce;
            this.sendNonce = sendNonce;
            this.paymentMethod = paymentMethod;
            this.rememberForUser = rememberForUser;

        }
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("orig_order", originalOrderId);
                // Sends "1" only when the upsell mode was active at construction, otherwise "0".
                params.put("pay_again", super.payAgain ? "1" : "0");
                params.put("rdoPaymentOption", "bt");
                String paymentOption = null;
                // The tests run in the same order as in the pre-checkout nonce action: Google Pay,
                // Samsung Pay, PayPal, local payment, then card.
                if(null != nonce) {
                    // When hasServerNonce is set, the client nonce string is left out and the
                    // server-side nonce fields are sent in the card branch instead.
                    if (!hasServerNonce) {
                        params.put("payment_nonce", nonce.getNonce());
                    }
                    // Check the Google Pay.
                    if ((nonce instanceof GooglePaymentCardNonce) || (paymentMethod == CheckoutFactory.PaymentMethod.GOOGLE_PAY && (nonce instanceof CardNonce) ) ) {
                        // Send a different flag for Google Pay.
                        paymentOption = "GPAY";

                    } else if (nonce instanceof SamsungPayNonce) {
                        paymentOption = "SAMS";
                    } else if (nonce instanceof PayPalAccountNonce) {
                        paymentOption = "OTCH";
                    } else if (nonce instanceof LocalPaymentResult) {
                        if (paymentMethod == CheckoutFactory.PaymentMethod.IDEAL) {
                            paymentOption = "IDEL";
                        } else if (paymentMethod == CheckoutFactory.PaymentMethod.BANCONTACT) {
                            paymentOption = "BNCT";
                        } else if(paymentMethod == CheckoutFactory.PaymentMethod.P24){
                            paymentOption = "P24";
                        } else if (paymentMethod == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
                            paymentOption = "KPNS";
                        }
                    } else if(nonce instanceof CardNonce){
                        paymentOption = "CC";
                        params.put("cc_num_last4",((CardNonce) nonce).getLastFour());
                        if(!TextUtils.isEmpty(rechargeAgreementId)){
                            params.put("recharge_agreement_id",rechargeAgreementId);
                        }
                        if(rememberForUser){
                            params.put("remembered_for_user","1");
                        }else{
                            params.put("remembered_for_user","0");
                        }
                        // Each of the three server-side nonce fields is sent only when it is
                        // non-empty.
                        if(hasServerNonce){
                            if(!TextUtils.isEmpty(serverNonce)){
                                params.put("server_payment_nonce",serverNonce);
                            }
                            if(!TextUtils.isEmpty(clientNonce)){
                                params.put("client_payment_nonce",clientNonce);
                            }
                            if(!TextUtils.isEmpty(expiredServerNonce)){
                                params.put("expired_server_payment_nonce",expiredServerNonce);
                            }

                        }

                    }
                    if(!TextUtils.isEmpty(paymentOption)){
                        params.put("nonceOption", paymentOption);
                    }

                }else{
                    // With no nonce object the request still goes out as a card payment.
                    // nonceOption is CC and the same card and server-nonce fields are added, but
                    // without cc_num_last4 or payment_nonce.
                    params.put("nonceOption", "CC");
                    if(!TextUtils.isEmpty(rechargeAgreementId)){
                        params.put("recharge_agreement_id",rechargeAgreementId);
                    }
                    if(rememberForUser){
                        params.put("remembered_for_user","1");
                    }else{
                        params.put("remembered_for_user","0");
                    }
                    if(hasServerNonce){
                        if(!TextUtils.isEmpty(serverNonce)){
                            params.put("server_payment_nonce",serverNonce);
                        }
                        if(!TextUtils.isEmpty(clientNonce)){
                            params.put("client_payment_nonce",clientNonce);
                        }
                        if(!TextUtils.isEmpty(expiredServerNonce)){
                            params.put("expired_server_payment_nonce",expiredServerNonce);
                        }

                    }
                }


            } catch (Exception e) {
                // A failure is reported, and whatever the map holds at that point is returned.
                ErrorReporter.sendExceptionToGA(e);
            }
            return params;
        }

    }

    private static class UpdateCreditCardCheckout extends UpdateBaseCheckout{
        String firstName;
        String lastName;
        String postalCode;
        String paymentNonce;
        boolean saveCard;
        boolean useVault;
        boolean reuseTheCardType;
        boolean save4UserCard;
        public UpdateCreditCardCheckout(String originalCartId, String firstName, String lastName, String postalCode, String paymentNonce,boolean saveCard, boolean useVault,boolean payAgain,boolean reuseTheCardType,ProductType type,boolean save4UserCard){
            super(originalCartId,payAgain,type);
            this.firstName = firstName;
            this.lastName = lastName;
            this.postalCode = postalCode;
            this.paymentNonce = paymentNonce;
            this.saveCard = saveCard;
            this.useVault = useVault;
            this.reuseTheCardType = reuseTheCardType;
            this.save4UserCard = save4UserCard;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                // Starts from the shared card parameters. If that call throws, the empty map
                // created above is what gets returned.
                params = getBaseCCParamters( firstName, paymentNonce,  useVault,  lastName,  postalCode,saveCard,reuseTheCardType,save4UserCard);

                params.put("orig_order", originalOrderId);
                params.put("pay_again", payAgain ? "1" : "0");
                // A non-empty value from UpsellManager's getReferralCode is sent as
                // server_payment_nonce.
                String threeDs = UpsellManager.getInstance().getReferralCode();
                if(!TextUtils.isEmpty(threeDs)){
                    params.put("server_payment_nonce",threeDs);
                }
                return params;
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return params;
    }
    }

    private static class UpdateElvCheckout extends UpdateBaseCheckout{
        String paymentType = "elv";
        String accountOwner;
        String bankName;
        String bankCode;
        String accountNumber;
        String email;
        String phone ;
        boolean saveAccount;
        public UpdateElvCheckout(String originalOrderId, String accountOwner, String bankName, String bankCode, String accountNumber, String email, String phone, boolean payAgain, boolean saveAccount,ProductType type) {
            super(originalOrderId,payAgain,type);
            this.accountOwner = accountOwner;
            this.bankName = bankName;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.email = email;
            this.phone = phone;
            // A null phone is stored as an empty string before it reaches getBaseELVParamters.
            if (phone == null) {
                this.phone = "";
            }
            this.saveAccount = saveAccount;
        }


        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params = getBaseELVParamters( paymentType,  accountOwner,  bankName,  bankCode,  accountNumber,  email, phone,  saveAccount);

                // pay_again and orig_order are added after the base ELV fields, so they override
                // any same-named keys from that builder.
                params.put("pay_again", payAgain ? "1" : "0");
                params.put("orig_order",originalOrderId);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return params;

        }
    }

    private static class UpdatePaymentIdCheckout extends UpdateBaseCheckout{
        private String paymentId;
        public UpdatePaymentIdCheckout(ProductType printType,String paymentId){
            // Has no original order and a payAgain of false. Its buildParams sends only paymentID,
            // so neither base field is sent.
            super(null,false,printType);
            this.paymentId = paymentId;
        }
        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                // Only paymentID is set. A null id is stored as a null value, which HashMap
                // allows.
                params.put("paymentID", paymentId);
                return params;
            } catch (Exception e) {
                e.printStackTrace();
                return params;
            }

        }
    }
}
