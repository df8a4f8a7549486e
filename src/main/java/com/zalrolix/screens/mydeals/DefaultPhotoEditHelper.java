package com.zalrolix.screens.mydeals;

import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

/**
 * The edit helper with the standard placement: the photo fills the slot and is centred.
 */
public class DefaultPhotoEditHelper extends MDPhotoEditHelper {

    public DefaultPhotoEditHelper() {
        super();
    }

    public DefaultPhotoEditHelper(String sizeKey, SizeF slotSize, SizeF photoSize, RectF margin, ImageDimensions image) {
        super(sizeKey, slotSize, photoSize, margin, image);
    }

    public DefaultPhotoEditHelper(String sizeKey, float productWidth, float productHeight, SizeF viewSize, RectF margin, ImageDimensions image) {
        super(sizeKey, productWidth, productHeight, viewSize, margin, image);
    }
}
