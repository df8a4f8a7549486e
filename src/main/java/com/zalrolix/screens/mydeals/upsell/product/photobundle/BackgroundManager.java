package com.zalrolix.screens.mydeals.upsell.product.photobundle;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The backgrounds a photo bundle can be shown on and the one in use. "No background" is an entry
 * with an empty id and no colour; a photo the user picks becomes a background of its own at the
 * head of the list. The sheet records a pending pick in selectedBackground until Done makes it
 * current.
 */
public class BackgroundManager {
    private static BackgroundManager instance;

    private final ArrayList<MyDealsUpsellManager.UpsellProduct.BackgroundInfo> backgroundInfoList = new ArrayList<>();
    private final MyDealsUpsellManager.UpsellProduct.BackgroundInfo noBackground = new MyDealsUpsellManager.UpsellProduct.BackgroundInfo();
    private MyDealsUpsellManager.UpsellProduct.BackgroundInfo currentBackground = noBackground;
    private MyDealsUpsellManager.UpsellProduct.BackgroundInfo selectedBackground;

    public static synchronized BackgroundManager getInstance() {
        if (instance == null) {
            instance = new BackgroundManager();
        }
        return instance;
    }

    public List<MyDealsUpsellManager.UpsellProduct.BackgroundInfo> getBackgroundInfoList() {
        return backgroundInfoList;
    }

    public MyDealsUpsellManager.UpsellProduct.BackgroundInfo getBackgroundInfo() {
        return currentBackground;
    }

    public MyDealsUpsellManager.UpsellProduct.BackgroundInfo getCurrentBackground() {
        return currentBackground;
    }

    public void setCurrentBackground(MyDealsUpsellManager.UpsellProduct.BackgroundInfo background) {
        currentBackground = background == null ? noBackground : background;
    }

    public MyDealsUpsellManager.UpsellProduct.BackgroundInfo getSelectedBackground() {
        return selectedBackground;
    }

    public void setSelectedBackground(MyDealsUpsellManager.UpsellProduct.BackgroundInfo background) {
        selectedBackground = background;
    }

    /**
     * Sets the plain colour of the current background; null leaves it without one.
     */
    public void setBackgroundColor(String color) {
        currentBackground.color = color;
    }

    /**
     * Makes the background with that id current; an id no background has (or null) means no
     * background. A pending pick is dropped.
     */
    public void setBackgroundId(String backgroundId) {
        MyDealsUpsellManager.UpsellProduct.BackgroundInfo match = noBackground;
        for (MyDealsUpsellManager.UpsellProduct.BackgroundInfo info : backgroundInfoList) {
            if (!TextUtils.isEmpty(backgroundId) && backgroundId.equals(info.backgroundId)) {
                match = info;
                break;
            }
        }
        currentBackground.selected = false;
        match.selected = true;
        currentBackground = match;
        selectedBackground = null;
    }

    /**
     * Makes a photo the user picked the current background of the product, replacing the photo
     * picked before.
     */
    public void setBackgroundPath(MyDealsUpsellManager.UpsellProduct product, String path) {
        MyDealsUpsellManager.UpsellProduct.BackgroundInfo custom = null;
        for (MyDealsUpsellManager.UpsellProduct.BackgroundInfo info : backgroundInfoList) {
            if (!TextUtils.isEmpty(info.originalUrl)) {
                custom = info;
                break;
            }
        }
        if (custom == null) {
            custom = new MyDealsUpsellManager.UpsellProduct.BackgroundInfo();
            backgroundInfoList.add(0, custom);
        }
        custom.backgroundId = "custom_" + product.getSku();
        custom.originalUrl = path;
        custom.imageUrl = path;
        custom.color = null;
        custom.skip = false;
        currentBackground.selected = false;
        custom.selected = true;
        currentBackground = custom;
        selectedBackground = null;
    }
}
