package com.zalrolix.screens.mydeals.upsell;

/**
 * How the upsell page shows its finalize step: as usual, or hidden.
 */
public enum UpsellUiState {
    UINormal,
    UIFinalizeHidden
}
