/*
 * Sends the current cart to the pre-checkout endpoint together with payment fields built by one of
 * four action types. Each submit method wraps its arguments in an action and hands it to the
 * inherited checkout or preCheckout helper. BaseCheckout supplies perform and performForType: they
 * take the subclass's buildParams result, add the cart id, upsell and square-photo fields, export
 * the cart to a file and upload it. Results arrive through the PaymentCallback. On success the
 * callback gets the response as rewritten by JsonUtils. A missing cart file, or an exception while
 * the request is being prepared, becomes a failure with an empty JSON object. HomeState's
 * checkout-clicked flag is set before the upload.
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
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Processor for PRECHECK checkouts. Every payment kind it accepts goes to the same preCheckout
 * request and differs only in the fields its action builds.
 */
class PreCheckout extends PaymentProcessor {
    @Override
    public void submitPreCheckout(PaymentCallback callback,ProductType printType,String paymentId,CheckoutFactory.PaymentMethod type) {
        // Unlike the other submit methods, this one goes through preCheckout rather than checkout
        // and forwards the payment method along with the action.
        preCheckout(callback,new PaymentIdCheckout(printType,paymentId),type);
    }

    @Override
    public void submitNoncePayment(PaymentCallback callback, String firstName, String lastName, String paymentNonce, String orderId, boolean payAgain, String billingAddressId, PaymentMethodNonce nonce, boolean googlePayRetry,
                                   ProductType printType,CheckoutFactory.PaymentMethod type,boolean saveCard,boolean startOrder){
        // The orderId argument becomes the action's orderNumber, which is later sent as
        // recharge_agreement_id for card nonces.
        checkout(callback,new NonceCheckout(payAgain,firstName,lastName,paymentNonce,orderId,billingAddressId,nonce,googlePayRetry,printType,type,saveCard,startOrder));
    }

    @Override
    public void submitCreditCardPayment(PaymentCallback callback, String firstName, String lastName, String postalCode, String paymentNonce, boolean saveCard, boolean usevault, String originalCartId, boolean startOrder, boolean reuseTheCardType, ProductType printType,boolean save4UserCard) {
        // The card action receives no cart id of its own; the cartID sent is always the one the
        // current Cart reports.
        checkout(callback,new CreditCardCheckout( firstName,  lastName,  postalCode,  paymentNonce,  saveCard,  usevault,  reuseTheCardType,  printType, save4UserCard));
    }

    @Override
    public void submitElvPayment(PaymentCallback callback, String accountOwner, String bankName, String bankCode, String accountNumber, String email, String phone, String originalCartId, boolean startPayment, boolean saveElv, ProductType printType) {
        checkout(callback,new ElvCheckout( accountOwner,  bankName,  bankCode,  accountNumber,  email,  phone,saveElv,  printType));
    }


    /**
     * Request building shared by all actions in this processor. Subclasses supply only the payment
     * fields through buildParams, and this class adds the cart fields and performs the upload.
     */
    private static abstract class BaseCheckout implements PaymentProcessor.CheckoutAction {

