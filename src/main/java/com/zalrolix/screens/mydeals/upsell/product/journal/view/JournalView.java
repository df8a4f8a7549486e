/*
 * Renders a journal product preview inside a FrameLayout, layering a template mask image, a
 * touch-editable photo placed in the template's photo slot, an optional placeholder, a caption
 * text view, a help button and a loading overlay. bind, bindTemplate and setSizeAndBind store the
 * item, template and pixel size, then refreshViews asks ImageLoader for the mask; only when the
 * mask arrives are the photo, placeholder, caption and help views created or resized from the
 * template's fractional slot rectangles. The photo's crop and zoom are kept in the item's
 * photo-edit image meta: it is written on first fit and on every touch edit, and reapplied on
 * later loads. The requested URI is stored as a view tag before each load so that callbacks for
 * older requests are ignored. A template must be set before any refresh, and refreshPhoto and
 * refreshCaption expect the child views that a completed refreshViews creates.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.AssetDownloader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoadRequest;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.core.ViewScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateSlot;
import com.zalrolix.screens.mydeals.upsell.product.journal.CaptionMeasurer;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalPhoto;
import com.zalrolix.screens.mydeals.upsell.product.journal.template.JournalTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.MyTextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 * Every child view is created lazily and reused across refreshes. Only the first photo slot, first
 * cart item and first caption are ever displayed.
 */
public class JournalView extends FrameLayout {
    private static final String LOG_TAG = "JournalView";
    /**
     * Computed once when the class loads, from the application context, and shared by all
     * instances. It is 20dp in pixels, so on a density of 2.0 it is 40px, and the caption view
     * then gets 80px of extra width and height.
     */
    public static float captionPadding = DeviceUtils.dipToPixels(AppConfig.getApplication(), 20.0f);

    /**
     * touchEnabled gates touch dispatch and touch editing. autoRefresh forces the real-mask path
     * even when there are no photos. loadMode is passed to the template's mask URL lookup, and a
     * value of 1 stops after the mask is shown. showHelpButton gates the help button's visibility,
     * and captionWrapped is copied into the view by bind.
     */
    public static class ViewOptions {
        boolean touchEnabled;
        boolean showPlaceholder;
        boolean autoRefresh;
        boolean showHelpButton;
        boolean captionWrapped;
        int loadMode;

        /**
         * Every flag is false and loadMode is 0, so a view bound with default options is not
         * touchable and uses the unwrapped caption layout.
         */
        public ViewOptions() {
            this(false, false, false, false, false, 0);
        }

        public ViewOptions(boolean touchEnabled, boolean showPlaceholder, boolean autoRefresh, boolean showHelpButton, boolean captionWrapped, int loadMode) {
            this.touchEnabled = touchEnabled;
            this.showPlaceholder = showPlaceholder;
            this.autoRefresh = autoRefresh;
            this.showHelpButton = showHelpButton;
            this.captionWrapped = captionWrapped;
            this.loadMode = loadMode;
        }

    }

    /**
     * Receives progress from refreshViews, for both the mask load and the first photo load. It is
     * stored by bind and used for every later refresh.
     */
    public interface JournalRefreshCallback {
        void onLoadStarted(JournalView view);
        void onLoadFailed(JournalView view);
        void onLoadComplete(JournalView view);
    }

    /**
     * Receives progress only from refreshPhoto, which takes it per call rather than storing it.
     */
    public interface JournalLoadCallback {
        void onLoadStarted(JournalView view);
        void onLoadFailed(JournalView view);
        void onLoadComplete(JournalView view);
    }

    /**
     * The disk-caching set is used for remote previews and masks, and the memory-only set is used
     * for photos whose cart item source is Local. Both decode to ARGB_8888, which keeps the alpha
     * channel that mask images need.
     */
    protected final DisplayOptions photoDisplayOptions;
    protected final DisplayOptions localPhotoDisplayOptions;

    /**
     * Used only as the left margin handed to the photo edit helper, so the photo canvas starts at
     * the slot's left edge.
     */
    protected final int originX = 0;

    protected Context context;
    protected JournalTemplate template;
    protected JournalItem journalItem;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Starts as true, but bind always overwrites it with options.captionWrapped, so after bind it
     * follows the options.
     */
    protected boolean captionWrapped = true;

    /**
     * Non-null from construction so that touch dispatch and option checks work before bind. Touch
     * is rejected until options with touchEnabled are bound.
     */
    protected ViewOptions options = new ViewOptions();
    protected JournalRefreshCallback loadCallback;

    protected ImageView maskImageView;
    protected ImageTouchView touchImageView;
    protected TextView captionView;
    protected LinearLayout captionWrapperView;
    protected LinearLayout placeholderView;
    protected LinearLayout helpButton;
    protected FrameLayout loadingView;
    private OnPhotoChangedListener photoChangedListener;

    /**
     * One measurer is reused for every caption; measureCaption overwrites all of its inputs before
     * each measure call.
     */
    protected CaptionMeasurer captionMeasurer = new CaptionMeasurer();

    public void setPhotoChangedListener(OnPhotoChangedListener listener) {
        photoChangedListener = listener;
    }

