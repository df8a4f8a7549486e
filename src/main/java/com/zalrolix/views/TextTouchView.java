package com.zalrolix.views;

public class TextTouchView extends android.widget.TextView {
    public TextTouchView(android.content.Context context) { super(context); }
}
