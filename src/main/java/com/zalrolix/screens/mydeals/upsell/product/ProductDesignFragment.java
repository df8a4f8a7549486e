package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;

/**
 * The designer of a single-photo product: the product frame of each page is sized to the
 * template's shape inside the page, less the frame margin, and the photo is shown in it. No
 * overlay is drawn over the photo.
 */
public abstract class ProductDesignFragment extends MDBaseUpsellFragment {
    /** The template it designs on (setTemplateId, or the "templateId" argument). */
    protected String templateId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (templateId == null && getArguments() != null) {
            templateId = getArguments().getString("templateId");
        }
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * The page is a pager of the product's pages (two for a mug or pillow: front and back), each a
     * size page that layoutUpsellTemplate sizes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(inflater.getContext());
        viewPager.setId(View.generateViewId());
        pagerAdapter = new TemplatePagerAdapter(this, null);
        viewPager.setAdapter(pagerAdapter);
        rootView = viewPager;
        return rootView;
    }

    @Override
    public void layoutUpsellTemplate(ViewGroup layoutContainer, UpsellTemplate template, int frameMarginDP, int dpScale, int position) {
        View frame = layoutContainer.findViewById(MyDealsResources.IdRes.product_frame);
        if (frame == null || template == null || template.width <= 0 || template.height <= 0) {
            return;
        }
        int margin = frameMarginDP * dpScale;
        int availableWidth = layoutContainer.getWidth() - 2 * margin;
        int availableHeight = layoutContainer.getHeight() - 2 * margin;
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        float scale = Math.min(availableWidth / (float) template.width, availableHeight / (float) template.height);
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        params.width = (int) (template.width * scale);
        params.height = (int) (template.height * scale);
        frame.setLayoutParams(params);
    }

    @Override
    public void applyUpsellImage(MyDealsUpsellManager.UpsellProduct product, Bitmap bitmap, ViewGroup container,
                                 ViewGroup.LayoutParams containerLayoutParams, ImageTouchView imageContainer, boolean needStatistics) {
        if (containerLayoutParams != null) {
            container.setLayoutParams(containerLayoutParams);
        }
        imageContainer.setImageBitmap(bitmap);
        imageContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isOverlayEnabled() {
        return false;
    }
}
