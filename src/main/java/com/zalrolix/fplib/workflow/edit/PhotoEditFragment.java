/*
 * Builds the editor's view in code, with the photo filling the top and a row of buttons below,
 * each shown or hidden by intent extras. Every edit lives in one ImageMeta, seeded from the
 * photo's saved edit and replaced by saved instance state after a restart. showPhoto redraws the
 * view from that meta after each change. Results go back through setResult and finish, so the
 * opening activity reads them in its result callback.
 */
package com.zalrolix.fplib.workflow.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrolix.fplib.mode.WDPhoto;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.mydeaslib.MyDealsResources;

/**
 * The photo editor of one slot: the photo can be turned and shown in black and white. Done gives
 * back the edit under "photoeditinfo" with the slot's name; replace either opens the picker panel
 * or, with "notReplacePhotoByEdit", gives back "onReplacePhoto" so the caller picks anew.
 */
public class PhotoEditFragment extends SelectPhotoFragment {
    /**
     * Id of the toolbar Done item that allowMenu adds and onOptionsItemSelected matches.
     */
    private static final int MENU_DONE = 1;

    private WDPhoto photo;
    private String imagePath;
    private PhotoEditHelperBase.ImageMeta meta;
    private ImageView imageView;
    /**
     * Lets hideMenu drop the Done item without changing the intent's showDoneMenu extra.
     */
    private boolean menuVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo comes in as a serializable extra; any other type leaves photo and imagePath
        // null, and showPhoto then loads no image.
        Intent intent = requireActivity().getIntent();
        Object extra = intent.getSerializableExtra("photo");
        if (extra instanceof WDPhoto) {
            photo = (WDPhoto) extra;
            imagePath = !TextUtils.isEmpty(photo.getPreview()) ? photo.getPreview() : photo.path;
        }
        // A field-by-field copy, so edits made here change only this meta and never the photo's
        // own editInfo object.
        meta = new PhotoEditHelperBase.ImageMeta();
        if (photo != null && photo.editInfo != null) {
            PhotoEditHelperBase.ImageMeta from = photo.editInfo;
            meta.relativeZoom = from.relativeZoom;
            meta.rotate = from.rotate;
            meta.relativeOffsetX = from.relativeOffsetX;
            meta.relativeOffsetY = from.relativeOffsetY;
            meta.flipped = from.flipped;
            meta.flippedV = from.flippedV;
            meta.filterEffect = from.filterEffect;
            meta.border = from.border;
        }
        // Saved state wins over the intent, so a restart keeps edits made since opening, including
        // a photo picked in the panel.
        if (savedInstanceState != null) {
            Parcelable saved = savedInstanceState.getParcelable("editMeta");
            if (saved instanceof PhotoEditHelperBase.ImageMeta) {
                meta = (PhotoEditHelperBase.ImageMeta) saved;
                imagePath = savedInstanceState.getString("editImagePath");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both keys are read back in onCreate; imagePath is saved too because onPhotoSelected may
        // have changed it.
        outState.putParcelable("editMeta", (Parcelable) meta);
        outState.putString("editImagePath", imagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = requireActivity().getIntent();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 gives the image all the height the button row leaves.
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout controls = new LinearLayout(inflater.getContext());
        controls.setOrientation(LinearLayout.HORIZONTAL);
        // Rotate and filter show unless the caller turns them off with showRotate or showFilter.
        if (intent.getBooleanExtra("showRotate", true)) {
            controls.addView(button(inflater, getString(com.zalrolix.mydeaslib.R.string.fplib_rotate), v -> rotate()));
        }
        if (intent.getBooleanExtra("showFilter", true)) {
            controls.addView(button(inflater, getString(com.zalrolix.mydeaslib.R.string.fplib_filter_gray), v -> toggleGray()));
        }
        controls.addView(button(inflater, getString(MyDealsResources.MyDealsStringIds.replace_photo), v -> replacePhoto()));
        // When showDoneMenu is true, Done goes to the toolbar through allowMenu instead, so it
        // never appears twice.
        if (!intent.getBooleanExtra("showDoneMenu", false)) {
            controls.addView(button(inflater, getString(MyDealsResources.MyDealsStringIds.done), v -> done()));
        }
        root.addView(controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Draws the current meta at once, which after a restart already holds the saved edit.
        showPhoto();
        return root;
    }

    private static Button button(LayoutInflater inflater, String text, View.OnClickListener listener) {
        Button button = new Button(inflater.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 splits the row evenly among however many buttons were added.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void showPhoto() {
        if (imageView == null) {
            return;
        }
        if (!TextUtils.isEmpty(imagePath)) {
            ImageLoader.getInstance().displayImage(imagePath, imageView);
        }
        // Rotation turns the view, not the bitmap, and each flip is drawn as a scale of -1 on its
        // axis.
        imageView.setRotation(meta.rotate);
        imageView.setScaleX(meta.flipped ? -1 : 1);
        imageView.setScaleY(meta.flippedV ? -1 : 1);
        // Saturation 0 makes the colour matrix grayscale; any other filter value clears the
        // filter, so gray is the only effect drawn.
        if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_GRAY) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            imageView.clearColorFilter();
        }
    }

    /** A quarter turn clockwise. */
    void rotate() {
        // Example: 270 + 90 = 360, and % 360 gives 0, so four taps bring the photo back to where
        // it started.
        meta.rotate = (meta.rotate + 90) % 360;
        showPhoto();
    }

    void toggleGray() {
        // Any value other than gray, not only none, becomes gray on the first tap.
        meta.filterEffect = meta.filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_GRAY
                ? PhotoEditHelperBase.ImageMeta.FILTER_NONE : PhotoEditHelperBase.ImageMeta.FILTER_GRAY;
        showPhoto();
    }

    void replacePhoto() {
        Activity activity = requireActivity();
        // With notReplacePhotoByEdit, the editor closes and the caller gets onReplacePhoto true
        // with the slot name; otherwise only a half-screen host opens its picker panel, and in any
        // other activity the button does nothing.
        if (activity.getIntent().getBooleanExtra("notReplacePhotoByEdit", false)) {
            Intent data = new Intent();
            data.putExtra("slot_name", activity.getIntent().getStringExtra("slot_name"));
            data.putExtra("onReplacePhoto", true);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else if (activity instanceof SelectPhotoHalfScreenActivity) {
            ((SelectPhotoHalfScreenActivity) activity).expandPanel();
        }
    }

    void done() {
        Activity activity = requireActivity();
        Intent data = new Intent();
        data.putExtra("slot_name", activity.getIntent().getStringExtra("slot_name"));
        // The slot name and host view id that came in are passed back unchanged, with 0 when no
        // host view id was given, so the caller can match the edit to its slot.
        data.putExtra("hostview_id", activity.getIntent().getIntExtra("hostview_id", 0));
        // False tells the caller that this result is an edit, not a request to pick a new photo.
        data.putExtra("onReplacePhoto", false);
        data.putExtra("photoeditinfo", (Parcelable) meta);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * A new photo starts with no edit.
     */
    @Override
    public void onPhotoSelected(Photo photo) {
        // Prefers the low resolution copy when there is one; the photo field keeps the photo that
        // was first passed in.
        imagePath = !TextUtils.isEmpty(photo.lowResPath) ? photo.lowResPath : photo.path;
        meta = new PhotoEditHelperBase.ImageMeta();
        showPhoto();
    }

    /** Back leaves the editor with no edit given back. */
    public void onBackPressed() {
        Activity activity = requireActivity();
        // Finishes with RESULT_CANCELED and no intent data.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    public void allowMenu(Menu menu) {
        // This is a plain method, not the fragment's menu callback, so it adds Done only when
        // something calls it with a menu, and only while not hidden and asked for by showDoneMenu.
        if (menuVisible && requireActivity().getIntent().getBooleanExtra("showDoneMenu", false)) {
            menu.add(Menu.NONE, MENU_DONE, Menu.NONE, MyDealsResources.MyDealsStringIds.done)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            done();
            // True marks the item as handled; every other item returns false so the host can
            // handle it.
            return true;
        }
        return false;
    }

    public void hideMenu() {
        menuVisible = false;
        // Asks the activity to rebuild its menu, so the new menuVisible takes effect the next time
        // the menu is built.
        requireActivity().invalidateOptionsMenu();
    }

    public void showMenu() {
        menuVisible = true;
        requireActivity().invalidateOptionsMenu();
    }
}
