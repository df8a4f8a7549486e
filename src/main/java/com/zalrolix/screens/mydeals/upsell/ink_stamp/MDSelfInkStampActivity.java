package com.zalrolix.screens.mydeals.upsell.ink_stamp;

public class MDSelfInkStampActivity extends androidx.appcompat.app.AppCompatActivity {
}
