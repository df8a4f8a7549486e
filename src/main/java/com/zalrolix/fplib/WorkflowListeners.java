package com.zalrolix.fplib;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;

/**
 * The app's listeners that the library's flows call.
 */
public final class WorkflowListeners {
    private WorkflowListeners() {
    }

    /**
     * Gives the photos already in the app's cart.
     */
    public interface SelectPhotoListener {
        ArrayList<Photo> getPhotoList();
    }

    /**
     * Keeps the faces found in a photo.
     */
    public interface FaceResultListener {
        void onFaceResult(WDFaceResult result, Photo photo);
    }

    public interface DealListener {
    }

    public interface FaceListener {
    }

    public interface PhotoListener {
    }
}
