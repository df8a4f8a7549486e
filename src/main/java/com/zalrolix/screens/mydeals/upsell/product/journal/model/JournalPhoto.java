package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * The photo on a journal cover: the cart item (photo in MDCart) it shows and how it was edited.
 */
public class JournalPhoto {
    private String photoId;
    private MDPhotoEditHelper.MDImageMeta imageMeta;

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public MDPhotoEditHelper.MDImageMeta getImageMeta() {
        return imageMeta;
    }

    public void setImageMeta(MDPhotoEditHelper.MDImageMeta imageMeta) {
        this.imageMeta = imageMeta;
    }
}
