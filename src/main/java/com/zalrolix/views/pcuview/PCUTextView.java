package com.zalrolix.views.pcuview;

public class PCUTextView extends android.widget.TextView {
    public PCUTextView(android.content.Context context) { super(context); }
}
