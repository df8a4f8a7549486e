package com.zalrolix.screens.mydeals.upsell;

/**
 * Where an upsell flow was started. The value names the flow family, which picks the deals cart:
 * "drawer" flows use the My Deals cart, "deeplink" flows the PCU cart, "normal" ones the cart of
 * the print order.
 */
public enum UpsellSource {
    NORMAL("normal"),
    CHECKOUT("normal"),
    NORMAL_DEALS("normal"),
    NORMAL_POST_PCU("normal"),
    POST_PCU_BEFORE_CHECKOUT("normal"),
    LEFT_DRAWER("drawer"),
    DEALS_FROM_DRAWER("drawer"),
    DEALS_FROM_DEEPLINK("drawer"),
    PCU_FROM_DRAWER("deeplink"),
    PCU_FROM_DEEPLINK("deeplink");

    private final String value;

    UpsellSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return value;
    }

    public String getKey() {
        return value;
    }

    public String getSourceName() {
        return value;
    }

    public String getType() {
        return value;
    }

    public static boolean isFromDrawer(UpsellSource source) {
        return source == DEALS_FROM_DRAWER || source == PCU_FROM_DRAWER;
    }

    public static boolean isFromDeeplink(UpsellSource source) {
        return source == DEALS_FROM_DEEPLINK || source == PCU_FROM_DEEPLINK;
    }

    public static boolean isDeals(UpsellSource source) {
        return source == DEALS_FROM_DRAWER || source == DEALS_FROM_DEEPLINK || source == NORMAL_DEALS;
    }

    public static boolean isPCU(UpsellSource source) {
        return source == PCU_FROM_DRAWER || source == PCU_FROM_DEEPLINK || source == NORMAL_POST_PCU;
    }

    public static boolean isNormal(UpsellSource source) {
        return source != null && "normal".equals(source.value);
    }
}
