package com.alnoro.jallator.workflow.pages.welcome;

/**
 * A set of welcome pages: for each page its background image and which buttons it shows.
 */
public interface WelcomePage {

    /**
     * Buttons of a welcome page: BEGIN alone, or BEGIN with the product info button.
     */
    enum PageMode {
        BEGIN,
        BEGIN_PRODUCTINFO
    }

    /**
     * Where a button sits on the page, as fractions of the scaled page height (top, height) and of
     * the screen width (width).
     */
    class ButtonFrame {
        public float topRatio;
        public float heightRatio;
        public float widthRatio;

        public ButtonFrame(float topRatio, float heightRatio, float widthRatio) {
            this.topRatio = topRatio;
            this.heightRatio = heightRatio;
            this.widthRatio = widthRatio;
        }
    }

    /**
     * One page. Without a frame, a button keeps the place its layout gives it.
     */
    class PageConfig {
        public final int backgroundResId;
        public final PageMode shownButton;
        public ButtonFrame continueButton;
        public ButtonFrame productInfoButton;

        public PageConfig(int backgroundResId, PageMode shownButton) {
            this.backgroundResId = backgroundResId;
            this.shownButton = shownButton;
        }
    }

    PageConfig[] getPages();
}
