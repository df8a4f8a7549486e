/*
 * Decides which MC promotion activity is current and whether each named MC campaign is on for the
 * upsell flow. getActivityModel is the lookup behind the activity queries. It tries, in order, an
 * explicitly set active model, a menu JSON pushed through setMenuModel and persisted in DataCache,
 * and the AB test repository, and it records whether the menu or the repository produced the
 * model. The static campaign checks sit behind a welcome gate and try campaign names in a fixed
 * order through matchesActivity. Some of them fall back to a product manager's own enabled flag,
 * which resetAll turns off. The stored url and referrer describe the deep link that opened the
 * flow, and the url feeds the from-parameter checks.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.products.ProductParser;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.McPopSocketManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the menu JSON, active model, url and referrer are shared by every caller
 * of getInstance, and the static campaign checks read them through getInstance.
 */
public class McActivityManager {
    /**
     * When non-empty, lets the static campaign checks run before the welcome flow is finished;
     * resetPending clears it.
     */
    public static String pendingSource;
    private static McActivityManager sInstance;

    /**
     * Set by setMenuModel to the model that was current before the new menu JSON replaced it, not
     * to the new one.
     */
    public static McActivityModel currentModel;
    /**
     * Loaded lazily from the DataCache key key_mc_menu_model on lookup, and written to that key by
     * setMenuModel; null means no menu model.
     */
    private JSONObject menuJson = null;

    // deep link url of the MC activity
    private String url = null;
    private String referrer = null;

    /**
     * When set, it takes precedence over both the menu JSON and the AB repository in
     * getActivityModel; reset and clear drop it.
     */
    private McActivityModel activeModel = null;
    public static boolean markedDone = false;

    /**
     * The MC rib canvas deep link kept in the preferences, read at start.
     */
    public static String mcribCanvasDeepLink;

