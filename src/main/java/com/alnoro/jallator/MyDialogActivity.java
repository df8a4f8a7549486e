package com.alnoro.jallator;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.main.binding.ActivityDialogBinding;

/**
 * A message shown as a dialog over whatever screen is open (startDialogActivity): the "title" and
 * "message" extras, and an OK button that closes it.
 */
public class MyDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityDialogBinding binding = ActivityDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.title.setText(getIntent().getStringExtra("title"));
        binding.message.setText(getIntent().getStringExtra("message"));
        binding.btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
