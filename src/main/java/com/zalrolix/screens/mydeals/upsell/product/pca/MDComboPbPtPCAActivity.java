package com.zalrolix.screens.mydeals.upsell.product.pca;

public class MDComboPbPtPCAActivity {
}
