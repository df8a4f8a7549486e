package com.zalrolix.views;

public class LiveBannerView extends android.widget.LinearLayout {
    public LiveBannerView(android.content.Context context) { super(context); }
}
