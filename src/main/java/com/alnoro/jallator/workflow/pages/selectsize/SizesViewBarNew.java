package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;

/**
 * Size bar variant that lays out its own tabs: SizesViewBar's constructor skips its setup for it.
 */
public class SizesViewBarNew extends SizesViewBar {
    public SizesViewBarNew(Context context, SizeBarListener listener, boolean type) {
        super(context, listener, type);
    }
}
