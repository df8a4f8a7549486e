package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * The state of a photo bundle designer between its steps: the photo picked (and the one it
 * replaces), where it came from, its face, the slot it was picked for, the edits of the photo and
 * of its background, the sample images the slots show before a photo is picked, and the photo's
 * background removal.
 */
public class PhotoBundleOptions {
    public Album album;
    public Photo photo;
    public Photo replacedPhoto;
    public WDFaceResult faceResult;
    public String selectedSlot;
    public MDPhotoEditHelper.MDImageMeta editInfo;
    public MDPhotoEditHelper.MDImageMeta backgroundEditInfo;
    public boolean hasBackground;
    public boolean useHighlight;
    public MDPhotoEditHelper.MDImageMeta highlightImage;
    public MDPhotoEditHelper.MDImageMeta defaultImage;
    /** The photo before and after background removal, its face after it, and whether it ran. */
    public Photo sourcePhoto;
    public Photo processedPhoto;
    public WDFaceResult processedFace;
    public boolean isProcessed;
}
