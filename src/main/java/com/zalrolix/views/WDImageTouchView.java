package com.zalrolix.views;

public class WDImageTouchView extends ImageTouchView {
    public WDImageTouchView(android.content.Context context) { super(context); }
}
