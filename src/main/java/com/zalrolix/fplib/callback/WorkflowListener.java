package com.zalrolix.fplib.callback;

import android.app.Activity;
import android.content.Intent;

/**
 * The app's say in the library's screens: extras on their intents, its own layout or theme,
 * sign-in, checkout and navigation.
 */
public interface WorkflowListener {
    void decorateIntent(Intent intent);

    boolean overridesCheckout();

    boolean isUpsellAvailable();

    /** 0 keeps the library's layout. */
    int getCustomLayoutId();

    /** 0 keeps the library's theme. */
    int getCustomThemeId();

    void requestLogin(Activity activity);

    boolean overridesNavigation();

    /** True when the app handled the intent itself. */
    boolean handleIntent(Activity activity, Intent intent);
}
