/*
 * Holds the shared sizes, ratios and timings of the home animation as static fields, and decides
 * which upsell promotion the home screen should show. Most isMc* checks share one gate: before the
 * welcome flow finishes they answer false unless a pending source is set. After that, they try
 * activity keys on McActivityManager in a fixed order and stop at the first match, and some then
 * fall back to a product manager's active flag. isHomeAnimatorUspell ORs many of these checks
 * together, and the burst helpers turn an end time into a count of calendar days and pick a
 * drawable from it.
 */
package com.alnoro.jallator.workflow.pages.homeAnimator;

import android.text.TextUtils;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.McPopSocketManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static, so each field is one process-wide value: whatever one caller writes is
 * what every other reader sees until it is written again.
 */
public class HomeAnimatorUtils {
    /**
     * Only the two types compared by isEqualBetweenCurrentHomeAndABTest; isUpsellTypeActive maps
     * each constant to its check, and a constant with no case there is treated as active.
     */
    public enum HomeAnimatorUpsellType {
        Shamrock,
        McGiftCard
    }

    // Sizes, ratios and durations of the home animations, set by the home animator fragments;
    // animationSpeed divides the durations and bannerWidthRatio is the banner width before it moves.
    public static float animationSpeed = 1f;
    /**
     * Fields with no initializer hold 0f or 0 until something assigns them, so reading one before
     * the fragments set it gives zero.
     */
    public static float animatorViewWidthFactor;
    public static float bannerImageRatio;
    public static float bannerTargetMarginRatio;
    public static float bannerTargetTopRatio;
    public static float bannerTargetWidthRatio;
    public static float bannerWidthRatio = 1f;
    public static float burstImageRatio;
    public static float burstLeftRatio;
    public static float burstTargetLeftRatio;
    public static float burstTargetTopRatio;
    public static float burstTargetWidthRatio;
    public static float burstTopRatio;
    public static float burstWidthRatio;
    public static float canvasImageRatio;
    public static float canvasMarginRatio;
    public static float canvasTargetLeftRatio;
    public static float canvasTargetMarginRatio;
    public static float canvasTargetScaleDivisor;
    public static float canvasTargetTopRatio;
    public static float canvasTopRatio;
    public static float canvasWidthRatio;
    public static float contentRatio;
    public static float ctaAspectRatio;
    public static float ctaHeight;
    public static float ctaScaleDivisor;
    public static float ctaTargetLeftRatio;
    public static float ctaTargetTopRatio;
    public static float ctaTopRatio;
    public static float ctaWidth;
    public static float designAspectRatio;
    public static float designHeight;
    public static float designWidth;
    public static float fpLogoAspectRatio;
    public static float fpLogoHeight;
    public static float fpLogoScaleDivisor;
    public static float fpLogoTargetLeftRatio;
    public static float fpLogoTargetTopRatio;
    public static float fpLogoTopRatio;
    public static float fpLogoWidth;
    public static float giftCardAspectRatio;
    public static float giftCardHeight;
    public static float giftCardScaleDivisor;
    public static float giftCardTargetLeftRatio;
    public static float giftCardTargetTopRatio;
    public static float giftCardTopRatio;
    public static float giftCardWidth;
    public static float headerAspectRatio;
    public static float headerHeight;
    public static float headerWidth;
    public static float holidayCardTargetLeftRatio;
    public static float holidayCardTopRatio;
    public static float holidayCardWidthDivisor;
    public static float homeImageRatio;
    public static float limitAspectRatio;
    public static float limitHeight;
    public static float limitScaleDivisor;
    public static float limitTargetLeftRatio;
    public static float limitTargetTopRatio;
    public static float limitTopRatio;
    public static float limitWidth;
    public static float priceAspectRatio;
    public static float priceHeight;
    public static float priceScaleDivisor;
    public static float priceTargetLeftRatio;
    public static float priceTargetTopRatio;
    public static float priceTopRatio;
    public static float priceWidth;
    public static float scaleCapF;
    public static float speedFactor;
    public static float tipAspectRatio;
    public static float tipHeight;
    public static float tipScaleDivisor;
    public static float tipTargetLeftRatio;
    public static float tipTargetTopRatio;
    public static float tipTopRatio;
    public static float tipWidth;
    public static float towardsAspectRatio;
    public static float towardsHeight;
    public static float towardsScaleDivisor;
    public static float towardsTargetLeftRatio;
    public static float towardsTargetTopRatio;
    public static float towardsTopRatio;
    public static float towardsWidth;
    public static int animatorViewDelay;
    public static int animatorViewDuration;
    public static int bannerFadeDuration;
    public static int bannerImageHeight;
    public static int bannerImageWidth;
    public static int bannerShowDelay;
    public static int burstImageHeight;
    public static int burstImageWidth;
    public static int burstPopDelay;
    public static int burstPopDuration;
    public static int canvasImageHeight;
    public static int canvasImageWidth;
    public static int elementMoveDelay;
    public static int elementMoveDuration;
    public static int fadeInDuration;
    public static int halfSecondDuration;
    public static int holdDuration;
    public static int homeImageHeight;
    public static int homeImageWidth;
    public static int homeViewDuration;
    public static int introTranslateDuration;
    public static int moveDelay;
    public static int moveDuration;
    public static int oneAndHalfSecondDuration;
    public static int oneSecondDuration;
    public static int quarterSecondDuration;
    public static int segmentStagger;
    public static int shadowDuration;
    public static int shrinkDuration;
    public static int slideDuration;

