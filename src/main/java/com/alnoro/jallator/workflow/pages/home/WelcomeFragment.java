/*
 * Shows one welcome page as a full-screen background bitmap and, depending on the page mode,
 * sizes, places and wires the buttons drawn over it. A caller builds the fragment with
 * newInstacne, which keeps the bitmap, context, mode and page config in fields. onCreateView
 * inflates the layout and registers a one-shot global layout listener, because the image scaling
 * and every button size are derived from the measured size of the root layout, which is only known
 * after layout. The bitmap is scaled uniformly to cover the layout. Button sizes come from the
 * layout height, from optional ratios in the page config, and from locale and device type. The
 * continue and website buttons finish the host activity, the product button shows a loading
 * dialog, and onDestroy recycles the bitmap.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.workflow.pages.welcome.WelcomePage;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;

public class WelcomeFragment extends FBYBaseFragment {

    /**
     * Set through setBackgroundBitmap, drawn by the layout callback in onCreateView, and recycled
     * and cleared in onDestroy, so the fragment owns this bitmap once it is handed over.
     */
    private Bitmap backgroundBitmap;
    /**
     * Used as the context for tracking calls and for the network check behind the product button.
     */
    public Context context;
    /**
     * Selects which controls the layout callback configures; newInstacne sets it from the config's
     * shownButton, and any mode other than the two handled ones leaves only the image.
     */
    public WelcomePage.PageMode pageType;
    /**
     * May be null, or may lack a button entry; in either case that button falls back to fixed
     * ratios of the layout height.
     */
    public WelcomePage.PageConfig pageInfo;

    /**
     * The arguments bundle gets only the background resource id and the mode name, and nothing in
     * this class reads them back; the view code works from the fields set on the following lines.
     */
    public static WelcomeFragment newInstacne(Context context, WelcomePage.PageConfig page, Bitmap bitmap) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("BackgroundResourceID", page.backgroundResId);
        arguments.putString("shownButton", page.shownButton.name());
        fragment.setArguments(arguments);
        fragment.context = context;
        fragment.setBackgroundBitmap(context, bitmap);
        fragment.pageType = page.shownButton;
        fragment.pageInfo = page;
        return fragment;
    }

    /**
     * A null bitmap is ignored, so an earlier bitmap is kept rather than cleared; the context
     * parameter is not read.
     */
    public void setBackgroundBitmap(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            this.backgroundBitmap = bitmap;
        }
    }

    @Override
    protected void release() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.welcome_imageview, container, false);
        LocaleManager.sharedManager().isRTL();

        final ImageView imageView = (ImageView)rootView.findViewById(R.id.welcome_webview_detail);

        if (imageView != null) {
            // Covers only the setup done directly in onCreateView; the layout callback runs later,
            // after this method has returned, so its exceptions are not caught here.
            try {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int screenwidth = metrics.widthPixels;
                int screenheight = metrics.heightPixels;

                final RelativeLayout root_layout = (RelativeLayout)rootView.findViewById(R.id.root_layout);
                if (root_layout != null) {
                    ViewTreeObserver vto = root_layout.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Global layout fires on every layout pass, and this callback itself
                            // calls setLayoutParams, which triggers another pass; removing the
                            // listener first makes the sizing run exactly once.
                            root_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // With no bitmap, nothing is drawn and no button is sized, made
                            // visible or given a click listener.
                            if (backgroundBitmap == null) {
                                return;
                            }
                            // Valid here because the root has been measured; reading these in
                            // onCreateView would give zero.
                            float layoutWidth = root_layout.getWidth();
                            float layoutHeight = root_layout.getHeight();
                            float imageWidth = backgroundBitmap.getWidth();
                            float imageHeight = backgroundBitmap.getHeight();

                            // 0: scale the image to the layout height, 1: scale it to the layout width
                            int type = (layoutWidth / layoutHeight <= imageWidth / imageHeight) ?
                                        0 : 1;
                            // Worked cases with a 1080x1920 layout: a 1200x1600 image has the
                            // wider ratio (0.5625 <= 0.75), so type 0 fills the height, giving
                            // scaled size 1440x1920. A 1000x2000 image (0.5625 > 0.5) gives type
                            // 1, which fills the width at 1080x2160. Either way the scaled image
                            // covers the whole layout.
                            float scaletoWidth = 0;
                            float scaletoHeight = 0;
                            if (type == 0) {
                                scaletoHeight = layoutHeight;
                                scaletoWidth = imageWidth * layoutHeight / imageHeight;
                            } else {
                                scaletoWidth = layoutWidth;
                                scaletoHeight = imageHeight * layoutWidth / imageWidth;
                            }
                            // One factor serves both axes, since the branch above keeps the
                            // image's aspect ratio; in the two examples this is 1.2 and 1.08.
                            float scale = scaletoWidth / imageWidth;
                            Matrix matrix = new Matrix();
                            matrix.reset();
                            // setImageMatrix only affects drawing when the ImageView's scale type
                            // is MATRIX.
                            matrix.postScale(scale, scale);
                            // For type 0 this is zero, as the scaled height equals the layout
                            // height; for type 1 it is zero or negative (1920 - 2160 = -240
                            // above), the amount of image hanging below the layout.
                            float yDiff = layoutHeight - scaletoHeight;
                            if (type != 0) {
                                // Type 1 keeps the image's top edge at the top of the layout, so
                                // any excess is cut off at the bottom; the horizontal term is zero
                                // because the scaled width equals the layout width.
                                matrix.postTranslate((layoutWidth - scaletoWidth) / 2, 0);
                            } else {
                                // Type 0 centres horizontally, e.g. (1080 - 1440) / 2 = -180 crops
                                // 180 px from each side, and the vertical offset is zero.
                                matrix.postTranslate((layoutWidth - scaletoWidth) / 2, yDiff);
                            }
                            imageView.setImageMatrix(matrix);
                            imageView.setImageBitmap(backgroundBitmap);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                            params.leftMargin = 0;
                            params.rightMargin = 0;
                            // The ImageView is sized to the full layout with no side margins; the
                            // matrix, not the view size, handles cropping.
                            params.width = (int)layoutWidth;
                            params.height = (int)layoutHeight;
                            imageView.setLayoutParams(params);
                            imageView.setImageBitmap(backgroundBitmap);

                            if (pageType == WelcomePage.PageMode.BEGIN_PRODUCTINFO) {

                                Button continuButton = (Button)rootView.findViewById(R.id.welcome_contineu_button);
                                if (continuButton != null) {

                                    RelativeLayout.LayoutParams continuButton_params = (RelativeLayout.LayoutParams)continuButton.getLayoutParams();

                                    // Default placement, anchored to the parent's bottom by the
                                    // layout. With a 1920 px layout: bottom margin 76, height 174
                                    // plus 2 dp, width 80% of the screen width. The height is then
                                    // capped at 56 dp, for example 168 px at density 3.
                                    if (pageInfo == null || pageInfo.continueButton == null) {
                                        continuButton_params.bottomMargin = (int)(params.height * 0.04);
                                        continuButton_params.height = params.height/11 + JsonUtils.dipToPixels(2);
                                        continuButton_params.width = (int)(screenwidth * 0.8);

                                        int maxHeight = DeviceUtils.dipToPixels(getContext(), 56.0F);
                                        if (continuButton_params.height > maxHeight) {
                                            continuButton_params.height = maxHeight;
                                        }

                                        // Only type 1 shifts the button. yDiff is zero or
                                        // negative, so half of it lowers the margin, e.g. -120 for
                                        // yDiff -240, and a fifth of the button height is then
                                        // added back. The float result is narrowed to int by the
                                        // compound assignment.
                                        if (type != 0) {
                                            continuButton_params.bottomMargin += yDiff / 2;
                                            continuButton_params.bottomMargin += continuButton_params.height / 5;
                                        }
                                    } else {
                                        // With a configured ratio set, the button is placed from
                                        // the top of the image view instead of the bottom of the
                                        // parent. Ratios apply to the scaled image height, so
                                        // topRatio 0.8 with a scaled height of 2160 gives a top
                                        // margin of 1728, while the width ratio applies to the
                                        // screen width.
                                        continuButton_params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        continuButton_params.addRule(RelativeLayout.ALIGN_TOP, R.id.welcome_webview_detail);
                                        continuButton_params.topMargin = (int)(pageInfo.continueButton.topRatio * scaletoHeight);
                                        continuButton_params.height = (int)(pageInfo.continueButton.heightRatio * scaletoHeight);
                                        continuButton_params.width = (int)(screenwidth * pageInfo.continueButton.widthRatio);

                                        int maxHeight = DeviceUtils.dipToPixels(getContext(), 56.0F);
                                        if (continuButton_params.height > maxHeight) {
                                            continuButton_params.height = maxHeight;
                                        }
                                    }

                                    // Locale-based shrinking runs after both placement branches
                                    // and before the text size is computed. Inside the
                                    // Dutch/Polish/Belgian-Dutch case, PHONE_1x2 and PAD_3x4
                                    // devices shrink only when isES also holds. Other device types
                                    // shrink the height to 80% and halve the bottom margin, e.g.
                                    // height 150 to 120 and margin 76 to 38.
                                    if (LocaleUtils.isNL() ||
                                            LocaleUtils.isPL() ||
                                            (LocaleUtils.isBE() &&
                                                    LocaleUtils.isLaunguageNL())) {
                                        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2 ||
                                                DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                                            if (LocaleUtils.isES()) {
                                                continuButton_params.height = (int) (continuButton_params.height * 0.8);
                                                continuButton_params.bottomMargin = (int) (continuButton_params.bottomMargin * 0.7);
                                            }
                                        }
                                        else {
                                            continuButton_params.height = (int) (continuButton_params.height * 0.8);
                                            continuButton_params.bottomMargin = (int) (continuButton_params.bottomMargin * 0.5);
                                        }
                                    }
                                    else if (LocaleUtils.isES()) {
                                        continuButton_params.height = (int) (continuButton_params.height * 0.8);
                                        continuButton_params.bottomMargin = (int) (continuButton_params.bottomMargin * 0.7);
                                    }

                                    continuButton.setLayoutParams(continuButton_params);
                                    // Text size is 30% of the final button height in pixels, so a
                                    // 120 px button gets 36 px text; it has to follow every height
                                    // change above.
                                    continuButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(continuButton_params.height * 0.3));
                                    continuButton.setGravity(Gravity.CENTER);
                                    continuButton.setVisibility(View.VISIBLE);

                                    continuButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Sends three tracking views, clears the shared
                                            // transition flag on StartActivity, then finishes the
                                            // host activity.
                                            TrackerHelper.sendTaplyticsView(context, "Welcome Home A");
                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");
                                            StartActivity.isTransitioning = false;
                                            getActivity().finish();
                                        }
                                    });
                                }

                                Button productButton = (Button)rootView.findViewById(R.id.welcome_product_info);
                                if (productButton != null) {

                                    RelativeLayout.LayoutParams productButton_params = (RelativeLayout.LayoutParams)productButton.getLayoutParams();

                                    // Default placement: height 10% and bottom margin 13% of the
                                    // layout height (192 and 249 for 1920 px). Unlike the continue
                                    // button, type 1 adds the whole yDiff rather than half of it.
                                    if (pageInfo == null || pageInfo.productInfoButton == null) {
                                        productButton_params.height = (int) (params.height * 0.1);
                                        productButton_params.bottomMargin = (int) (params.height * 0.13);
                                        if (type != 0) {
                                            productButton_params.bottomMargin += yDiff;
                                        }
                                    } else {
                                        // Same top-anchored scheme as the configured continue
                                        // button; no width is set here, so the layout's width is
                                        // kept.
                                        productButton_params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        productButton_params.addRule(RelativeLayout.ALIGN_TOP, R.id.welcome_webview_detail);
                                        productButton_params.topMargin = (int)(pageInfo.productInfoButton.topRatio * scaletoHeight);
                                        productButton_params.height = (int)(pageInfo.productInfoButton.heightRatio * scaletoHeight);
                                        productButton.setLayoutParams(productButton_params);
                                    }
                                    productButton.setLayoutParams(productButton_params);
                                    productButton.setVisibility(View.VISIBLE);
                                    // The accessibility label is looked up in MessageCatalog by
                                    // this view's own id.
                                    productButton.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.welcome_product_info));
                                    productButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // When this check returns false, the click does
                                            // nothing further.
                                            if (!NetworkUtils.checkNetworkAvailableAndAlert(context)) {
                                                return;
                                            }
                                            if (getActivity() == null || getActivity().isFinishing()) {
                                                //the activity is finished
                                                return;
                                            }
                                            try {
                                                // Any exception while creating or showing the dialog
                                                // is swallowed, so a failed show leaves the page
                                                // unchanged.
                                                LoadingDialog loadingDialog = new LoadingDialog(getActivity(), 0);
                                                loadingDialog.show();
                                                // The immersive layout is applied again when the
                                                // loading dialog is dismissed. The host must be a
                                                // WelcomeViewController; any other host throws, and
                                                // the exception is printed.
                                                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        try {
                                                            WelcomeViewController viewController = (WelcomeViewController)getActivity();
                                                            viewController.applyImmersiveLayout();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            }
                            else if (pageType == WelcomePage.PageMode.BEGIN) {

                                // BEGIN mode shows only the website block. For a 1920x1080 layout
                                // it gets bottom margin 88, height 153 and width 756; the width is
                                // 70% of the layout width, not of the screen width.
                                LinearLayout webSite_layout = (LinearLayout)rootView.findViewById(R.id.website_layout);

                                if (webSite_layout != null) {
                                    RelativeLayout.LayoutParams websiteBtn_params = (RelativeLayout.LayoutParams)webSite_layout.getLayoutParams();
                                    websiteBtn_params.bottomMargin = (int)(params.height * 0.046);
                                    // Type 1 lowers the block by half of yDiff, then raises it by
                                    // half of its own height. That height is recomputed inline
                                    // because the params height is only assigned on the following
                                    // line.
                                    if (type != 0) {
                                        websiteBtn_params.bottomMargin += yDiff / 2;
                                        websiteBtn_params.bottomMargin += (int)(params.height * 0.08) / 2;
                                    }
                                    websiteBtn_params.height = (int)(params.height * 0.08);
                                    websiteBtn_params.width = (int)(params.width * 0.7);
                                    webSite_layout.setLayoutParams(websiteBtn_params);
                                    webSite_layout.setVisibility(View.VISIBLE);

                                    // Click handling mirrors the continue button: the same
                                    // tracking and flag reset, with a different view name, then
                                    // the host activity finishes.
                                    Button button = (Button)rootView.findViewById(R.id.sti_button);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            TrackerHelper.sendTaplyticsView(context, "Welcome Home B");
                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");
                                            StartActivity.isTransitioning = false;
                                            getActivity().finish();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Recycling frees the bitmap's pixel memory; clearing the field afterwards stops any
            // later reader from drawing a recycled bitmap.
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
