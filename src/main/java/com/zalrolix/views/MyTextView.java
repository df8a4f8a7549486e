package com.zalrolix.views;

public class MyTextView extends android.widget.TextView {
    public MyTextView(android.content.Context context) { super(context); }
}