    /**
     * Like the group above, these have no initializer and read as 0f or 0 until assigned.
     */
    public static float canvasTargetShrink;
    public static float canvasWidthFactor;
    public static float canvasSizeDivisor;
    public static float animatorViewScale;
    public static float deviceOffsetRatio;
    public static float bannerWidth;
    public static float bannerHeight;
    public static float bannerAspectRatio;
    public static int scaleDuration;
    public static int translateDuration;
    public static int secondPhaseDelay;
    public static int finalPhaseDelay;
    public static int animatorViewScaleDuration;
    public static int shadowRiseDuration;
    public static int shadowFallDuration;
    public static int bannerFadeDelay;

    // Design sizes, ratios and durations used by the home animation
    public static float layoutRatio15 = 0.32f;
    public static float layoutRatio16 = 0.2f;
    public static float layoutRatio17 = 0.78f;
    public static float layoutRatio18 = 0.66f;
    public static float layoutRatio19 = 0.4f;
    public static float layoutRatio20 = 1f;
    public static float photo1WidthScale = 0.65f;
    public static float animationFactor1 = 1.6f;
    public static float animationFactor2 = 0.6f;
    public static float photo2WidthScale = 0.8f;
    /**
     * Worked once at class load from photo1WidthScale, which is declared above and so already
     * holds 0.65: 1229 × 0.65 / 733 ≈ 1.0898; changing photo1WidthScale later does not update this
     * value.
     */
    public static float photo1HeightScale = 1229f * photo1WidthScale / 733f;
    /**
     * Built from literals, not from banner2Width and banner2Height declared further down, so 1440
     * / 219 ≈ 6.575 stays fixed even if those fields change.
     */
    public static float banner2Aspect = 1440f / 219f;
    public static float banner2ScaledWidth;
    public static float banner2ScaledHeight;
    public static float banner2Offset;
    public static float banner2Multiplier = 2f;
    public static float banner3Height = 766f;
    public static float banner3ScaledWidth;
    public static float banner3ScaledHeight;
    public static float banner3Offset;
    public static float banner3Multiplier = 2f;
    public static float banner3Aspect = 1440f / 766f;
    public static float banner4Width = 1440;
    public static float banner4Height = 316f;
    public static float banner4ScaledWidth;
    public static float banner4ScaledHeight;
    public static float banner4Offset;
    public static float banner4Multiplier = 2.0f;
    public static float banner5Width = 1440f;
    public static float banner4Aspect = 1440f / 316f;
    public static float banner5Height = 332f;
    public static float banner5Aspect = 1440f / 332f;
    public static float banner5ScaledWidth;
    public static float banner5ScaledHeight;
    public static float banner5Offset;
    public static float banner5Multiplier = 2f;
    public static float banner3Width = 1440f;
    /**
     * The divisor is the literal 1f, not animationSpeed, so this and the other animationDurationN
     * values are fixed at class load as 2000, 1000, 250 and so on.
     */
    public static int animationDuration1 = (int) (2000f / 1f);
    public static int animationDuration2 = (int) (2000f / 1f);
    public static float animationFactor3 = 0.3f;
    public static float animationFactor4 = 0.1f;
    public static float animationFactor5 = 2f;
    public static float animationFactor6;
    public static float animationFactor7 = 0.25f;
    public static float animationFactor8;
    public static int animationDuration3 = (int) (1000f / 1f);
    public static int animationDuration4 = (int) (2000f / 1f);
    public static int animationDuration5 = (int) (1000f / 1f);
    public static int animationDuration6 = (int) (1000f / 1f);
    public static int animationDuration7 = (int) (1000f / 1f);
    public static int animationDuration8 = (int) (250f / 1f);
    public static int animationDuration9 = (int) (1000f / 1f);
    public static int animationDuration10 = (int) (1000f / 1f);
    public static int animationDuration11 = (int) (2000f / 1f);
    public static int animationDuration12 = (int) (500f / 1f);
    public static int animationDuration13 = (int) (100f / 1f);
    public static float animationFactor9 = 0.75f;
    public static float animationFactor10 = 1.5f;
    public static float animationFactor11 = 0.3f;
    public static float animationFactor12 = 0.6f;
    public static float photo3WidthScale = 0.8f;
    public static float animationFactor13 = 0.75f;
    public static float animationFactor14;
    public static float bannerMultiplier = 2f;
    public static int animationDuration14 = (int) (2000f / 1f);
    public static int animationDuration15 = (int) (2000f / 1f);
    public static float banner1Width = 1440f;
    public static float banner1Height = 318f;
    public static float banner1Aspect = 1440f / 318f;
    public static float banner1ScaledWidth;
    public static float banner1ScaledHeight;
    public static float banner1Offset;
    /**
     * Uses the literal 0.8 rather than photo2WidthScale: 882 × 0.8 / 1129 = 705.6 / 1129 ≈ 0.625.
     */
    public static float photo2HeightScale = (882f * 0.8f / 1129f);
    public static float banner1Multiplier = 2f;
    /**
     * animationDuration2 is declared above and so already holds 2000 here; 2000 / 3 ≈ 666.67 is
     * truncated by the int cast to 666.
     */
    public static int animationDuration16 = (int) (animationDuration2 / 3f);

