package com.zalrolix.screens.mydeals.upsell.page;

public class MDFullScreenImageActivity extends androidx.appcompat.app.AppCompatActivity {
}
