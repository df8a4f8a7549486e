package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;

import java.io.File;

/**
 * Post-checkout offer of a gift video, shown with the picture GifDownloader saved before opening
 * this screen (none when the download failed), titled with the deal. When INTENT_PARAM_SHOW_DIALOG is set, the offer
 * opens as a dialog as well; Close leaves the screen.
 */
public class MDGiftPCAGifActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_md_pca);
        if (UpsellSession.getInstance().getCurrentOrder() != null
                && !TextUtils.isEmpty(UpsellSession.getInstance().getCurrentOrder().getTitle())) {
            setTitle(UpsellSession.getInstance().getCurrentOrder().getTitle());
        }
        String message = getString(R.string.md_pca_offer);
        ((TextView) findViewById(R.id.md_pca_message)).setText(message);
        String gifPath = GifDownloader.getInstance().getGifPath();
        if (!TextUtils.isEmpty(gifPath) && new File(gifPath).exists()) {
            ImageView image = findViewById(R.id.md_pca_image);
            image.setImageURI(Uri.fromFile(new File(gifPath)));
            image.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.md_pca_close).setOnClickListener(v -> finish());
        if (getIntent().getBooleanExtra("INTENT_PARAM_SHOW_DIALOG", false)) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.md_pca_close, null).show();
        }
    }
}
