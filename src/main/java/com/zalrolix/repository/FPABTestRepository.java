/*
 * Keeps A/B experiment assignments in static state. A JSON object keyed by experiment name is held
 * in a field and mirrored into DataCache under kABTest; when the field is null it is reloaded from
 * the cache on demand. Each lookup first checks the WINNER_AB_VALUE override map, then reads the
 * experiment's object from the JSON and maps it with Gson into ABTestModel or McActivityModel. The
 * isVariation helpers compare the result string case-insensitively with the ABTEST_RESULT names.
 * getVariationValue falls back to "A" when nothing is found.
 */
package com.zalrolix.repository;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPABTestRepository {

    public static final String kABMcInk = "mcink_1907";

    public static final String kABMcPT = "mctiles_1907";
    public static final String kABMcPTNew = "mcpt_new_1904";

    public static final String kABMcBook = "mcbooks_1907";

    public static final String kABMcBlanket = "mcblanket_1907";
    public static final String kABMcBlanketNew = "mcblanket_new_1907";
    public static final String kABMcDreamy = "mcdreamy_1909";
    public static final String kABMcDreamyNew = "mcdreamy_new_1909";
    public static final String kABMcDreamyUS = "mcdreamy_1911";
    public static final String kABMcPopSocket = "mcpopsocket_2006";

    public static final String kABMcCard = "mccard_exp_1904";
    public static final String kABMcCardNew = "mccard_new_1904";
    public static final String kABMcCardFatherDay = "mccard_father_1906";
    public static final String kABMcCardChristmasDay = "mccard_christmas_1911";

    public static final String kABMcRib1902 = "mcrib_exp_1902";
    public static final String kABMcRibNew1902 = "mcrib_new_1902";
    public static final String kABMcRibDeluxe = "deluxe_exp_1904";
    public static final String kABMcRibDeluxeNew = "deluxe_new_1904";

    public static final String kABShamrock1902 = "shamrock_exp_1903";
    public static final String kABShamrockNew1902 = "shamrock_new_1903";
    public static final String kABMcMug = "shamrock_friday_1911";

    public static final String kABMcMagnetBday = "mcmagnet_bday";

    public static final String kABMcBlanketToGift = "mcfg_202006";

    public static final String kABMcMask = "mcmask_2006";
    public static final String kABMcMask2107 = "mcmask_2107";

    public static final String kABMcNotebook = "mcnotebook_2105";

    public static final String kABMcGiftCard = "mcgiftcard";
    public static final String kABMcGiftCardNew = "mcgiftcard_new";

    /**
     * Used here only as the DataCache key for the serialized JSON, not as an experiment name in
     * any lookup.
     */
    public static final String kABTest = "promo_overlay_ab_test";

    /**
     * Holds the same string as the stamp price key that MyDealsRepository sends with its request.
     */
    public static final String kSelfInkStamp = "stamp_price";

    public static final String kABMyDealsBC = "my_deals_bc_experiment";
    public static final String kABShippingRangeStandardExperiment = "shipping_range_standard_experiment";
    public static final String kABShippingRangeExpeditedExperiment = "shipping_range_expedited_experiment";
    public static final String kABStreetAutoCompleteExperiment = "usstreet_autocomplete_experiment";
    public static final String kABTestCraftyClicksExperiment = "crafty_clicks_experiment";

    public static final String kABSale8x10 = "select_sizes_sale_experiment";
    public static final String kABSignInByThirdPart = "sign_in_by_third_part";
    public static final String kABPhotoReminder = "photo_reminder";
    public static final String kABAppTray = "app_tray";

    /**
     * Only isVariationBaseline accepts this value, treating it as equal to A.
     */
    public static final String DEFAULT_A = "defaultA";

    /**
     * Stored result strings are matched against these names with equalsIgnoreCase, so "b" and "B"
     * both count as B.
     */
    public enum ABTEST_RESULT {
        A,  // Baseline for all AB tests
        B,
        C,
        D,
    }

    public enum ABStatus {
        unknown,
        claim,
        redeem
    }

    public enum ABHolidayName {
        unknown,
        holiday,
        new_year,
        black_friday,
        cyber_monday,
        cyber_week
    }

    private static JSONObject abTestJsonObject; // The json object that contains all AB Test data

    /**
     * Checked before the JSON by every lookup, so an entry here takes precedence over the same
     * experiment in the JSON.
     */
    private static HashMap<String, String> WINNER_AB_VALUE = new HashMap<>();


    public FPABTestRepository() {

    }

    /**
     * Set current AB Test Json object and cache it
     */
    public static void setABTestJsonObject(final JSONObject jsonObject) {
        // A null argument clears both the field and the cache. Without removing the cache entry,
        // the next getAbTestJsonObject call would reload the old JSON.
        abTestJsonObject = jsonObject;
        if (abTestJsonObject != null) {
            DataCache.instance().putString(kABTest, abTestJsonObject.toString());
        }
        else {
            DataCache.instance().remove(kABTest);
        }
    }

    /**
     * Get current AB Test Json object, loading it from the cache if needed
     */
    public static JSONObject getAbTestJsonObject() {
        getABJsonString();

        return abTestJsonObject;
    }

    private static void getABJsonString() {
        // Reloads only when the field is null. If the cached text does not parse, the field stays
        // null, the error is only printed, and every later call tries to parse again.
        if (abTestJsonObject == null) {
            String json = DataCache.instance().getString(kABTest, "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    abTestJsonObject = new JSONObject(json);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void clearABValues() {
        // Has the same effect as setABTestJsonObject(null).
        abTestJsonObject = null;
        DataCache.instance().remove(kABTest);
    }

    public static void initDefaultABValues() {
        // With the overrides gone, lookups fall through to the JSON.
        WINNER_AB_VALUE.clear();
    }

    private static boolean isReady;
    public static boolean isReady() {
        return isReady;
    }

    // Whether AB values have been loaded
    public static void setIsReady(boolean isReady) {
        FPABTestRepository.isReady = isReady;
    }

    public static boolean hasExperiment(String experimentName) {
        // Unlike getVariationValue, this does not fall back to "A". An experiment that is absent,
        // or whose result is empty, gives false.
        return !TextUtils.isEmpty(getVariationValueWithoutDefaultValue(experimentName));
    }

    public static boolean isVariationBaseline(String experimentName) {
        // A missing experiment resolves to "A", so this returns true for it. The value is looked
        // up twice, once for each comparison.
        return (ABTEST_RESULT.A.name()).equalsIgnoreCase(getVariationValue(experimentName))
                || DEFAULT_A.equalsIgnoreCase(getVariationValue(experimentName));
    }

    public static boolean isVariationB(String experimentName) {
        // A missing experiment resolves to "A", so this and the C and D checks return false for
        // it.
        return (ABTEST_RESULT.B.name()).equalsIgnoreCase(getVariationValue(experimentName));
    }

    public static boolean isVariationC(String experimentName) {
        return (ABTEST_RESULT.C.name()).equalsIgnoreCase(getVariationValue(experimentName));
    }

    public static boolean isVariationD(String experimentName) {
        return (ABTEST_RESULT.D.name()).equalsIgnoreCase(getVariationValue(experimentName));
    }

    /**
     * Get AB Test value for a given experiment name. If it doesn't exist, return the default group (A)
     */
    public static String getVariationValue(String experimentName) {
        // A null or empty name skips both sources and returns "A".
        if (!TextUtils.isEmpty(experimentName) && WINNER_AB_VALUE.containsKey(experimentName)) {
            return WINNER_AB_VALUE.get(experimentName);
        }

        ABTestModel abTestModel = null;
        if (!TextUtils.isEmpty(experimentName)) {
            abTestModel = FPABTestRepository.getABTestModel(experimentName);
        }

        // A model that exists but has a null result returns null, not "A". Every isVariation check
        // then returns false, since equalsIgnoreCase(null) is false.
        return abTestModel != null ? abTestModel.getAbResult() : ABTEST_RESULT.A.name();
    }

    public static String getVariationValueWithoutDefaultValue(String experimentName) {
        if (!TextUtils.isEmpty(experimentName) && WINNER_AB_VALUE.containsKey(experimentName)) {
            return WINNER_AB_VALUE.get(experimentName);
        }

        // Here, unlike getVariationValue, the name is passed to getABTestModel without an empty
        // check.
        ABTestModel abTestModel = FPABTestRepository.getABTestModel(experimentName);
        return abTestModel != null ? abTestModel.getAbResult() : null;
    }

    /**
     * Get ABTestModel object for a given experiment name.
     */
    public static ABTestModel getABTestModel(String experimentName) {
        // An override produces a new model with only the name and result set; every other field
        // keeps its default.
        if (!TextUtils.isEmpty(experimentName) && WINNER_AB_VALUE.containsKey(experimentName)) {
            String variationValue = WINNER_AB_VALUE.get(experimentName);
            ABTestModel abTestModel = new ABTestModel();
            abTestModel.setExperimentName(experimentName);
            abTestModel.setAbResult(variationValue);
            return abTestModel;
        }

        JSONObject jsonObject = FPABTestRepository.getAbTestJsonObject();
        if (jsonObject != null) {
            JSONObject abTestObj = jsonObject.optJSONObject(experimentName);
            if (abTestObj != null) {
                // Gson builds a new model on each call from the experiment's JSON object. Fields
                // missing from that object keep their initial values, such as discount 1.0.
                return JsonSupport.getGsonInstance().fromJson(abTestObj.toString(), ABTestModel.class);
            }
        }
        return null;
    }

    /**
     * Get McActivityModel object for a given experiment name
     */
    public static McActivityModel getMcActivityModel(String experimentName) {
        if (!TextUtils.isEmpty(experimentName) && WINNER_AB_VALUE.containsKey(experimentName)) {
            String variationValue = WINNER_AB_VALUE.get(experimentName);
            McActivityModel mcActivityModel = new McActivityModel();
            mcActivityModel.setExperimentName(experimentName);
            mcActivityModel.setAbResult(variationValue);
            return mcActivityModel;
        }

        JSONObject jsonObject = FPABTestRepository.getAbTestJsonObject();
        if (jsonObject != null) {
            // A non-empty name looks up that one experiment. A null or empty name instead scans
            // every key for the first qualifying experiment.
            if (!TextUtils.isEmpty(experimentName)) {
                JSONObject abTestObj = jsonObject.optJSONObject(experimentName);
                if (abTestObj != null) {
                    final McActivityModel model = JsonSupport.getGsonInstance().fromJson(abTestObj.toString(), McActivityModel.class);
                    // The raw JSON text is kept next to the parsed fields.
                    model.setJsonString(abTestObj.toString());
                    return model;
                }
            }
            else {
                // Check all McAB testing to find 1st reachable one.

                Iterator<String> it = jsonObject.keys();
                // Keys are visited in JSONObject iteration order. Example: if mcink_1907 has
                // result A and mctiles_1907 has B, the mcink entry is skipped and the mctiles
                // model is returned. If no key qualifies, the method returns null.
                while (it.hasNext()) {
                    String aName = it.next();

                    boolean isMcTesting = isMcAB(aName);
                    if (!isMcTesting) {
                        continue;
                    }

                    // getABTestModel applies any override for this key; the JSON text is still
                    // taken from this object when the key is present.
                    McActivityModel model = getABTestModel(aName);
                    JSONObject abTestObj = jsonObject.optJSONObject(aName);
                    if (model != null) {
                        if (abTestObj != null) {
                            model.setJsonString(abTestObj.toString());
                        }
                    }
                    if (model != null) {
                        // Only "A" in any case is excluded. A model whose result is null passes
                        // this check and is returned.
                        if (!(ABTEST_RESULT.A.name()).equalsIgnoreCase(model.getAbResult())) { // no need for result like A
                            return model;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static boolean isMcAB(String aName) {
        // The list is rebuilt on each call and searched in order. Only these 23 keys count, so for
        // example kABMcCardNew and kABMcPTNew give false.
        JSONArray mcTestings = new JSONArray();
        mcTestings.put(kABMcRibNew1902);
        mcTestings.put(kABMcRib1902);
        mcTestings.put(kABMcRibDeluxe);
        mcTestings.put(kABMcRibDeluxeNew);
        mcTestings.put(kABShamrock1902);
        mcTestings.put(kABShamrockNew1902);
        mcTestings.put(kABMcCard);
        mcTestings.put(kABMcCardFatherDay);
        mcTestings.put(kABMcCardChristmasDay);
        mcTestings.put(kABMcPT);
        mcTestings.put(kABMcInk);
        mcTestings.put(kABMcBook);
        mcTestings.put(kABMcBlanket);
        mcTestings.put(kABMcBlanketToGift);
        mcTestings.put(kABMcMask);
        mcTestings.put(kABMcMask2107);
        mcTestings.put(kABMcNotebook);
        mcTestings.put(kABMcPopSocket);
        mcTestings.put(kABMcDreamy);
        mcTestings.put(kABMcGiftCard);
        mcTestings.put(kABMcMug);
        mcTestings.put(kABMcDreamyUS);
        mcTestings.put(kABMcMagnetBday);

        try {
            for (int i = 0; i < mcTestings.length(); i++) {
                String testName = (String)mcTestings.get(i);
                // A null aName matches nothing, so the result is false.
                if (testName.equals(aName)) {
                    return true;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Target type for Gson. The snake_case field names are the JSON keys they are read from.
     */
    public static class ABTestModel extends McActivityModel {

        private boolean is_active; //是否激活活动
        private long last_order_ts; //order提交时间
        private int min_select_photo_count;
        private long end_time; //活动结束时间
        /**
         * Quantities are kept as strings, just as they arrive; this class does no numeric parsing.
         */
        private String min_quantity; //最少选购数量
        private String max_quantity; //最大选购数量
        private String fp_cta_link;   //fp活动链接
        private String pt_cta_link;   //pt活动链接
        private String pb_cta_link;   //pb活动链接
        /**
         * Starts as an empty string rather than null when the JSON omits it.
         */
        private String promo_overlay = "";
        private String campaign_id; //活动ID
        private String fc_cta_link;   //fc活动链接
        private String ink_cta_link;   //ink活动链接
        private String promo_code;   //优惠码
        private String tab;
        /**
         * Defaults to 1.0 when the JSON has no discount.
         */
        private float discount = 1.0f;
        private String discount_info;
        private String expire_info;

        public boolean isIs_active() {
            return is_active;
        }

        public void setIs_active(boolean is_active) {
            this.is_active = is_active;
        }

        public long getLast_order_ts() {
            return last_order_ts;
        }

        public void setLast_order_ts(long last_order_ts) {
            this.last_order_ts = last_order_ts;
        }

        public String getMin_quantity() {
            return min_quantity;
        }

        public void setMin_quantity(String min_quantity) {
            this.min_quantity = min_quantity;
        }

        public String getMax_quantity() {
            return max_quantity;
        }

        public void setMax_quantity(String max_quantity) {
            this.max_quantity = max_quantity;
        }

        public String getFp_cta_link() {
            return fp_cta_link;
        }

        public void setFp_cta_link(String fp_cta_link) {
            this.fp_cta_link = fp_cta_link;
        }

        public String getPb_cta_link() {
            return pb_cta_link;
        }

        public void setPb_cta_link(String pb_cta_link) {
            this.pb_cta_link = pb_cta_link;
        }

        public String getPt_cta_link() {
            return pt_cta_link;
        }

        public void setPt_cta_link(String pt_cta_link) {
            this.pt_cta_link = pt_cta_link;
        }

        public String getPromo_overlay() {
            return promo_overlay;
        }

        public void setPromo_overlay(String promo_overlay) {
            this.promo_overlay = promo_overlay;
        }

        public String getCampaign_id() {
            return campaign_id;
        }

        public void setCampaign_id(String campaign_id) {
            this.campaign_id = campaign_id;
        }

        public String getFc_cta_link() {
            return fc_cta_link;
        }

        public void setInk_cta_link(String ink_cta_link) {
            this.ink_cta_link = ink_cta_link;
        }

        public String getInk_cta_link() {
            return ink_cta_link;
        }

        public void setFc_cta_link(String fc_cta_link) {
            this.fc_cta_link = fc_cta_link;
        }

        public String getPromo_code() {
            return promo_code;
        }

        public void setPromo_code(String promo_code) {
            this.promo_code = promo_code;
        }

        public long getEnd_time() {
            return end_time;
        }

        public void setEnd_time(long end_time) {
            this.end_time = end_time;
        }

        public String getTab() {
            return tab;
        }

        public void setTab(String tab) {
            this.tab = tab;
        }

        public int getMin_select_photo_count() {
            return min_select_photo_count;
        }

        public void setMin_select_photo_count(int min_select_photo_count) {
            this.min_select_photo_count = min_select_photo_count;
        }

        public float getDiscount() {
            return discount;
        }

        public void setDiscount(float discount) {
            this.discount = discount;
        }

        public String getDiscount_info() {
            return discount_info;
        }

        public void setDiscount_info(String discount_info) {
            this.discount_info = discount_info;
        }

        public String getExpire_info() {
            return expire_info;
        }

        public void setExpire_info(String expire_info) {
            this.expire_info = expire_info;
        }

        /**
         * Valid only when active, a promo code is present, and the current time in epoch seconds
         * is before end_time. With end_time left at 0, the method always returns false.
         */
        public boolean is8x10SaleValid() {
            if (isIs_active() && !TextUtils.isEmpty(getPromo_code()) &&
                    (System.currentTimeMillis() / 1000L < getEnd_time())) {
                return true;
            }
            return false;
        }
    }

}