    /**
     * None of the constructors creates child views; they are built on the first refresh, once
     * sizes and a template are known.
     */
    public JournalView(Context context) {
        super(context);

        photoDisplayOptions = new DisplayOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        localPhotoDisplayOptions = new DisplayOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    public JournalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        photoDisplayOptions = new DisplayOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        localPhotoDisplayOptions = new DisplayOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    public JournalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        photoDisplayOptions = new DisplayOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        localPhotoDisplayOptions = new DisplayOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Stores all inputs and refreshes at once. width and height are the pixel sizes that every
     * slot fraction is multiplied by, and the template must be non-null because refreshViews reads
     * it straight away.
     */
    public void bind(Context context, JournalItem item, JournalTemplate template, int width, int height, ViewOptions options, JournalRefreshCallback cb) {
        this.context = context;
        journalItem = item;
        this.template = template;
        viewWidth = width;
        viewHeight = height;
        loadCallback = cb;
        this.options = options;
        this.captionWrapped = options.captionWrapped;

        refreshViews();
    }

    public JournalItem getJournalItem() {
        return journalItem;
    }

    public ImageTouchView getImageTouchView() {
        return touchImageView;
    }

    public TextView getCaptionView() {
        return captionView;
    }

    /**
     * Chooses between two mask paths. When there is no item, or the item has no photos, and
     * autoRefresh is off, only the template's sample mask is shown. Otherwise the real mask is
     * loaded, and its completion builds the photo, placeholder, caption and help views. The gray
     * background stays until a photo finishes loading.
     */
    protected void refreshViews() {
        setBackgroundResource(android.R.color.darker_gray);

        if (maskImageView == null) {
            maskImageView = new ImageView(getContext());
        }
        // Captured as a final local so the listeners below read the item that was bound when this
        // refresh started.
        final JournalItem item = journalItem;

        /* setup mask image */
        if ((item == null || !hasPhotoItems()) && !options.autoRefresh) {
            /* no image or no slot */
            String defaultImagePath = template.getSampleMaskUrl();
            // Uses the template's sample mask by default. When the item has a non-empty color
            // source and the template has color sources, it uses the item's sample mask for that
            // color instead.
            if (item != null && !TextUtils.isEmpty(item.getColorSource()) && template.hasColorSources() ) {
                defaultImagePath = item.getSampleMaskUrl(item.getColorSource());
            }
            // Clears the mask and hides the overlays only when the path changes; refreshing with
            // the same path keeps the current bitmap on screen until the new one arrives.
            if (!defaultImagePath.equals(maskImageView.getTag())) {
                maskImageView.setImageBitmap(null);
                hideViews();
            }

            // Set before the load starts so the completion check below can discard a bitmap from
            // an earlier request.
            maskImageView.setTag(defaultImagePath);
            // Requested at the template's own pixel size; setMaskBitmap later stretches it to
            // viewWidth by viewHeight.
            loadImage(defaultImagePath, new ImageSize(template.getWidth(), template.getHeight()), photoDisplayOptions, new ImageLoadListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger.d(LOG_TAG, "internalRefresh--->sample mask, " + loadedImage.getWidth() + ", " + loadedImage.getHeight());
                    // Drops a stale result when another refresh has since requested a different
                    // mask path.
                    if (!imageUri.equals(maskImageView.getTag())) {
                        return;
                    }

                    // Resizes this view to viewWidth by viewHeight before the mask is attached at
                    // that size.
                    updateLayoutSize();

                    setMaskBitmap(loadedImage);

                    /* hide loading */
                    showLoading(false);

                    // callback
                    if (loadCallback != null) {
                        loadCallback.onLoadComplete(JournalView.this);
                    }
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);

                    // show loading
                    showLoading(true);

                    // callback
                    if (loadCallback != null) {
                        loadCallback.onLoadStarted(JournalView.this);
                    }
                }

                @Override
                public void onLoadingFailed(String imageURI, View view, FailReason failReason) {
                    super.onLoadingFailed(imageURI, view, failReason);

                    // hide loading
                    showLoading(false);

                    // callback
                    if (loadCallback != null) {
                        loadCallback.onLoadFailed(JournalView.this);
                    }
                }
            });
        } else {
            /* show real image and mask */

            // uri of mask image
            String realImagePath = template.getMaskUrl(options.loadMode);
            // check for tag, clear image if changed
            if (!realImagePath.equals(maskImageView.getTag())) {
                maskImageView.setImageBitmap(null);
                hideViews();
            }
            //save image path
            maskImageView.setTag(realImagePath);

            // Loaded at the template's pixel size. Its completion is where every other child view
            // is created or re-laid out, so nothing but the mask appears until this load succeeds.
            loadImage(realImagePath
                    , new ImageSize(template.getWidth(), template.getHeight())
                    , photoDisplayOptions
                    , new ImageLoadListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger.d(LOG_TAG, "internalRefresh--->real mask, " + loadedImage.getWidth() + ", " + loadedImage.getHeight());
                    // Stale results are dropped here too, so the photo, placeholder and caption
                    // setup below never runs for an outdated mask.
                    if (!imageUri.equals(maskImageView.getTag())) {
                        return;
                    }

                    updateLayoutSize();

                    // In load mode 1 only the mask is shown: no photo, placeholder, caption or
                    // help button is touched, and completion is reported here.
                    if (options.loadMode == 1) {
                        setMaskBitmap(loadedImage);

                        /* hide loading */
                        showLoading(false);

                        //callback
                        if (loadCallback != null) {
                            loadCallback.onLoadComplete(JournalView.this);
                        }
                        return;
                    }

                    /* setup touch image view for touch and configuration */
                    if (!isTemplateEmpty()) {
                        // Created only on the first mask completion that has photo slots. MATRIX
                        // scaling lets the edit helper's matrix place the bitmap, and the change
                        // listener has to be attached before any user edit can happen.
                        if (touchImageView == null) {
                            touchImageView = new ImageTouchView(JournalView.this.context);
                            touchImageView.setScaleType(ImageView.ScaleType.MATRIX);
                            setupImageChangeListener();
                            addView(touchImageView, getPhotoLayoutParams());
                        } else {
                            updateLayoutSafely(touchImageView, getPhotoLayoutParams());
                        }

                        // With at least one photo, a placeholder left from an earlier photo-less
                        // state is detached.
                        if (item != null && (item.getPhotos() != null) && item.getPhotos().size() > 0) {
                            if (options.showPlaceholder) {
                                if (placeholderView != null && placeholderView.getParent() != null) {
                                    removeView(placeholderView);
                                }
                            }

                            // Only the first cart item is loaded. Local items load from their own
                            // URI with memory-only caching; all other sources use the preview URL
                            // with disk caching.
                            MDCart.MDCartItem cartItem = journalItem.getCartItemAt(0);
                            if (cartItem != null) {
                                String uri = cartItem.getPreview();
                                DisplayOptions displayOptions = photoDisplayOptions;
                                if (cartItem.getSource() == Source.Local) {
                                    uri = cartItem.getUri();
                                    displayOptions = localPhotoDisplayOptions;
                                }
                                // Keeps the current bitmap when the same URI is requested again,
                                // which avoids a blank frame on repeated refreshes. A null URI
                                // also clears it, and loadImage then returns without loading
                                // anything.
                                if (uri == null || !uri.equals(touchImageView.getTag())) {
                                    touchImageView.setImageBitmap(null);
                                }

                                touchImageView.setTag(uri);

                                // Decoded at the whole view's size rather than the slot's size;
                                // the edit helper then fits the bitmap into the slot.
                                loadImage(uri
                                        , new ImageSize(viewWidth, viewHeight)
                                        , displayOptions
                                        , new ImageLoadListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        // Ignores a photo that belongs to an older request, judged
                                        // by the URI tag set above.
                                        if (!imageUri.equals(touchImageView.getTag())) {
                                            return;
                                        }

                                        // make image visible
                                        touchImageView.setVisibility(View.VISIBLE);
                                        setBackgroundResource(android.R.color.white);

                                        // actual load image
                                        touchImageView.setCustomPhotoViewMode(DeviceUtils.isPNG(imageUri) ? CustomPhotoView.PhotoViewMode.NORMAL_MODE : CustomPhotoView.PhotoViewMode.FRAME_MODE);
                                        // The view mode has just been set from the file extension:
                                        // NORMAL_MODE for PNG and FRAME_MODE otherwise.
                                        // Configuring then installs the bitmap together with the
                                        // saved or freshly fitted crop.
                                        configureTouchView(touchImageView, loadedImage);

                                        /* hide loading */
                                        showLoading(false);

                                        // callback
                                        if (loadCallback != null) {
                                            loadCallback.onLoadComplete(JournalView.this);
                                        }

                                        if (item.getPhotos() != null && item.getPhotos().size() > 0) {
                                            try {
                                                MDPhotoEditHelper.MDImageMeta temp_meta = item.getPhotos().get(0).getImageMeta();
                                                // The size key is half of the first product's width
                                                // and height, multiplied by the first photo slot's
                                                // fractions. For example, a product of "8" by "10"
                                                // gives 4 and 5, and slot fractions of 0.5 and 0.6
                                                // give the key "2.0x3.0". A width or height that
                                                // cannot be parsed hides the help button.
                                                float tempWidth = Float.parseFloat(UpsellSession.getInstance().getUpsellData().getProducts().get(0).getWidth()) / 2.f;
                                                float tempHeight = Float.parseFloat(UpsellSession.getInstance().getUpsellData().getProducts().get(0).getHeight()) / 2.f;
                                                String key_dimensions = tempWidth * template.getPhotoSlots().get(0).width + "x" + tempHeight * template.getPhotoSlots().get(0).height;
                                                boolean isImageTooSmall = isImageTooSmall(key_dimensions, getJournalItem().getCartItemAt(0), temp_meta);
                                                setHelpButtonVisible(isImageTooSmall);
                                            } catch (NumberFormatException e) {
                                                setHelpButtonVisible(false);
                                                e.printStackTrace();
                                            }
                                        } else {
                                            setHelpButtonVisible(false);
                                        }

                                        // Runs again because the photo view may have been added
                                        // after the earlier front-ordering.
                                        bringOverlaysToFront();
                                    }

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        super.onLoadingStarted(imageUri, view);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageURI, View view, FailReason failReason) {
                                        super.onLoadingFailed(imageURI, view, failReason);
                                    }
                                });
                            }
                        } else {
                            /* no photos */
                            if (touchImageView != null) {
                                // When there are no photos, the photo view is emptied and its
                                // matrix reset so that no earlier crop survives, and the help
                                // button is hidden.
                                touchImageView.setImageBitmap(null);
                                touchImageView.reset();
                                setHelpButtonVisible(false);
                            }
                        }
                    }

                    // When there are no photos, the placeholder is shown or re-laid out over the
                    // photo slot, and the photo view is cleared.
                    if (!isTemplateEmpty()) {
                        if (item == null || (item.getPhotos() == null) || item.getPhotos().size() <= 0) {
                            /* no photos */
                            refreshPlaceholder();

                            if (touchImageView != null) {
                                touchImageView.setImageBitmap(null);
                                touchImageView.reset();
                                setHelpButtonVisible(false);
                            }
                        }
                    }

                    // The mask is attached before the caption and help button are created, and all
                    // of these steps run whether or not a photo load is pending.
                    setMaskBitmap(loadedImage);
                    updateCaptionViews(item);
                    setupHelpButton();
                    // With photos present, completion is reported by the photo listener instead,
                    // so the loading overlay stays up until the photo arrives.
                    if (item == null || (item.getPhotos() == null) || item.getPhotos().size() <= 0) {
                        showLoading(false);

                        if (loadCallback != null) {
                            loadCallback.onLoadComplete(JournalView.this);
                        }
                    }
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);

                    // show loading
                    showLoading(true);

                    /* callback */
                    if (loadCallback != null) {
                        loadCallback.onLoadStarted(JournalView.this);
                    }
                }

                @Override
                public void onLoadingFailed(String imageURI, View view, FailReason failReason) {
                    super.onLoadingFailed(imageURI, view, failReason);

                    /* hide loading */
                    showLoading(false);

                    /* callback */
                    if (loadCallback != null) {
                        loadCallback.onLoadFailed(JournalView.this);
                    }
                }
            });
        }

        // Runs synchronously, before any load finishes, so it only reorders views that already
        // exist from an earlier refresh.
        bringOverlaysToFront();
    }

    /**
     * Attaches the mask at full view size the first time, or when it has no layout params or has
     * been detached. Otherwise it resizes the mask in place, keeping it covering the whole view.
     */
    private void setMaskBitmap(Bitmap maskBitmap) {
        ViewGroup.LayoutParams params = maskImageView.getLayoutParams();
        if (params == null || maskImageView.getParent() == null) {
            params = new ViewGroup.LayoutParams(viewWidth, viewHeight);
            addView(maskImageView, params);
        } else {
            params.width = viewWidth;
            params.height = viewHeight;
            updateLayoutSafely(maskImageView, params);
        }
        maskImageView.setBackgroundResource(android.R.color.transparent);
        maskImageView.setImageBitmap(maskBitmap);
    }

    /** refresh placeholder image */
    private void refreshPlaceholder() {
        if (options.showPlaceholder) {
            if (placeholderView == null ||placeholderView.getParent() == null) {
                placeholderView = new LinearLayout(context);
                placeholderView.setVisibility(View.VISIBLE);
                View placeholderViewRoot = LayoutInflater.from(context).inflate(MyDealsResources.LayoutRes.journal_placeholder, null);
                LinearLayout.LayoutParams contentLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                contentLP.gravity = Gravity.CENTER;
                placeholderView.addView(placeholderViewRoot, contentLP);
                addView(placeholderView, getPhotoLayoutParams());
            } else {
                placeholderView.setVisibility(View.VISIBLE);
                updateLayoutSafely(placeholderView, getPhotoLayoutParams());
            }

            final TemplateSlot slot = template.getPhotoSlot();
            placeholderView.setScaleX(slot.scale);
            placeholderView.setScaleY(slot.scale);
        }
    }

    /** setup help button */
    private void setupHelpButton() {
        if (helpButton == null) {
            helpButton = (LinearLayout) LayoutInflater.from(context).inflate(MyDealsResources.LayoutRes.journal_help_button, null);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(helpButton, lp);

            helpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(MyDealsResources.MyDealsStringIds.help_dialog_title);
                    alertDialog.setMessage(MyDealsResources.MyDealsStringIds.help_dialog_message)
                            .setNegativeButton(MyDealsResources.MyDealsStringIds.help_dialog_negative, (dialog, which) -> {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (touchImageView != null && touchImageView.getImageOnClickListener() != null) {
                                    touchImageView.getImageOnClickListener().onClick(touchImageView);
                                }
                            })
                            .setPositiveButton(MyDealsResources.MyDealsStringIds.help_dialog_positive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                    final AlertDialog ad = alertDialog.create();
                    ad.show();
                    // Button colors are applied after show() because an AlertDialog does not
                    // create its buttons until then.
                    ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_color));
                    ad.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_color));

                }
            });

            // default hidden
            helpButton.setVisibility(View.GONE);
        }
    }

    /** update caption views */
    private void updateCaptionViews(final JournalItem item) {
        if (template.getCaptionSlots().size() > 0) {
            /* wrapper view */
            if (captionWrapped) {
                if (captionView == null) {
                    captionView = new MyTextView(context);
                    captionView.setVisibility(VISIBLE);
                    captionView.setTag("editText");
                    addView(captionView, getCaptionLayoutParams());
                } else {
                    captionView.setVisibility(VISIBLE);
                    updateLayoutSafely(captionView, getCaptionLayoutParams());
                }
                if (captionWrapperView == null) {
                    captionWrapperView = new LinearLayout(context);
                    captionWrapperView.setContentDescription("m_captionWraperView");
                    captionWrapperView.setVisibility(VISIBLE);

                    addView(captionWrapperView, getCaptionWrapperLayoutParams());
                    captionWrapperView.setOnClickListener(clickListener);
                } else {
                    captionWrapperView.setVisibility(VISIBLE);
                    updateLayoutSafely(captionWrapperView, getCaptionWrapperLayoutParams());
                }

                captionWrapperView.setGravity(Gravity.TOP | Gravity.LEFT);
                captionWrapperView.setBackgroundResource(MyDealsResources.DrawableRes.caption_wrapper_background);
            } else { /* caption view */
                if (captionView == null) {
                    captionView = new MyTextView(context);
                    captionView.setVisibility(VISIBLE);
                    captionView.setTag("editText");
                    addView(captionView, getCaptionLayoutParams());
                    captionView.setOnClickListener(clickListener);
                } else {
                    captionView.setVisibility(VISIBLE);
                    updateLayoutSafely(captionView, getCaptionLayoutParams());
                }
            }

            // The caption text is refreshed only when the item has at least one caption; otherwise
            // the views keep whatever text they held before.
            if (item != null && item.getCaptions() != null && item.getCaptions().size() > 0) {
                refreshCaption();
            }
        }
    }

    /**
     * Each call moves that view to the top, so the final stacking from bottom to top is photo,
     * placeholder, help button, mask, caption, and then the wrapper when captions are wrapped. The
     * loading overlay is not reordered here; showLoading brings it forward when shown.
     */
    protected void bringOverlaysToFront() {
        if (touchImageView != null) touchImageView.bringToFront();
        if (placeholderView != null) placeholderView.bringToFront();
        if (helpButton != null) helpButton.bringToFront();
        if (maskImageView != null) maskImageView.bringToFront();
        if (captionView != null) captionView.bringToFront();
        if (captionWrapperView != null && captionWrapped) captionWrapperView.bringToFront();
    }

    /**
     * updateViewLayout throws when the view is not a child of this layout. The fallback detaches
     * the view from any other parent and adds it here with the new params, and a failure during
     * that fallback is swallowed.
     */
    protected void updateLayoutSafely(View view, ViewGroup.LayoutParams lp) {
        try {
            updateViewLayout(view, lp);
        } catch (Exception e) {
            try {
                ViewParent vp = view.getParent();
                if (vp != null) {
                    ((ViewGroup) vp).removeView(view);
                }
                addView(view, lp);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Converts the slot's fractions into pixels and truncates them. For example, a 600x800 view
     * with slot x 0.1, y 0.2, width 0.8 and height 0.5 gives 480x400 at left 60 and top 160.
     */
    protected FrameLayout.LayoutParams getPhotoLayoutParams() {
        TemplateSlot slot = template.getPhotoSlot();
        FrameLayout.LayoutParams rs = new FrameLayout.LayoutParams((int) (viewWidth * slot.width), (int) (viewHeight * slot.height));
        rs.leftMargin = (int) (slot.x * viewWidth);
        rs.topMargin = (int) (slot.y * viewHeight);
        return rs;
    }

    /**
     * Grows the slot by captionPadding on every side and shifts it up and left by the same amount,
     * so the padded text stays centered on the slot. With a padding of 40 and a slot of 300 pixels
     * wide at x 0, the view is 380 wide with a left margin of -40.
     */
    protected FrameLayout.LayoutParams getCaptionLayoutParams() {
        TemplateCaptionSlot slot = template.getCaptionSlot();
        FrameLayout.LayoutParams rs = new FrameLayout.LayoutParams((int) (viewWidth * slot.width + 2 * captionPadding)
                , (int) (viewHeight * slot.height + 2 * captionPadding));
        rs.leftMargin = (int) (slot.x * viewWidth - captionPadding);
        rs.topMargin = (int) (slot.y * viewHeight - captionPadding);
        return rs;
    }

    /**
     * Matches the slot exactly, without the padding that the caption text view gets.
     */
    protected FrameLayout.LayoutParams getCaptionWrapperLayoutParams() {
        TemplateCaptionSlot slot = template.getCaptionSlot();
        FrameLayout.LayoutParams rs = new FrameLayout.LayoutParams((int) (viewWidth * slot.width + 0)
                , (int) (viewHeight * slot.height + 0));
        rs.leftMargin = (int) (slot.x * viewWidth - 0);
        rs.topMargin = (int) (slot.y * viewHeight - 0);
        return rs;
    }

    /** configure touchview with image bitmap */
    protected void configureTouchView(ImageTouchView touchview, Bitmap bitmap) {
        touchview.setImageBitmap(bitmap);

        final FrameLayout.LayoutParams lp = getPhotoLayoutParams();

        MDPhotoEditHelper photoEditHelper = new DefaultPhotoEditHelper();
        photoEditHelper.setCanvasSize(new SizeF(lp.width, lp.height));
        photoEditHelper.setMargin(new RectF(originX, 0, 0, 0));
        photoEditHelper.setSlotSize(new SizeF(lp.width, lp.height));
        photoEditHelper.setSizeKey(String.format(Locale.getDefault(), "%dx%d", lp.width, lp.height));
        photoEditHelper.setImageDimensions(new MDPhotoEditHelper.ImageDimensions(bitmap.getWidth(), bitmap.getHeight()));

        final MDCart.MDCartItem cartItem = journalItem.getCartItemAt(0);
        photoEditHelper.setCartItem(cartItem);

        if (cartItem != null && journalItem.getPhotoEdit().getImageMeta() != null) {
            photoEditHelper.applyImageMeta(journalItem.getPhotoEdit().getImageMeta());
        } else {
            photoEditHelper.resetImageMeta();
            photoEditHelper.fitImage();
            photoEditHelper.updateMatrix();

            /* update initial photoedit meta */
            journalItem.getPhotoEdit().setImageMeta(photoEditHelper.getImageMeta());
        }
        touchview.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);

        // Touch editing is turned on only when the options allow it, which matches
        // dispatchTouchEvent refusing all events otherwise.
        if( options.touchEnabled ) {
            touchImageView.initTouch();
            touchImageView.setEditable(true);
        }
    }

    /**
     * Reinstalls the helper that the view already holds, after reapplying the item's stored meta
     * and its current first cart item, without decoding the bitmap again. Any exception is printed
     * and otherwise ignored.
     */
    protected void resetMaskHelper(ImageTouchView touchView) {
        if (touchView == null) {
            return;
        }

        try {
            MDPhotoEditHelper photoEditHelper = touchView.getMaskHelper();
            if (photoEditHelper == null) {
                Logger.e(LOG_TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
            }
            final MDCart.MDCartItem cartItem = journalItem.getCartItemAt(0);

            if (cartItem != null && journalItem.getPhotoEdit().getImageMeta() != null) {
                photoEditHelper.applyImageMeta(journalItem.getPhotoEdit().getImageMeta());
            }
            if (photoEditHelper != null) {
                photoEditHelper.setCartItem(cartItem);
            }
            touchView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false when touch is disabled means no child, caption or photo receives the event,
     * and the parent treats it as unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // prevent touch
        if (!options.touchEnabled) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Has no effect until setupHelpButton has created the button, which happens on completion of
     * the real-mask load. showHelpButton set to false keeps the button hidden whatever visibility
     * is requested.
     */
    public void setHelpButtonVisible(boolean visibility) {
        if (helpButton == null) {
            return;
        }

        if (options.showHelpButton) {
            helpButton.setVisibility(visibility ? VISIBLE : GONE);
        } else {
            helpButton.setVisibility(GONE);
        }
    }

    public void refresh() {
        refreshViews();
    }

    /**
     * Looks the template up by id in the shared template manager and casts it to JournalTemplate.
     * Size, options and callbacks keep their earlier values.
     */
    public void bindTemplate(String journalTempId, JournalItem journalItem) {
        JournalTemplate template = (JournalTemplate) BaseTemplateManager.getInstance().getTemplate(journalTempId);
        this.journalItem = journalItem;
        this.template = template;
        this.refresh();
    }

    /* JOURNAL REFRESH PHOTO */
    public void refreshPhoto(boolean needLoadPhoto, final JournalLoadCallback cb) {
        final MDCart.MDCartItem cartItem = journalItem.getCartItemAt(0);
        if (cartItem == null) {
            Logger.e(LOG_TAG, "refreshPhoto--->cartItem==null!");
            return;
        }

        /* no need to update photos if no template */
        if (isTemplateEmpty()) {
            return;
        }

        /* replace current photos in view, clear the placeholder */
        if ((journalItem.getPhotos() != null) && journalItem.getPhotos().size() > 0) {

            if (options.showPlaceholder) {
                if (placeholderView != null && placeholderView.getParent() != null) {
                    removeView(placeholderView);
                }
            }

            if (needLoadPhoto) {
                String uri = cartItem.getPreview();
                DisplayOptions displayOptions = photoDisplayOptions;
                if (cartItem.getSource() == Source.Local) {
                    uri = cartItem.getUri();
                    displayOptions = localPhotoDisplayOptions;
                }

                loadImage(uri
                        , new ImageSize(viewWidth, viewHeight)
                        , displayOptions
                        , new ImageLoadListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // The photo view exists only after refreshViews has completed with photo
                        // slots, so a photo that arrives before then is reported as a failure.
                        if (touchImageView == null) {
                            showLoading(false);
                            if (cb != null) {
                                cb.onLoadFailed(JournalView.this);
                            }
                            return;
                        }

                        // A white background replaces the gray one, as in refreshViews, once a
                        // photo is displayed.
                        setBackgroundResource(android.R.color.white);
                        touchImageView.setCustomPhotoViewMode(DeviceUtils.isPNG(imageUri) ? CustomPhotoView.PhotoViewMode.NORMAL_MODE : CustomPhotoView.PhotoViewMode.FRAME_MODE);
                        configureTouchView(touchImageView, loadedImage);

                        /* hide loading */
                        showLoading(false);

                        if (cb != null) {
                            cb.onLoadComplete(JournalView.this);
                        }

                        // The help button is recomputed with the same size key rule used in
                        // refreshViews and in the image change listener.
                        if (journalItem.getPhotos() != null && journalItem.getPhotos().size() > 0) {
                            try {
                                MDPhotoEditHelper.MDImageMeta temp_meta = journalItem.getPhotos().get(0).getImageMeta();
                                float tempWidth = Float.parseFloat(UpsellSession.getInstance().getUpsellData().getProducts().get(0).getWidth()) / 2.f;
                                float tempHeight = Float.parseFloat(UpsellSession.getInstance().getUpsellData().getProducts().get(0).getHeight()) / 2.f;
                                String key_dimensions = tempWidth * template.getPhotoSlots().get(0).width + "x" + tempHeight * template.getPhotoSlots().get(0).height;
                                boolean isImageTooSmall = isImageTooSmall(key_dimensions, getJournalItem().getCartItemAt(0), temp_meta);
                                setHelpButtonVisible(isImageTooSmall);
                            } catch (NumberFormatException e) {
                                setHelpButtonVisible(false);
                                e.printStackTrace();
                            }
                        } else {
                            setHelpButtonVisible(false);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);

                        showLoading(true);

                        if (cb != null) {
                            cb.onLoadStarted(JournalView.this);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageURI, View view, FailReason failReason) {
                        super.onLoadingFailed(imageURI, view, failReason);

                        showLoading(false);

                        if (cb != null) {
                            cb.onLoadFailed(JournalView.this);
                        }
                    }
                });
            } else {
                /* reapply the stored edit meta to the touch view */
                resetMaskHelper(touchImageView);
            }

        } else {
            // With no photos, the placeholder is re-laid out if attached, or rebuilt and added if
            // not, and then scaled by the slot's factor; the photo view's image is cleared.
            // Without showPlaceholder, nothing changes.
            if (options.showPlaceholder) {
                if (placeholderView != null && placeholderView.getParent() != null) {
                    /* update layout */
                    updateLayoutSafely(placeholderView, getPhotoLayoutParams());
                } else {
                    placeholderView = new LinearLayout(context);
                    View placeholderViewRoot = LayoutInflater.from(context).inflate(MyDealsResources.LayoutRes.journal_placeholder, null);
                    LinearLayout.LayoutParams contentLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    contentLP.gravity = Gravity.CENTER;
                    placeholderView.addView(placeholderViewRoot, contentLP);
                    addView(placeholderView, getPhotoLayoutParams());
                }

                final TemplateSlot slot = template.getPhotoSlot();
                placeholderView.setScaleX(slot.scale);
                placeholderView.setScaleY(slot.scale);

                if (touchImageView != null) {
                    touchImageView.setImageDrawable(null);
                }
            }
        }
    }

    /* ONLY SUPPORT ONE EDITTEXT CAPTION */
    public void refreshCaption() {
        // no caption slot, return
        if (template.getCaptionSlots().size() <= 0) {
            return;
        }

        // Only the unwrapped caption is re-laid out here; in wrapped mode the layout set by
        // updateCaptionViews is kept. captionView must already exist, which updateCaptionViews
        // ensures.
        if (!captionWrapped) {
            /* update layout */
            FrameLayout.LayoutParams lp = getCaptionLayoutParams();
            updateLayoutSafely(captionView, lp);
        }
        captionView.setBackgroundDrawable(null);

        /* set caption text */
        final ArrayList<JournalCaption> captions = journalItem.getCaptions();
        // Only the first caption is used. A missing or empty list is logged and leaves the text
        // that was set before.
        if (captions == null || captions.isEmpty()) {
            Logger.e(LOG_TAG, "refreshCaption--->captions==null!");
            return;
        }
        final JournalCaption caption = captions.get(0);

        if (captionView instanceof MyTextView) {
            /* set default caption if no original text */
            if (!caption.isEdited() && TextUtils.isEmpty(caption.getText())) {
                // The slot's default text is shown only for a caption that was never edited and
                // has empty text.
                String defaultPhotoCaption = template.getCaptionSlot().defaultText;
                ((MyTextView) captionView).setText(defaultPhotoCaption);
            } else {
                ((MyTextView) captionView).setText(caption.getText());
            }
            ((MyTextView) captionView).setSlot(template.getCaptionSlot());

            /* set the caption font, align the text at the same time */
            ((MyTextView) captionView).setFont(caption.getFont());
            // The slot's font name decides the typeface, and it is applied after setFont.
            captionView.setTypeface(AssetDownloader.getInstance().loadTypeface(template.getCaptionSlot().fontName));

            /* change the fontcolor with colorsources */
            if (!TextUtils.isEmpty(journalItem.getColorSource()) && template.hasColorSources()) {
                // A color from the item's color source takes priority over the caption's own hex
                // color, but only when the template supports color sources.
                captionView.setTextColor(journalItem.getTextColor(journalItem.getColorSource()));
            } else {
                captionView.setTextColor(DeviceUtils.colorWithHexString(caption.getColor()));
            }
            ((MyTextView) captionView).setTextAlign(69632);

            /* set single line and auto-resize text */
            captionView.setSingleLine(true);

            // Measured as a single line against the slot bounds. The measured text may differ from
            // the input, and for an edited caption a change other than letter case is written back
            // so the stored text matches what is shown.
            CaptionMeasurer.CaptionMetrics metrics = measureCaption(template.getCaptionSlot(), caption, captionView);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.fontSize);

            if (caption.isEdited() && !metrics.text.equalsIgnoreCase(caption.getText())) {
                try {
                    caption.setText(metrics.text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ((MyTextView) captionView).setText(metrics.text);

            /* apply the measured lines */
            ((MyTextView) captionView).updateTextLines(metrics.lines, caption.getFont(), false);
        }
    }

    /**
     * Measures against base dimensions stored in DataCache under the two journal keys, falling
     * back to the view's size when a key is 0. The font size is then scaled by the width ratio
     * alone; for example, a base width of 1000 and a view width of 500 give 0.5, so a measured
     * 40px becomes 20px. Null inputs are logged and return null.
     */
    protected CaptionMeasurer.CaptionMetrics measureCaption(TemplateCaptionSlot slot, JournalCaption caption, TextView editText) {
        if (slot == null || caption == null || editText == null) {
            Logger.e(LOG_TAG, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }

        if (null == captionMeasurer) {
            captionMeasurer = new CaptionMeasurer();
        }

        CaptionMeasurer.CaptionMetrics result;
        int basewidth = DataCache.instance().getInt("journal_base_width", 0);
        int baseheight = DataCache.instance().getInt("journal_base_height", 0);
        float ratio = 1.0f;
        if (basewidth == 0) {
            ratio = 1.0f;
            basewidth = viewWidth;
        } else {
            ratio = 1.0f * viewWidth / basewidth;
        }
        if (baseheight == 0) {
            baseheight = viewHeight;
        }
        // Every input is reset on each call because the measurer instance is shared between
        // captions; multiLine false matches the single-line setting in refreshCaption.
        captionMeasurer.fontSize = slot.fontSize;
        captionMeasurer.text = editText.getText() == null ? "" : editText.getText().toString();
        captionMeasurer.bounds = new RectF(0, 0, basewidth * slot.width, baseheight * slot.height);
        captionMeasurer.slot = slot;
        captionMeasurer.caption = caption;
        captionMeasurer.multiLine = false;
        result = captionMeasurer.measure();
        // The exact comparison skips the multiplication only when no stored base width exists or
        // the base width equals the view width.
        if (Float.compare(ratio, 1.0f) != 0) {
            result.fontSize *= ratio;
        }

        return result;
    }

    /**
     * -check if the journal item has photo(s)
     * -if template is empty, return true
     *
     * @return whether the item has photo(s) or the template has no photo slot
     */
    public boolean hasPhotoItems() {
        // A null item returns false before the template is consulted. A template without photo
        // slots counts as having photos, which sends refreshViews down the real-mask path.
        if (journalItem == null) {
            return false;
        }

        if (isTemplateEmpty()) {
            return true;
        }

        return journalItem != null && journalItem.getPhotos() != null && journalItem.getPhotos().size() > 0;
    }

    /**
     * Reads the current template directly, so a template must be set before this is called.
     */
    public boolean isTemplateEmpty() {
        ArrayList<TemplateSlot> slots = template.getPhotoSlots();
        return slots == null || slots.size() <= 0;
    }

    /**
     * Sets this view's own layout params to the new size before binding, so the template and slot
     * math use the new width and height.
     */
    public void setSizeAndBind(int width, int height, String journalTempId, JournalItem journalItem) {
        this.viewWidth = width;
        this.viewHeight = height;

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(viewWidth, viewHeight);
        } else {
            lp.width = viewWidth;
            lp.height = viewHeight;
        }
        setLayoutParams(lp);
        bindTemplate(journalTempId, journalItem);
    }

    /**
     * An empty path is logged and returns without calling the listener, so no loading overlay
     * appears and no callback fires for it. Images are requested at the given size with CROP
     * scaling.
     */
    protected void loadImage(String imagesPath, ImageSize imageSize, DisplayOptions displayOptions, ImageLoadingListener loadListener) {
        if (TextUtils.isEmpty(imagesPath)) {
            Logger.e(LOG_TAG, "doLoadImage--->uri==null!");
            return;
        }

        ImageLoadRequest request = new ImageLoadRequest(imageSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(imagesPath, request, displayOptions, loadListener);
    }

    /**
     * Read only when the caption views are created, so it must be set before the first refresh
     * that builds captions.
     */
    private OnClickListener clickListener = null;

    public void setItemClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Both touch listeners are ignored until the photo view exists, which requires a completed
     * real-mask load on a template with photo slots.
     */
    public void setTouchClickListener(OnClickListener listener) {
        if (null != touchImageView) {
            touchImageView.setOnClickListener(listener);
        }
    }

    public void setImageClickListener(ImageTouchView.TouchClickListener listener) {
        if (null != touchImageView) {
            touchImageView.setImageOnClickListener(listener);
        }
    }

    /**
     * The overlay is created on the first call even when hiding, then re-laid out to full view
     * size on every call. It is brought to the top only when shown, so it covers the mask and
     * captions.
     */
    public void showLoading(boolean show) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        lp.gravity = Gravity.CENTER;

        if (loadingView == null) {
            loadingView = (FrameLayout) LayoutInflater.from(context).inflate(MyDealsResources.LayoutRes.journal_loading, null);
            addView(loadingView, lp);
        } else {
            updateLayoutSafely(loadingView, lp);
        }

        if (loadingView != null) {
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                loadingView.bringToFront();
            }
        }
    }

    /* Get a bitmap of journal view for caching */
    public Bitmap getCachedBmpOfView() {
        int width = viewWidth;
        int height = viewHeight;

        if (getMeasuredHeight() <= 0) {
            this.measure(viewWidth, viewHeight);
            layout(0, 0, viewWidth, viewHeight);
        } else {
            width = getLayoutParams().width;
            height = getLayoutParams().height;
        }

        float scaleFactor = 1.0f;
        if (width > 400 || height > 400) {
            scaleFactor = 400 / (float) (width > height ? width : height);
        }
        Bitmap bitmap = Bitmap.createBitmap((int) (width * scaleFactor), (int) (height * scaleFactor), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scaleFactor, scaleFactor);
        draw(canvas);
        return bitmap;
    }

    public interface OnPhotoChangedListener {
        void onPhotoChanged(View view);
    }

    /**
     * Returns false for Dropbox sources, for local HEIC or HEIF files, for an empty key, for
     * unknown zero dimensions, and whenever anything throws. Otherwise the slot size is parsed
     * from "WxH", after dropping any prefix up to "_", and compared against 120 times each slot
     * dimension times the crop scale. For example, key "2.0x3.0", scale 1.5 and a 400x600 image
     * need at least 360x540, so the image passes.
     */
    public boolean isImageTooSmall(String journal_MD_Product_Slot_dimensions, MDCart.MDCartItem cartItem, MDPhotoEditHelper.MDImageMeta imageMeta) {
        boolean isImageTooSmall = false;

        try {
            if (cartItem.getUploadInfo().source == Source.Dropbox || cartItem.getUploadInfo().source == Source.DropboxListAll) {
                return false;
            }

            if (cartItem.getUploadInfo().source == Source.Local && !TextUtils.isEmpty(cartItem.getUri())) {
                String path = cartItem.getUri();
                path = path.toLowerCase();
                if (path.endsWith("heic") || path.endsWith("heif")) {
                    return false;
                }
            }

            if (journal_MD_Product_Slot_dimensions.isEmpty()) {
                return false;
            }

            int intWidthSpecs = 0;
            int intHeightSpecs = 0;
            boolean isRotated = false;
            int rotate = 0;
            float scale = 1.0f;
            /* if cropped data available */
            if (imageMeta == null) {
                // Without meta from the caller, the cart item's stored meta for this size key is
                // used, if one exists.
                imageMeta = cartItem.getImageMeta(journal_MD_Product_Slot_dimensions);

            }
            if (imageMeta != null) {
                // Rotation is held in radians. Values within 0.01 of zero count as unrotated, and
                // the degrees are normalized into 0 to 359, so -π/2 becomes 270.
                isRotated = !(Math.abs(imageMeta.rotation - 0.f) < 0.01f);
                rotate = ((int) Math.toDegrees(imageMeta.rotation) % 360 + 360) % 360;
                scale = imageMeta.scale;

            }
            // A quarter turn swaps width and height. In the earlier example, a 400x600 image
            // rotated by 90 degrees is checked as 600x400, and 400 falls short of 540, so it
            // counts as too small.
            if (isRotated && (rotate == 90 || rotate == 270)) {
                intWidthSpecs = cartItem.getImageHeight();
                intHeightSpecs = cartItem.getImageWidth();
            } else {
                intWidthSpecs = cartItem.getImageWidth();
                intHeightSpecs = cartItem.getImageHeight();
            }


            // Zero dimensions mean the cart item's size is unknown, and the result stays false.
            if (intWidthSpecs != 0 && intHeightSpecs != 0) {

                if (intWidthSpecs >= 1 && intHeightSpecs >= 1) {
                    if (journal_MD_Product_Slot_dimensions.contains("_")) {
                        journal_MD_Product_Slot_dimensions = journal_MD_Product_Slot_dimensions.substring(journal_MD_Product_Slot_dimensions.indexOf("_") + 1);
                    }
                    double journal_slot_Width = Double.parseDouble(journal_MD_Product_Slot_dimensions
                            .substring(0, journal_MD_Product_Slot_dimensions.indexOf("x")));
                    double journal_slot_Height = Double.parseDouble(journal_MD_Product_Slot_dimensions
                            .substring(journal_MD_Product_Slot_dimensions.indexOf("x") + 1));

                    if (intWidthSpecs < (int) (120 * journal_slot_Width * scale) || intHeightSpecs < (int) (120 * journal_slot_Height * scale)) {
                        isImageTooSmall = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isImageTooSmall;
    }

    /**
     * Used before the mask is attached so that this view's own size matches the viewWidth and
     * viewHeight used for all child layouts.
     */
    protected void updateLayoutSize() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(viewWidth, viewHeight);
        } else {
            lp.width = viewWidth;
            lp.height = viewHeight;
        }

        setLayoutParams(lp);
    }

    public JournalTemplate getTemplate() {
        return template;
    }

    /**
     * INVISIBLE keeps the hidden views' layout space. The mask and loading overlay are not hidden
     * here, and later steps restore visibility.
     */
    protected void hideViews() {
        if (touchImageView != null) {
            touchImageView.setImageBitmap(null);
            touchImageView.setVisibility(View.INVISIBLE);
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.INVISIBLE);
        }
        if (captionWrapperView != null) {
            captionWrapperView.setVisibility(View.INVISIBLE);
        }
        if (captionView != null) {
            captionView.setVisibility(View.INVISIBLE);
        }
        if (helpButton != null) {
            helpButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attached once, when the photo view is created. After each user edit, the helper's meta is
     * saved into the item's photo edit when photos and a first cart item exist; then the help
     * button is recomputed and the listener set by setPhotoChangedListener is notified. Nothing
     * happens when the view has no helper.
     */
    public void setupImageChangeListener() {
        touchImageView.setImageChangeListener(new ImageTouchView.ImageChangeListener() {
            @Override
            public void imageChanged(View imageTouchView) { /* update cropping info of the journal item */
                MDPhotoEditHelper photoEditHelper = touchImageView.getMaskHelper();
                if (photoEditHelper != null) {
                    final MDPhotoEditHelper.MDImageMeta imageMeta = photoEditHelper.getImageMeta();

                    final ArrayList<JournalPhoto> photoItems = journalItem.getPhotos();
                    if (photoItems != null && photoItems.size() > 0) {
                        final MDCart.MDCartItem cartItem = journalItem.getCartItemAt(0);
                        photoEditHelper.setCartItem(cartItem);
                        if (cartItem != null) {
                            journalItem.getPhotoEdit().setImageMeta(imageMeta);
                        }
                    }
                    try {
                        float tempWidth = Float.parseFloat(UpsellSession.getInstance().getUpsellData().getProducts().get(0).getWidth()) / 2.f;
                        float tempHeight = Float.parseFloat(UpsellSession.getInstance().getUpsellData().getProducts().get(0).getHeight()) / 2.f;
                        String key_dimensions = tempWidth * template.getPhotoSlots().get(0).width + "x" + tempHeight * template.getPhotoSlots().get(0).height;
                        boolean isImageTooSmall = isImageTooSmall(key_dimensions, getJournalItem().getCartItemAt(0), photoEditHelper.getImageMeta());
                        setHelpButtonVisible(isImageTooSmall);
                    } catch (NumberFormatException e) {
                        setHelpButtonVisible(false);
                        e.printStackTrace();
                    }
                    if (photoChangedListener != null) {
                        photoChangedListener.onPhotoChanged(imageTouchView);
                    }
                }
            }
        });
    }

}
