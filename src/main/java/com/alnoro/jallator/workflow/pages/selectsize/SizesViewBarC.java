package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;

/**
 * Size bar variant that lays out its own tabs: SizesViewBar's constructor skips its setup for it.
 */
public class SizesViewBarC extends SizesViewBar {
    public SizesViewBarC(Context context, SizeBarListener listener, boolean type) {
        super(context, listener, type);
    }
}
