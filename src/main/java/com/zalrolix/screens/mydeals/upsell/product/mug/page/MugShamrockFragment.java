package com.zalrolix.screens.mydeals.upsell.product.mug.page;

/**
 * The mug designer of the shamrock campaign.
 */
public class MugShamrockFragment extends MugFragment {
}
