/*
 * Shows a three-column grid of photos read either from the device or from the signed-in user's
 * Google Drive, and passes taps to the host activity. onViewCreated and showSource call reload,
 * which reads the current source on a shared background pool and posts the list back to the main
 * thread. There showPhotos drops excluded ids into the photos list that the inner adapter reads.
 * Choosing Drive while signed out first shows an empty grid and starts sign-in, handing this
 * fragment over as the IGalleryReceiver: loginSuccess reloads, and loginFailed falls back to the
 * device's photos.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.mydeaslib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The grid of the device's photos, or of the Google Drive ones (showSource), for which the user
 * signs in to Google first. A tap goes to the host activity, which must be a PhotoHost; the photos
 * it reports as selected are shown dimmed.
 */
public class SelectPhotoMainFragment extends SelectPhotoFragment implements IGalleryReceiver {
    /**
     * Sets both the grid's span and each cell's height in onCreateViewHolder, so cells come out
     * square; changing it changes both.
     */
    private static final int COLUMNS = 3;

    /**
     * The screen that decides what a tap does.
     */
    public interface PhotoHost {
        void onPhotoTapped(Photo photo);

        boolean isPhotoSelected(Photo photo);
    }

    /**
     * Told whenever the picker's selection changes.
     */
    public interface InternalSelectPhotoUpdater {
        void onSelectionChanged(List<Photo> selectedPhotos);
    }

    /**
     * Static, so a single updater is shared by every instance; notifySelectionChanged reaches it
     * without a fragment.
     */
    private static InternalSelectPhotoUpdater internalSelectPhotoUpdater;
    /**
     * A cached pool shared by all instances: each reload reuses an idle thread or starts a new
     * one.
     */
    private static final ExecutorService LOADER = Executors.newCachedThreadPool();

    /**
     * The filtered list the adapter indexes directly; showPhotos replaces its contents and then
     * refreshes the grid.
     */
    private final List<Photo> photos = new ArrayList<>();
    private final List<String> excludedIds = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PhotoAdapter adapter;
    /**
     * Local by default, so the first reload from onViewCreated reads the device's photos.
     */
    private Source source = Source.Local;

    public static void setInternalSelectPhotoUpdater(InternalSelectPhotoUpdater updater) {
        internalSelectPhotoUpdater = updater;
    }

