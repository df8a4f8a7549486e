package com.zalrolix.screens;

import androidx.fragment.app.Fragment;

/**
 * Base of the My Deals pages. Pages let go of their bitmaps and listeners in releaseResources,
 * which runs when the page's view is destroyed, and hear when they come into or go out of view.
 */
public abstract class MDBaseFragment extends Fragment {

    private boolean loading;

    /**
     * The activity tells the page when it starts or stops waiting for the server.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Frees what the page holds for its view; runs when the view is destroyed.
     */
    protected void releaseResources() {
    }

    /**
     * Called when the page becomes visible or hidden to the user.
     */
    public void onPageVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onResume() {
        super.onResume();
        onPageVisibilityChanged(true);
    }

    @Override
    public void onPause() {
        onPageVisibilityChanged(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        releaseResources();
        super.onDestroyView();
    }
}
