/*
 * Supplies the page layout for the welcome flow based on a WelcomeStyle. The factory builds a page
 * set for WelcomeStyleA and returns null for every other style. The single page's image is chosen
 * from the device's screen type.
 */
package com.alnoro.jallator.workflow.pages.welcome;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tracking.UserAttributes.WelcomeStyle;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;

public class WelcomeResources {

    private static class WelcomeStyleA implements WelcomePage {
        /**
         * Style A has exactly one page, filled once in the constructor.
         */
        private PageConfig[] slots = new PageConfig[1];

        public WelcomeStyleA() {
            // Any device type other than PHONE_1x2 or PAD_3x4 falls back to the default drawable.
            // All three branches use BEGIN_PRODUCTINFO mode.
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                slots[0] = new PageConfig(R.drawable.welcome1_s8,
                        WelcomePage.PageMode.BEGIN_PRODUCTINFO);
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                slots[0] = new PageConfig(R.drawable.welcome1_3x4,
                        WelcomePage.PageMode.BEGIN_PRODUCTINFO);
            } else {
                slots[0] = new PageConfig(R.drawable.welcome1,
                        WelcomePage.PageMode.BEGIN_PRODUCTINFO);
            }
        }

        @Override
        public PageConfig[] getPages() {
            // This returns the internal array itself, so a caller that changes it also changes
            // this page set.
            return slots;
        }
    }


    public static WelcomePage createWelcomeResource(WelcomeStyle welcomeStyle) {
        // The result stays null for any style other than WelcomeStyleA, including a null argument,
        // so callers must check it.
        WelcomePage welcomePage = null;

        if (welcomeStyle == WelcomeStyle.WelcomeStyleA) {
            welcomePage = new WelcomeStyleA();
        }

        return welcomePage;

    }
}
