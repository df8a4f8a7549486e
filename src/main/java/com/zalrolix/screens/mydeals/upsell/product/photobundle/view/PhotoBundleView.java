package com.zalrolix.screens.mydeals.upsell.product.photobundle.view;

import android.content.Context;
import android.view.View;

import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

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

    /**
     * The bundle's frame is a drawable (its id in the overlay entry's priority), and its prints lie
     * on the "mask_layer" sheet, whose size the slots are fractions of: one photo view per slot is
     * built at once, and a click on a slot asks the listener for its photo.
     */
    @Override
    protected void loadLayers() {
        if (listener != null)
            listener.onLoadStart(this);
        SlotData overlayData = getData("overlay");
        overlayImage.setImageResource(overlayData.imageResId);
        applyLayoutParams(overlayImage, overlayData);
        SlotData sheet = getData("mask_layer");
        applyLayoutParams(photoLayer, sheet);
        photoLayer.removeAllViews();
        final Set<String> loadedSlots = new HashSet<>();
        for (int i = 0; i < photoSlotIds.size(); i++) {
            final String slotId = photoSlotIds.get(i);
            PCUPhotoView photoView = createPhotoView(context);
            photoView.setup(context, getData(slotId), sheet, flags, new PCUPhotoView.PhotoLoadCallback() {
                @Override
                public void onLoadStarted(PCUPhotoView view) {
                }

                @Override
                public void onLoadCompleted(PCUPhotoView view) {
                    view.getImageTouchView().setOnClickListener(v -> onSlotClick(slotId));
                    view.getImageTouchView().setImageOnClickListener(v -> onSlotClick(slotId));
                    // The other prints follow the first (the big print), so only its edits are
                    // reported (a print's reload reports itself as changed).
                    if (slotId.equals(photoSlotIds.get(0))) {
                        view.setPhotoChangedListener((v, helper) -> {
                            if (listener != null)
                                listener.onPhotoEdited(PhotoBundleView.this, slotId, helper);
                        });
                    }
                    // Sent once every slot has finished, whatever the order.
                    loadedSlots.add(slotId);
                    if (loadedSlots.size() == photoSlotIds.size() && listener != null)
                        listener.onLoadComplete(PhotoBundleView.this);
                }

                @Override
                public void onLoadFailed(PCUPhotoView view) {
                }
            });
            photoViews.put(slotId, photoView);
            applyLayoutParams(photoView, getData(slotId));
            photoLayer.addView(photoView);
        }
        setLoadingVisible(false);
        contentLayer.setVisibility(View.VISIBLE);
    }

    private void onSlotClick(String slotId) {
        if (listener != null)
            listener.onSlotClick(this, slotId);
    }
}
