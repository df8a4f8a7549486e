package com.zalrolix.fplib.callback;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Hooks of the upsell screens into the app.
 */
public interface UpsellListener {
    void onRegisterExistingUser();

    void onShowPromo(Activity activity);

    void onActivityResumed(Activity activity);

    void onFragmentShown(Fragment fragment, boolean showPermissionDialog, boolean comeBackCheckout);
}
