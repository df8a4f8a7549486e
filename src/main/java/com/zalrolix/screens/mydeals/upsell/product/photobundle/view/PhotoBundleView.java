package com.zalrolix.screens.mydeals.upsell.product.photobundle.view;

import android.content.Context;

import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The photo bundle designer canvas: a PCUView laid out from the bundle's slot map, whose photo
 * slots are PhotoBundlePhotoViews (they can show a background behind the photo).
 */
public class PhotoBundleView extends PCUView {

    public PhotoBundleView(Context context) {
        super(context);
    }

    /**
     * Lays the view out from the slot map: photoSlotIds are the slots holding photos, and
     * emptySlotIds the slots left empty.
     */
    public void setup(Context context, HashMap<String, SlotData> mapData, ArrayList<String> photoSlotIds, ArrayList<String> emptySlotIds, ViewFlags flags, ViewListener listener) {
        setupSimple(context, mapData, photoSlotIds, emptySlotIds, flags, listener);
    }

    protected PCUPhotoView createPhotoView(Context context) {
        return new PhotoBundlePhotoView(context);
    }
}
