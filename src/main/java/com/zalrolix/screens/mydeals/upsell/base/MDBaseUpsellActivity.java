package com.zalrolix.screens.mydeals.upsell.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the My Deals screens.
 */
public abstract class MDBaseUpsellActivity extends AppCompatActivity {
}
