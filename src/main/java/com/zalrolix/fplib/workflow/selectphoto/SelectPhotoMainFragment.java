package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The grid of the device's photos. A tap goes to the host activity, which must be a PhotoHost;
 * the photos it reports as selected are shown dimmed.
 */
public class SelectPhotoMainFragment extends SelectPhotoFragment {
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

    private static InternalSelectPhotoUpdater internalSelectPhotoUpdater;

    private final List<Photo> photos = new ArrayList<>();
    private final List<String> excludedIds = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PhotoAdapter adapter;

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
        excludedIds.clear();
        if (ids != null) {
            excludedIds.addAll(ids);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), COLUMNS));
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
     * Reads the device's photos again, off the main thread.
     */
    public void reload() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        Executors.newSingleThreadExecutor().execute(() -> {
            final List<Photo> loaded = LocalImageHelper.loadLocalPhotos(app);
            mainHandler.post(() -> showPhotos(loaded));
        });
    }

    void showPhotos(List<Photo> loaded) {
        photos.clear();
        for (Photo photo : loaded) {
            if (!excludedIds.contains(photo.id)) {
                photos.add(photo);
            }
        }
        refresh();
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS : ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Photo photo = photos.get(position);
            ImageView imageView = (ImageView) holder.itemView;
            imageView.setContentDescription(photo.name);
            ImageLoader.getInstance().displayImage(photo.lowResPath, imageView);
            PhotoHost host = getActivity() instanceof PhotoHost ? (PhotoHost) getActivity() : null;
            imageView.setAlpha(host != null && host.isPhotoSelected(photo) ? 0.4f : 1f);
            imageView.setOnClickListener(v -> {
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
