package com.zalrolix.views;

public class CustomPhotoView extends android.widget.ImageView {
    public CustomPhotoView(android.content.Context context) { super(context); }
}
