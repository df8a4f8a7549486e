package com.zalrolix.fplib.callback;

/**
 * What the user does on the photo picker, for the app's tracking.
 */
public interface PhotoSelectionListener {
    void onScreenDisplayed();

    void onHomeButtonTapped();

    void onNextButtonTapped();

    void onPhotosConfirmed();

    /** The picker screen went out of sight. */
    default void onScreenHidden() {
    }
}
