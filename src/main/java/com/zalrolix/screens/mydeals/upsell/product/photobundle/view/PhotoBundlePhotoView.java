/*
 * Draws a photo bundle slot: on setup it puts a DistortFrameLayout beneath the base view's
 * children, holding an ImageView whose background is the custom drawable, warped by the slot's
 * corner points within its bounds. The custom drawable may be set before or after setup, because
 * setCustomDrawable and bindViewParams both apply it again once the ImageView exists. The photo
 * edit helper chooses alignment and scaling from whether the image is almost square, and the
 * warning layout uses a bundle-specific icon and hides its detail.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.views.pcuview.DistortFrameLayout;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

public class PhotoBundlePhotoView extends PCUPhotoView {
    private DistortFrameLayout distortLayout;
    private ImageView imageView;
    private Drawable customDrawable;
    /**
     * Before setup the drawable is only stored; setup later applies it to the new ImageView.
     */
    public void setCustomDrawable(Drawable drawable){
        customDrawable = drawable;
        if (imageView != null) {
            imageView.setBackground(customDrawable);
        }
    }

    @Override
    public void bindViewParams(PCUView.SlotData viewParams, boolean updateImage, PhotoLoadCallback callback){
        // The drawable is applied again after the base binding.
        super.bindViewParams(viewParams, updateImage, callback);
        if (imageView != null) {
            imageView.setBackground(customDrawable);
        }
    }

    @Override
    public void setWarningVisible(boolean enable) {
        super.setWarningVisible(enable);
        // Hides the detail on every call, whatever value enable has, and replaces the warning
        // icon.
        warningLayout.findViewById(MyDealsResources.IdRes.warning_detail).setVisibility(GONE);
        ImageView warningIcon = (ImageView) warningLayout.findViewById(MyDealsResources.IdRes.warning_icon);
        warningIcon.setImageResource(MyDealsResources.DrawableRes.photo_bundle_warning_icon);
    }

    public PhotoBundlePhotoView(Context context) {
        super(context);
    }

    public PhotoBundlePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoBundlePhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setup(Context context, PCUView.SlotData data, PCUView.SlotData parent, PCUView.ViewFlags flags, PhotoLoadCallback callback) {
        super.setup(context, data, parent, flags, callback);
        // Uses the slot's bounds unless they are empty, and otherwise a rect from the origin
        // covering the page's full width and height.
        RectF bounds = !viewParams.bounds.isEmpty()? viewParams.bounds: new RectF(0,0,pageParams.width, pageParams.height);
        distortLayout = new DistortFrameLayout(this.context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        imageView = new ImageView(this.context);
        imageView.setBackground(customDrawable);
        distortLayout.addView(imageView);
        distortLayout.setDistortion(data.cornerPoints, bounds);
        // Inserted at index 0 with MATCH_PARENT, so the distorted image sits behind everything the
        // base setup added.
        this.addView(distortLayout,0, lp);
    }

    @Override
    protected MDPhotoEditHelper createPhotoEditHelper(PCUView.SlotData captureSnapshotSlot) {
        // For almost-square images this chooses VCenter alignment with Fit scaling; for any other
        // shape it chooses VTop alignment with Fill scaling. The snapshot flag of the slot is read
        // only for the log line.
        return new DefaultPhotoEditHelper() {
            @Override
            protected MDPhotoEditHelper.AlignMode getAlignMode() {
                Logger.i("PhotoBundlePhotoView","slazzerSlot = "+ captureSnapshotSlot.snapshotEnabled + "  isAlmostSquareBitmap  " + isAlmostSquareBitmap(imageSize.getWidth(), imageSize.getHeight()));
                if (isAlmostSquareBitmap(imageSize.getWidth(), imageSize.getHeight())) {
                    return MDPhotoEditHelper.AlignMode.VCenter;
                } else {
                    return MDPhotoEditHelper.AlignMode.VTop;
                }
            }

            @Override
            protected MDPhotoEditHelper.ScaleMode getScaleMode() {
                if (isAlmostSquareBitmap(imageSize.getWidth(), imageSize.getHeight())) {
                    return MDPhotoEditHelper.ScaleMode.Fit;
                } else {
                    return MDPhotoEditHelper.ScaleMode.Fill;
                }
            }
        };
    }

    @Override
    protected LinearLayout.LayoutParams getLPForAddImageText() {
        // The add-image text is sized to its content instead of the base class's layout params.
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void applyBitmap(Bitmap bitmap) {
        // Hands the bitmap to applyPhoto with photoView and the current viewParams.
        applyPhoto(photoView, bitmap, viewParams);
    }
}
