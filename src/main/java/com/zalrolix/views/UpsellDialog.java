/*
 * Shows a product image in a dialog with two invisible tap areas laid over it, "add another" and
 * "no thanks", which report true or false through OnAddAnotherListener. onCreate inflates the
 * layout, binds the views, and runs a first layout pass. bindViews then starts loading the image
 * from the set URL or from the first product of the current UpsellSession order. When loading
 * succeeds, layoutViews runs again and the loaded listener is told. Sizes come from the screen
 * width and a 1120 × 1560 image ratio, optionally adjusted by a template of fractions. The setters
 * that onCreate reads must be called before the dialog is shown.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.collections.CollectionUtils;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;

import org.json.JSONObject;

public class UpsellDialog extends Dialog  {
    private Activity activity;
    /**
     * Cleared when the dialog is dismissed.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    protected FrameLayout container;
    protected ImageView productImage;
    protected ImageView closeButton;
    protected TextView personalizeButton;
    protected TextView noThanksButton;

    /**
     * The image is cached in memory and on disk, honours EXIF data, is cleared before loading, is
     * not scaled, and is decoded as ARGB_8888.
     */
    protected final DisplayOptions imageOptions = new DisplayOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
    private String imageUrl;

    private OnAddAnotherListener addAnotherListener;
    /**
     * While this is null, both tap areas keep the fixed proportions set in layoutViews.
     */
    private UpsellScreenConfig.UpsellElementStyle layoutTemplate = null;
    private boolean showCloseButton = false;
    private View.OnClickListener closeListener;
    private boolean trackPoView = false;
    private OnImageLoadedListener loadedListener;

    public UpsellDialog(Activity activity, OnAddAnotherListener addAnotherListener) {
        super(activity, R.style.UpsellDialogTheme);
        this.activity = activity;
        this.addAnotherListener = addAnotherListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upsell);
        bindViews();
        layoutViews();
    }

    public void setLayoutTemplate(UpsellScreenConfig.UpsellElementStyle layoutTemplate) {
        this.layoutTemplate = layoutTemplate;
    }

    /**
     * Builds the style from the JSON, then overrides the six button values from the
     * personalize_btn_* and no_thanks_btn_* keys; a missing key keeps the value built by the
     * constructor. Null input leaves the current template unchanged, and the template takes effect
     * on the next layoutViews call.
     */
    public void applyTemplateJson(JSONObject layoutJsonObject) {
        if (layoutJsonObject == null) return;

        layoutTemplate = new UpsellScreenConfig.UpsellElementStyle(layoutJsonObject);
        layoutTemplate.addMoreBtnTop = (float) layoutJsonObject.optDouble("personalize_btn_top", layoutTemplate.addMoreBtnTop);
        layoutTemplate.addMoreBtnHeight = (float) layoutJsonObject.optDouble("personalize_btn_height", layoutTemplate.addMoreBtnHeight);
        layoutTemplate.addMoreBtnWidth = (float) layoutJsonObject.optDouble("personalize_btn_width", layoutTemplate.addMoreBtnWidth);
        layoutTemplate.noThanksBtnTop = (float) layoutJsonObject.optDouble("no_thanks_btn_top", layoutTemplate.noThanksBtnTop);
        layoutTemplate.noThanksBtnHeight = (float) layoutJsonObject.optDouble("no_thanks_btn_height", layoutTemplate.noThanksBtnHeight);
        layoutTemplate.noThanksBtnWidth = (float) layoutJsonObject.optDouble("no_thanks_btn_width", layoutTemplate.noThanksBtnWidth);
    }


    private void bindViews() {
        container = findViewById(R.id.upsell_container);
        productImage = findViewById(R.id.upsell_product_image);
        closeButton = findViewById(R.id.upsell_close_button);
        // The close button starts hidden and dismisses the dialog when clicked; with
        // showCloseButton set, it is shown, a given closeListener replaces the dismiss handler,
        // and the image gets 12 dp margins on each side.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(UpsellDialog.this::onCloseClicked);
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            if (closeListener != null) {
                closeButton.setOnClickListener(closeListener);
            }
            ((ViewGroup.MarginLayoutParams) productImage.getLayoutParams()).topMargin = DeviceUtils.dp2px(12f);
            ((ViewGroup.MarginLayoutParams) productImage.getLayoutParams()).bottomMargin = DeviceUtils.dp2px(12f);
            ((ViewGroup.MarginLayoutParams) productImage.getLayoutParams()).leftMargin = DeviceUtils.dp2px(12f);
            ((ViewGroup.MarginLayoutParams) productImage.getLayoutParams()).rightMargin = DeviceUtils.dp2px(12f);
        }


        // URL choice: the explicit imageUrl first, then the first product of the session's current
        // order, else "". The two tracking calls run only on that fallback path.
        String imageUrl = "";
        if (!TextUtils.isEmpty(UpsellDialog.this.imageUrl)) {
            imageUrl = UpsellDialog.this.imageUrl;
        } else {
            if (UpsellSession.getInstance().getCurrentOrder() != null && !CollectionUtils.isEmpty(UpsellSession.getInstance().getCurrentOrder().getProducts())) {
                UpsellProduct upsellProduct = UpsellSession.getInstance().getCurrentOrder().getProducts().get(0);
                imageUrl = upsellProduct.getImageUrl();
            }
            McMenuTracking.trackMcMenuBuyMorePOShow("");
            McMenuTracking.ampTrackMcMenuBuyMorePODisplayed();
        }


        // Loading is asynchronous; on success the layout is redone and the tap areas are
        // recreated, while on failure the areas built in onCreate stay as they are.
        ImageLoader.getInstance().displayImage(imageUrl, productImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Exceptions in the completion callback are printed and swallowed, so a layout or
                // tracking error does not reach the image loader.
                try {
                    layoutViews();
                    if (loadedListener != null) {
                        loadedListener.onImageLoaded();
                    }
                    if(trackPoView) {
                        McMenuTracking.trackMcPoView();
                        McMenuTracking.ampTrackMcMenuPODisplayed();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    public void setShowCloseButton(boolean show) {
        this.showCloseButton = show;
    }

    public void setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
    }

    /**
     * May run more than once; each call removes the previous tap areas and adds new ones, so
     * listeners and layout parameters never pile up.
     */
    public void layoutViews() {
        ViewGroup.LayoutParams productImageParams = container.getLayoutParams();
        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        int sideMargin;
        // The side margin is 140 dp on PAD_3x4 devices and 34 dp otherwise, and it is subtracted
        // from the screen width.
        if (DeviceUtils.checkDeviceType(AppConfig.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
            sideMargin = DeviceUtils.dp2px(140);
        } else {
            sideMargin = DeviceUtils.dp2px(34);
        }
        // Height follows the 1120 × 1560 ratio; for example, a 1000 px width gives (int)(1000 /
        // 1120 × 1560) = 1392 px. With the close button, the image is narrowed by the 24 dp of its
        // side margins and the container wraps it.
        if(showCloseButton){
            productImageParams = productImage.getLayoutParams();
            productImageParams.width = metrics.widthPixels - sideMargin - DeviceUtils.dp2px(24);
            productImageParams.height = (int) (productImageParams.width / 1120f * 1560f);
            productImage.setLayoutParams(productImageParams);

            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
            containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(containerParams);
        } else{
            productImageParams.width = metrics.widthPixels - sideMargin;
            productImageParams.height = (int) (productImageParams.width / 1120f * 1560f);
        }

        if (personalizeButton != null) container.removeView(personalizeButton);
        personalizeButton = new TextView(this.activity);
        container.addView(personalizeButton);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) personalizeButton.getLayoutParams();
        int width = DeviceUtils.getScreenWidth((FragmentActivity) activity);
        // The add-another area is the screen width minus 120 dp wide, and its height and bottom
        // margin are 149 and 142 parts of 1560 of the image height; for an image 1392 px tall,
        // that is 132 px high and 126 px from the bottom.
        params.width = width - DeviceUtils.dipToPixels(this.activity, 120f);
        params.height = (int) (productImageParams.height / 1560f * 149);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = (int) (productImageParams.height / 1560f * 142);
        // The extra 12 dp with the close button matches the image's bottom margin.
        params.bottomMargin += DeviceUtils.dp2px(showCloseButton ? 12 : 0);


        if (noThanksButton != null) container.removeView(noThanksButton);
        noThanksButton = new TextView(this.activity);
        container.addView(noThanksButton);
        params = (FrameLayout.LayoutParams) noThanksButton.getLayoutParams();
        width = DeviceUtils.getScreenWidth((FragmentActivity) activity);
        // The no-thanks area is the screen width minus 200 dp wide, with 96 and 30 parts of 1560
        // of the image height; for 1392 px, that is 85 px high and 26 px from the bottom.
        params.width = width - DeviceUtils.dipToPixels(this.activity, 200f);
        params.height = (int) (productImageParams.height / 1560f * 96);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = (int) (productImageParams.height / 1560f * 30);
        params.bottomMargin += DeviceUtils.dp2px(showCloseButton ? 12 : 0);

        personalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tracking
                if (UpsellSession.getInstance().getLastProductType() != null) {
                    switch (UpsellSession.getInstance().getLastProductType()) {
                        case MASK:
                            AnalyticsManager.getInstance().trackEvent("click_add_another_mask", null);
                            break;

                        case POPSOCKET:
                            AnalyticsManager.getInstance().trackEvent("click_add_another_popsocket", null);
                            break;
                        case DYNAMIC:
                            McMenuTracking.trackMcMenuAddAnother("click_add_another_dynamic");
                            break;

                    }

                }
                addAnotherListener.addAnother(true);
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAnotherListener.addAnother(false);
            }
        });
        // Template values of 0 keep the defaults above; non-zero widths and heights are fractions
        // of the image width and height.
        if (layoutTemplate == null) return;
        if (layoutTemplate.addMoreBtnWidth != 0) {
            params = (FrameLayout.LayoutParams) personalizeButton.getLayoutParams();
            params.width = (int) (productImageParams.width * layoutTemplate.addMoreBtnWidth);
        }

        if (layoutTemplate.addMoreBtnHeight != 0) {
            params = (FrameLayout.LayoutParams) personalizeButton.getLayoutParams();
            params.height = (int) (productImageParams.height * layoutTemplate.addMoreBtnHeight);
        }

        // The template's top values are fractions of the image height.
        if (layoutTemplate.addMoreBtnTop != 0) {
            params = (FrameLayout.LayoutParams) personalizeButton.getLayoutParams();
            // Heights are overridden before this, so the placement subtracts the final height.
            // Example: with an image 1392 px tall, 24 dp as 72 px and a top of 0.8, (int)(1464 ×
            // 0.2) = 292, minus a height of 132, gives a bottom margin of 160.
            params.bottomMargin = (int) ((productImageParams.height + DeviceUtils.dp2px(24)) * (1f - layoutTemplate.addMoreBtnTop)) - params.height;
        }

        if (layoutTemplate.noThanksBtnWidth != 0) {
            params = (FrameLayout.LayoutParams) noThanksButton.getLayoutParams();
            params.width = (int) (productImageParams.width * layoutTemplate.noThanksBtnWidth);
        }

        if (layoutTemplate.noThanksBtnHeight != 0) {
            params = (FrameLayout.LayoutParams) noThanksButton.getLayoutParams();
            params.height = (int) (productImageParams.height * layoutTemplate.noThanksBtnHeight);
        }

        // Same placement rule as the add-another area, using the no-thanks values.
        if (layoutTemplate.noThanksBtnTop != 0) {
            params = (FrameLayout.LayoutParams) noThanksButton.getLayoutParams();
            params.bottomMargin = (int) ((productImageParams.height + DeviceUtils.dp2px(24)) * (1f - layoutTemplate.noThanksBtnTop)) - params.height;
        }


    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the dialog is dismissed, on every dismiss, including the one from the close
        // button.
        disposables.clear();
    }

    /**
     * The listener is read at click time, so replacing it after the dialog is shown still takes
     * effect.
     */
    public void setAddAnotherListener(OnAddAnotherListener addAnotherListener){
        this.addAnotherListener = addAnotherListener;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTrackPoView(boolean trackPoView) {
        this.trackPoView = trackPoView;
    }

    public void setLoadedListener(OnImageLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    public interface OnAddAnotherListener {
        void addAnother(boolean addAnother);
    }

    public interface OnImageLoadedListener{
        void onImageLoaded();
    }
}