        /**
         * The constructor replaces this default with whatever it receives, including null. A null
         * type counts as "not NORMAL_PRINT" below, so it sends a support_post_upsell of 0.
         */
        ProductType printType = ProductType.NORMAL_PRINT;
        public BaseCheckout(ProductType type){
            printType = type;
        }
        /**
         * May return null, in which case perform starts from an empty map. Keys written
         * afterwards, such as cartID or fileName, overwrite any same-named key the subclass
         * returned.
         */
        public abstract HashMap<String, String> buildParams();
        /**
         * Any exception while building or posting is logged and reported to the callback as a
         * failure. If the cart file does not exist, nothing is posted and the callback gets a failure.
         */
        public void perform(PaymentCallback callback){try{
            HashMap<String, String> params = buildParams();
            if (params == null) {
                params = new HashMap<String, String>();
            }
            // The cart fields are written after buildParams, so they take precedence over the
            // subclass's keys.
            String cartID = Cart.getInstance().getCartId();
            params.put("cartID", cartID);

            // support_post_upsell is 4 only for NORMAL_PRINT and 0 for every other type. For
            // example, a FRAME order sends "0" and a normal print sends "4".
            int postUpsell = 4;
            if(printType != ProductType.NORMAL_PRINT){
                postUpsell = 0;
            }
            params.put("support_post_upsell",String.valueOf(postUpsell));
            params.put("pretend_post_upsell","1");
            // Sends "1" when the cart reports that all of its items are square, otherwise "0".
            params.put("is_all_square_photos",Cart.getInstance().areAllItemsSquare()?"1":"0");
            // The cart is exported again on every call. The returned path is wrapped in a File,
            // and that file must exist before anything is uploaded.
            File file = new File(Cart.getInstance().exportCartFor(printType).getPath());
            if (file.exists()) {
                // The upload name is the cart id plus ".json": cart id 123 gives 123.json, and a
                // null id gives null.json. The file itself goes in the Filedata part.
                params.put("fileName", cartID + ".json");

                HashMap<String, File> fileParams = new HashMap<String, File>();
                fileParams.put("Filedata", file);
                // Set before the asynchronous request starts. The success handler and the catch
                // block below set it back to false.
                HomeState.setCheckoutClicked(true);
                JallaTorApi.getsInstance().preCheckout(params, fileParams, new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jo) {
                        // The exported cart file is removed once the server has answered
                        // successfully.
                        file.delete();

                        // The callback receives the object returned by
                        // JsonUtils.replaceKeyOfCDNUrl, not the raw response.
                        JSONObject jsonObject = JsonUtils.replaceKeyOfCDNUrl(jo);
                        // This path reports a null payment method. performForType passes its type
                        // here instead.
                        if (null != callback)
                            callback.onPaymentSuccess(jsonObject,null);
                        HomeState.setCheckoutClicked(false);

                }

                    @Override
                    public void onError(JSONObject error) {
                        if(null != callback){
                            // The error path calls onRequestError first, then onPaymentFailed with
                            // the server's error object.
                            callback.onRequestError();
                            callback.onPaymentFailed(error);
                        }
                    }
                });
            } else if (null != callback) {
                // No cart file means no request is made. The callback gets the same two calls as
                // on a server error, but with an empty object.
                callback.onRequestError();
                callback.onPaymentFailed(new JSONObject());
            }
        } catch (Exception e) {
            // The flag is cleared here because the exception may have been thrown after it was set
            // to true.
            ErrorReporter.error(e.toString());
            HomeState.setCheckoutClicked(false);
            if (null != callback) {
                callback.onRequestError();
                callback.onPaymentFailed(new JSONObject());
            }
        }
        };

        /**
         * Sends the same request as perform, with two differences. The payment method is handed to
         * onPaymentSuccess, and the error and missing-file paths call only onPaymentFailed, never
         * onRequestError.
         */
        public void performForType(PaymentCallback callback,CheckoutFactory.PaymentMethod type) {
        try {

            HashMap<String, String> params = buildParams();
            if (params == null) {
                params = new HashMap<String, String>();
            }
            String cartID = Cart.getInstance().getCartId();
            params.put("cartID", cartID);
            int postUpsell = 4;
            if(printType != ProductType.NORMAL_PRINT){
                postUpsell = 0;
            }
            params.put("support_post_upsell",String.valueOf(postUpsell));
            params.put("pretend_post_upsell","1");
            params.put("is_all_square_photos",Cart.getInstance().areAllItemsSquare()?"1":"0");
            File file = new File(Cart.getInstance().exportCartFor(printType).getPath());
            if (file.exists()) {
                params.put("fileName", cartID + ".json");

                HashMap<String, File> fileParams = new HashMap<String, File>();
                fileParams.put("Filedata", file);
                HomeState.setCheckoutClicked(true);


                JallaTorApi.getsInstance().preCheckout(params, fileParams, new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jo) {
                        file.delete();
                        JSONObject jsonObject = JsonUtils.replaceKeyOfCDNUrl(jo);
                        if(null != callback)
                            callback.onPaymentSuccess(jsonObject,type);
                        HomeState.setCheckoutClicked(false);

                    }

                    @Override
                    public void onError(JSONObject error) {
                        if(null != callback)
                            callback.onPaymentFailed(error);
                    }
                });
            } else if (null != callback) {
                callback.onPaymentFailed(new JSONObject());
            }


        } catch (Exception e) {
            ErrorReporter.error(e.toString());
            HomeState.setCheckoutClicked(false);
            if (null != callback)
                callback.onPaymentFailed(new JSONObject());
        }
    };
    }
    /**
     * Builds Braintree nonce fields from the PaymentMethodNonce object and the chosen payment
     * method.
     */
    private static class NonceCheckout extends BaseCheckout{

         boolean payAgain =false;
         String firstName;
         String lastName;
         String paymentNonce;
         String orderNumber;
         String billingAddressId;
         PaymentMethodNonce nonce;
         boolean googlePayRetry;
         CheckoutFactory.PaymentMethod paymentMethod;
         boolean saveCard;
         boolean startOrder;
        public NonceCheckout(boolean payAgain, String firstName, String lastName, String paymentNonce, String orderNumber, String billingAddressId, PaymentMethodNonce nonce, boolean googlePayRetry,ProductType type,
                             CheckoutFactory.PaymentMethod paymentMethod,boolean saveCard,boolean startOrder) {
                 super(type);
                 this.payAgain = payAgain;
                 this.firstName = firstName;
                 this.lastName = lastName;
                 this.paymentNonce = paymentNonce;
                 this.orderNumber = orderNumber;
                 this.billingAddressId = billingAddressId;
                 this.nonce = nonce;
                 this.googlePayRetry = googlePayRetry;
                 this.paymentMethod = paymentMethod;
                this.saveCard = saveCard;
                this.startOrder = startOrder;

        }
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                // rdoPaymentOption is always "bt". With a null nonce it is the only key this
                // method returns.
                params.put("rdoPaymentOption", "bt");
                 String paymentOption = null;
                // The first matching test picks the nonceOption code, in this order: Google Pay,
                // Samsung Pay, PayPal, local payment, then card. So a CardNonce with method
                // GOOGLE_PAY is sent as GPAY rather than CC, and gets no last-four field.
                if(null != nonce) {
                    params.put("payment_nonce", nonce.getNonce());
                    // Check the Google Pay.
                    if ((nonce instanceof GooglePaymentCardNonce) || (paymentMethod == CheckoutFactory.PaymentMethod.GOOGLE_PAY && (nonce instanceof CardNonce) ) ) {
                        // Send a different flag for Google Pay.
                        paymentOption = "GPAY";

                    } else if (nonce instanceof SamsungPayNonce) {
                        paymentOption = "SAMS";
                    } else if (nonce instanceof PayPalAccountNonce) {
                        paymentOption = "OTCH";
                    } else if (nonce instanceof LocalPaymentResult) {
                        // For a local payment result the code depends only on the method. Any
                        // method other than these four leaves paymentOption null, and then no
                        // nonceOption key is sent.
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
                        // Card-only fields: the last four digits, and remembered_for_user, which
                        // is "1" when saveCard is set and "0" otherwise.
                        params.put("cc_num_last4",((CardNonce) nonce).getLastFour());
                        if(saveCard){
                            params.put("remembered_for_user","1");
                        }else{
                            params.put("remembered_for_user","0");
                        }

                        // TextUtils.isEmpty is true for both null and "", so recharge_agreement_id
                        // is sent only when an order number was actually given.
                        if (!TextUtils.isEmpty(orderNumber)) {
                            params.put("recharge_agreement_id", orderNumber);
                        }
                    }
                    if(!TextUtils.isEmpty(paymentOption)){
                        params.put("nonceOption", paymentOption);
                    }

                }
                return params;
            } catch (Exception e) {
                // A failure partway through is reported, and the map filled so far is still
                // returned below.
                ErrorReporter.sendExceptionToGA(e);
            }
            return params;
        }

    }

    /**
     * Card payment entered directly. Its fields go to the inherited getBaseCCParamters unchanged.
     */
    private static class CreditCardCheckout extends BaseCheckout{
        String firstName;
        String lastName;
        String postalCode;
        String paymentNonce;
        boolean saveCard;
        boolean useVault;
        boolean reuseTheCardType;
        boolean save4UserCard;
        public CreditCardCheckout(String firstName, String lastName, String postalCode, String paymentNonce, boolean saveCard, boolean useVault, boolean reuseTheCardType,ProductType type,boolean save4UserCard) {
            super(type);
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
            // Arguments are positional and follow that method's order, not the field order: the
            // nonce and vault flag come before lastName and postalCode.
            return getBaseCCParamters( firstName, paymentNonce,  useVault,  lastName,  postalCode,saveCard,reuseTheCardType,save4UserCard);
        }
    }

    private static class ElvCheckout extends BaseCheckout{
        /**
         * Every request from this action sends "elv" as the payment type.
         */
        String paymentType = "elv";
        String accountOwner;
        String bankName;
        String bankCode;
        String accountNumber;
        String email;
        String phone ;
        boolean saveAccount;
        public ElvCheckout(String accountOwner, String bankName, String bankCode, String accountNumber, String email, String phone,boolean saveAccount,ProductType type) {
            super(type);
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

            return getBaseELVParamters( paymentType,  accountOwner,  bankName,  bankCode,  accountNumber,  email, phone,  saveAccount);
        }
    }

    /**
     * Action for an already known payment id, used by submitPreCheckout.
     */
    private static class PaymentIdCheckout extends BaseCheckout{
        private String paymentId;

        public PaymentIdCheckout(ProductType printType,String paymentId){
            super(printType);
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
