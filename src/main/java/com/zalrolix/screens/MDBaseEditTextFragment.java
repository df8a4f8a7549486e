package com.zalrolix.screens;

/**
 * Base of the caption editing pages. The caption editors are cleared when the page lets go of its
 * resources.
 */
public abstract class MDBaseEditTextFragment extends MDBaseFragment {

    /**
     * Closes and drops the caption editors of the page.
     */
    protected void clearCaptionEditors() {
    }

    @Override
    protected void releaseResources() {
        clearCaptionEditors();
        super.releaseResources();
    }
}
