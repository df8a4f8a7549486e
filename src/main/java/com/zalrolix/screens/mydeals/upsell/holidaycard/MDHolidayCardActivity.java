package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.screens.mydeals.upsell.UpsellSource;

/**
 * The holiday card screen. Where it was opened from (INTENT_PARAM_FROM) is kept for the payment,
 * which reports a purchase by it.
 */
public class MDHolidayCardActivity extends AppCompatActivity {
    private static UpsellSource comeFrom = UpsellSource.CHECKOUT;

    public static UpsellSource getComeFrom() {
        return comeFrom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        comeFrom = from instanceof UpsellSource ? (UpsellSource) from : UpsellSource.CHECKOUT;
        setContentView(new FrameLayout(this));
    }
}
