/*
 * Holds the settings of one MC promotion activity, filled by Gson from JSON whose keys are given
 * by the SerializedName annotations, with a setter for each field. Several getters derive their
 * result instead of returning the raw field. getActivityName falls back to the experiment name,
 * the holiday and status strings map to enums ignoring case, and the home banner url gets a
 * device-specific suffix. Two getters choose their source field by isMcActivityApi, which the
 * manager sets after building each model.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.repository.model.BaseABModel;

/**
 * getExperimentName and getAbResult, used by the manager for name matching, are not declared here
 * and come from the BaseABModel hierarchy.
 */
public class McActivityModel extends BaseABModel {
    //url link_type
    public static final String LINK_TYPE_PO_AND_HOME_BANNER = "po_and_home_banner";
    public static final String LINK_TYPE_PO = "po";
    public static final String LINK_TYPE_PO_WITHOUT_HOME_BANNER = "po_without_home_banner";

    @SerializedName("banner_type")
    private String bannerType;
    @SerializedName("burst_type")
    private String burstType;
    /**
     * Stays 0 when the JSON has no burst_end_time.
     */
    @SerializedName("burst_end_time")
    private long burstEndTime;
    @SerializedName("external_url")
    private String externalUrl;
    @SerializedName("shipping_method")
    private String shippingMethod;

    /**
     * Annotated so that a Gson configured to honour Expose neither reads nor writes it; the
     * manager fills it with the raw JSON text after parsing.
     */
    @Expose(serialize = false,deserialize = false)
    private String jsonString;

    // Activity name
    @SerializedName("activity_name")
    private String activityName = null;

    @SerializedName("left_drawer_title")
    private String leftDrawerTitle = null;

    /**
     * Returned directly by isHasFree, and also by isHasFreeDeluxeCanvas for models from the MC
     * activity api.
     */
    @SerializedName("has_free")
    private boolean hasFree = false;

    @SerializedName("deeplink_url")
    private String deepLinkUrl = null;

    /**
     * link_type: po, po_without_home_banner or po_and_home_banner
     */
    @SerializedName("link_type")
    private String linkType = null;

    @SerializedName("mc_po")
    private String mcPo = null;

    @SerializedName("experiment_id")
    private String experimentId = "";

