package com.zalrolix.screens;

public class MDLoadingActivity extends androidx.appcompat.app.AppCompatActivity {
}
