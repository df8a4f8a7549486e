package com.zalrolix.views.pcuview;

public class DistortFrameLayout extends android.widget.FrameLayout {
    public DistortFrameLayout(android.content.Context context) { super(context); }
}
