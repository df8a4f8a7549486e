package com.zalrolix;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;

/**
 * Tells the app how a my-deals flow ended: the screens report here, and the one listener set by
 * the app hears it.
 */
public class MyDealsStatus {
    public enum CompletionType {
        PCA, PCU
    }

    public enum ActionType {
        GET_APP
    }

    public enum TriggerType {
    }

    public static class DeepLinkParam {
    }

    /**
     * Every callback does nothing unless overridden.
     */
    public abstract static class StatusListener {
        public void onCheckout(boolean isPurchased) {
        }

        public void onCheckout(FragmentActivity activity) {
        }

        public void onCompleted(CompletionType completionType, ActionType actionType) {
        }

        public void onOpenProduct(ProductType productType, MyDealsSource source, boolean newUser, UpsellSource origin) {
        }

        public void onGotoUpsell(ProductType productType, MyDealsSource source, boolean force, UpsellSource upsellSource) {
        }

        public void onTrigger(TriggerType triggerType, DeepLinkParam deepLinkParam) {
        }

        public void onClosed(FragmentActivity activity) {
        }

        public void onMyDealsClosed(boolean back) {
        }
    }

    private static StatusListener statusListener;

    private MyDealsStatus() {
    }

    public static void setMyDealsStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * The user left my deals with back.
     */
    public static void myDealsBack(FragmentActivity activity, DeepLinkParam deepLinkParam) {
        if (statusListener != null) {
            statusListener.onMyDealsClosed(true);
            statusListener.onClosed(activity);
        }
    }

    /**
     * The user declined the deals.
     */
    public static void myDealsNoThanks(FragmentActivity activity) {
        if (statusListener != null) {
            statusListener.onMyDealsClosed(false);
            statusListener.onClosed(activity);
        }
    }

    public static void myDealsCheckOut(boolean isPurchased) {
        if (statusListener != null) {
            statusListener.onCheckout(isPurchased);
        }
    }

    /**
     * The flow hands over to the app's own product screen.
     */
    public static void myDealsGoFPUpsell(ProductType productType, MyDealsSource source, boolean newUser, UpsellSource origin) {
        if (statusListener != null) {
            statusListener.onOpenProduct(productType, source, newUser, origin);
        }
    }
}
