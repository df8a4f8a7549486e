/*
 * Shows an empty frame as its content and keeps the "templateID" extra of the starting intent for
 * getTemplateId.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The holiday card upload screen for the template given as "templateID".
 */
public class MDHolidayCardUploadActivity extends AppCompatActivity {
    private String templateId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent carries no such extra.
        templateId = getIntent().getStringExtra("templateID");
        setContentView(new FrameLayout(this));
    }

    public String getTemplateId() {
        return templateId;
    }
}
