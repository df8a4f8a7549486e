package com.zalrolix.fplib.mode;

import android.graphics.PointF;

import com.zalrolix.fplib.workflow.edit.PhotoEditHelperBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo sent to the photo editor: the cart item and slot it fills, the size last picked, its
 * preview, its faces and its current edit.
 */
public class WDPhoto extends Photo {
    public String itemId;
    public String slotName;
    public PhotoEditHelperBase.ImageMeta editInfo;

    private String selectSize;
    private String preview;
    private WDFace face;
    private List<WDFace> faces;
    private float faceCenterX = -1;
    private float faceCenterY = -1;

    public String getSlotName() {
        return slotName;
    }

    public String getSelectSize() {
        return selectSize;
    }

    public void setSelectSize(String selectSize) {
        this.selectSize = selectSize;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public WDFace getFace() {
        return face;
    }

    public void setFace(WDFace face) {
        this.face = face;
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public void setFaces(List<WDFace> faces) {
        this.faces = faces == null ? null : new ArrayList<>(faces);
    }

    /**
     * As fractions of the photo's width and height; (-1, -1) when unknown.
     */
    public PointF getFaceCenter() {
        return new PointF(faceCenterX, faceCenterY);
    }

    public void setFaceCenter(PointF center) {
        faceCenterX = center.x;
        faceCenterY = center.y;
    }
}
