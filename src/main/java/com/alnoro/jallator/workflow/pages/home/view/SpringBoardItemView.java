/*
 * A launcher-style tile with an icon, an app name, a subtitle and a badge. Its values come from
 * styled XML attributes read in the constructor, and initView then binds them to an inflated
 * layout. Setters later change the badge text, the name or the icon padding.
 */
package com.alnoro.jallator.workflow.pages.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alnoro.jallator.main.ResourceIds;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.zalrolix.fpfr.R;

public class SpringBoardItemView extends ConstraintLayout {

    private String title, subTitle, appName;
    private int iconResId;
    /**
     * The typeface is fetched for each instance during field setup, before the constructor body
     * runs.
     */
    private Typeface typeface = FontManager.getInstance().getTypeface(R.raw.trade_gothic_lt_pro_bold, true);
    AppCompatTextView newBadgeView;

    public SpringBoardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by position (0 title, 1 icon, 2 subtitle, 3 app name), so these
        // indices must follow the order of the styleable array.
        final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.springBoardItemView);
        title = a.getString(0);
        appName = a.getString(3);
        subTitle = a.getString(2);
        // Falls back to the JallaTor icon when no icon attribute is given.
        iconResId = a.getResourceId(1, R.drawable.ic_jallator);
        // The array is recycled only after its values are copied into fields, which initView then
        // reads.
        a.recycle();
        initView();
    }

    /**
     * The title field holds the badge text, so this replaces what initView placed in the badge
     * view.
     */
    public void setBadgeText(String badgeText) {
        this.title = badgeText;
        if (newBadgeView != null) {
            newBadgeView.setText(title);
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
        AppCompatTextView title = findViewById(R.id.TextView_app_name);
        title.setText(appName);
    }

    public void setIconPadding(int left, int top, int right, int bottom) {
        AppCompatImageView icon = findViewById(R.id.ImageView_springboard_icon);
        if (icon != null) {
            icon.setPadding(left, top, right, bottom);
        }
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_spring_board_item, this);
        // These MATCH_PARENT params apply until a parent sets its own when the view is added.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        newBadgeView = findViewById(R.id.TextView_springboard_new);
        AppCompatTextView title = findViewById(R.id.TextView_app_name);
        AppCompatTextView subTitle = findViewById(R.id.TextView_sub_title);
        AppCompatImageView iconView = findViewById(R.id.ImageView_springboard_icon);
        newBadgeView.setTypeface(typeface);
        newBadgeView.setText(this.title);

        title.setText(appName);
        subTitle.setText(this.subTitle);
        // If the icon resource fails to load, the exception is swallowed and the tile stays
        // without an icon.
        try {
            iconView.setImageResource(iconResId);
        } catch (Exception ignored) { }
    }
}
