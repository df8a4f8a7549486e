/*
 * Runs the picker: it builds its layout in code, hosts a SelectPhotoMainFragment that shows the
 * photos and reports taps back through PhotoHost, and keeps the selection itself. onCreate reads
 * the callback from SelectPhotoConstants' static field, and without one the screen finishes at
 * once. The selection is held in two lists: selectedPhotos, the photos picked on this screen, and
 * preselectedIds, ids from the callback and from BaseGalleryProvider's latest selections. Every
 * change goes through selectionChanged. A tap on an unselected photo passes through checkPhoto to
 * decide between select, warn and refuse. Changes to the local photos and the permission answer
 * both reload the fragment.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrolix.fplib.FPLibrary;
import com.zalrolix.fplib.FpLibManager;
import com.zalrolix.fplib.callback.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.mydeaslib.MyDealsResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo picker opened by SelectPhotoConstants.show: a grid of the device's photos, or of the
 * Google Drive ones when the photo library offers Drive (a row of the two sources on top). Each tap
 * is checked by the host's callback; in the single-choice modes the first photo picked closes the
 * picker, otherwise the done button does.
 */
public class SelectPhotoActivity extends AppCompatActivity implements SelectPhotoMainFragment.PhotoHost,
        LocalImageHelper.LocalImageListener {
    /**
     * Matched in onRequestPermissionsResult; results with any other request code trigger no
     * reload.
     */
    private static final int REQUEST_PHOTO_PERMISSION = 301;
    /**
     * Generated once per process and shared by every instance; the fragment transaction uses it to
     * target the container built in code.
     */
    private static final int CONTAINER_ID = View.generateViewId();

    private SelectPhotoConstants.SelectPhotoCallback callback;
    /**
     * Kept when the extra is missing or is not a SelectMode.
     */
    private SelectPhotoConstants.SelectMode selectMode = SelectPhotoConstants.SelectMode.MODE_SELECTPHOTO;
    private SelectPhotoMainFragment fragment;
    private final List<Photo> selectedPhotos = new ArrayList<>();
    /**
     * Ids counted as selected that have no Photo object here; isPhotoSelected checks this list as
     * well as selectedPhotos.
     */
    private final List<String> preselectedIds = new ArrayList<>();
    private LocalImageHelper.Receiver localImageReceiver;
    /**
     * Makes showPreUpsell run only once per picker instance, on the first pick in multi-select
     * mode.
     */
    private boolean preUpsellOffered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = SelectPhotoConstants.getSelectPhotoCallback();
        // On this early exit, onDestroy still runs with localImageReceiver null, and unregister
        // returns at once for null.
        if (callback == null) {
            finish();
            return;
        }
        Object mode = getIntent().getSerializableExtra(SelectPhotoConstants.EXTRA_SELECT_MODE);
        if (mode instanceof SelectPhotoConstants.SelectMode) {
            selectMode = (SelectPhotoConstants.SelectMode) mode;
        }
        ImageLoader.getInstance().setContext(getApplicationContext());
        setTitle(MyDealsResources.MyDealsStringIds.select_photo_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The source row is built only when Drive is supported; otherwise no source buttons are
        // shown.
        if (FPLibrary.getInstance().getConfig().isGoogleDriveSupported()) {
            LinearLayout sources = new LinearLayout(this);
            addSourceButton(sources, com.zalrolix.mydeaslib.R.string.select_photo_source_device, Source.Local);
            addSourceButton(sources, com.zalrolix.mydeaslib.R.string.select_photo_source_google, Source.GoogleDrive);
            root.addView(sources);
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        // Height 0 with weight 1 lets the grid take whatever height the source row and the done
        // button leave.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (!isSingleChoice()) {
            Button done = new Button(this);
            // selectLimit is passed as 0; a null or empty answer falls back to the done string.
            String text = callback.getConfirmButtonText(selectMode, 0);
            done.setText(TextUtils.isEmpty(text) ? getString(MyDealsResources.MyDealsStringIds.done) : text);
            done.setOnClickListener(v -> {
                PhotoSelectionListener tracker = FpLibManager.getInstance().getPhotoSelectionListener();
                if (tracker != null) {
                    tracker.onNextButtonTapped();
                }
                finishSelection();
            });
            root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);

        // The callback's ids come first, then latest selections not already present, so no id is
        // listed twice: callback [a,b] plus latest [b,c] gives [a,b,c].
        preselectedIds.addAll(callback.getSelectedPaths());
        for (String id : BaseGalleryProvider.getLatestSelectIds()) {
            if (!preselectedIds.contains(id)) {
                preselectedIds.add(id);
            }
        }
        fragment = new SelectPhotoMainFragment();
        // Exclusions are passed to the fragment only in the no-duplicate mode.
        if (selectMode == SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE_NODUPLICATE) {
            fragment.setExcludedIds(callback.getExcludedPhotoIds());
        }
        // commitNow attaches the fragment before onFragmentCreated and any later reload reach it.
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).commitNow();
        callback.onFragmentCreated(fragment);
        callback.onPickerOpened(this);

        // The fragment is reloaded when the answer arrives, whether or not it was granted.
        if (ContextCompat.checkSelfPermission(this, SelectPhotoFragment.PHOTO_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{SelectPhotoFragment.PHOTO_PERMISSION}, REQUEST_PHOTO_PERMISSION);
        }
        // The receiver holds this screen weakly and calls onLocalImagesChanged, which reloads the
        // fragment.
        localImageReceiver = new LocalImageHelper.Receiver(this);
        LocalImageHelper.registerLocalImageUpdateReceiver(this, localImageReceiver);
    }

    private void addSourceButton(LinearLayout row, int textId, final Source source) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(v -> {
            // The callback hears of the choice before the fragment switches its grid.
            callback.onSourceSelected(this, source);
            fragment.showSource(source);
        });
        // Width 0 with weight 1 splits the row evenly between the buttons.
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PhotoSelectionListener tracker = FpLibManager.getInstance().getPhotoSelectionListener();
        if (tracker != null) {
            tracker.onScreenDisplayed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        PhotoSelectionListener tracker = FpLibManager.getInstance().getPhotoSelectionListener();
        if (tracker != null) {
            tracker.onHomeButtonTapped();
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalImageHelper.unregisterLocalImageUpdateReceiver(this, localImageReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reloads whatever the grant result is.
        if (requestCode == REQUEST_PHOTO_PERMISSION && fragment != null) {
            fragment.reload();
        }
    }

    @Override
    public void onLocalImagesChanged() {
        if (fragment != null) {
            fragment.reload();
        }
    }

    private boolean isSingleChoice() {
        // Both SINGLECHOICE modes count, so only MODE_SELECTPHOTO keeps the picker open after a
        // pick.
        return selectMode != SelectPhotoConstants.SelectMode.MODE_SELECTPHOTO;
    }

    @Override
    public boolean isPhotoSelected(Photo photo) {
        // A photo counts as selected if it was picked on this screen or its id is among the
        // preselected ones.
        return indexOf(photo) >= 0 || preselectedIds.contains(photo.id);
    }

    /**
     * Compares ids, not instances, so a Photo rebuilt by a reload still matches its earlier pick.
     */
    private int indexOf(Photo photo) {
        for (int i = 0; i < selectedPhotos.size(); i++) {
            if (TextUtils.equals(selectedPhotos.get(i).id, photo.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A selected photo is deselected; any other is checked by the host first.
     */
    @Override
    public void onPhotoTapped(final Photo photo) {
        // A selected photo can sit in either list, so it is taken out of both and out of the
        // latest selections.
        if (isPhotoSelected(photo)) {
            int index = indexOf(photo);
            if (index >= 0) {
                selectedPhotos.remove(index);
            }
            preselectedIds.remove(photo.id);
            BaseGalleryProvider.removeLatestSelect(photo.id);
            callback.onPhotoDeselected(photo);
            selectionChanged();
            return;
        }
        // A null from the callback is replaced by the callback's default result.
        SelectPhotoConstants.SelectResult result = callback.checkPhoto(photo);
        if (result == null) {
            result = callback.getDefaultResult();
        }
        switch (result) {
            case CAN_SELECT:
                select(photo);
                break;
            case WARNING:
                // The photo is selected only after OK, or at once when the result has neither
                // title nor message.
                showMessage(result, () -> select(photo));
                break;
            // Shows the dialog but never selects the photo.
            case CANNOT_SELECT_DIALOG:
                showMessage(result, null);
                break;
            case CANNOT_SELECT:
            default:
                break;
        }
    }

    private void select(Photo photo) {
        // Reached only for photos isPhotoSelected rejected, so no duplicate entry is added.
        selectedPhotos.add(photo);
        BaseGalleryProvider.addLatestSelect(photo.id);
        // source is the Source name, e.g. Local; album and face result are passed as null.
        callback.onPhotoSelected(photo.from != null ? photo.from.name() : null, photo, null, null);
        selectionChanged();
        // Single-choice modes close after the first pick; the pre-upsell is offered only in
        // multi-select mode.
        if (isSingleChoice()) {
            finishSelection();
        } else if (!preUpsellOffered) {
            preUpsellOffered = true;
            callback.showPreUpsell(this);
        }
    }

    private void selectionChanged() {
        // Passes a copy, so later edits to selectedPhotos are not seen by the fragment side until
        // the next call.
        SelectPhotoMainFragment.notifySelectionChanged(new ArrayList<>(selectedPhotos));
        if (fragment != null) {
            fragment.refresh();
        }
    }

    private void showMessage(SelectPhotoConstants.SelectResult result, final Runnable afterwards) {
        // With no title and no message, no dialog is shown and afterwards runs at once.
        if (TextUtils.isEmpty(result.getDialogMessage()) && TextUtils.isEmpty(result.getDialogTitle())) {
            if (afterwards != null) {
                afterwards.run();
            }
            return;
        }
        // Only the positive button runs afterwards; if the dialog is dismissed any other way, a
        // WARNING photo stays unselected.
        new AlertDialog.Builder(this)
                .setTitle(result.getDialogTitle())
                .setMessage(result.getDialogMessage())
                .setPositiveButton(MyDealsResources.MyDealsStringIds.ok, (dialog, which) -> {
                    if (afterwards != null) {
                        afterwards.run();
                    }
                })
                .show();
    }

    private void finishSelection() {
        PhotoSelectionListener tracker = FpLibManager.getInstance().getPhotoSelectionListener();
        if (tracker != null) {
            tracker.onPhotosConfirmed();
        }
        // The default onSelectFinished(Fragment) calls requireContext, which throws on a detached
        // fragment, so the callback is skipped unless the fragment is added.
        if (fragment != null && fragment.isAdded()) {
            callback.onSelectFinished(fragment);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Only back and the up arrow report a cancel; finishSelection and onSavedOrderLoading do
        // not.
        callback.onCancelled();
        super.onBackPressed();
    }

    /**
     * The pre-upsell sheet's continue: the order goes on with the photos picked.
     */
    public void onContinueOrder() {
        // Follows the done button's path without the tracker's onNextButtonTapped.
        finishSelection();
    }

    /**
     * The pre-upsell sheet's start over: every picked photo is dropped.
     */
    public void onStartOver() {
        // Iterates over a copy; both lists are cleared only after every callback has run.
        for (Photo photo : new ArrayList<>(selectedPhotos)) {
            BaseGalleryProvider.removeLatestSelect(photo.id);
            callback.onPhotoDeselected(photo);
        }
        // Preselected ids have no Photo object, so one holding just the id is built for the
        // callback.
        for (String id : preselectedIds) {
            Photo photo = new Photo();
            photo.id = id;
            BaseGalleryProvider.removeLatestSelect(id);
            callback.onPhotoDeselected(photo);
        }
        selectedPhotos.clear();
        preselectedIds.clear();
        selectionChanged();
    }

    /**
     * A saved order is being loaded in place of this selection.
     */
    public void onSavedOrderLoading() {
        // Finishes without calling onSelectFinished or onCancelled.
        finish();
    }
}
