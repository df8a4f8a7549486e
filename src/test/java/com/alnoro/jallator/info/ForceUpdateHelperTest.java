/*
 * Checks ForceUpdateHelper.meetMinimumVersion against an installed version set to name 2.9 and
 * code 29. A stored minimum name is compared part by part as numbers; without a stored name, the
 * stored minimum code is compared with the version code.
 */
package com.alnoro.jallator.info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.wrenda.commonlibrary.CommonTestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CommonTestApp.class)
public class ForceUpdateHelperTest {

    private Context context;

    @Before
    public void installedVersion() {
        context = RuntimeEnvironment.getApplication();
        // The package manager's own record for this app, so the version set here is the one the
        // helper reads.
        PackageInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = "2.9";
        info.versionCode = 29;
    }

    @Test
    public void theStoredMinimumNameIsComparedNumberByNumber() {
        assertTrue("no minimum stored", ForceUpdateHelper.meetMinimumVersion(context));

        ForceUpdateHelper.setSupportedMininumVersion("2.10");
        // Compared as numbers, 9 is below 10; compared as text, 2.9 would pass.
        assertFalse("2.9 is below 2.10", ForceUpdateHelper.meetMinimumVersion(context));

        ForceUpdateHelper.setSupportedMininumVersion("2.9.1");
        // 2.9 and 2.9.1 agree on every part they both have, which counts as meeting the minimum.
        assertTrue("an equal common prefix passes", ForceUpdateHelper.meetMinimumVersion(context));

        ForceUpdateHelper.setSupportedMininumVersion("2.x");
        // A part that is not a number lets the check pass.
        assertTrue("an unreadable minimum never blocks", ForceUpdateHelper.meetMinimumVersion(context));
    }

    @Test
    public void withoutANameTheMinimumCodeDecides() {
        PreferenceStore.instance().putInt("min_supported_version_code", 30);
        // The minimum code 30 is above the installed 29; an equal code passes.
        assertFalse(ForceUpdateHelper.meetMinimumVersion(context));
        PreferenceStore.instance().putInt("min_supported_version_code", 29);
        assertTrue(ForceUpdateHelper.meetMinimumVersion(context));
    }
}
