package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads details from a matched sibling app through a provider.
 */
public class PackageMatcher {

    /** Fills itself from the sibling's shared preferences; false when they hold nothing usable. */
    public interface Provider {
        boolean read(SharedPreferences prefs);
    }

    private Provider provider;

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * The provider filled from the sibling app, or null when the sibling is not installed, its
     * details cannot be read, or they are empty.
     */
    public Provider match(PackageMatch match, Context context) {
        if (provider == null || match == null || match.context == null)
            return null;
        try {
            SharedPreferences prefs = match.context.getSharedPreferences(PackageInfoReader.PREF_NAME, Context.MODE_PRIVATE);
            return provider.read(prefs) ? provider : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
