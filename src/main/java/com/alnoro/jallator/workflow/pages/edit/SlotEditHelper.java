package com.alnoro.jallator.workflow.pages.edit;

import android.graphics.RectF;

/**
 * PhotoEditHelper for one product slot: the slot's print size, its size on screen, a face rect
 * and the decoded photo size are given up front.
 */
public class SlotEditHelper extends PhotoEditHelper {
    public SlotEditHelper(String sizeName, EditSize printSize, EditSize viewSize, RectF faceRect, ImageInfo imageInfo) {
        setSizeName(sizeName);
        setPrintSize(printSize);
        setViewSize(viewSize);
        setFaceRect(faceRect);
        setImageInfo(imageInfo);
    }
}
