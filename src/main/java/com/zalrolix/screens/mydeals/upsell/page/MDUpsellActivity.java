package com.zalrolix.screens.mydeals.upsell.page;

public class MDUpsellActivity extends androidx.appcompat.app.AppCompatActivity {
}
