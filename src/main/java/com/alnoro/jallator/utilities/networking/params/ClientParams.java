/*
 * Assembles two request payloads from app-wide state: a list of experiment names whose versions
 * the server should send back, and a JSON object describing the client. Both methods are static
 * and keep no state between calls. The client object is read from the PurpleRainApp instance,
 * McActivityManager, DeepLinkManager, locale checks and the notification manager each time it is
 * built. Its flags are sent as the strings "1"/"0", and notification status as "on"/"off".
 */
package com.alnoro.jallator.utilities.networking.params;

import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientParams {

    /**
     * Creates a JSONArray of the mc experiment names whose versions are to be
     * fetched from the server
     * @return JSONArray of McExperiment names
     */
    public static JSONArray getExperimentNames(boolean isChinese) {

        // The list follows the order of the put calls; the caller gets a new array on each call.
        JSONArray experimentList = new JSONArray();

        // Should add McExperiment here to let API sends new experiment versions

        experimentList.put("mcrib_exp_1902");
        experimentList.put("mcrib_new_1902");
        experimentList.put("deluxe_exp_1904");
        experimentList.put("deluxe_new_1904");
        experimentList.put("shamrock_exp_1903");
        experimentList.put("shamrock_new_1903");
        experimentList.put("mcfg_202006");
        experimentList.put("mcdreamy_1909");
        experimentList.put("mcgiftcard");
        experimentList.put("shamrock_friday_1911");
        experimentList.put("stamp_price");
        experimentList.put("mcdreamy_1911");
        experimentList.put("my_deals_bc_experiment");
        experimentList.put("crafty_clicks_experiment");

        experimentList.put("sign_in_by_third_part");
        // This is the only conditional entry, so a US list has exactly one more name than any
        // other region's list.
        if (RegionUtils.isUS()){
            experimentList.put("usstreet_autocomplete_experiment");
        }

        experimentList.put("mcmagnet_bday");

        experimentList.put("app_tray");

        experimentList.put("mcmask_2107");

        return experimentList;
    }

    /**
     *
     * Example of client parameter:<p>
     *
     * <p>
     * <p>
     * { <p>
     * <p>
     *  device_pay_ability': '1',<p>
     *  "has_fp_install": "1", <p>
     *  "has_pb_install": "1", <p>
     *  "has_pt_install": "0", <p>
     *  "has_ink_install":"0",  <p>
     *  "has_fc_install":"1", <p>
     *  "has_fg_install":"0",  <p>
     *  'deeplink_url': 'deeplink: air://mcdeals?offer=BP3EGGBINGLRG&_externalURL_=air://mcdeals?offer=D12BFMBINGLRGEC'
     *  "push_notif_onoff": onoff <p>
     *
     * <p>
     * }</p>
     *
     * @return JsonObject containing client parameters
     */
    public static JSONObject getClientParam(String clientParam, boolean isEnterForeground) {
        // The object is returned even if a put fails part way, so callers can get it with only the
        // keys added before the failure.
        JSONObject jsonParameters = new JSONObject();
        try {
            // The request_id key is left out entirely when clientParam is null or empty, rather
            // than being sent blank.
            if (!TextUtils.isEmpty(clientParam)) {
                jsonParameters.put("request_id", clientParam);
            }
            jsonParameters.put("is_app_enter_foreground", isEnterForeground ? "1" : "0");
            // Reports "1" when either Google Pay or Samsung Pay is available, and "0" only when
            // neither is.
            jsonParameters.put("device_pay_ability",
                    (PurpleRainApp.getLastInstance().isGooglePayAvailable() || PurpleRainApp.getLastInstance().isSamsungPayAvailable())
                            ? "1" : "0");
            jsonParameters.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch ? "1" : "0");
            // This reads the static pendingSource at call time, so the deep link sent is whatever
            // McActivityManager holds at that moment.
            if (!TextUtils.isEmpty(McActivityManager.pendingSource)) {
                jsonParameters.put("deeplink_url", McActivityManager.pendingSource);
            }
            // Because && binds tighter than ||, a US device also needs both the Ink and Gift apps,
            // and a UK device also needs the FC app. For example, a US device with PT, PB, FP and
            // Ink but no Gift app gives false. Region is taken from LocaleUtils here, not
            // RegionUtils.
            boolean hasInstall = JsonUtils.isPTInstalled(PurpleRainApp.getLastInstance())
                    && JsonUtils.isPBInstalled(PurpleRainApp.getLastInstance())
                    && JsonUtils.isFPInstalled(PurpleRainApp.getLastInstance())
                    && (!LocaleUtils.isUS() || JsonUtils.isInkUSInstalled(PurpleRainApp.getLastInstance()) && JsonUtils.isGiftInstalled(PurpleRainApp.getLastInstance()))
                    && !(LocaleUtils.isUK() && !JsonUtils.isFCUKInstalled(PurpleRainApp.getLastInstance()));
            // The value is inverted: a full set of installs sends "0", and any missing app sends
            // "1".
            jsonParameters.put("has_uninstalled_apps", hasInstall ? "0" : "1");

            // The per-app flags below are sent for every region, even for apps that the region
            // check above ignores.
            jsonParameters.put("has_fp_install", JsonUtils.isFPInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            jsonParameters.put("has_pb_install", JsonUtils.isPBInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            jsonParameters.put("has_pt_install", JsonUtils.isPTInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            jsonParameters.put("has_ink_install", JsonUtils.isInkUSInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            jsonParameters.put("has_fc_install", JsonUtils.isFCUKInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            jsonParameters.put("has_fg_install", JsonUtils.isGiftInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            if (!TextUtils.isEmpty(DeepLinkManager.sharedController().getUserSource())) {
                jsonParameters.put("customer_code", DeepLinkManager.sharedController().getUserSource());
            }

            // Add current notification status to user parameter
            jsonParameters.put("push_notif_onoff",
                NotificationManagerCompat.from(PurpleRainApp.getLastInstance()).areNotificationsEnabled() ? "on" : "off");

        } catch (JSONException e) {
            // A JSONException is only printed and never rethrown, so the method never fails and
            // never returns null.
            e.printStackTrace();
        }
        return jsonParameters;
    }
}
