package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import java.util.List;

/**
 * One background theme of a layout: a background and a foreground image, the theme colour and the
 * text colours offered with it.
 */
public class TemplateBackdrop {
    public String backgroundId;
    public String name;
    public String title;
    public String color;
    public String background;
    public String foreground;
    public String defaultTextColor;
    public List<String> textColors;
    public int sort;
    public boolean isDefault;
}
