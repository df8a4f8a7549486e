package com.zalrolix.screens.mydeals.upsell.holidaycard;

public class MDHolidayCardActivity extends androidx.appcompat.app.AppCompatActivity {
}
