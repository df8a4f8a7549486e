package com.zalrolix.screens.mydeals.upsell.page;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The welcome page of an upsell: its continue button opens the designer with the extras this page
 * was started with (order, shipping method, product...), then this page closes.
 */
public class MDFullScreenImageActivity extends AppCompatActivity {
    private int screenType;
    private boolean fromMyDeals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenType = getIntent().getIntExtra("INTENT_PARAM_SRCEEN", -1);
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        LinearLayout root = new LinearLayout(this);
        Button continueButton = new Button(this);
        continueButton.setText(android.R.string.ok);
        continueButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        });
        root.addView(continueButton);
        setContentView(root);
    }

    public int getScreenType() {
        return screenType;
    }

    public boolean isFromMyDeals() {
        return fromMyDeals;
    }
}
