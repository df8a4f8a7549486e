/*
 * Gathers resource ids from the com.zalrolix.fpfr R class into constants, in three groups: view
 * ids, and two sets of styleable attribute arrays. Each constant holds the same value as the R
 * field it copies, so looking a view up through ViewIds gives the same result as using R.id
 * directly.
 */
package com.alnoro.jallator.main;

import com.zalrolix.fpfr.R;

/**
 * The resource ids the home views, the new-photo reminder and the sign-in view look up, under the
 * names those files use.
 */
public final class ResourceIds {

    /**
     * The private constructor means no instance is ever made; everything here is static.
     */
    private ResourceIds() {
    }

    /**
     * Each constant equals its R.id field, so findViewById(ViewIds.x) and findViewById(R.id.x)
     * find the same view; if an id is renamed in a layout, the right-hand side here has to change
     * with it.
     */
    public static final class ViewIds {
        // new-photo dialog
        public static final int tvNewPhotoTitle = R.id.tv_new_photo_title;
        public static final int tvYouHave = R.id.tv_you_have;
        public static final int tvPhotoTips = R.id.tv_photo_tips;
        public static final int tvSelectNewPhoto = R.id.tv_select_new_photo;
        public static final int ivNewPhotoGif = R.id.iv_new_photo_gif;
        public static final int tvNoThanks = R.id.tv_no_thanks;
        public static final int newPhotoContent = R.id.new_photo_content;
        public static final int newPhotoBody = R.id.new_photo_body;
        public static final int vDivide = R.id.v_divide;
        // new-photo reminder view
        public static final int constraintLayoutThick = R.id.constraintLayoutThick;
        public static final int constraintLayoutThin = R.id.constraintLayoutThin;
        public static final int flGif = R.id.flGif;
        public static final int gifView = R.id.gifView;
        public static final int ivThick = R.id.ivThick;
        public static final int ivThin = R.id.ivThin;
        public static final int swHideNewPhoto = R.id.swHideNewPhoto;
        public static final int swHideNewPhotoThin = R.id.swHideNewPhotoThin;
        public static final int tvNewPhotoCount = R.id.tvNewPhotoCount;
        public static final int tvYouNewPhotoCount = R.id.tvYouNewPhotoCount;
        public static final int tvSelectAllPhoto = R.id.tvSelectAllPhoto;
        public static final int tvSelectAllPhotoThin = R.id.tvSelectAllPhotoThin;
        public static final int tvSelectAllPhotoFake = R.id.tvSelectAllPhotoFake;
        public static final int tvSelectAllPhotoFakeThin = R.id.tvSelectAllPhotoFakeThin;
        // app tray, springboard and sign-in views
        public static final int ivAppIcon = R.id.ivAppIcon;
        public static final int ivDownload = R.id.ivDownload;
        public static final int tvAppName = R.id.tvAppName;
        public static final int tvSubTitle = R.id.tvSubTitle;
        public static final int mcContainer = R.id.mcContainer;
        public static final int recyclerView = R.id.recyclerView;
        public static final int thirdPartContainer = R.id.thirdPartContainer;
        public static final int loginFacebook = R.id.loginFacebook;
        public static final int loginGoogle = R.id.loginGoogle;
    }

    /**
     * These are arrays for obtainStyledAttributes. The numbers in the comments are positions in
     * these arrays, and that order comes from the R.styleable array. Adding an attribute to the
     * declaration can move those positions, so callers that use them as literal numbers would then
     * read the wrong attribute.
     */
    public static final class Styleable {
        /** 0 badge text, 1 icon, 2 subtitle, 3 app name. */
        public static final int[] springBoardItemView = R.styleable.SpringBoardItemView;
        /** 0 terms type (1: the sign-in variant). */
        public static final int[] privacyAndTermsAttrs = R.styleable.PrivacyAndTermsView;
    }

    /**
     * This group works like Styleable. The gaps in the listed positions (0, 9 and 13) mean the
     * array holds more attributes than the comment names, so an index counts place in the whole
     * array, not among the listed ones.
     */
    public static final class CombineStyleable {
        /** 0 step mode, 9 height ratio, 13 initial state. */
        public static final int[] CombineBehavior = R.styleable.CombineBehavior;
        /** 0 app type, 1 label. */
        public static final int[] FPYWCellView = R.styleable.FPYWCellView;
        /** 0 McRib home background. */
        public static final int[] HomeBgImageView = R.styleable.HomeBgImageView;
    }
}
