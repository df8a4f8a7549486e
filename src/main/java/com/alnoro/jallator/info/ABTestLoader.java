/*
 * Stores a freshly loaded set of A/B test results and tells the rest of the app that they are
 * ready. onUpdateSuccess pulls the "ab_test" object out of the response and passes it to
 * setABTestJsonObject. That method resets the repository defaults, stores the object and reports
 * each experiment's result as a Firebase and Amplitude user property. onUpdateSuccess then marks
 * the repository ready, sends three local broadcasts and starts a photo check. onUpdateFailed only
 * updates the shared static flags and clears a deep-link flag.
 */
package com.alnoro.jallator.info;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.tools.PhotoCheckUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.repository.FPABTestRepository;

import java.util.Iterator;

import org.json.JSONObject;

public class ABTestLoader {

    public static boolean initialLoad = true;
    public static boolean initialLoadFailed = false;

    public static void setABTestJsonObject(final JSONObject jsonObject) {
        // Defaults are initialised before the new object is stored, and this also runs when the
        // object is null.
        FPABTestRepository.initDefaultABValues();
        FPABTestRepository.setABTestJsonObject(jsonObject);
        trackABTestProperties(jsonObject);
    }

    private static void trackABTestProperties(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        Iterator<String> models = jsonObject.keys();

        while (models.hasNext()) {
            String modelKey = models.next();

            // A key with no model is skipped; for an experiment named X the properties are "ab_X"
            // for Firebase and "ABTest.X" for Amplitude.
            FPABTestRepository.ABTestModel model = FPABTestRepository.getABTestModel(modelKey);
            if (model != null) {
                TrackerHelper.setFireBaseUserProperty("ab_" + model.getExperimentName(), model.getAbResult());
                AmplitudeTracker.setUserProperty("ABTest." + model.getExperimentName(), model.getAbResult());
            }
        }
    }

    public static void onUpdateSuccess(final JSONObject jsonObject) {
        initialLoad = false;

        if (jsonObject != null) {
            // optJSONObject gives null when "ab_test" is missing or not an object, so that case
            // takes the same path as a null response.
            final JSONObject abTestJson = jsonObject.optJSONObject("ab_test");
            setABTestJsonObject(abTestJson);
        } else {
            setABTestJsonObject(null);
        }

        // The repository is marked ready even when no A/B object was found.
        FPABTestRepository.setIsReady(true);

        HomeAnimatorUtils.suppressNewUserPO();

        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("action_show_freeprint_your_world"));
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("action_show_mcrib"));
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("action_show_invite_earn"));

        PhotoCheckUtils.instance.getNewPhotoAsync(PurpleRainApp.getLastInstance());
    }

    public static void onUpdateFailed() {
        // initialLoadFailed is set only when the first attempt fails; failures after a success
        // leave it unchanged.
        if (initialLoad) {
            initialLoadFailed = true;
        }
        initialLoad = false;
        DeepLinkManager.mcRibDeeplinkActive = false;
    }
}
