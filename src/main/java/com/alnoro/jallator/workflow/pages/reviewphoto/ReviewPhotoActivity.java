/*
 * Shows a photo review page for one order. The "order_id" extra becomes the screen title, and the
 * "album_id" extra is shown as the page's only content, in a single text view.
 */
package com.alnoro.jallator.workflow.pages.reviewphoto;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Photo review of an order: the order ("order_id") and its album ("album_id").
 */
public class ReviewPhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orderId = getIntent().getStringExtra("order_id");
        String albumId = getIntent().getStringExtra("album_id");
        setTitle(orderId);
        TextView text = new TextView(this);
        text.setText(albumId);
        setContentView(text);
    }
}
