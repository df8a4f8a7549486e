package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

public class MDSelfInkStampConfirmActivity extends androidx.appcompat.app.AppCompatActivity {
}
