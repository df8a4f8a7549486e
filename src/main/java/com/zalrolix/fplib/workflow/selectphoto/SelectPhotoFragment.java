package com.zalrolix.fplib.workflow.selectphoto;

import android.Manifest;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

/**
 * A fragment of the photo screens: it is told of each photo the user picks.
 */
public class SelectPhotoFragment extends Fragment {
    /** The permission needed to read the device's photos. */
    public static final String PHOTO_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE;

    public void onPhotoSelected(Photo photo) {
    }
}
