package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONObject;

/**
 * A one-line banner the server fills in: banners.<key> holds "text" (simple HTML), optional
 * "text_color" and "background_color" ("#RRGGBB"), and an optional "link" opened on tap, with
 * "link_type" "po" for a promo overlay and anything else for a web page. A missing banner hides
 * the view.
 */
public class LiveText extends AppCompatTextView {

    public enum LinkType {
        TYPE_PO,
        TYPE_WEB
    }

    public interface OnLinkClickListener {
        void onLinkClick(String link, LinkType type);
    }

    private OnLinkClickListener linkClickListener;
    private String link;
    private LinkType linkType = LinkType.TYPE_WEB;

    public LiveText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkClickListener != null && !TextUtils.isEmpty(link))
                    linkClickListener.onLinkClick(link, linkType);
            }
        });
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.linkClickListener = listener;
    }

    /**
     * Shows banners.<key>; hides the view when there is no such banner or it has no text.
     */
    public void setBanner(JSONObject banners, String key) {
        JSONObject banner = banners == null ? null : banners.optJSONObject(key);
        String text = banner == null ? null : banner.optString("text", null);
        if (TextUtils.isEmpty(text)) {
            link = null;
            setText("");
            setVisibility(GONE);
            return;
        }
        setText(Html.fromHtml(text));
        String textColor = banner.optString("text_color", null);
        if (!TextUtils.isEmpty(textColor))
            setTextColor(DeviceUtils.colorWithHexString(textColor));
        String background = banner.optString("background_color", null);
        if (!TextUtils.isEmpty(background))
            setBackgroundColor(DeviceUtils.colorWithHexString(background));
        link = banner.optString("link", null);
        linkType = "po".equalsIgnoreCase(banner.optString("link_type", "")) ? LinkType.TYPE_PO : LinkType.TYPE_WEB;
        setVisibility(VISIBLE);
    }
}
