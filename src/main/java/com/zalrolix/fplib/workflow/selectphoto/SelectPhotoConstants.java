package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;

/**
 * Opens the photo picker and holds the callback of the picker now open.
 */
public class SelectPhotoConstants {
    public static final String EXTRA_SELECT_MODE = "select_mode";
    public static final String EXTRA_STANDALONE = "standalone";
    public static final String EXTRA_SINGLE_PRODUCT = "single_product";
    public static final String EXTRA_ORDER_PRODUCT = "order_product";

    public enum SelectMode {
        /** Any number of photos, confirmed with the done button. */
        MODE_SELECTPHOTO,
        /** One photo; the pick closes the picker. */
        MODE_SINGLECHOICE,
        /** One photo that is not already used (see getExcludedPhotoIds). */
        MODE_SINGLECHOICE_NODUPLICATE
    }

    /**
     * What the host says about a tapped photo. CANNOT_SELECT_DIALOG and WARNING show the dialog
     * message set on them; a WARNING photo is still picked.
     */
    public enum SelectResult {
        CAN_SELECT, CANNOT_SELECT, CANNOT_SELECT_DIALOG, WARNING;

        private String dialogTitle;
        private String dialogMessage;

        public void setDialogMessage(String title, String message) {
            dialogTitle = title;
            dialogMessage = message;
        }

        public String getDialogTitle() {
            return dialogTitle;
        }

        public String getDialogMessage() {
            return dialogMessage;
        }
    }

    /**
     * The host's side of the picker. Every hook has a default, so a host overrides only what it
     * needs; where two hooks mean the same, the first named calls the second by default.
     */
    public abstract static class SelectPhotoCallback {
        /** The picker screen has opened. */
        public void onPickerOpened(Activity activity) {
            onPreload(activity);
        }

        public void onPreload(Context context) {
        }

        public void onFragmentCreated(Fragment fragment) {
        }

        /** Ids of photos already picked, shown as selected. */
        public ArrayList<String> getSelectedPaths() {
            return new ArrayList<>();
        }

        /** Ids of photos not offered in MODE_SINGLECHOICE_NODUPLICATE. */
        public ArrayList<String> getExcludedPhotoIds() {
            return new ArrayList<>();
        }

        public SelectResult checkPhoto(Photo photo) {
            return checkSelectable(photo);
        }

        public SelectResult checkSelectable(Photo photo) {
            return getDefaultResult();
        }

        public SelectResult getDefaultResult() {
            return defaultSelectability();
        }

        public SelectResult defaultSelectability() {
            return SelectResult.CAN_SELECT;
        }

        /** source is the name of the photo's Source. */
        public void onPhotoSelected(String source, Photo photo, Album album, WDFaceResult faceResult) {
            onPhotoPicked(source, photo, album, faceResult);
        }

        public void onPhotoPicked(String itemPath, Photo photo, Album album, WDFaceResult faceResult) {
        }

        public void onPhotoDeselected(Photo photo) {
            onPhotoRemoved(photo);
        }

        public void onPhotoRemoved(Photo photo) {
        }

        /** After the first photo picked in MODE_SELECTPHOTO. */
        public void showPreUpsell(Activity activity) {
        }

        public void onSelectFinished(Fragment fragment) {
            onSelectFinished(fragment.requireContext());
        }

        public void onSelectFinished(Context context) {
        }

        public void onCancelled() {
        }

        public void onSourceSelected(Activity activity, Source source) {
        }

        public void openSignInForResult(Activity activity, Source source) {
        }

        public boolean shouldSkipPreview() {
            return false;
        }

        /** The done button's text; null keeps the default. */
        public String getConfirmButtonText(SelectMode selectMode, int selectLimit) {
            return null;
        }
    }

    private static SelectPhotoCallback selectPhotoCallback;

    /**
     * Opens the picker on all the device's photos (album is not used: the picker has no album
     * view).
     */
    public static void show(Activity activity, SelectMode selectMode, Album album, boolean isStandalone,
                            boolean singleProduct, boolean isOrderProduct, SelectPhotoCallback callback) {
        selectPhotoCallback = callback;
        Intent intent = new Intent(activity, SelectPhotoActivity.class);
        intent.putExtra(EXTRA_SELECT_MODE, selectMode);
        intent.putExtra(EXTRA_STANDALONE, isStandalone);
        intent.putExtra(EXTRA_SINGLE_PRODUCT, singleProduct);
        intent.putExtra(EXTRA_ORDER_PRODUCT, isOrderProduct);
        activity.startActivity(intent);
    }

    public static SelectPhotoCallback getSelectPhotoCallback() {
        return selectPhotoCallback;
    }

    public static void removeSelectPhotoPickerListener() {
        selectPhotoCallback = null;
    }
}
