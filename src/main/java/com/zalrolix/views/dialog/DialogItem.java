/*
 * A mutable holder for one dialog row. Fields stay null, or 0 for the icon, until their setters
 * run, and nothing here checks their values.
 */
package com.zalrolix.views.dialog;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

/**
 * One row of an option dialog: a title, a subtitle, an icon and the product it stands for.
 */
public class DialogItem {
    private String name;
    private String title;
    private String subtitle;
    /**
     * A resource id; 0 when no icon has been set.
     */
    private int iconRes;
    private MyDealsUpsellManager.UpsellProduct product;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Stores into iconRes, the value getIconRes returns, despite the shorter setter name.
     */
    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public MyDealsUpsellManager.UpsellProduct getProduct() {
        return product;
    }

    public void setProduct(MyDealsUpsellManager.UpsellProduct product) {
        this.product = product;
    }
}