    /**
     * 0.8 × 750 / 676 = 600 / 676 ≈ 0.888, again from literals and not from photo3WidthScale.
     */
    public static float photo3HeightScale = 0.8f * 750f / 676f;
    public static float banner2Width = 1440f;
    public static float banner2Height = 219f;
    public static float image1Width = 1440f;
    public static float image1Height = 1627;
    public static float banner6Width = 1440;
    public static float banner6Height = 331;
    public static float image2Width = 1440;
    public static float image2Height = 803;
    public static float image3Width = 1000;
    public static float image3Height = 1272;
    public static float image4Width = 288;
    public static float image4Height = 291;
    public static float layoutRatio1 = 0.08f;
    public static float layoutRatio2 = 0.66f;
    public static float layoutRatio3 = 0.7f;
    public static float layoutRatio4 = 1;
    public static float layoutRatio5 = 1;
    public static float layoutRatio6 = 0.06f;
    public static float layoutRatio7 = 0.21f;
    public static float layoutRatio8 = 0.06f;
    public static float layoutRatio9 = 0.61f;
    public static float layoutRatio10 = 0.53f;
    public static float layoutRatio11 = 2f;
    public static float layoutRatio12 = -0.04f;
    public static float layoutRatio13 = 0.32f;
    public static float layoutRatio14 = 0.65f;
    /**
     * Width over height, so a value below 1 means a tall image: 1440 / 1627 ≈ 0.885, while
     * image4Aspect is 288 / 291 ≈ 0.990, close to square.
     */
    public static float image1Aspect = (1440f / 1627f);
    public static float image2Aspect = 1440f / 803f;
    public static float image3Aspect = 1000f / 1272f;
    public static float image4Aspect = 288f / 291f;
    public static float banner6Aspect = 1440f / 331f;
    public static float banner6ScaledHeight;
    public static float banner6Multiplier = 2f;
    public static float banner6Offset;
    public static float banner7Width = 1440f;
    public static float banner7Height = 175f;
    public static float banner7Aspect = 1440f / 175f;
    public static float banner7ScaledWidth;
    public static float banner7ScaledHeight;
    public static float banner7Multiplier = 2f;
    public static float banner7Offset;
    public static float banner6ScaledWidth;

