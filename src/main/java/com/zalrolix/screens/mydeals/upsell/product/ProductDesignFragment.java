package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zalrolix.MyDealsStatus;
import com.zalrolix.common.MDCart;
import com.zalrolix.fpfr.R;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;

import java.util.Collections;

/**
 * The designer of a single-photo product: a pager of the product's image pages, whose photo
 * frame is sized to the template's shape inside the page, less the frame margin. A tap on the
 * frame picks the photo; "Add to cart" puts it in the deal's cart and goes on to checkout. No
 * overlay is drawn over the photo.
 */
public abstract class ProductDesignFragment extends MDBaseUpsellFragment {
    /** The template it designs on (setTemplateId, or the "templateId" argument). */
    protected String templateId;
    private Button addButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (templateId == null && getArguments() != null) {
            templateId = getArguments().getString("templateId");
        }
        if (UpsellSession.getInstance().getCurrentDeal() != null) {
            productInfo = UpsellSession.getInstance().getCurrentDeal().getProducts().get(0);
        }
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * The page is a pager of the product's image pages (two for a pillow: front and back) above the
     * button that adds the design to the cart, which waits for a photo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        viewPager = new ViewPager(inflater.getContext());
        viewPager.setId(View.generateViewId());
        pagerAdapter = new ImagePagerAdapter(Collections.singletonList(templateId == null ? "" : templateId));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View page) {
                setupPage((ViewGroup) page);
            }

            @Override
            public void onChildViewRemoved(View parent, View page) {
            }
        });
        root.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        addButton = new Button(inflater.getContext());
        addButton.setText(R.string.md_add_to_cart);
        addButton.setEnabled(canContinue());
        addButton.setOnClickListener(v -> addToCart());
        root.addView(addButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        rootView = root;
        return rootView;
    }

    /**
     * An image page the pager adds: a tap on its photo frame picks the photo.
     */
    private void setupPage(ViewGroup page) {
        page.findViewById(MyDealsResources.IdRes.loading_progress).setVisibility(View.GONE);
        setupImageTouchView((ImageTouchView) page.findViewById(MyDealsResources.IdRes.touch_image_view), null, page, null);
    }

    /**
     * Sizes the photo frame of an image page to the template's shape, centred.
     */
    @Override
    public void layoutUpsellTemplate(ViewGroup layoutContainer, UpsellTemplate template, int frameMarginDP, int dpScale, int position) {
        View frame = layoutContainer.findViewById(MyDealsResources.IdRes.photo_frame_layout);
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
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        params.width = (int) (template.width * scale);
        params.height = (int) (template.height * scale);
        params.gravity = android.view.Gravity.CENTER;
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

    /**
     * A photo was picked: the design may go into the cart.
     */
    @Override
    public void onSelectionComplete() {
        currentItem = UpsellSession.getInstance().getCartItem();
        addButton.setEnabled(canContinue());
    }

    /**
     * Puts the photo in the cart as one of the deal's product (its selected count, which the
     * deal's cart sends), as the journal page adds its item, and goes on to checkout with it.
     */
    private void addToCart() {
        MDCart.MDCartItem item = UpsellSession.getInstance().getCartItem();
        if (item == null || productInfo == null) {
            return;
        }
        item.setSelectedCount(productInfo.getId(), 1);
        addToProductModel(productInfo);
        saveCartPreview();
        MDCart.getInstance().addCartItemToList(item);
        if (getActivity() instanceof MDUpsellTemplateActivity) {
            ((MDUpsellTemplateActivity) getActivity()).continueToCart();
        } else {
            MyDealsStatus.myDealsCheckOut(true);
            callbacks.onUpsellFinished();
        }
    }

    /**
     * A campaign product's designer writes the designed product into the model its cart reads.
     */
    protected void addToProductModel(MyDealsUpsellManager.UpsellProduct product) {
    }

    @Override
    public boolean isOverlayEnabled() {
        return false;
    }
}
