/*
 * Prices the current cart on the server and turns the reply into calls on an optional
 * OrderListener. submitOrder first tells the listener to hide progress and tells the listener's
 * upsell handler that a submit started. It then exports the cart to a file, using exportCartFor
 * when a product type was given to the constructor, and sends that path with the account email to
 * JallaTorApi.getPrice. Both callbacks delete the exported file. On success the chargeback flag is
 * stored and the response is reported. On error the code and promo type decide between the upsell
 * handler, a resubmit or a failure result. Every listener call is skipped while no listener is
 * set.
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.File;

import org.json.JSONObject;

public class OrderSubmitter {

    private static final String tag = "a";
    /**
     * The callbacks read this field when the reply arrives, so replacing the listener after
     * submitOrder changes who receives the result.
     */
    private OrderListener listener = null;
    /** Denote if this order post is upsell one. */
    private ProductType upsell = null;

    /**
     * Default constructor.
     */
    public OrderSubmitter() {
    }

    /**
     * @param upsellFlag: Denotes if the order post is upsell one.
     */
    public OrderSubmitter(ProductType upsellFlag) {
        // When non-null, submitOrder exports the cart through exportCartFor with this type instead
        // of exportCart.
        upsell = upsellFlag;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Order Submit.
     */
    public void submitOrder(final boolean isPromoItemAdded) {

        if (listener != null) {
            listener.hideProgress();

            if (listener.getUpsell() != null) {
                listener.getUpsell().onSubmit();
            }
        }

        final String email = AccountManager.getEmail();
        // Final so both asynchronous callbacks can delete the same exported file once the server
        // answers.
        final String cartPath;
        if (upsell != null) {
            cartPath = Cart.getInstance().exportCartFor(upsell).getPath();
        } else {
            cartPath = Cart.getInstance().exportCart().getPath();
        }

        // isPromoItemAdded is captured here and passed unchanged as the last argument of every
        // showResult call below.
        JallaTorApi.getsInstance().getPrice(email, cartPath, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The exported file is only needed for the request, so it is removed first; a
                // failed delete is logged and does not stop result handling.
                try {
                    File f = new File(cartPath);
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String message = response.optString("message");

                // A missing elv_chargeback key resets the flag to false, so an earlier order's
                // value never carries over; a value that is not a boolean throws, is logged and
                // leaves the old flag.
                try {
                    if (response.has("elv_chargeback")) {
                        AccountManager.setIsELVChargeback(response.getBoolean("elv_chargeback"));
                    } else {
                        AccountManager.setIsELVChargeback(false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // onOrderResponse and onFinish run before showResult, so the listener holds the
                // priced response before the result is shown.
                if (listener != null) {
                    listener.onOrderResponse(response);
                    listener.onFinish();
                }

                try {
                    if (listener != null) {
                        // Success always reports error code -1 and no title.
                        listener.showResult(true, -1, null, message, isPromoItemAdded);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject error) {
                // The file is deleted before the null-listener check, so it is removed even when
                // nobody listens.
                File f = new File(cartPath);
                if (f.exists()) {
                    f.delete();
                }
                if (listener == null) {
                    return;
                }
                // With a null error the defaults are -1 and empty strings; a missing key gives 0
                // or an empty string, so a reply without promoType takes the else branch below.
                int errorCode = error != null ? error.optInt("error") : -1;
                String promoCode = error != null ? error.optString("promoType") : "";
                String message = error != null ? error.optString("message") : "";
                String title = error != null ? error.optString("title") : "";

                // A null error means no parsed reply: the listener reloads, shows the generic
                // price error text, gets code -1, and handling stops.
                if (error == null) {
                    listener.setLoading(true);
                    String errorMessage = PurpleRainApp.getLastInstance().getResources().getString(R.string.strGetPriceErrorBody);
                    listener.showResult(false, -1, title, errorMessage, isPromoItemAdded);
                    listener.onOrderError(-1);
                    return;
                } else if (errorCode == 26) {
                    if (listener != null) {
                        listener.onOrderError(errorCode);
                    }
                }

                // A user promo error calls listener.submitOrder(false), reports -1, shows the
                // server message and calls onDone, returning before the shared showResult at the
                // end.
                if (promoCode.equalsIgnoreCase("user")) {
                    if (listener != null) {
                        if (listener.getUpsell() != null) {
                            listener.getUpsell().onUserPromoError();
                        }
                        listener.submitOrder(false);
                        listener.onOrderError(-1);
                        listener.showResult(false, errorCode, title, message, isPromoItemAdded);
                        listener.onDone();
                        return;
                    }

                } else {
                    if (listener != null && listener.getUpsell() != null) {
                        // STOP calls listener.submitOrder(false) and ends silently when the
                        // message is empty, otherwise falls through to showResult; RELOAD sets
                        // loading and continues; any other value changes nothing.
                        switch (listener.getUpsell().handlePromoError(errorCode, promoCode)) {
                            case UpsellHandler.STOP: {
                                listener.submitOrder(false);
                                if (TextUtils.isEmpty(message)) {
                                    return;
                                }
                                break;
                            }
                            case UpsellHandler.RELOAD: {
                                listener.setLoading(true);
                                break;
                            }
                        }
                    }
                }

                // Code 11 is reported to onOrderError before the result is shown.
                if (errorCode == 11 && listener != null) {
                    listener.onOrderError(errorCode);
                }

                try {
                    if (listener != null) {
                        listener.showResult(false, errorCode, title, message, isPromoItemAdded);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public interface OrderListener {

        void hideProgress();

        void submitOrder(boolean isPromoItemAdded);

        void onDone();

        void setLoading(boolean loading);

        void onFinish();

        UpsellHandler getUpsell();

        void onOrderResponse(JSONObject response);

        void onOrderError(int code);

        void showResult(boolean success, int errorCode, String error, String message, boolean upsellOrder);
    }
}
