/*
 * Provides the shared base for home-screen fragments: it adds overlay views to the parent
 * container, loads a device-sized background bitmap and supplies the photo-picker callback that
 * feeds picks into the cart. After the view is created, it appends a banner that swallows touches
 * and, in the UK and US only, a hidden app tray. On each resume it refreshes the banner from the
 * stored JSON and refreshes the tray. The background is decoded by screen class, with down-sampled
 * retries after memory errors, and fitBackgroundToView can then place it with a matrix. The
 * animationState field links markAnimationPlaying, onAnimationEnded and updateBanner, so the
 * banner stays hidden while an animation plays and reappears when it ends.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.utilities.networking.UploadScheduler;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions;
import com.alnoro.jallator.workflow.pages.home.view.AppTrayView;
import com.alnoro.jallator.workflow.pages.home.view.HomeBgImageView;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeBaseFragment extends FBYBaseFragment {

    /**
     * Tracks the home animation; updateBanner hides the banner only while the value is IS_PLAYING,
     * and fragments start at NO_NEED.
     */
    public enum AnimationState {
        NO_NEED,
        IS_PLAYING,
        END
    }

    protected LiveText banner;
    protected AppTrayView appTray;
    /**
     * Milliseconds of the last click that was not treated as a double click; it stays unchanged
     * while clicks keep landing inside the window.
     */
    private long lastClickTime;

    protected HomeBaseFragment.AnimationState animationState = HomeBaseFragment.AnimationState.NO_NEED;

    /**
     * Bitmap shared by loadBackground, decodeBackground and fitBackgroundToView; it stays null
     * until a decode succeeds.
     */
    protected Bitmap background;

    /**
     * Scales the bitmap uniformly so it covers the whole w×h area, centered horizontally and
     * aligned to the bottom. The image view uses the matrix only when its scale type is MATRIX.
     */
    public void fitBackgroundToView(ImageView imageView, int w, int h) {
        if (background == null || imageView == null) {
            return;
        }

        float screenRatio = w / (float) h;
        float bgRatio = background.getWidth() / (float) background.getHeight();

        float displayW, displayH;

        // Wide image: height fits and the sides overflow. Example: w=1080, h=1920 with a 1000×1000
        // bitmap gives 0.5625 < 1, so displayW=displayH=1920 and scale=1.92.
        if (screenRatio < bgRatio) {
            displayW = bgRatio * h;
            displayH = h;
        } else {
            displayH = w / bgRatio;
            displayW = w;
        }

        float scale = displayW / background.getWidth();

        Matrix m = new Matrix();
        m.reset();
        m.postScale(scale, scale);
        // In the example, x = (1080-1920)/2 = -420 and y = 1920-1920 = 0, so equal strips are cut
        // from each side.
        m.postTranslate((w - displayW) / 2, h - displayH);

        imageView.setImageMatrix(m);
        imageView.setImageBitmap(background);
    }

    /**
     * Returns true for a click less than 1000 ms after the recorded one. Trace: last=0, click at
     * 5000 records 5000; click at 5400 returns true and keeps 5000; click at 6100 is 1100 ms later
     * and records a new start.
     */
    protected boolean isDoubleClick() {
        boolean ret = false;

        final long DOUBLE_CLICK_TIME = 1000;

        long now = System.currentTimeMillis();
        // The strict 0 < check means a click in the same millisecond, or with the clock set back,
        // counts as a fresh first click.
        if (0 < now - lastClickTime && now - lastClickTime < DOUBLE_CLICK_TIME) {
            ret = true;
        } else {
            lastClickTime = now;
        }

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Overlays go into the parent rather than into this fragment's own view; the cast requires
        // the parent to be a ViewGroup.
        ViewGroup container = (ViewGroup) view.getParent();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        banner = new LiveText(getActivity(), null);
        banner.setLayoutParams(params);
        // The listener always returns true, so touches on the banner never reach the views beneath
        // it.
        banner.setOnTouchListener((view1, motionEvent) -> onBannerTouch(view1, motionEvent));
        container.addView(banner);

        // In other regions appTray stays null, and startAppTray and onPause skip it through their
        // null checks.
        if (RegionUtils.isUK() || RegionUtils.isUS()) {
            appTray = new AppTrayView(view.getContext(), null);
            appTray.setVisibility(View.GONE);
            container.addView(appTray);
        }
    }

    /**
     * Picks inSampleSize by comparing screen pixels with the image size from the earlier bounds
     * pass. Example: a 1080×1920 screen (2,073,600 px) and a 2160×3840 image (8,294,400 px):
     * 2,073,600 is not above 8,294,400/4, but it is above /16, so the sample is 2.
     */
    protected void decodeBackground(DisplayMetrics dm, BitmapFactory.Options options, boolean trySample, int imageResId) {
        try {
            if (dm.widthPixels * dm.heightPixels > options.outWidth * options.outHeight / 4) {
                // The image will be shown in original scale

                options.inSampleSize = 1 * (trySample ? 1 : 2);

                background = BitmapFactory.decodeResource(getResources(), imageResId, options);
            } else if (dm.widthPixels * dm.heightPixels > options.outWidth * options.outHeight / 16) {
                // The image will be shown in 1/2 scale

                options.inSampleSize = 2 * (trySample ? 1 : 2);

                background = BitmapFactory.decodeResource(getResources(), imageResId, options);
            } else {
                // The image will be shown in 1/4 scale

                options.inSampleSize = 4 * (trySample ? 1 : 2);

                background = BitmapFactory.decodeResource(getResources(), imageResId, options);
            }
        } catch (Exception e) {
            if (trySample) { // if memory is not enough, we try scaling down the bmp
                decodeBackground(dm, options, false, imageResId);
            }
        } catch (OutOfMemoryError e) {
            // Clear heap
            System.gc();

            if (trySample) { // if memory is not enough, we try scaling down the bmp
                decodeBackground(dm, options, false, imageResId);
            }
        }
    }

    /**
     * Tries sampleSize, then doubles it after each exception or OutOfMemoryError: 2, 4, 8 and so
     * on. With isTrying false it makes only one attempt and returns null on failure.
     */
    protected Bitmap decodeSampledBitmap(int imageResId, int sampleSize, boolean isTrying) {
        Bitmap bmp = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            // A null result without an exception is returned as is and does not cause a retry.
            bmp = BitmapFactory.decodeResource(getResources(), imageResId, options);
        } catch (Exception e) {
            if (isTrying) { // if memory is not enough, we try scaling further
                bmp = decodeSampledBitmap(imageResId, sampleSize * 2, true);
            }
        } catch (OutOfMemoryError e) {
            // Clear heap
            System.gc();

            if (isTrying) { // if memory is not enough, we try scaling further
                bmp = decodeSampledBitmap(imageResId, sampleSize * 2, true);
            }
        }

        return bmp;
    }

    /**
     * Tablets and screens with a diagonal of 6 or more decode the image at full size first;
     * smaller phones do a bounds pass and then use decodeBackground's sampling. Certain locales
     * also lift the frame's bottom margin.
     */
    protected void loadBackground(ImageView imageView, View frame) {
        double diagonal = ((PurpleRainApp) AppConfig.getApplication()).screenDiagonal();
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();

        // Used only in the phone DEFAULT and PHONE_3_5 cases; the large-screen branch tests
        // DE/AT/NL, and PHONE_1x2 tests DE/AT only.
        boolean isNeedFrame = LocaleUtils.isDE() || LocaleUtils.isNL() || LocaleUtils.isPL() || LocaleUtils.isAT();

        int imageResId = 0;

        boolean isTablet = PurpleRainApp.getLastInstance().isTablet();

        if (isTablet || diagonal >= 6) {
            float ratio = PurpleRainApp.getLastInstance().screenAspectRatio();

            // An exact float comparison against 4/3; any other ratio, even a close one, goes to
            // the DEFAULT image.
            if (ratio == 1.3333334F) {
                imageResId = getBgImageSize(DeviceUtils.DeviceType.PAD_3x4, false);

                if (LocaleUtils.isDE() || LocaleUtils.isAT() || LocaleUtils.isNL()) {
                    float screenRatios = 0.9140625F;
                    // Example: heightPixels 2048 gives 2048·0.9140625 = 1872, so 176 px; minus 40
                    // dp at density 2 (80 px) leaves 96.
                    int bottomMargin = (int) (dm.heightPixels - dm.heightPixels * screenRatios) - JsonUtils.dipToPixels(40);

                    // The margin is applied only when it is positive and a frame exists; the cast
                    // requires RelativeLayout params on the frame.
                    if (bottomMargin > 0 && frame != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
                        layoutParams.bottomMargin = bottomMargin;
                        frame.setLayoutParams(layoutParams);
                    }
                }

                // Only OutOfMemoryError is caught here; the fallback starts sampling at 2 and
                // keeps doubling.
                try {
                    background = BitmapFactory.decodeResource(getResources(), imageResId);
                } catch (OutOfMemoryError oom) {
                    background = decodeSampledBitmap(imageResId, 2, true);
                }
            } else {
                imageResId = getBgImageSize(DeviceUtils.DeviceType.DEFAULT, false);

                if (LocaleUtils.isDE() || LocaleUtils.isAT() || LocaleUtils.isNL()) {
                    float screenRatios = 0.8958333F;
                    // Example: heightPixels 1920 gives 1920 - 1720.0 = 200; minus 40 dp at density
                    // 3 (120 px) leaves 80.
                    int bottomMargin = (int) (dm.heightPixels - dm.heightPixels * screenRatios) - JsonUtils.dipToPixels(40);

                    if (bottomMargin > 0 && frame != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
                        layoutParams.bottomMargin = bottomMargin;
                        frame.setLayoutParams(layoutParams);
                    }
                }

                try {
                    background = BitmapFactory.decodeResource(getResources(), imageResId);
                } catch (OutOfMemoryError oom) {
                    background = decodeSampledBitmap(imageResId, 2, true);
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            // Any device type not listed falls to default and leaves imageResId at 0, which skips
            // the bounds pass below.
            DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());

            switch (deviceType) {
                case PHONE_1x2:
                    imageResId = getBgImageSize(DeviceUtils.DeviceType.PHONE_1x2, false);

                    if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                        // Only DE and AT lift the frame here; NL and PL do not.
                        float screenRatios = 0.9041916F;
                        int bottomMargin = (int) (dm.heightPixels - dm.heightPixels * screenRatios) - JsonUtils.dipToPixels(40);

                        if (bottomMargin > 0 && frame != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
                            layoutParams.bottomMargin = bottomMargin;
                            frame.setLayoutParams(layoutParams);
                        }
                    }
                    break;
                case DEFAULT:
                    imageResId = getBgImageSize(DeviceUtils.DeviceType.DEFAULT, false);

                    if (isNeedFrame) {
                        float screenRatios = 0.8958333F;
                        int bottomMargin = (int) (dm.heightPixels - dm.heightPixels * screenRatios) - JsonUtils.dipToPixels(40);

                        if (bottomMargin > 0 && frame != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
                            layoutParams.bottomMargin = bottomMargin;
                            frame.setLayoutParams(layoutParams);
                        }
                    }
                    break;
                case PHONE_3_5:
                    imageResId = getBgImageSize(DeviceUtils.DeviceType.PHONE_3_5, false);

                    if (isNeedFrame) {
                        // Example: heightPixels 960 gives (int)(960 - 890.77) = 69; minus 40 dp at
                        // density 1.5 (60 px) leaves 9.
                        float screenRatios = 0.92788464F;
                        int bottomMargin = (int) (dm.heightPixels - dm.heightPixels * screenRatios) - JsonUtils.dipToPixels(40);

                        if (bottomMargin > 0 && frame != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
                            layoutParams.bottomMargin = bottomMargin;
                            frame.setLayoutParams(layoutParams);
                        }
                    }
                    break;
                default:
                    break;
            }

            // The bounds-only decode fills outWidth/outHeight without pixel memory, and
            // decodeBackground relies on those values. The flag is reset so that the same options
            // object then yields a real bitmap.
            if (imageResId != 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), imageResId, options);
                options.inJustDecodeBounds = false;
            }

            decodeBackground(dm, options, true, imageResId);
        }

        // After a failed decode the image view keeps whatever it showed before.
        if (background != null) {
            imageView.setImageBitmap(background);
        }
    }

    /**
     * Records the tap first. Signed-in users go straight to the invite screen; others get a dialog
     * whose positive button opens sign-in. The host must be a StartActivity.
     */
    public void onInviteEarnClick() {
        StartActivity activity = (StartActivity) getActivity();

        HomeFragment.trackHomeInviteScreen("click_invite_and_earn", "home_view");

        if (AccountManager.hasLogin()) {
            activity.showInviteAndEarn("home");
        } else {
            // One flag picks both the title and the body, so the two strings always come from the
            // same pair.
            boolean showRewards = Price.isShowRewardsOrInviteEarnMessage();
            int resId_title = showRewards ? R.string.REWARDS_MESSAGE_TITLE : R.string.INVITE_EARN_MESSAGE_TITLE;
            int resId_body = showRewards ? R.string.IREWARDS_MESSAGE_BODY : R.string.INVITE_EARN_MESSAGE_BODY;

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(resId_title)
                    .setMessage(resId_body)
                    .setPositiveButton(R.string.TXT_SIGN_UP, (di, which) -> goToSignIn(activity, di, which))
                    .setNegativeButton(R.string.TXT_NO_THANKS, null)
                    .create();

            dialog.show();

            // The break strategy API exists from API 23. The message view is looked up after
            // show() because the dialog builds its views then.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TextView message = dialog.findViewById(android.R.id.message);

                if (message != null) {
                    message.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                }
            }
        }
    }

    /**
     * Opens sign-in on page 0, while the picker's openSignInForResult uses page 1. The static flag
     * is set before the activity starts.
     */
    private void goToSignIn(StartActivity activity, DialogInterface di, int which){
        Intent intent = new Intent(activity, SigninActivity.class);
        intent.putExtra("SelectPage", 0);
        SigninActivity.isSignInFlowActive = true;
        startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /* For adding pictures */
    public static SelectPhotoConstants.SelectPhotoCallback selectPhotoCallback = createSelectPhotoCallback();

    private static SelectPhotoConstants.SelectPhotoCallback createSelectPhotoCallback() {
        return new SelectPhotoConstants.SelectPhotoCallback() {
            // Created at most once for the callback's lifetime; after that, showPreUpsell never
            // makes another dialog.
            private PreUpsellSaveOrderDialog saveOrderDialog = null;

            @Override
            public void onPreload(Context ctx) {
            }

            @Override
            public void openSignInForResult(Activity ctx, Source source) {
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(ctx, SigninActivity.class);
                intent.putExtras(bundle);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                ctx.startActivityForResult(intent, 101);

                ctx.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

            @Override
            public ArrayList<String> getSelectedPaths() {
                ArrayList<String> paths = new ArrayList<String>();
                for (Cart.CartItem item : Cart.getInstance().getItems()) {
                    item.getSource();
                    String itemPhotoId = item.getPhotoId();
                    if (!TextUtils.isEmpty(itemPhotoId) && !paths.contains(itemPhotoId) ){
                        paths.add(itemPhotoId);
                    }
                }
                return paths;
            }

            @Override
            public SelectPhotoConstants.SelectResult checkSelectable(Photo photo) {
                if (photo != null && photo.isAlbum()) {
                    // Disable album selection.
                    return SelectPhotoConstants.SelectResult.CANNOT_SELECT;
                }

                if(!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800){
                    SelectPhotoConstants.SelectResult select = SelectPhotoConstants.SelectResult.CANNOT_SELECT_DIALOG;
                    String content = LocaleUtils.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                    // The message is stored on the shared enum constant itself, so it stays
                    // attached to CANNOT_SELECT_DIALOG for later returns.
                    select.setDialogMessage(LocaleUtils.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), content);
                    return select;
                }

                return SelectPhotoConstants.SelectResult.CAN_SELECT;
            }

            @Override
            public void onPhotoPicked(String itemPath, Photo photo, Album currentAlbum, WDFaceResult faceEdits) {

                if (photo.from == Source.Local) {
                    Cart.CartItem newItem = Cart.getInstance().addPrintPhoto(photo.path, null, photo.path, photo);
                    // Near-square items get use quantity 0, whether they were just added or
                    // already in the cart.
                    boolean lockSize = newItem.isNearSquare();
                    if (lockSize)
                        newItem.setUseQuantity(0);
                } else {
                    Cart.CartItem cartItem = Cart.getInstance().findItemById(photo.id);
                    if (cartItem == null) {
                        cartItem = Cart.getInstance().findItemByUri(photo.path);
                    }

                    if (cartItem == null) {
                        // JallaTor photos use their own add method; Dropbox sources pass no
                        // fallback path, and every other source passes photo.pathFallBack.
                        if (photo.from == Source.JallaTor) {
                            cartItem = Cart.getInstance().addJallaTorPhoto(photo.path, null, photo.lowResPath, photo);
                        } else if(photo.from == Source.Dropbox || photo.from == Source.DropboxListAll){
                            cartItem = Cart.getInstance().addPrintPhoto(photo.path, null, photo.lowResPath , photo);
                        } else {
                            cartItem  = Cart.getInstance().addPrintPhoto(photo.path, photo.pathFallBack, photo.lowResPath, photo);
                        }
                        // Path, tag and photo id are set only on newly created items, so existing
                        // items keep their earlier values.
                        cartItem.setItemPath(itemPath);
                        cartItem.setExtraTag(photo.name);
                        cartItem.setPhotoId(photo.id, true);
                    }

                    boolean lockSize = cartItem.isNearSquare();
                    if(lockSize)
                        cartItem.setUseQuantity(0);
                }
            }

            @Override
            public void onPhotoRemoved(Photo photo) {
                // Looks up the item by photo id, then by URI. The cart removal uses photo.id,
                // while the upload removal uses the item's own id.
                Cart.CartItem cartItem = Cart.getInstance().findItemByPhotoId(photo.id);
                if (cartItem == null) {
                    cartItem = Cart.getInstance().findItemByUri(photo.path);
                }
                if (cartItem != null) {
                    String itemId = cartItem.getItemId();
                    Cart.getInstance().removeItemById(photo.id);
                    UploadQueue.sharedController().removeUpload(itemId);
                } else {
                    if (photo.from == Source.OneDrive || photo.from == Source.Dropbox
                            || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive) {
                        cartItem = Cart.getInstance().findItemByPhotoId(photo.id);
                    }

                    if (cartItem != null) {
                        Cart.getInstance().removeItemById(photo.id);
                        UploadQueue.sharedController().removeUpload(cartItem.getItemId());
                    }
                }
            }

            @Override
            public void showPreUpsell(Activity ctx) {
                if (UpsellSession.getInstance().shouldShowPreUpsell()
                        && !UpsellSession.getInstance().preUpsellShown
                        && !ctx.isFinishing()) {
                    UpsellSession.getInstance().preUpsellShown = true;

                    if (saveOrderDialog == null) {
                        saveOrderDialog = new PreUpsellSaveOrderDialog();
                        saveOrderDialog.activity = ctx;
                        saveOrderDialog.showDialog(((AppCompatActivity) ctx).getSupportFragmentManager(), "");
                    }
                }
            }

            @Override
            public SelectPhotoConstants.SelectResult defaultSelectability() {
                return SelectPhotoConstants.SelectResult.CAN_SELECT;
            }

            @Override
            public void onSelectFinished(final Fragment parent) {
                final String currProduct = ProductController.sharedController().getCurrentProduct();
                if (currProduct != null) {
                    boolean hasSquare = false;
                    for (Cart.CartItem item : Cart.getInstance().getItems()) {
                        if (item.isNearSquare()) {
                            hasSquare = true;
                            break;
                        }
                    }

                    boolean askUpgradeToSquare = PreferenceStore.instance().getBoolean(Cart.SQUARE_PROMPT_KEY, false);
                    if (hasSquare && !askUpgradeToSquare) {
                        // The price for one print of the current product is formatted into the
                        // dialog message with the region's currency format.
                        final float tempPrice = Price.getPrintPrice(currProduct, 1);
                        if (tempPrice > 0) {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(parent.getActivity());
                                builder.setTitle(R.string.DLG_TITLE_WARNING_SQUARE_PHOTO);
                                builder.setMessage(String.format(LocaleUtils.getString(R.string.DLG_TEXT_WARNING_SQUARE_PHOTO), LocaleUtils.getRegionPrice(tempPrice)))
                                        .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Either answer stores SQUARE_PROMPT_KEY as true, so
                                                    // the question is asked once; only
                                                    // SQUARE_UPGRADE_KEY differs between the two
                                                    // answers.
                                                    PreferenceStore.instance().putBoolean(Cart.SQUARE_UPGRADE_KEY, true);
                                                    PreferenceStore.instance().putBoolean(Cart.SQUARE_PROMPT_KEY, true);
                                                    dialog.dismiss();
                                                    openSelectSize(parent.getActivity());
                                                } catch (Exception ex) {
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    PreferenceStore.instance().putBoolean(Cart.SQUARE_UPGRADE_KEY, false);
                                                    PreferenceStore.instance().putBoolean(Cart.SQUARE_PROMPT_KEY, true);
                                                    dialog.dismiss();
                                                    openSelectSize(parent.getActivity());
                                                } catch (Exception ex) {
                                                }
                                            }
                                        });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } catch (Exception ex) {
                                ErrorReporter.log("HomeBaseFragment", ex.toString());
                            }
                        } else {
                            openSelectSize(parent.getActivity());
                        }
                    } else {
                        openSelectSize(parent.getActivity());
                    }
                } else {
                    openSelectSize(parent.getActivity());
                }
            }

            // Opens size selection from the given activity with a slide-in transition, called from
            // every branch of onSelectFinished.
            private void openSelectSize(Activity activity){
                Intent editIntent = new Intent(activity, SelectSizeActivity.class);
                editIntent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(editIntent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

            // The picker gets no custom titles, reset does nothing and selection is never locked.
            public String getTitleFor(SelectPhotoConstants.SelectMode mode, int itemId) {
                return null;
            }

            public void onReset() {
            }

            public boolean isSelectionLocked() {
                return false;
            }
        };
    }


    // start select image activity
    public static void startSelectPhoto(Activity activity) {
        // Order matters: the spinner is disabled and the host notified, the upsell source and
        // session are reset (clearing preUpsellShown), uploads are scheduled, and only then is the
        // picker shown with the shared callback.
        StartActivity.spinnerDisabled = true;

        if (activity instanceof StartActivity) {
            ((StartActivity) activity).onStartSelectPhoto();
        }

        UpsellManager.getInstance().resetUpsellSource();

        UpsellSession.getInstance().reset();

        UploadScheduler.sharedInstance().startTimer();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoConstants.show(activity, SelectPhotoConstants.SelectMode.MODE_SELECTPHOTO, null, false, false, true, selectPhotoCallback);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Merged data is requested only when the host is a StartActivity; other hosts skip it.
        if (getActivity() instanceof StartActivity) {
            ((StartActivity) getActivity()).requestMergedData(true);
        }
    }

    @Override
    public void onResume() {
        // The banner and tray are refreshed each time the fragment returns to the foreground, not
        // only on first display.
        super.onResume();

        updateBanner();
        startAppTray();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The tray reports its tracking result on each pause, if the tray exists.
        if (appTray != null) {
            appTray.trackRealRollResult();
        }
    }

    @Override
    protected void release(){

    }

    public void startAppTray(){
        if(appTray != null){
            appTray.refreshAppTray();
        }
    }

    /**
     * Parses the JSON stored under "homeBanner". On success the banner is shown unless an
     * animation is playing; a missing value or a parse failure hides it.
     */
    public void updateBanner() {
        if (banner == null) {
            return;
        }

        String contents = PreferenceStore.instance().getString("homeBanner", null);
        if (contents != null) {
            try {
                JSONObject jsonObject = new JSONObject(contents);
                banner.setBanner(jsonObject, "emergency_banner");

                if (animationState == HomeBaseFragment.AnimationState.IS_PLAYING) {
                    banner.setVisibility(View.GONE);
                } else {
                    banner.setVisibility(View.VISIBLE);
                }

                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        banner.setVisibility(View.GONE);
    }

    /**
     * deviceType is not used here; the resource depends only on mcRib unless a subclass
     * overrides this method.
     */
    protected int getBgImageSize(DeviceUtils.DeviceType deviceType, boolean mcRib) {
        // Every call in this class passes false, so all device branches here get the same
        // resource.
        return HomeBgImageView.Companion.getBackgroundRes(mcRib);
    }

    /**
     * Sends three independent tracking events. The network result is only logged, and a failure is
     * not retried.
     */
    public void trackCallToAction() {
        AmplitudeTracker.homeScreenButtonTapped("CallToAction");

        JallaTorApi.getsInstance().trackMarketCollectResult("click_home", null, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.d("click_home", "click_home");
            }

            @Override
            public void onError(JSONObject errorResponse) {
                Logger.d("click_home", "click_home failed!");
            }
        });

        McMenuTracking.trackNormalHomeClick(McHomeActions.getMcType(), "click_normal_home");
    }

    public void onHomeHidden() {

    }

    /**
     * The banner is not hidden immediately; the new state takes effect at the next updateBanner
     * call.
     */
    protected void markAnimationPlaying() {
        animationState = HomeBaseFragment.AnimationState.IS_PLAYING;
    }

    /**
     * Setting END before updateBanner lets the banner become visible again before the promo
     * success broadcast.
     */
    protected void onAnimationEnded() {
        animationState = HomeBaseFragment.AnimationState.END;

        updateBanner();

        PromoOverlayManager.getInstance().broadcastPromoSuccess();
        Log.d("homecta", "onAnimatorEnd: ");
    }

    /**
     * Ignores its arguments and always reports the touch as handled.
     */
    private static boolean onBannerTouch(View view, MotionEvent motionEvent) {
        // For banner, avoiding click pass through.
        return true;
    }

    /**
     * Empty hook that subclasses can override; this class never calls it.
     */
    protected void onHomeReady() {

    }
}