    public String getActivityName() {
        // An empty or missing activity_name lets the experiment name stand in, and the manager's
        // name matching relies on that.
        return TextUtils.isEmpty(activityName) ? getExperimentName() : activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isHasFree() {
        return hasFree;
    }

    public void setHasFree(boolean hasFree) {
        this.hasFree = hasFree;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public String getLeftDrawerTitle() {
        return leftDrawerTitle;
    }

    public void setLeftDrawerTitle(String leftDrawerTitle) {
        this.leftDrawerTitle = leftDrawerTitle;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    public String getBannerType() {
        return bannerType;
    }

    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }

    public String getBurstType() {
        return burstType;
    }

    public void setBurstType(String burstType) {
        this.burstType = burstType;
    }

    public long getBurstEndTime() {
        return burstEndTime;
    }

    public void setBurstEndTime(long burstEndTime) {
        this.burstEndTime = burstEndTime;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public void setShippingMethod(String shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    /**
     * Read only for models that did not come from the MC activity api.
     */
    @SerializedName("has_free_deluxe_canvas")
    private boolean hasFreeDeluxeCanvas = false;

    /**
     * Models from the MC activity api use has_free, others use has_free_deluxe_canvas
     */
    public boolean isHasFreeDeluxeCanvas() {
        // Example: an api model with has_free true and has_free_deluxe_canvas false reports true;
        // the same values on an AB model report false.
        return isMcActivityApi ? hasFree : hasFreeDeluxeCanvas;
    }

    public void setHasFreeDeluxeCanvas(boolean hasFreeDeluxeCanvas) {
        this.hasFreeDeluxeCanvas = hasFreeDeluxeCanvas;
    }

    @SerializedName("animation_burst")
    private String animationBurst = null;

    public String getAnimationBurst() {
        return animationBurst;
    }

    public void setAnimationBurst(String animationBurst) {
        this.animationBurst = animationBurst;
    }

    public String getAnimationSecondBanner() {
        return animationSecondBanner;
    }

    public void setAnimationSecondBanner(String animationSecondBanner) {
        this.animationSecondBanner = animationSecondBanner;
    }

    @SerializedName("animation_second_banner")
    private String animationSecondBanner = null;

    /**
     * Models from the MC activity api use burst_end_time, others use deluxe_burst_end_time
     */
    public long getDeluxeBurstEndTime() {
        // Example: with burst_end_time 5 and deluxe_burst_end_time 9, an AB model returns 9 and an
        // api model returns 5.
        return isMcActivityApi ? burstEndTime : deluxeBurstEndTime;
    }

    public void setDeluxeBurstEndTime(long deluxeBurstEndTime) {
        this.deluxeBurstEndTime = deluxeBurstEndTime;
    }

    /**
     * Read by getDeluxeBurstEndTime only for models that did not come from the MC activity api.
     */
    @SerializedName("deluxe_burst_end_time")
    private long deluxeBurstEndTime;

    /**
     * known names: "holiday", "new_year", "black_friday", "cyber_monday", "cyber_week"
     */
    @SerializedName("holiday_name")
    private String holidayName = null;

    @SerializedName("status")
    private String status = null;

    /**
     * May contain %@ placeholders, which getHomeBannerUrl replaces in this field itself.
     */
    @SerializedName("home_graphic")
    private String homeBannerUrl = null;

    public enum HolidayNameEnum {
        unknown, holiday, new_year, black_friday, cyber_monday, cyber_week
    }

    public enum StatusEnum {
        unknown, claim, redeem
    }

    /**
     * Matching ignores case, so BLACK_FRIDAY maps to black_friday; null, empty or any other text
     * gives unknown, never null.
     */
    public HolidayNameEnum getHolidayName() {
        if (!TextUtils.isEmpty(holidayName)) {
            if (holidayName.equalsIgnoreCase("holiday")) {
                return HolidayNameEnum.holiday;
            } else if (holidayName.equalsIgnoreCase("new_year")) {
                return HolidayNameEnum.new_year;
            } else if (holidayName.equalsIgnoreCase("black_friday")) {
                return HolidayNameEnum.black_friday;
            } else if (holidayName.equalsIgnoreCase("cyber_monday")) {
                return HolidayNameEnum.cyber_monday;
            } else if (holidayName.equalsIgnoreCase("cyber_week")) {
                return HolidayNameEnum.cyber_week;
            }
        }

        return HolidayNameEnum.unknown;
    }

    /**
     * Same case-insensitive mapping: anything other than claim or redeem, null included, gives
     * unknown.
     */
    public StatusEnum getStatus() {
        if (!TextUtils.isEmpty(status)) {
            if (status.equalsIgnoreCase("claim")) {
                return StatusEnum.claim;
            } else if (status.equalsIgnoreCase("redeem")) {
                return StatusEnum.redeem;
            }
        }

        return StatusEnum.unknown;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setHolidayName(String holidayName) {
        this.holidayName = holidayName;
    }

    /**
     * Each %@ is replaced by a suffix chosen by device type: _android_pad for PAD_3x4,
     * _android_aspect_ratio_2 for PHONE_1x2, and _android_normal otherwise. Example: banner%@.png
     * on a PAD_3x4 device becomes banner_android_pad.png. The result is written back to the field,
     * so later calls find no %@ and skip the device check.
     */
    public String getHomeBannerUrl() {
        if (!TextUtils.isEmpty(homeBannerUrl)) {
            if (homeBannerUrl.contains("%@")) {
                String typeString = "_android_normal";
                DeviceUtils.DeviceType type = DeviceUtils.checkDeviceType(AppConfig.getApplication());
                if (type == DeviceUtils.DeviceType.PAD_3x4) {
                    typeString = "_android_pad";
                } else if (type == DeviceUtils.DeviceType.PHONE_1x2) {
                    typeString = "_android_aspect_ratio_2";
                }

                homeBannerUrl = homeBannerUrl.replace("%@", typeString);
            }
        }

        return homeBannerUrl;
    }

    public void setHomeBannerUrl(String homeBannerUrl) {
        this.homeBannerUrl = homeBannerUrl;
    }

    /**
     * true when the model comes from the MC activity api, false when it comes from the AB test
     */
    @Expose(serialize = false,deserialize = false)
    private boolean isMcActivityApi = false;

    public boolean isMcActivityApi() {
        return isMcActivityApi;
    }

    /**
     * The manager sets this right after building each model; it decides which fields
     * isHasFreeDeluxeCanvas and getDeluxeBurstEndTime return.
     */
    public void setMcActivityApi(boolean mcActivityApi) {
        isMcActivityApi = mcActivityApi;
    }

    @SerializedName("open_by_push")
    private boolean openByPush;

    public boolean isOpenByPush() {
        return openByPush;
    }

    public void setOpenByPush(boolean openByPush) {
        this.openByPush = openByPush;
    }

    @SerializedName("source")
    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @SerializedName("is_birthday")
    private boolean isBirthday;

    public boolean isBirthday() {
        return isBirthday;
    }

    public void setBirthday(boolean birthday) {
        isBirthday = birthday;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getMcPo() {
        return mcPo;
    }

    public void setMcPo(String mcPo) {
        this.mcPo = mcPo;
    }
}
