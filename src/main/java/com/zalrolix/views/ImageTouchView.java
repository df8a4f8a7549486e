package com.zalrolix.views;

public class ImageTouchView extends android.widget.ImageView {
    public ImageTouchView(android.content.Context context) { super(context); }
    public ImageTouchView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
