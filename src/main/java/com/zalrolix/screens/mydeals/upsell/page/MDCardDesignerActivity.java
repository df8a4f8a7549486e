/*
 * Runs a two-step designer: the user picks one photo through the single-choice photo picker, the
 * image loader decodes it into a bitmap shown as the preview, and only then does the add-to-cart
 * button hand that bitmap to the subclass's addToCart. Subclasses supply the title through
 * getProductName and the cart step, as MDSelfInkStampActivity does by writing the bitmap to a JPEG
 * file and checking out.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.R;

/**
 * The designer of a photo product the app sells on its own cart page (holiday card, stamp): the
 * user picks one photo, sees the design, and adds it to the product's cart.
 */
public abstract class MDCardDesignerActivity extends AppCompatActivity {
    private ImageView preview;
    private Button addButton;
    private Bitmap design;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.md_card_designer);
        setTitle(getProductName());
        preview = findViewById(R.id.md_card_preview);
        addButton = findViewById(R.id.md_card_add_to_cart);
        // Stays disabled until a picked photo has loaded, so addToCart is never called with the
        // initial null design.
        addButton.setEnabled(false);
        addButton.setOnClickListener(v -> addToCart(design));
        findViewById(R.id.md_card_choose_photo).setOnClickListener(v -> choosePhoto());
    }

    private void choosePhoto() {
        ImageLoader.getInstance().setContext(getApplicationContext());
        SelectPhotoConstants.show(this, SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE, null, false, true, false,
                new SelectPhotoConstants.SelectPhotoCallback() {
                    @Override
                    public void onPhotoPicked(String itemPath, Photo photo, Album album, WDFaceResult faceResult) {
                        // Decoded at a 1200 by 1200 target size; a later pick replaces both the
                        // design and the preview.
                        ImageLoader.getInstance().loadImage(photo.path, new ImageSize(1200, 1200), (uri, view, bitmap) -> {
                            design = bitmap;
                            preview.setImageBitmap(bitmap);
                            addButton.setEnabled(true);
                        });
                    }
                });
    }

    protected abstract String getProductName();

    /**
     * Puts the design in the product's cart and opens it.
     */
    protected abstract void addToCart(Bitmap design);
}
