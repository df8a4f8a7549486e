/*
 * A lazily created, process-wide holder for the listeners the app registers, kept here for later
 * reads. Each setter replaces the stored reference, so a later call overrides an earlier one and
 * passing null clears it. Whether a face result listener is set also decides whether
 * getFaceDetector hands out the detector, so set that listener before asking for the detector.
 */
package com.zalrolix.fplib;

import android.app.Application;

import com.zalrolix.fplib.callback.PhotoSelectionListener;
import com.zalrolix.fplib.callback.UpsellListener;
import com.zalrolix.fplib.callback.WorkflowListener;
import com.zalrolix.fplib.facedetection.FaceDetector;

/**
 * Holds the listeners the app registers with the library.
 */
public class FpLibManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FpLibManager instance;

    private WorkflowListeners.SelectPhotoListener selectPhotoListener;
    private WorkflowListeners.FaceResultListener faceResultListener;
    private WorkflowListeners.DealListener dealListener;
    private WorkflowListeners.FaceListener faceListener;
    private WorkflowListeners.PhotoListener photoListener;
    private WorkflowListener flowListener;
    private UpsellListener upsellListener;
    private PhotoSelectionListener photoSelectionListener;
    private Application application;

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both saw null from each creating one.
     */
    public static FpLibManager getInstance() {
        if (instance == null) {
            synchronized (FpLibManager.class) {
                if (instance == null) {
                    instance = new FpLibManager();
                }
            }
        }
        return instance;
    }

    /**
     * The detector once the app has asked for face results, else null.
     */
    public FaceDetector getFaceDetector() {
        // Returns null until setFaceResultListener gets a non-null listener, and again after it is
        // set back to null; when not null it is always the same shared detector.
        return faceResultListener != null ? FaceDetector.getInstance() : null;
    }

    public WorkflowListeners.SelectPhotoListener getSelectPhotoListener() {
        return selectPhotoListener;
    }

    public void setSelectPhotoListener(WorkflowListeners.SelectPhotoListener listener) {
        selectPhotoListener = listener;
    }

    public WorkflowListeners.FaceResultListener getFaceResultListener() {
        return faceResultListener;
    }

    public void setFaceResultListener(WorkflowListeners.FaceResultListener listener) {
        faceResultListener = listener;
    }

    public void setDealListener(WorkflowListeners.DealListener listener) {
        dealListener = listener;
    }

    public void setFaceListener(WorkflowListeners.FaceListener listener) {
        faceListener = listener;
    }

    public void setPhotoListener(WorkflowListeners.PhotoListener listener) {
        photoListener = listener;
    }

    public WorkflowListener getFlowListener() {
        return flowListener;
    }

    /**
     * Stores the application together with the listener, so each call replaces both at once.
     */
    public void setFlowListener(Application application, WorkflowListener listener) {
        this.application = application;
        flowListener = listener;
    }

    public UpsellListener getUpsellListener() {
        return upsellListener;
    }

    public void setUpsellListener(UpsellListener listener) {
        upsellListener = listener;
    }

    public PhotoSelectionListener getPhotoSelectionListener() {
        return photoSelectionListener;
    }

    public void setPhotoSelectionListener(PhotoSelectionListener listener) {
        photoSelectionListener = listener;
    }
}
