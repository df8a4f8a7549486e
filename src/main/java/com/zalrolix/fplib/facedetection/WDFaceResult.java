package com.zalrolix.fplib.facedetection;

import android.graphics.PointF;

import com.zalrolix.fplib.mode.WDFace;

import java.util.ArrayList;
import java.util.List;

/**
 * The faces found in one photo. Positions are fractions of the photo's width and height.
 */
public class WDFaceResult {
    private final List<WDFace> faces;

    /**
     * faces must not be empty.
     */
    public WDFaceResult(List<WDFace> faces) {
        this.faces = new ArrayList<>(faces);
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    /**
     * The face the detector is most sure of; of equal ones, the widest.
     */
    public WDFace getMainFace() {
        WDFace main = faces.get(0);
        for (WDFace face : faces) {
            if (face.confidence > main.confidence
                    || (face.confidence == main.confidence && face.eyesDistance > main.eyesDistance)) {
                main = face;
            }
        }
        return main;
    }

    /**
     * The middle of the box around all faces, so a crop keeps them all in view.
     */
    public PointF getFacesCenter() {
        float left = 1, top = 1, right = 0, bottom = 0;
        for (WDFace face : faces) {
            left = Math.min(left, face.x);
            right = Math.max(right, face.x);
            top = Math.min(top, face.y);
            bottom = Math.max(bottom, face.y);
        }
        return new PointF((left + right) / 2, (top + bottom) / 2);
    }
}
