/*
 * Runs the avatar header of a MyRewardsFragment. The setters take the views, show the first-name
 * initial or the stored avatar, and send taps on either view to pickAvatar. Picking checks the
 * storage permission: if it is missing, the fragment asks for it with REQUEST_PERMISSION, and
 * otherwise an image chooser opens with REQUEST_PICK_AVATAR. The fragment has to forward a grant
 * to onPermissionGranted and the chooser's result to onActivityResult. Call setAvatarText before
 * setAvatarView, or the initial is neither hidden nor made tappable.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.zalrolix.common.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Header logic of the rewards screen: the avatar (the account's picture, or the first letter of
 * the first name) and picking a new avatar from the gallery, which is then uploaded.
 */
public class RewardsPresenter {

    public static final String REQUIRED_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * These request codes must come back through the fragment's callbacks for the pick to go on.
     */
    static final int REQUEST_PERMISSION = 11;
    static final int REQUEST_PICK_AVATAR = 12;

    private final MyRewardsFragment fragment;
    private ProgressBar loadingBar;
    private TextView avatarText;
    private ImageView avatarView;

    public RewardsPresenter(MyRewardsFragment fragment) {
        this.fragment = fragment;
    }

    public void setLoadingBar(ProgressBar loadingBar) {
        this.loadingBar = loadingBar;
        loadingBar.setVisibility(View.GONE);
    }

    public void setAvatarText(TextView avatarText) {
        this.avatarText = avatarText;
        String firstName = AccountManager.getAccountFirstName();
        // A null or empty first name leaves the text blank. Otherwise only its first character is
        // shown, upper-cased, so a name starting with 'j' shows 'J'.
        avatarText.setText(TextUtils.isEmpty(firstName) ? "" : firstName.substring(0, 1).toUpperCase());
    }

    /**
     * Shows the account's avatar when it has one; a tap picks a new one.
     */
    public void setAvatarView(ImageView avatarView) {
        this.avatarView = avatarView;
        String avatar = AccountManager.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().loadImage(avatar, avatarView, null);
            if (avatarText != null) {
                avatarText.setVisibility(View.GONE);
            }
        }
        // Both views open the chooser, so a tap works whether or not the initial is hidden.
        avatarView.setOnClickListener(v -> pickAvatar());
        if (avatarText != null) {
            avatarText.setOnClickListener(v -> pickAvatar());
        }
    }

    private void pickAvatar() {
        if (PermissionHelper.getInstance().hasPermission(fragment.getContext(), REQUIRED_PERMISSION)) {
            onPermissionGranted();
        } else {
            // Nothing continues from here. The pick resumes only when onPermissionGranted is
            // called after the grant.
            fragment.requestPermissions(new String[] {REQUIRED_PERMISSION}, REQUEST_PERMISSION);
        }
    }

    public void onPermissionGranted() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, REQUEST_PICK_AVATAR);
    }

    /**
     * A picked picture is copied to a folder of its own, shown at once and uploaded; the upload
     * deletes the folder when it succeeds.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, a cancelled chooser, or a result without a URI is ignored.
        if (requestCode != REQUEST_PICK_AVATAR || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Activity activity = fragment.getActivity();
        // The fragment may no longer be attached when the chooser returns. In that case there is
        // no context for the cache folder or the content resolver.
        if (activity == null) {
            return;
        }
        // Each pick gets a new folder named with the current time in milliseconds, so an earlier
        // upload keeps its own file.
        File dir = new File(activity.getCacheDir(), "reward_avatar_" + System.currentTimeMillis());
        try {
            dir.mkdirs();
            File imageFile = new File(dir, "avatar.jpg");
            // If openInputStream or the copy fails, control jumps to the catch, which removes any
            // partial file.
            copy(activity.getContentResolver().openInputStream(data.getData()), imageFile);
            // The local copy is shown before the upload starts.
            avatarView.setImageURI(Uri.fromFile(imageFile));
            if (avatarText != null) {
                avatarText.setVisibility(View.GONE);
            }
            // The upload receives the file name, its MD5 hex digest and the file itself.
            RewardsManager.getInstance().uploadRewardImage(imageFile.getName(), md5(imageFile), imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            // The files are removed first because File.delete removes only an empty directory.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            dir.delete();
            Toast.makeText(activity, "Could not update the avatar", Toast.LENGTH_SHORT).show();
        }
    }

    private static void copy(InputStream in, File target) throws Exception {
        // Both streams are closed when the block ends, even on failure, so the input stream passed
        // in is closed here.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, and only the bytes actually read are
            // written.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Signum 1 keeps the digest positive, and %032x pads the result to 32 hex digits. For
        // example, a digest starting with byte 0x0a prints as "0a…" rather than "a…".
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
