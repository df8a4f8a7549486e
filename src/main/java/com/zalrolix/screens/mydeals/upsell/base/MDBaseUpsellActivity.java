package com.zalrolix.screens.mydeals.upsell.base;

public class MDBaseUpsellActivity extends androidx.appcompat.app.AppCompatActivity {
}
