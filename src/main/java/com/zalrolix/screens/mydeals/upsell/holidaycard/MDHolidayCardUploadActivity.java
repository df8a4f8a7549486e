package com.zalrolix.screens.mydeals.upsell.holidaycard;

public class MDHolidayCardUploadActivity extends androidx.appcompat.app.AppCompatActivity {
}