    /**
     * Takes no input and returns true on every call.
     */
    public static boolean isSpringBoard() {
        return true;
    }

    public static boolean isMcRib() {
        // The gate answers false only when both hold: the welcome flow has not finished and
        // McActivityManager.pendingSource is empty. Once welcome is done, or a pending source is
        // set, the activity keys are checked.
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        // The experiment key is tried first and the new-user key only when it does not match.
        result = McActivityManager.getInstance().matchesActivity("mcrib_exp_1902");

        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("mcrib_new_1902");
        }

        return result;
    }

    public static boolean isMcRibDeluxe() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        result = McActivityManager.getInstance().matchesActivity("deluxe_exp_1904");
        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("deluxe_new_1904");
        }
        if (!result) {
            // When neither activity key matches, McRibDeluxeUpsellState can still enable the
            // upsell, so this check can be true with no matching activity.
            result = McRibDeluxeUpsellState.getInstance().isMcEnabled();
        }
        return result;
    }

    public static boolean isShamrock() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        // Three keys are tried in turn, and the first one that matches decides.
        result = McActivityManager.getInstance().matchesActivity("shamrock_exp_1903");

        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("shamrock_new_1903");
        }

        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("shamrock_friday_1911");
        }

        return result;
    }

    public static boolean isMcCard() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        // US builds check only the mcink key; every other locale tries the experiment key and then
        // the new-user key.
        if (LocaleUtils.isUS()) {
            result = McActivityManager.getInstance().matchesActivity("mcink_1907");
        } else {
            result = McActivityManager.getInstance().matchesActivity("mccard_exp_1904");
            if (!result) {
                result = McActivityManager.getInstance().matchesActivity("mccard_new_1904");
            }
        }
        if (!result) {
            // Checked for every locale whenever the locale-specific keys all missed.
            result = McActivityManager.getInstance().matchesActivity("mccard_christmas_1911");
        }

        // Don't show the MC when the matching community app is already installed
        if (result){
            // Because of the else-if, the UK install check runs only when the US condition is
            // false; locales other than US and UK are never suppressed here.
            if (LocaleUtils.isUS() && JsonUtils.isInkUSInstalled(PurpleRainApp.getLastInstance())){
                result = false;
            } else if (LocaleUtils.isUK() && JsonUtils.isFCUKInstalled(PurpleRainApp.getLastInstance())){
                result = false;
            }
        }
        return result;
    }

    public static boolean isMcCardFatherDay() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        // Checks a single key, then applies the same US/UK installed-app rule as isMcCard.
        result = McActivityManager.getInstance().matchesActivity("mccard_father_1906");

        // Don't show the MC when the matching community app is already installed
        if (result){
            if (LocaleUtils.isUS() && JsonUtils.isInkUSInstalled(PurpleRainApp.getLastInstance())){
                result = false;
            } else if (LocaleUtils.isUK() && JsonUtils.isFCUKInstalled(PurpleRainApp.getLastInstance())){
                result = false;
            }
        }
        return result;
    }

    public static boolean isMcPT() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        result = McActivityManager.getInstance().matchesActivity("mctiles_1907");
        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("mcpt_new_1904");
        }

        // The installed-app check here ignores locale: a match is dropped whenever JsonUtils
        // reports the PT app installed.
        if (result && JsonUtils.isPTInstalled(PurpleRainApp.getLastInstance())) {
            result = false;
        }
        return result;
    }

    public static boolean isMcBook() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        result = McActivityManager.getInstance().matchesActivity("mcbooks_1907");
        // A match is dropped whenever JsonUtils reports the PB app installed, for any locale.
        if (result && JsonUtils.isPBInstalled(PurpleRainApp.getLastInstance())) {
            result = false;
        }
        return result;
    }

    public static boolean isMcBlanket() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        result = McActivityManager.getInstance().matchesActivity("mcblanket_1907");
        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("mcblanket_new_1907");
        }
        if (!result) {
            // With no matching key, BlanketProductManager being active still makes this true.
            result = BlanketProductManager.getInstance().isActive();
        }
        return result;
    }

    public static boolean isMcBlanketToGift() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        // One key only, with no fallback and no installed-app check.
        return McActivityManager.getInstance().matchesActivity("mcfg_202006");
    }

    public static boolean isMcMagnetBday() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        // Single key behind the usual gate, with no fallback.
        return McActivityManager.getInstance().matchesActivity("mcmagnet_bday");
    }

    public static boolean isMcMask() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        result = McActivityManager.getInstance().matchesActivity("mcmask_2006");
        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("mcmask_2107");
        }

        if (!result) {
            // Two activity keys are tried, then MaskMcProductHelper's active flag.
            result = MaskMcProductHelper.getInstance().isActive();
        }
        return result;
    }

    public static boolean isMcNotebook() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        // One activity key is tried first, then the helper's active flag.
        result = McActivityManager.getInstance().matchesActivity("mcnotebook_2105");

        if (!result) {
            result = MaskMcProductHelper.getInstance().isActive();
        }
        return result;
    }

    public static boolean isMcPopSocket() {
        // Unlike the other checks, the pre-welcome gate here looks at
        // StartActivity.pendingDeepLink instead of McActivityManager.pendingSource.
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(StartActivity.pendingDeepLink)) {
            return false;
        }
        boolean result = false;
        result = McActivityManager.getInstance().matchesActivity("mcpopsocket_2006");

        if (!result) {
            result = McPopSocketManager.getInstance().isActive();
        }
        return result;
    }

    public static boolean isMcMenuOthersPCU() {
        // Has no welcome gate, so it can be true before the welcome flow finishes; it is true
        // whenever the manager returns a model for a null key.
        return McActivityManager.getInstance().getActivityModel(null) != null;
    }

    public static boolean isMcDreamy() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        // Three keys are tried in order, then DreamyProductManager's active flag.
        result = McActivityManager.getInstance().matchesActivity("mcdreamy_1909");
        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("mcdreamy_new_1909");
        }
        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("mcdreamy_1911");
        }
        if (!result) {
            result = DreamyProductManager.getInstance().isActive();
        }
        return result;
    }

    public static boolean isMcGiftCard() {
        if (!StartActivity.isWelcomeFinished() && TextUtils.isEmpty(McActivityManager.pendingSource)) {
            return false;
        }
        boolean result = false;
        // The plain key is tried first and the new-user key second.
        result = McActivityManager.getInstance().matchesActivity("mcgiftcard");
        if (!result) {
            result = McActivityManager.getInstance().matchesActivity("mcgiftcard_new");
        }
        return result;
    }


    /**
     * Starts from the plain burst drawable and swaps it only for one of the four day buckets. For
     * example, an end date two calendar days ahead gives "days_2" and so mcrib_burst_2; eight days
     * ahead gives "days_default", which matches no branch and keeps mcrib_burst.
     */
    public static int getDeluxeBurstImageResID() {
        int resID = R.drawable.mcrib_burst;
        // With no deluxe model the default drawable is returned without computing any day
        // difference.
        McActivityModel model = McActivityManager.getMcRibDeluxeModel();
        if (model != null) {
            String burstType = getBurstType(model.getDeluxeBurstEndTime());
            if (!TextUtils.isEmpty(burstType)) {
                if (burstType.equalsIgnoreCase("days_1")) {
                    resID = R.drawable.mcrib_burst_1;
                } else if (burstType.equalsIgnoreCase("days_2")) {
                    resID = R.drawable.mcrib_burst_2;
                } else if (burstType.equalsIgnoreCase("days_3")) {
                    resID = R.drawable.mcrib_burst_3;
                } else if (burstType.equalsIgnoreCase("days_7")) {
                    resID = R.drawable.mcrib_burst_7;
                }
            }
        }
        return resID;
    }

    /**
     * endTime is in seconds, since it is multiplied by 1000 before formatting. Both now and the
     * end are cut down to their calendar date in the default time zone, and the whole-day gap
     * between them picks the bucket.
     */
    public static String getBurstType(long endTime) {
        // Truncated to whole seconds so that now and endTime go through the same
        // seconds-to-milliseconds step below.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        // Stays 999 if parsing throws, which falls through every threshold and yields
        // "days_default".
        long dayDiff = 999;
        try {
            Date currentDate;
            Date endDate;
            TimeZone timeZone = TimeZone.getDefault();
            // Formatting to a date-only pattern and then parsing it back drops the time of day, so
            // the parsed Date is the start of that calendar day and the difference counts calendar
            // days rather than 24-hour spans.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String currentDateStr = sdf.format(currentTime * 1000);
            sdf.setTimeZone(timeZone);
            Logger.d("time_test", "Time current: " + currentDateStr);
            currentDate = sdf.parse(currentDateStr);

            // A fresh formatter with the same pattern and zone turns the end time into its
            // calendar date the same way as the current time.
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            sdf.setTimeZone(timeZone);
            String endTimeStr = sdf.format(endTime * 1000);
            Logger.d("time_test", "Time end: " + endTimeStr);
            endDate = sdf.parse(endTimeStr);

            dayDiff = getTimeDistance(currentDate, endDate);
            Logger.d("time_test", "Day diff: " + dayDiff);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String burstType = "days_default";
        // Zero and negative gaps also land here, so an end date of today or already past gives
        // "days_1". Example: a gap of 3 gives "days_3", a gap of 5 gives "days_7" and a gap of 8
        // gives "days_default".
        if (dayDiff <= 1) {
            burstType = "days_1";
        } else if (dayDiff <= 2) {
            burstType = "days_2";
        } else if (dayDiff <= 3) {
            burstType = "days_3";
        } else if (dayDiff <= 7) {
            burstType = "days_7";
        }
        return burstType;
    }

    /**
     * Returns the signed number of days from beginDate to endDate: positive when the end is later,
     * negative when it is earlier.
     */
    public static long getTimeDistance(Date beginDate, Date endDate) {
        // Set the start time and end time
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(beginDate);
        // Only the hour field is reset; minutes, seconds and milliseconds are kept. Inputs that
        // are already at the start of a day, as getBurstType passes, therefore differ by whole
        // days apart from a daylight-saving shift.
        fromCalendar.set(Calendar.HOUR_OF_DAY, fromCalendar.getMinimum(Calendar.HOUR_OF_DAY));

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        // Both calendars take the same minimum hour, so the two times are aligned before they are
        // subtracted.
        toCalendar.set(Calendar.HOUR_OF_DAY, fromCalendar.getMinimum(Calendar.HOUR_OF_DAY));

        // Rounded to the nearest whole day so a daylight-saving hour does not lose a day.
        // Example: 259,200,000 ms / 86,400,000 = 3 days.
        return Math.round((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (double) (1000 * 60 * 60 * 24));
    }

    public static boolean isHomeAnimatorUspell() {
        // The || chain stops at the first check that returns true, so later checks, with their
        // manager and install lookups, run only while every earlier one is false. Because
        // isMcMenuOthersPCU has no welcome gate, this can be true before the welcome flow ends.
        return isMcRib() ||
                isMcRibDeluxe() ||
                isShamrock() ||
                isMcCard() ||
                isMcCardFatherDay() ||
                isMcPT() ||
                isMcBook() ||
                isMcBlanket() ||
                isMcBlanketToGift() ||
                isMcMask() ||
                isMcDreamy() ||
                isMcGiftCard() ||
                isMcPopSocket() ||
                isMcMagnetBday() ||
                isMcMenuOthersPCU();
    }

    /**
     * Answers whether no type other than the given one is active; whether the given type is active
     * itself is never checked. For example, passing Shamrock returns false exactly when
     * isMcGiftCard is true.
     */
    public static boolean isEqualBetweenCurrentHomeAndABTest(HomeAnimatorUpsellType type) {
        if (type == null) {
            // A null type counts as matching, so callers without a type never block the home
            // animation on this check.
            return true;
        }
        ArrayList<HomeAnimatorUpsellType> otherTypes = new ArrayList<>();
        HomeAnimatorUpsellType[] types = HomeAnimatorUpsellType.values();
        // With two enum constants, otherTypes ends up holding exactly one element, the constant
        // that was not passed in.
        for (int i = 0; i < types.length; i++) {
            if (types[i] != type) {
                otherTypes.add(types[i]);
            }
        }
        for (HomeAnimatorUpsellType otherType : otherTypes) {
            // Any single active other type is enough to return false.
            if (isUpsellTypeActive(otherType)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isUpsellTypeActive(HomeAnimatorUpsellType type) {
        if (type == null) {
            // Null and any constant without a case below are reported as active, which makes
            // isEqualBetweenCurrentHomeAndABTest answer false for them.
            return true;
        }
        switch (type) {
            case Shamrock:
                return isShamrock();
            case McGiftCard:
                return isMcGiftCard();
        }
        return true;
    }

    // Flags a new-user experiment that differs from the last one seen
    public static void suppressNewUserPO() {
        // Each call can only set DeepLinkManager.mcRibDeeplinkActive to true and never sets it
        // back, so the order of the keys does not change the outcome; only keys whose activity
        // currently matches can set it.
        flagChangedExperiment("deluxe_new_1904");
        flagChangedExperiment("mcrib_new_1902");
        flagChangedExperiment("shamrock_new_1903");
        flagChangedExperiment("mcdreamy_new_1909");
        flagChangedExperiment("mcrib_new_1902");
        flagChangedExperiment("mccard_new_1904");
        flagChangedExperiment("mcpt_new_1904");
        flagChangedExperiment("mcblanket_new_1907");
        flagChangedExperiment("mcgiftcard_new");
    }

    /**
     * Sets the flag only when the key's activity matches and its model carries an experiment id
     * that differs, ignoring case, from the id stored under "last_mcitem_experiment_id".
     */
    private static void flagChangedExperiment(String key) {
        if (McActivityManager.getInstance().matchesActivity(key)) {
            McActivityModel model = McActivityManager.getInstance().getActivityModel(key);
            if (model == null || model.getExperimentId() == null) {
                // A missing model or experiment id leaves the flag untouched, so an incomplete
                // activity never triggers it.
                return;
            }
            String lastExpId = PreferenceStore.instance().getString("last_mcitem_experiment_id", "");
            // This method never writes the stored id, so the same mismatch sets the flag again on
            // every call until that preference is updated.
            if (!model.getExperimentId().equalsIgnoreCase(lastExpId)) {
                DeepLinkManager.mcRibDeeplinkActive = true;
            }
        }
    }
}