    static void notifySelectionChanged(List<Photo> selectedPhotos) {
        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.onSelectionChanged(selectedPhotos);
        }
    }

    /**
     * Photos with these ids are left out of the grid.
     */
    public void setExcludedIds(Collection<String> ids) {
        // Replaces the previous set, and null leaves it empty; it applies from the next
        // showPhotos, not to the grid already shown.
        excludedIds.clear();
        if (ids != null) {
            excludedIds.addAll(ids);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), COLUMNS));
        // Until this runs, refresh does nothing.
        adapter = new PhotoAdapter();
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reload();
    }

    /**
     * Shows the device's photos (Source.Local) or the Google Drive ones, asking the user to sign in
     * to Google first.
     */
    public void showSource(Source source) {
        this.source = source;
        // The source is already set, so a reload still running for the old source is dropped by
        // its check in reload, and the empty grid stays.
        if (source == Source.GoogleDrive && !GoogleAPIProvider.getSignStatus()) {
            showPhotos(new ArrayList<>());
            GoogleAPIProvider.getInstance().getAccessTokenByCode(this);
            return;
        }
        reload();
    }

    public Source getSource() {
        return source;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed on with its request code and data, whichever request it
        // belongs to.
        GoogleAPIProvider.getInstance().handleGoogleSignInResult(requestCode, data, this);
    }

    @Override
    public void loginSuccess() {
        reload();
    }

    /**
     * Google refused the sign-in: the device's photos are shown again.
     */
    @Override
    public void loginFailed() {
        // A detached fragment skips the toast but still falls back to local photos.
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.select_photo_google_refused, Toast.LENGTH_LONG).show();
        }
        // showSource with Local goes straight to reload.
        showSource(Source.Local);
    }

    /**
     * Reads the photos of the source shown again, off the main thread.
     */
    public void reload() {
        final Context context = getContext();
        // Not attached: nothing is loaded and the grid keeps what it had.
        if (context == null) {
            return;
        }
        // The context is read here on the main thread, because getContext may be null by the time
        // the worker runs.
        final Context app = context.getApplicationContext();
        // Snapshot of the requested source. If showSource switches from GoogleDrive to Local while
        // a slow Drive load runs, shown is GoogleDrive but source is Local when the post arrives,
        // so the Drive list is discarded.
        final Source shown = source;
        LOADER.execute(() -> {
            final List<Photo> loaded = shown == Source.GoogleDrive ? loadDrivePhotos() : LocalImageHelper.loadLocalPhotos(app);
            mainHandler.post(() -> {
                if (shown == source) {
                    showPhotos(loaded);
                }
            });
        });
    }

    /**
     * The pictures in the signed-in user's Google Drive, through the Drive service.
     */
    private static List<Photo> loadDrivePhotos() {
        List<Photo> loaded = new ArrayList<>();
        // No Drive service gives an empty list, so the grid shows nothing.
        Drive drive = GoogleAPIProvider.getInstance().getGoogleDriveService().mService;
        if (drive == null) {
            return loaded;
        }
        try {
            // Only non-trashed files whose mime type contains image/ are listed, and only the
            // fields copied into each Photo are requested.
            List<File> files = drive.files().list().setQ("mimeType contains 'image/' and trashed = false")
                    .setFields("files(id,name,size,webContentLink,thumbnailLink,imageMediaMetadata(width,height))")
                    .execute().getFiles();
            for (File file : files) {
                Photo photo = new Photo();
                photo.id = file.getId();
                photo.name = file.getName();
                photo.from = Source.GoogleDrive;
                photo.path = file.getWebContentLink();
                // The grid displays lowResPath, so Drive cells show the thumbnail link.
                photo.lowResPath = file.getThumbnailLink();
                photo.size = String.valueOf(file.getSize());
                // Without image metadata, width and height stay 0.
                if (file.getImageMediaMetadata() != null) {
                    photo.width = file.getImageMediaMetadata().getWidth();
                    photo.height = file.getImageMediaMetadata().getHeight();
                }
                loaded.add(photo);
            }
        } catch (IOException e) {
            Logger.e("SelectPhotoMainFragment", "Drive photos: " + e);
        }
        return loaded;
    }

    void showPhotos(List<Photo> loaded) {
        photos.clear();
        for (Photo photo : loaded) {
            // Matched by id with contains, one scan of excludedIds per photo.
            if (!excludedIds.contains(photo.id)) {
                photos.add(photo);
            }
        }
        refresh();
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Rebinds every cell, so the host's current selection is asked again and the dimming updates.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // Before layout the parent's width is 0, so the cell wraps its content; with a 1080 px
            // wide grid each cell is 1080 / 3 = 360 px tall.
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS : ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Photo photo = photos.get(position);
            ImageView imageView = (ImageView) holder.itemView;
            imageView.setContentDescription(photo.name);
            ImageLoader.getInstance().displayImage(photo.lowResPath, imageView);
            // The host is looked up at each bind; an activity that is not a PhotoHost gets no
            // dimming and no tap handling.
            PhotoHost host = getActivity() instanceof PhotoHost ? (PhotoHost) getActivity() : null;
            // Selected photos are drawn at 40% opacity.
            imageView.setAlpha(host != null && host.isPhotoSelected(photo) ? 0.4f : 1f);
            imageView.setOnClickListener(v -> {
                // Checked again at tap time, because the fragment may have a different activity,
                // or none, by then.
                if (getActivity() instanceof PhotoHost) {
                    ((PhotoHost) getActivity()).onPhotoTapped(photo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }
}
