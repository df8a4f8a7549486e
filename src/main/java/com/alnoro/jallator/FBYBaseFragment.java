package com.alnoro.jallator;

import com.alnoro.wrenda.commonlibrary.base.BaseFragment;

/**
 * Base of the app's own fragments. Everything they share (the release() hook they each
 * implement) comes from the common library's BaseFragment.
 */
public abstract class FBYBaseFragment extends BaseFragment {
}
