package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The framed photo designer.
 */
public class PhotoFrameFragment extends ProductDesignFragment {
}
