/*
 * Hands out one shared PaymentProcessor per CheckoutType. Each processor is created on first
 * request under a lock on PaymentProcessor.class and cached in a static map, so later calls with
 * the same type return the same object. The class also declares the checkout kinds and the payment
 * methods that processors pass to callbacks and use to choose a nonce code, and it holds a static
 * square-photo flag with a setter.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import java.util.HashMap;

public class CheckoutFactory {


    /**
     * Cache shared by every caller, keyed by checkout type. It is filled lazily and is only read
     * or written inside the lock in getCheckoutFactory.
     */
    private static HashMap<CheckoutType, PaymentProcessor> checkoutFactories = new HashMap<>();
    static boolean filterSquarePhotos = true;

    public enum CheckoutType{
        PRECHECK,
        NORMAL,
        UPSELL,
        UPSELL_ASK_PRICE,
        HOLIDAY_CARD,
        UPDATE_CART,
        SELF_INK_STAMP
    }
    /**
     * Payment method carried through to callbacks. The nonce actions test GOOGLE_PAY, IDEAL,
     * BANCONTACT, P24 and SOFORT_BRAIN_TREE to pick the nonceOption code they send.
     */
    public enum PaymentMethod{
        UNKNOWN,
        CREDIT_CARD,
        PAYPAL,
        ELV,
        CAB,
        ThreeDSecure,
        KLARNA,
        GOOGLE_WALLET,
        ANDROID_PAY,
        GOOGLE_PAY,

        SOFORT,
        SEPA,
        IDEAL,
        SAMSUNG_PAY,
        BANCONTACT,
        P24,
        SOFORT_BRAIN_TREE
    }



    /**
     * Returns the cached processor for the type, building it only when the map has no entry. For
     * example, the first NORMAL call creates a CartCheckout, and every later NORMAL call returns
     * that same instance. SELF_INK_STAMP is served by LegacyCheckout.
     */
    public static PaymentProcessor getCheckoutFactory(CheckoutType type){
        // Every read of the shared map happens under the lock, so a thread that waited finds the
        // processor the first one made instead of creating another.
        synchronized (PaymentProcessor.class) {
            if(checkoutFactories.get(type) == null){//double check
                if(checkoutFactories.get(type) == null) {
                    PaymentProcessor processor;
                    switch (type) {
                        case PRECHECK:
                            processor = new PreCheckout();
                            break;
                        case NORMAL:
                            processor = new CartCheckout();
                            break;
                        case UPSELL:
                            processor = new UpsellCheckout();
                            break;
                        case UPSELL_ASK_PRICE:
                            processor = new UpsellAskPriceCheckout();
                            break;
                        case HOLIDAY_CARD:
                            processor = new HolidayCardPaymentProcessor();
                            break;
                        case UPDATE_CART:
                            processor = new UpdateCartCheckout();
                            break;
                        case SELF_INK_STAMP:
                            processor = new LegacyCheckout();
                            break;
                        // Every current constant has its own case, so the default is reached only
                        // by a constant without one. A null type gets past the map lookups, but
                        // the switch on it throws NullPointerException.
                        default:
                            processor = new CartCheckout();
                            break;
                    }
                checkoutFactories.put(type,processor);
                }
            }
            return checkoutFactories.get(type);
        }
    }
    public static void setFilterSquarePhotos(boolean filterSquarePhotos) {
        CheckoutFactory.filterSquarePhotos = filterSquarePhotos;
    }
}
