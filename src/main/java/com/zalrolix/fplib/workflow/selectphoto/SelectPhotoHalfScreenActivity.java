/*
 * The subclass supplies the upper fragment through createFragment, and the layout, built in code,
 * splits the screen into two equal-weight frames, the lower one hidden until expandPanel. The
 * picker fragment is created on the first expand and kept for later ones. panelState makes expand
 * and collapse no-ops when the panel is already in that state, so the hooks fire only on a real
 * change. Taps in the picker arrive through PhotoHost, and no photo ever shows as selected.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.ImageLoader;

/**
 * A screen whose upper half is a fragment and whose lower half is a photo picker panel that opens
 * and closes. A photo tapped in the panel goes to onPhotoSelected and closes the panel.
 */
public abstract class SelectPhotoHalfScreenActivity extends FBYActivity implements SelectPhotoMainFragment.PhotoHost {
    public enum PanelState {
        EXPAND, COLLAPSE
    }

    /**
     * Generated once per process and shared by every instance.
     */
    private static final int CONTENT_ID = View.generateViewId();
    private static final int PANEL_ID = View.generateViewId();

    protected SelectPhotoFragment fragment;
    private FrameLayout panel;
    private SelectPhotoMainFragment pickerFragment;
    private PanelState panelState = PanelState.COLLAPSE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.getInstance().setContext(getApplicationContext());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        content.setId(CONTENT_ID);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        panel = new FrameLayout(this);
        panel.setId(PANEL_ID);
        panel.setVisibility(View.GONE);
        // Same weight as the content, so an open panel takes half the height; while the panel is
        // GONE the content fills the screen.
        root.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        createFragment();
        // fragment may still be null here; then the upper half stays empty.
        checkFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(CONTENT_ID, fragment).commitNow();
        }
    }

    /**
     * Sets fragment, the upper half.
     */
    public abstract void createFragment();

    /**
     * Runs after createFragment, before the fragment is shown.
     */
    public void checkFragment() {
    }

    /**
     * True opens the picker panel at once.
     */
    public void setAutoLaunch(boolean autoLaunch) {
        if (autoLaunch) {
            expandPanel();
        }
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void expandPanel() {
        if (panelState == PanelState.EXPAND) {
            return;
        }
        // Created only once and reused; commitNow attaches it before the panel is made visible.
        if (pickerFragment == null) {
            pickerFragment = new SelectPhotoMainFragment();
            getSupportFragmentManager().beginTransaction().replace(PANEL_ID, pickerFragment).commitNow();
        }
        panel.setVisibility(View.VISIBLE);
        panelState = PanelState.EXPAND;
        onPanelExpanded();
    }

    public void collapsePanel() {
        if (panelState == PanelState.COLLAPSE) {
            return;
        }
        panel.setVisibility(View.GONE);
        panelState = PanelState.COLLAPSE;
        onPanelCollapsed();
    }

    public void onPanelExpanded() {
    }

    public void onPanelCollapsed() {
    }

    public void onPhotoSelected(Photo photo) {
        if (fragment != null) {
            fragment.onPhotoSelected(photo);
        }
    }

    @Override
    public void onPhotoTapped(Photo photo) {
        onPhotoSelected(photo);
        // The photo is handed on first, then the panel closes and onPanelCollapsed runs.
        collapsePanel();
    }

    @Override
    public boolean isPhotoSelected(Photo photo) {
        // Always false, so the panel never marks a photo as selected.
        return false;
    }

    /**
     * An open panel closes first.
     */
    @Override
    public void onBackPressed() {
        if (panelState == PanelState.EXPAND) {
            collapsePanel();
        } else {
            super.onBackPressed();
        }
    }
}
