/*
 * A full-screen page that shows three FPYWCellView cards under a banner GIF, scaling in on first
 * start and scaling back out before it finishes. onCreate builds the toolbar and the views and
 * reports the page opening. The first onStart plays the entrance animation, whose end reveals the
 * toolbar and its up arrow. The first onResume starts the staggered card GIFs and badge
 * animations, and every resume refreshes each card's installed state, with needsInit keeping the
 * one-time steps to the first pass of each created instance. A global layout listener sizes the
 * cards, the banner and the bottom spacing as fractions of the root content.
 */
package com.alnoro.jallator.workflow.pages.fpyw;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;

import java.io.IOException;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FreePrintYourWorldActivity extends FBYActivity {

    private GifImageView bannerGif;
    private View rootContent;
    private Toolbar toolbar;
    private FPYWCellView freePrintCell;
    private FPYWCellView ptCell;
    private FPYWCellView pbCell;
    private TextView bottomText;
    private ImageView brandingImage;
    /**
     * True from onCreate until the first onResume finishes. onStart and onResume check it so the
     * entrance animation, GIF starts and badge pops run only on the first visible pass, not after
     * the user returns from another screen.
     */
    private boolean needsInit = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsInit = true;
        setContentView(R.layout.activity_free_print_your_world);
        initToolbar();
        initViews();
        trackPageOpened();
    }

    private void trackPageOpened() {
        // Both callbacks are empty; the page neither waits for nor reacts to the report.
        JallaTorApi.getsInstance().trackFpYourWorld(new JallaTorApi.ApiCallback() {

            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onError(JSONObject json) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A 16 dp start inset and a zero end inset are applied again on every resume.
        getToolbar().setContentInsetsRelative(JsonUtils.dipToPixels(16), 0);
        if (needsInit) {
            freePrintCell.startGifAnimation();
            pbCell.startGifAnimation();
            ptCell.startGifAnimation();

            updateCellStates();
            needsInit = false;
        }
        // Runs on every resume, so a card switches between installed and not installed after the
        // user comes back, without the badge pop that only the first pass plays.
        pbCell.updateState(!JsonUtils.isPBInstalled(FreePrintYourWorldActivity.this));
        ptCell.updateState(!JsonUtils.isPTInstalled(FreePrintYourWorldActivity.this));
        freePrintCell.updateState(!JsonUtils.isFPInstalled(FreePrintYourWorldActivity.this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (needsInit) {
            // The pivot (0, 0) is in absolute pixels, so the content grows from zero to full size
            // out of its top-left corner over 150 ms.
            entranceAnimation = new ScaleAnimation(0, 1, 0, 1, 0, 0);
            entranceAnimation.setDuration(150);
            entranceAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    try {
                        // The up arrow and the toolbar appear only after the content has finished
                        // growing; initToolbar starts with the arrow turned off.
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    } catch (Exception e) {
                        Log.e(logTag, "onAnimationEnd: ");
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    toolbar.setNavigationOnClickListener(this::onNavigationClick);
                }

                private void onNavigationClick(View view) {
                    // A navigation tap takes the same route as the back key, so it also plays the
                    // exit animation.
                    FreePrintYourWorldActivity.this.onBackPressed();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rootContent.startAnimation(entranceAnimation);
        }
    }

    /**
     * Created in the first onStart and reused by onBackPressed, so onStart must have run before a
     * back press.
     */
    ScaleAnimation entranceAnimation;

    @Override
    public void onBackPressed() {
        // Pending GIF loads are cancelled first so that none lands while the page is closing.
        stopCellAnimations();
        entranceAnimation.setInterpolator(new ExitInterpolator());
        // Setting a new listener on the shared animation drops the entrance listener, so the
        // toolbar reveal is not repeated on exit.
        entranceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(View.GONE);
                finish();
                // Turning off the system transition leaves the scale-out as the only visible exit
                // effect.
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootContent.startAnimation(entranceAnimation);
    }

    private void stopCellAnimations() {
        freePrintCell.stopGifAnimation();
        ptCell.stopGifAnimation();
        pbCell.stopGifAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every item is reported as handled, but only the home item closes the page.
        return true;
    }

    private void initViews() {
        bannerGif = (GifImageView) findViewById(R.id.tv_fpyw_top);
        rootContent = findViewById(R.id.root_content);
        freePrintCell = (FPYWCellView) findViewById(R.id.fpyw_fp);
        pbCell = (FPYWCellView) findViewById(R.id.fpyw_pb);
        ptCell = (FPYWCellView) findViewById(R.id.fpyw_pt);
        bottomText = (TextView) findViewById(R.id.tv_fpyw_bottom);
        brandingImage = (ImageView) findViewById(R.id.welcome_action_bar_branding_reward_fr);
        if (LocaleUtils.isUS() || LocaleUtils.isUK()){
            // Other locales keep the branding image that the layout defines.
            brandingImage.setImageResource(R.drawable.img_fpyw_logo);
        }

        Typeface font = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Regular.ttf");
        bottomText.setTypeface(font);

        // Never removed, so sizes follow every layout pass; they are set only when they change.
        rootContent.getViewTreeObserver().addOnGlobalLayoutListener(this::adjustSizes);

        // Pick the banner matching the device's screen shape
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PHONE_1x2:
                loadBanner("freeprintyourworld_banner_s8.gif");
                break;
            case PAD_3x4:
                loadBanner("freeprintyourworld_banner_pad.gif");
                break;
            // Any other device type gets the default banner.
            default:
                loadBanner("freeprintyourworld_banner.gif");
        }
    }

    private void adjustSizes() {
        int height = rootContent.getMeasuredHeight();
        int width = rootContent.getMeasuredWidth();
        // Example: a 1080 by 1920 px root gives 961 by 441 px cards, a 288 px banner and a 76 px
        // gap above the bottom text.
        int cellHeight = (int) (height * 0.23f);
        int cellWidth = (int) (width * 0.89f);

        int bannerHeight = (int) (height * 0.15f);
        int spacingHeight = (int) (height * 0.04f);
        // Setting unchanged params would lay the window out again after every pass, without end.
        if (freePrintCell.getLayoutParams().height == cellHeight && bannerGif.getLayoutParams().height == bannerHeight) {
            return;
        }
        // All three cards get the same size; the casts below need the banner and the bottom text
        // to sit in a LinearLayout.
        resizeCells(cellWidth, cellHeight, freePrintCell, ptCell, pbCell);
        LinearLayout.LayoutParams bannerParam = (LinearLayout.LayoutParams) bannerGif.getLayoutParams();
        bannerParam.height = bannerHeight;
        bannerGif.setLayoutParams(bannerParam);

        LinearLayout.LayoutParams bottomTextParam = (LinearLayout.LayoutParams) bottomText.getLayoutParams();
        bottomTextParam.topMargin = spacingHeight;
        bottomText.setLayoutParams(bottomTextParam);
    }

    private void loadBanner(String appsBanner) {
        // An empty name is ignored. The banner plays once, and if the asset can't be read, the
        // stack trace is printed and the banner keeps whatever the layout sets.
        if (TextUtils.isEmpty(appsBanner)) return;
         try {
             GifDrawable drawable = new GifDrawable(PurpleRainApp.getLastInstance().getAssets(), appsBanner);
             drawable.setLoopCount(1);
             bannerGif.setImageDrawable(drawable);

         } catch (IOException e) {
             e.printStackTrace();
         }
    }

    private void updateCellStates() {
        // Runs only on the first resume: an installed app gets the installed look and then the
        // badge pop, and any other app gets the get-the-app look.
        if (JsonUtils.isPBInstalled(this)) {
            pbCell.updateState(false);
            pbCell.showInstalledAnimation();
        } else pbCell.updateState(true);

        if (JsonUtils.isPTInstalled(this)) {
            ptCell.updateState(false);
            ptCell.showInstalledAnimation();
        } else ptCell.updateState(true);

        if (JsonUtils.isFPInstalled(this)) {
            freePrintCell.updateState(false);
            freePrintCell.showInstalledAnimation();
        } else freePrintCell.updateState(true);

    }

    private void resizeCells(int width, int height, FPYWCellView... cells) {
        for (FPYWCellView cell : cells) {
            // Null entries are skipped, so a card missing from the layout does not stop the others
            // from being sized; each card's parent must be a LinearLayout.
            if (cell == null) continue;
            LinearLayout.LayoutParams cellParam = (LinearLayout.LayoutParams) cell.getLayoutParams();
            cellParam.width = width;
            cellParam.height = height;
            cell.setLayoutParams(cellParam);

        }
    }

    /** The page's own bar (id actionbar), which initToolbar makes the action bar. */
    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.actionbar);
        try {
            setSupportActionBar(toolbar);
            // The up arrow starts hidden and is turned on when the entrance animation ends, and
            // the show-home flag is cleared. Any failure is logged, leaving the bar in the state
            // reached so far.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);
            // Forces the attributes of MyToolbarStyle onto the action bar's themed context,
            // overriding values that are already set.
            getSupportActionBar().getThemedContext().getTheme().applyStyle(R.style.MyToolbarStyle, true);
        } catch (Exception e) {
            Log.e(logTag, "initToolbar: ");
        }
    }

}
