package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

/**
 * The pillow designer of the dreamy (fleece) campaign.
 */
public class McDreamyFragment extends PillowFragment {
}