    private McActivityManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from creating two instances.
     */
    public static McActivityManager getInstance() {
        if (sInstance == null) {
            synchronized (McActivityManager.class) {
                if (sInstance == null) {
                    sInstance = new McActivityManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Welcome counts as pending until welcome_done is stored as true; a missing key reads as
     * false, so pending.
     */
    private static boolean isWelcomePending() {
        return !DataCache.instance().getBoolean("welcome_done", false);
    }

    public static boolean isWelcomeFinished() {
        // A stored is_welcome_finished value wins; without one, the answer is whether welcome_done
        // is true.
        return DataCache.instance().getBoolean("is_welcome_finished", !isWelcomePending());
    }

    /**
     * With a name, the active model or the menu model is returned only when its getActivityName
     * equals that name, and a mismatch returns null without trying the next source. With an empty
     * or null name, whatever the first available source holds is returned.
     */
    public McActivityModel getActivityModel(String name) {
        if (TextUtils.isEmpty(name) && activeModel != null) {
            return activeModel;
        } else if (activeModel != null) {
            if (TextUtils.equals(name, activeModel.getActivityName())) {
                return activeModel;
            }

            return null;
        }

        // An empty cached string or malformed JSON leaves menuJson null, so the cache is read and
        // parsed again on the next call.
        if (menuJson == null) {
            String key = DataCache.instance().getString("key_mc_menu_model", "");
            try {
                if (!TextUtils.isEmpty(key)) {
                    menuJson = new JSONObject(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        McActivityModel model = null;
        if (menuJson != null) {
            // A fresh model is parsed on every call, so values set on a returned menu model do not
            // carry over to the next lookup.
            model = parseModel(menuJson);
            if (model != null) {
                model.setMcActivityApi(true);
            }
        }

        if (model != null) {
            if (!TextUtils.isEmpty(name)) {
                if (TextUtils.equals(name, model.getActivityName())) {
                    return model;
                }

                return null;
            }

            return model;
        }

        // Reached only when there is neither an active model nor a menu model; the name is passed
        // on unchanged, empty or null included.
        model = FPABTestRepository.getMcActivityModel(name);
        if (model != null) {
            model.setMcActivityApi(false);
        }
        return model;
    }

    public String getDeeplinkUrl() {
        McActivityModel model = getActivityModel(null);
        return model != null ? model.getDeepLinkUrl() : null;
    }

    /**
     * The old model is resolved before menuJson is replaced, so currentModel ends up holding what
     * was current before this call. If an active model is set, it is what oldModel holds, and it
     * still takes precedence over the new menu afterwards.
     */
    public void setMenuModel(JSONObject json) {
        McActivityModel oldModel = getActivityModel(null);
        menuJson = json;
        if (menuJson != null) {
            // Stored as JSON text so that a later lookup with menuJson still null can rebuild it
            // from the cache.
            DataCache.instance().putString("key_mc_menu_model", menuJson.toString());
            McActivityModel newModel = parseModel(menuJson);
            if (newModel != null) {
                // resolves the device-specific banner url
                newModel.getHomeBannerUrl();
            }
        } else {
            DataCache.instance().remove("key_mc_menu_model");
        }

        currentModel = oldModel;
    }

    public void markFlag() {
        markedDone = true;
    }

    /**
     * Gson fills the model from the JSON text, and the raw text is also kept on the model; null
     * input gives null.
     */
    private McActivityModel parseModel(JSONObject json) {
        if (json != null) {
            McActivityModel mcActivityModel = JsonSupport.getGsonInstance().fromJson(json.toString(), McActivityModel.class);
            mcActivityModel.setJsonString(json.toString());
            return mcActivityModel;
        }

        return null;
    }

    /**
     * True only when the resolved current model came from the menu JSON. A model from the AB
     * repository gives false, and an active model reports whatever flag it already carries.
     */
    public boolean isMcActivity() {
        McActivityModel model = getActivityModel(null);
        if (model != null) {
            return model.isMcActivityApi();
        }

        return false;
    }

    /**
     * A model matches by its own activity name, or by its experiment name unless the AB result is
     * "A" (the control group, which runs no campaign), in any case. getActivityName falls back to
     * the experiment name, so an AB model without activity_name matches only through the second
     * clause.
     */
    public boolean matchesActivity(String name) {
        McActivityModel model = getActivityModel(name);
        // Example: activity_name empty, experiment name mcrib_exp_1902, AB result B.
        // getActivityName returns mcrib_exp_1902, so the first clause fails because the name also
        // equals the experiment name, and the second clause holds. With AB result A or a, the
        // answer is false.
        return model != null &&
                ((TextUtils.equals(name, model.getActivityName()) && !TextUtils.equals(name, model.getExperimentName())) ||
                        (TextUtils.equals(name, model.getExperimentName()) && !"A".equalsIgnoreCase(model.getAbResult())));
    }

    public boolean isDeeplinkMatch(UpsellSource from, String deeplink) {
        // Compares case-insensitively against the current model's deeplink_url; no model or no
        // deeplink_url gives false, since equalsIgnoreCase(null) is false.
        return UpsellSource.isFromDeeplink(from) &&
                !TextUtils.isEmpty(deeplink) &&
                deeplink.equalsIgnoreCase(getDeeplinkUrl());
    }

    /**
     * Reads the from parameter of the url set through setUrl, not of the model's deeplink_url.
     */
    public boolean isDeeplinkWithFrom(UpsellSource from) {
        return UpsellSource.isFromDeeplink(from) &&
                hasFromParam();
    }

    public void setActiveModel(McActivityModel model) {
        activeModel = model;
    }

    public String getActivityName() {
        McActivityModel model = getActivityModel(null);
        return model != null ? model.getActivityName() : null;
    }

    /**
     * Empty screenId or eventFrom values are left out of the request map, and the outcome is only
     * logged, so callers get no result back.
     */
    public static void trackEvents(String event, String screenId, String eventFrom) {
        HashMap<String, Object> objectHashMap = new HashMap<>();
        objectHashMap.put("event", event);
        if (!TextUtils.isEmpty(screenId)) {
            objectHashMap.put("screen_id", screenId);
        }

        if (!TextUtils.isEmpty(eventFrom)) {
            objectHashMap.put("event_from", eventFrom);
        }

        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).trackEvents(objectHashMap),
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {

                        if (result != null) {
                            Logger.i("trackEvents success", result + "");
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        Logger.i("trackEvents failure", msg);
                    }

                    @Override
                    public void onFinish() {

                    }

                });
    }

    // check MCRIB enabled or not
    public static boolean isMcRib() {
        // Before the welcome flow finishes, the campaign stays off unless a pending source has
        // been recorded; the other campaign checks below use the same gate.
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();
        // The exp name is tried before the new name, and a match on either turns the campaign on.
        boolean isMc = manager.matchesActivity("mcrib_exp_1902");

        if (!isMc) {
            isMc = manager.matchesActivity("mcrib_new_1902");
        }

        return isMc;
    }

    // check MC Rib Deluxe enabled or not
    public static boolean isMcRibDeluxe() {
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();
        boolean isMc = manager.matchesActivity("deluxe_exp_1904");

        if (!isMc) {
            isMc = manager.matchesActivity("deluxe_new_1904");
        }

        if (!isMc) {
            // Last resort is the deluxe state's own enabled flag, which resetAll turns off.
            isMc = McRibDeluxeUpsellState.getInstance().isMcEnabled();
        }

        return isMc;
    }

    public static boolean isShamrock() {
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();

        boolean isMc = manager.matchesActivity("shamrock_exp_1903");

        if (!isMc) {
            isMc = manager.matchesActivity("shamrock_new_1903");
        }

        if (!isMc) {
            // shamrock_friday_1911 is tried last, the same fallback order that getShamrockModel
            // uses.
            isMc = manager.matchesActivity("shamrock_friday_1911");
        }

        return isMc;
    }

    public static boolean isMcBlanket() {
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();

        boolean isMc = manager.matchesActivity("mcblanket_1907");
        if (!isMc) {
            isMc = manager.matchesActivity("mcblanket_new_1907");
        }

        if (!isMc) {
            // Falls back to the blanket manager's enabled flag once both campaign names fail to
            // match.
            isMc = BlanketProductManager.getInstance().isMcEnabled();
        }

        return isMc;
    }

    public static boolean isMcMask() {
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();

        boolean isMc = manager.matchesActivity("mcmask_2006");
        if (!isMc) {
            isMc = manager.matchesActivity("mcmask_2107");
        }

        if (!isMc) {
            // Falls back to the mask helper's enabled flag once both mask campaign names fail to
            // match.
            isMc = MaskMcProductHelper.getInstance().isMcEnabled();
        }
        return isMc;
    }

    /**
     * check the mc_notebook is valid
     */
    public static boolean isMcNotebook() {
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();

        boolean isMc = manager.matchesActivity("mcnotebook_2105");
        if (!isMc) {
            isMc = MaskMcProductHelper.getInstance().isMcEnabled();
        }

        return isMc;
    }

    public static boolean isMcPopSocket() {
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();

        boolean isMc = manager.matchesActivity("mcpopsocket_2006");

        if (!isMc) {
            // With a single campaign name, the pop socket manager's enabled flag is the only
            // fallback.
            isMc = McPopSocketManager.getInstance().isMcEnabled();
        }

        return isMc;
    }

    public static boolean isMcDreamy() {
        if (!isWelcomeFinished() && TextUtils.isEmpty(pendingSource)) {
            return false;
        }

        McActivityManager manager = McActivityManager.getInstance();
        boolean isMc = manager.matchesActivity("mcdreamy_1909");

        if (!isMc) {
            isMc = manager.matchesActivity("mcdreamy_new_1909");
        }

        if (!isMc) {
            isMc = manager.matchesActivity("mcdreamy_1911");
        }

        if (!isMc) {
            // The three dreamy names are tried in the same order getMcDreamyABTestModel uses, and
            // then the dreamy manager's enabled flag.
            isMc = DreamyProductManager.getInstance().isMcEnabled();
        }
        return isMc;
    }

    /**
     * Returns the first dreamy name that resolves. Under the active or menu source, only the name
     * equal to the current activity name can return a model.
     */
    public static McActivityModel getMcDreamyABTestModel() {
        McActivityModel model = McActivityManager.getInstance().getActivityModel("mcdreamy_1909");
        if (model == null) {
            model = McActivityManager.getInstance().getActivityModel("mcdreamy_new_1909");
        }
        if (model == null) {
            model = McActivityManager.getInstance().getActivityModel("mcdreamy_1911");
        }

        return model;
    }

    /**
     * Only the manager for the given product type is asked, and only its UI flag counts; any other
     * product type, or a flow not started by a deep link, gives false.
     */
    public static boolean isMcUI(ProductType productType) {
        UpsellSource source = UpsellSession.getInstance().getFlowType();
        boolean fromDeeplink = UpsellSource.isFromDeeplink(source);

        boolean mugMc = false;
        if (productType == ProductType.MUG) {
            mugMc = com.zalrolix.screens.mydeals.upsell.product.mug.MugManager.getInstance().isMcUiEnabled();
        }

        boolean canvasMc = false;
        if (productType == ProductType.BLANKET) {
            canvasMc = BlanketProductManager.getInstance().isMcUiEnabled();
        }

        boolean pillowMc = false;
        if (productType == ProductType.PILLOW) {
            pillowMc = DreamyProductManager.getInstance().isMcUiEnabled();
        }

        boolean maskMc = false;
        if (productType == ProductType.MASK) {
            maskMc = MaskMcProductHelper.getInstance().isMcUiEnabled();
        }

        boolean popSocketMc = false;
        if (productType == ProductType.POPSOCKET) {
            popSocketMc = McPopSocketManager.getInstance().isMcUiEnabled();
        }

        return fromDeeplink && (mugMc || canvasMc || pillowMc || maskMc || popSocketMc);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /**
     * isC9 chooses between the exp and the new shamrock name, and shamrock_friday_1911 is the
     * fallback for both.
     */
    public static McActivityModel getShamrockModel(boolean isC9) {
        McActivityModel model = McActivityManager.getInstance().getActivityModel(isC9 ? "shamrock_exp_1903" : "shamrock_new_1903");

        if (model == null) {
            model = McActivityManager.getInstance().getActivityModel("shamrock_friday_1911");
        }

        return model;
    }

    public static McActivityModel getMcRibDeluxeModel() {
        McActivityModel model = McActivityManager.getInstance().getActivityModel("deluxe_exp_1904");
        if (model == null) {
            model = McActivityManager.getInstance().getActivityModel("deluxe_new_1904");
        }

        return model;
    }

    public static McActivityModel getMcBlanketModel() {
        McActivityModel model = McActivityManager.getInstance().getActivityModel("mcblanket_1907");
        if (model == null) {
            model = McActivityManager.getInstance().getActivityModel("mcblanket_new_1907");
        }

        return model;
    }

    public static McActivityModel getMcGiftCardModel() {
        McActivityModel model = McActivityManager.getInstance().getActivityModel("mcgiftcard");

        if (model == null) {
            model = McActivityManager.getInstance().getActivityModel("mcgiftcard_new");
        }

        return model;
    }

    /**
     * Keeps the referrer and the product managers' enabled flags; clear also drops the referrer,
     * and resetAll turns off the flags.
     */
    public void reset() {
        activeModel = null;
        url = null;
    }

    public boolean hasFromParam() {
        // A from parameter that is present but empty counts as absent.
        HashMap<String, String> params = DeviceUtils.urlGetParameters(url);
        if (params != null && !params.isEmpty()) {
            return !TextUtils.isEmpty(params.get("from"));
        }

        return false;
    }

    /**
     * Leaves the active model and the url in place; combine with reset or clear to drop
     * everything.
     */
    public void resetAll() {
        setReferrer(null);
        McRibDeluxeUpsellState.getInstance().setMcEnabled(false);
        BlanketProductManager.getInstance().setMcEnabled(false);
        MaskMcProductHelper.getInstance().setMcEnabled(false);
        DreamyProductManager.getInstance().setMcEnabled(false);
        McPopSocketManager.getInstance().setMcEnabled(false);
    }

    public boolean isFreeActivity() {
        // The current activity name is looked up again, so the same resolution rules decide whose
        // has_free is read; no name gives false.
        String name = getActivityName();
        if (!TextUtils.isEmpty(name)) {
            McActivityModel model = McActivityManager.getInstance().getActivityModel(name);
            if (model != null) {
                return model.isHasFree();
            }
        }

        return false;
    }

    // only the first product of the deep link is checked for the socks collection
    public boolean isSocksProduct() {
        // Needs an active upsell manager and a products parameter in the current model's
        // deeplink_url; a first product the upsell manager does not know gives false.
        final String url = getDeeplinkUrl();
        if (MyDealsUpsellManager.getInstance().isActive() &&
                !TextUtils.isEmpty(url)) {
            HashMap<String, String> params = DeviceUtils.urlGetParameters(url);
            if (params != null && params.size() > 0) {
                String[] products = ProductParser.parseProducts(params.get("products"));
                if (products != null && products.length > 0) {
                    MyDealsUpsellManager.UpsellProduct product = MyDealsUpsellManager.getInstance().getProduct(products[0]);
                    if (product == null) {
                        return false;
                    }

                    return TextUtils.equals(product.getCollectionName(), "socks");
                }
            }
        }

        return false;
    }

    public void setCurrentActivity(McActivityModel model) {
        setActiveModel(model);
    }

    public McActivityModel getActivity(String name) {
        return getActivityModel(name);
    }

    public McActivityModel findActivity(String name) {
        return getActivityModel(name);
    }

    /**
     * The names the current activity answers to: its activity name and its experiment name. Empty
     * without a current activity.
     */
    public java.util.List<String> getActivityList() {
        // Example: activity_name empty and experiment name X. getActivityName already returns X,
        // and the contains check keeps the list at [X] rather than [X, X].
        java.util.List<String> names = new java.util.ArrayList<>();
        McActivityModel model = getActivityModel(null);
        if (model != null) {
            if (!TextUtils.isEmpty(model.getActivityName())) {
                names.add(model.getActivityName());
            }
            if (!TextUtils.isEmpty(model.getExperimentName()) && !names.contains(model.getExperimentName())) {
                names.add(model.getExperimentName());
            }
        }
        return names;
    }

    public java.util.List<String> getActivityInfo() {
        return getActivityList();
    }

    public boolean hasActivity(String activityId, java.util.List<String> activities) {
        // An empty id or a null list gives false, and matching uses equals, so it is
        // case-sensitive.
        return !TextUtils.isEmpty(activityId) && activities != null && activities.contains(activityId);
    }

    public boolean isActivityValid(String activityId, java.util.List<String> activities) {
        return hasActivity(activityId, activities);
    }

    public String getActivityUrl() {
        return url;
    }

    /**
     * The "from" parameter of the stored deep link url; null without one.
     */
    public String getDeeplinkFrom() {
        HashMap<String, String> params = DeviceUtils.urlGetParameters(url);
        return params != null ? params.get("from") : null;
    }

    public boolean isMcMenuEnabled() {
        return isMcActivity();
    }

    public boolean isEnabled() {
        return isMcActivity();
    }

    /**
     * A flow coming from a deep link of the current activity's url, or from any deep link while
     * the activity names no url.
     */
    public boolean isEligible(UpsellSource source, String deeplink) {
        return UpsellSource.isFromDeeplink(source) && !TextUtils.isEmpty(deeplink)
                && (TextUtils.isEmpty(getDeeplinkUrl()) || deeplink.equalsIgnoreCase(getDeeplinkUrl()));
    }

    /**
     * The flow came through an MC deep link carrying a from parameter.
     */
    public boolean isMcSource(UpsellSource source) {
        return isDeeplinkWithFrom(source);
    }

    public boolean isActivityActive(UpsellSource source) {
        // Needs both a from parameter on the stored url and a current model that resolves.
        return isDeeplinkWithFrom(source) && getActivityModel(null) != null;
    }

    /**
     * Drops the active model, the url and the referrer.
     */
    public void clear() {
        reset();
        setReferrer(null);
    }

    public void resetPending() {
        // Afterwards the static campaign checks return false again until the welcome flow is
        // finished.
        pendingSource = null;
    }
}
