package com.zalrolix.screens.mydeals.upsell.page;

public class MDUpsellTemplateActivity extends androidx.appcompat.app.AppCompatActivity {
}
