package com.alnoro.jallator.workflow.pages.holidaycard.finallize;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.LocaleUtils;
import com.zalrolix.fpfr.R;

/**
 * Cart screen of holiday card orders; its callers pass nothing and read no result.
 */
public class FPHolidayCardShoppingCartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocaleUtils.getString(R.string.shopping_cart));
        TextView text = new TextView(this);
        text.setText(LocaleUtils.getString(R.string.shopping_cart));
        setContentView(text);
    }
}
