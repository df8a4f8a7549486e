/*
 * Shows a welcome page as a bitmap inset to 80% of the screen width, with its height following the
 * bitmap's aspect ratio. Depending on the page mode, it places buttons sized from that height. All
 * sizing is done directly in onCreateView from the display metrics, so no measured layout is
 * needed. The bitmap and mode are read from fields that must be set before the view is created,
 * and the bitmap is recycled in onDestroy.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.workflow.pages.welcome.WelcomePage;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;

public class WelcomeImageViewFragment extends FBYBaseFragment {

    /**
     * Read directly during onCreateView; a null bitmap or a zero-width one throws there, and the
     * catch at the end of that method reports the exception.
     */
    private Bitmap backgroundBitmap;
    public Context context;
    /**
     * Only BEGIN_PRODUCTINFO and BEGIN add controls; null or any other mode shows just the image.
     */
    public WelcomePage.PageMode pageType;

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

        ImageView imageView = (ImageView)rootView.findViewById(R.id.welcome_webview_detail);


        if (imageView != null) {
            try {
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int screenwidth = metrics.widthPixels;
                int screenheight = metrics.heightPixels;

                // Worked example: on a 1080 px wide screen each side margin is 108, and realWidth
                // is 864. A 1000x1500 bitmap then gives realHeight 864 * 1500 / 1000 = 1296.
                // Multiplying before dividing keeps integer precision.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.leftMargin = screenwidth / 10;
                params.rightMargin = screenwidth / 10;
                //recalculate the screen size based on the real background image
                int realWidth = (int) (screenwidth * 0.8);
                int realHeight = (realWidth * backgroundBitmap.getHeight()) / backgroundBitmap.getWidth();
                params.width = realWidth;
                params.height = realHeight;
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(backgroundBitmap);


                if (pageType == WelcomePage.PageMode.BEGIN_PRODUCTINFO) {

                    Button continuButton = (Button)rootView.findViewById(R.id.welcome_contineu_button);
                    if (continuButton != null) {

                        RelativeLayout.LayoutParams continuButton_params = (RelativeLayout.LayoutParams)continuButton.getLayoutParams();
                        // With realHeight 1296: bottom margin 51 and height 117 plus 2 dp, capped
                        // at 56 dp; width is 40% of the screen width.
                        continuButton_params.bottomMargin = (int)(realHeight * 0.04);
                        continuButton_params.height = realHeight/11 + JsonUtils.dipToPixels(2);
                        continuButton_params.width = (int)(screenwidth * 0.4);

                        int maxHeight = DeviceUtils.dipToPixels(getContext(), 56.0F);
                        if (continuButton_params.height > maxHeight) {
                            continuButton_params.height = maxHeight;
                        }
                        continuButton.setLayoutParams(continuButton_params);
                        // Text size is 30% of the capped button height in pixels.
                        continuButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(continuButton_params.height * 0.3));
                        continuButton.setGravity(Gravity.CENTER);
                        continuButton.setVisibility(View.VISIBLE);

                        continuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tracks the view under one name in both trackers, then finishes
                                // the host activity.
                                TrackerHelper.sendTaplyticsView(context, "Welcome Home A");
                                TrackerHelper.sendView(getActivity(), "Welcome Home A");
                                getActivity().finish();
                            }
                        });
                    }

                    Button productButton = (Button)rootView.findViewById(R.id.welcome_product_info);
                    if (productButton != null) {

                        RelativeLayout.LayoutParams productButton_params = (RelativeLayout.LayoutParams)productButton.getLayoutParams();
                        // With realHeight 1296 this gives height 129 and bottom margin 168.
                        productButton_params.height = (int)(realHeight * 0.1);
                        productButton_params.bottomMargin = (int)(realHeight * 0.13);

                        productButton.setLayoutParams(productButton_params);
                        productButton.setVisibility(View.VISIBLE);
                        productButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stops if the network check fails or the activity is gone or
                                // finishing; otherwise shows a loading dialog, and any exception
                                // from that is silently dropped.
                                if (!NetworkUtils.checkNetworkAvailableAndAlert(context)) {
                                    return;
                                }
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    //the activity is finished
                                    return;
                                }
                                try {
                                    LoadingDialog loadingDialog = new LoadingDialog(getActivity(), 0);
                                    loadingDialog.show();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                }
                else if (pageType == WelcomePage.PageMode.BEGIN) {

                    LinearLayout webSite_layout = (LinearLayout)rootView.findViewById(R.id.website_layout);

                    if (webSite_layout != null) {
                        RelativeLayout.LayoutParams websiteBtn_params = (RelativeLayout.LayoutParams)webSite_layout.getLayoutParams();
                        // With realHeight 1296 and realWidth 864: bottom margin 59, height 103,
                        // width 604.
                        websiteBtn_params.bottomMargin = (int)(realHeight * 0.046);
                        websiteBtn_params.height = (int)(realHeight * 0.08);
                        websiteBtn_params.width = (int)(realWidth * 0.7);
                        webSite_layout.setLayoutParams(websiteBtn_params);
                        webSite_layout.setVisibility(View.VISIBLE);

                        Button button = (Button)rootView.findViewById(R.id.sti_button);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackerHelper.sendTaplyticsView(context, "Welcome Home B");
                                TrackerHelper.sendView(getActivity(), "Welcome Home B");
                                getActivity().finish();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            } catch (OutOfMemoryError e) {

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
        // Recycling releases the bitmap's pixels, and nulling the field keeps a second destroy
        // from touching it.
        super.onDestroy();
        try {
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
