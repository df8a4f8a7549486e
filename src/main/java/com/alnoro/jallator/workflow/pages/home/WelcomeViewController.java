/*
 * Screen that shows the first welcome page, decoding its background on a worker thread and
 * installing a WelcomeFragment on the UI thread once the bitmap is ready. That thread and
 * onDestroy share the bitmaps list under its own lock. The destroyed flag set under the same lock
 * makes a decode that finishes late recycle its bitmap instead of keeping it. Leaving with back
 * sets result 111 unless the launch intent asked to display the welcome. onDestroy broadcasts
 * action_welcome_finished locally.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.workflow.pages.welcome.WelcomePage;
import com.alnoro.jallator.workflow.pages.welcome.WelcomeResources;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;

public class WelcomeViewController extends FBYActivity {

    private WelcomePage welcomeResource;
    private Context context;
    private boolean displayWelcome;
    private boolean firstLaunch;
    /**
     * Holds decoded bitmaps so onDestroy can recycle them; every access is inside
     * synchronized(bitmaps).
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Written and read only under the bitmaps lock, which is what makes the write in onDestroy
     * visible to the loader thread.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setupView, because the loader thread started there reads
        // welcomeResource.
        welcomeResource = WelcomeResources.createWelcomeResource(UserAttributes.WelcomeStyle.WelcomeStyleA);
        setupView();
        try {
            Bundle extras = getIntent().getExtras();
            // Missing extras, or any exception while reading them, count as not displaying the
            // welcome, which makes back set result 111.
            if (extras == null) {
                displayWelcome = false;
            } else {
                displayWelcome = extras.getBoolean("displaywelcome");
            }
        } catch (Exception e) {
            displayWelcome = false;
            ErrorReporter.error(e.toString());
        }

        TrackerHelper.sendView(this, "and_welcome");
        TrackerHelper.sendView(this, "com_welcome");
    }

    private void setupView() {
        try {
            // Logs the native heap allocation in KiB.
            Logger.i("Memory", "" + Debug.getNativeHeapAllocatedSize() / 1024L);
            setContentView(R.layout.welcome_view_home);
            // Assigned before loadWelcomeImage because the thread uses it for decoding and for
            // creating the fragment.
            context = this;
            loadWelcomeImage();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    private void loadWelcomeImage() {
        Thread loadImageTask = new Thread() {
            @Override
            public void run() {
                synchronized (bitmaps) {
                    bitmaps.clear();
                }

                try {
                    final WelcomePage.PageConfig[] pages = welcomeResource.getPages();
                    if (pages.length > 0) {
                        // Only the first page's background is decoded; a null bitmap means no
                        // fragment is installed.
                        final Bitmap bitmap = decodeScaledBitmap(context, pages[0].backgroundResId);
                        if (bitmap != null) {
                            synchronized (bitmaps) {
                                // Checking under the lock closes the race with onDestroy: either
                                // onDestroy finds this bitmap in the list and recycles it, or this
                                // thread sees the flag and recycles it itself.
                                if (destroyed) {
                                    bitmap.recycle();
                                    return;
                                }
                                bitmaps.add(bitmap);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WelcomeFragment welcomeFragment = WelcomeFragment.newInstacne(context, pages[0], bitmap);
                                    // commitAllowingStateLoss lets the replace go through even if
                                    // the activity state was saved before the decode finished.
                                    getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, welcomeFragment).commitAllowingStateLoss();
                                }
                            });
                        }
                    }
                } catch (IllegalStateException e) {
                    // Only IllegalStateException is caught; any other exception ends the thread
                    // without installing a fragment.
                    e.printStackTrace();
                }
            }
        };
        loadImageTask.start();
    }

    @Override
    protected void onPause() {
        PreferenceStore.instance().putBoolean("first_launch", firstLaunch);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveLayout();
        JsonUtils.hideStatusBar(this);
        TrackerHelper.sendTaplyticsView(this, "Welcome-1");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Orientation is forced back to portrait after every configuration change.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (!displayWelcome) {
            // Result 111 is set only when the intent did not ask to display the welcome; otherwise
            // no result is set here.
            this.setResult(111);
        }

        StartActivity.isTransitioning = false;
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        try {
            synchronized (bitmaps) {
                destroyed = true;
                for (Bitmap bitmap : bitmaps) {
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("action_welcome_finished"));
        super.onDestroy();
    }

    /**
     * Decodes in two passes: bounds only, then pixels with a sample size of image width divided by
     * 80% of screen width; e.g. a 2160 px image on a 1080 px screen gives 2160 / 864, truncated to
     * 2. Returns null on OutOfMemoryError.
     */
    public Bitmap decodeScaledBitmap(Context context, int resId) {
        Bitmap result = null;
        int targetWidth;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            targetWidth = metrics.widthPixels;
            int targetHeight = metrics.heightPixels;

            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, boundsOptions);
            int realWidth = boundsOptions.outWidth;
            int realHeight = boundsOptions.outHeight;

            // Integer division truncates, and an image narrower than 80% of the screen gives 0,
            // which BitmapFactory treats as 1, meaning no subsampling.
            boundsOptions.inSampleSize = realWidth / (int) (targetWidth * 0.8);
            boundsOptions.inJustDecodeBounds = false;

            Bitmap bitmap = decodeBitmap(context, resId, boundsOptions, false);
            if (bitmap != null) {
                result = bitmap;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Doubles the sample size when shouldScale is set, e.g. 2 becomes 4, otherwise decodes with it
     * unchanged; any caught Exception or OutOfMemoryError ends with a null return.
     */
    private Bitmap decodeBitmap(Context context, int resId, BitmapFactory.Options options, boolean shouldScale) {
        try {
            options.inSampleSize = options.inSampleSize * (shouldScale ? 2 : 1);
            return BitmapFactory.decodeResource(getResources(), resId, options);
        } catch (Exception e) {
            e.printStackTrace();
            if (shouldScale) {
                decodeBitmap(context, resId, options, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            //try to free up some memories
            System.gc();
            if (shouldScale) {
                decodeBitmap(context, resId, options, true);
            }
        }
        return null;
    }

    /**
     * Pushes the action bar down by the status bar height and turns on sticky immersive mode with
     * the navigation bar hidden. The cast requires the action bar's parent to be a LinearLayout.
     * onResume calls this, so the layout and flags are reapplied whenever the screen returns.
     */
    public void applyImmersiveLayout() {
        View actionbar = findViewById(R.id.actionbar);
        LinearLayout.LayoutParams doneParams = (LinearLayout.LayoutParams) actionbar.getLayoutParams();
        doneParams.topMargin = JsonUtils.getStatusHeight(this);
        actionbar.setLayoutParams(doneParams);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
