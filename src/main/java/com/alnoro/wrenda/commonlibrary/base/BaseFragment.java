package com.alnoro.wrenda.commonlibrary.base;

import androidx.fragment.app.Fragment;

/**
 * Base of the library's fragments: release is called when the fragment's view is destroyed, so
 * subscriptions and listeners tied to the view are dropped with it.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onDestroyView() {
        release();
        super.onDestroyView();
    }

    protected void release() {
    }
}
