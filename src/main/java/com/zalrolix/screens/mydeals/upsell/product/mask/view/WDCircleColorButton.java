/*
 * Draws a round colour swatch button whose look is rebuilt as a four-layer background each time
 * its colour or selection changes. setColor and setSelected store their value and then call
 * updateBackground. That method stacks an empty padded circle, a selection ring, the filled colour
 * and a border stroke. The border setters only store values, so they take effect at the next
 * setColor, setSelected or updateBackground call.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;

import androidx.appcompat.widget.AppCompatImageButton;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.mydeaslib.MyDealsResources;

public class WDCircleColorButton extends AppCompatImageButton {
    protected boolean selected = false;
    protected boolean showUnselectedBorder = false;
    /**
     * Integer.MIN_VALUE means no custom border colour was given, so the colour resource is used
     * instead.
     */
    protected int unselectedBorderColor = Integer.MIN_VALUE;
    /**
     * Zero or less means the default 1dp stroke is used.
     */
    protected int unselectedBorderWidth = -1;
    /**
     * -1 is the ARGB value of opaque white, so a white swatch counts as unset in the border rule.
     */
    protected int color = -1;
    public WDCircleColorButton(Context context, int color) {
        super(context);

        setColor(color);
    }

    public void setShowUnselectedBorder(boolean showUnselectedBorder) {
        this.showUnselectedBorder = showUnselectedBorder;
    }

    public int getUnselectedBorderColor() {
        return unselectedBorderColor;
    }

    public void setUnselectedBorderColor(int unselectedBorderColor) {
        this.unselectedBorderColor = unselectedBorderColor;
    }

    public int getUnselectedBorderWidth() {
        return unselectedBorderWidth;
    }

    public void setUnselectedBorderWidth(int unselectedBorderWidth) {
        this.unselectedBorderWidth = unselectedBorderWidth;
    }

    public void setColor(int color) {
        this.color = color;
        updateBackground();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateBackground();
    }

    public void updateBackground() {
        setBackgroundResource(0);
        // Half of 6dp in pixels, using integer division: 9 px gives 4. LayerDrawable nests layer
        // padding by default, so the ring is inset by this amount and the colour fill and border
        // by twice it.
        int padding = DeviceUtils.dipToPixels(AppConfig.getApplication(), 6) / 2;
        ShapeDrawable whiteDrawable = new ShapeDrawable(new ArcShape(0, 360));
        whiteDrawable.setPadding(padding, padding, padding, padding);
        whiteDrawable.getPaint().setColor(Color.TRANSPARENT);
        whiteDrawable.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable selectedShape = new ShapeDrawable(new ArcShape(0, 360));
        selectedShape.setPadding(padding, padding, padding, padding);
        selectedShape.getPaint().setAntiAlias(true);
        // When unselected, the ring stays in the stack but is painted transparent, so the insets
        // are the same in both states.
        if (selected) {
            selectedShape.getPaint().setColor(getResources().getColor(MyDealsResources.ColorRes.selectedBorderColor));
        } else {
            selectedShape.getPaint().setColor(Color.TRANSPARENT);
        }
        selectedShape.getPaint().setStyle(Paint.Style.STROKE);
        selectedShape.getPaint().setStrokeWidth(DeviceUtils.dipToPixels(AppConfig.getApplication(), 2));

        ShapeDrawable colorButton = new ShapeDrawable(new ArcShape(0, 360));
        colorButton.getPaint().setColor(color);
        colorButton.getPaint().setStyle(Paint.Style.FILL);

        ShapeDrawable colorBorder = new ShapeDrawable(new ArcShape(0, 360));
        colorBorder.getPaint().setStyle(Paint.Style.STROKE);
        colorBorder.getPaint().setAntiAlias(true);
        if(unselectedBorderWidth > 0) {
            colorBorder.getPaint().setStrokeWidth(unselectedBorderWidth);
        } else {
            colorBorder.getPaint().setStrokeWidth(DeviceUtils.dp2px(1));
        }
        // The border shows only when the button is unselected and either showUnselectedBorder is
        // set or color is still -1. For example, a red swatch without the flag gets no border,
        // whether selected or not.
        if (color != -1 && !showUnselectedBorder ) {
            colorBorder.getPaint().setColor(Color.TRANSPARENT);
        } else if (selected) {
            colorBorder.getPaint().setColor(Color.TRANSPARENT);
        } else  {
            if(unselectedBorderColor != Integer.MIN_VALUE) {
                colorBorder.getPaint().setColor(unselectedBorderColor);
            } else {
                colorBorder.getPaint().setColor(getResources().getColor(MyDealsResources.ColorRes.unselectedBorderColor));
            }
        }
        // Later entries draw on top, so the border stroke is painted over the colour fill.
        LayerDrawable background = new LayerDrawable(new Drawable[] { whiteDrawable, selectedShape, colorButton, colorBorder } );
        setBackground(background);
    }

    public int getColor() {
        return color;
    }
}
