/*
 * Maps upsell pages to screen ids and click event names, and sends analytics for the product menu
 * flow through three channels: a backend endpoint reached through RetrofitHelper, AnalyticsManager
 * events and Amplitude events. Most track methods first build a TrackingRequest with buildRequest
 * or buildPageRequest, which choose between a fixed menu event name and a caller-supplied event
 * name from McActivityManager, UpsellSession and DynamicProductManager state. Each of those
 * methods then sends the event only when the chosen name is non-empty. The class keeps no state of
 * its own; every decision reads the singletons at call time, so their state must be set before a
 * track call for it to take effect.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.jallator.workflow.pages.upsell.UpsellPage;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.McPopSocketManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and all send paths are fire-and-forget: no method returns a result or
 * reports a failure to its caller.
 */
public class McMenuTracking {
    /**
     * Several pages share one id: McGiftCard and McGiftCardNewYear both give
     * "home_claim_mcgiftcard", as do the two McDreamy pages and the two McPO pages, so an id
     * cannot be traced back to a single page. Pages not listed fall to "home", and a null page
     * throws NullPointerException because Java switches on enums dereference the value.
     */
    public static String getScreenId(UpsellPage upsellPage) {
        switch (upsellPage) {
            case McMug: return "home_shamrock";
            case McPT: return "home_mctiles";
            case McBook: return "home_mcbooks";
            case McCanvas: return "home_mcrib";
            case McCanvasDeluxe: return "home_deluxe";
            case McBlanket: return "home_mcblanket";
            case McBlanketFG: return "home_mcfg";
            case McInk: return "home_mcink";
            case McCard: return "home_mccard";
            case McCardChristmas: return "home_mccard_christmas";
            case McCardFatherDay: return "home_mccard_father";
            case McGiftCard: return "home_claim_mcgiftcard";
            case McGiftCardNewYear: return "home_claim_mcgiftcard";
            case McDreamy: return "home_mcdreamy";
            case McDreamyUK: return "home_mcdreamy";
            case McMask: return "home_mcmask";
            case McPopSocket: return "home_mcpopsocket";
            case McPOTomorrow: return "home_mcpo";
            case McPOToday: return "home_mcpo";
            case McDynamic: return "home_dynamic";
            case McMenuOthersPCU: return "home_mcproduct";
            default: return "home";
        }
    }

    /**
     * Uses the same page set and pairings as getScreenId, with "click_normal_print_of_" before the
     * suffix, so McMug gives "click_normal_print_of_shamrock". The gift card pages drop the
     * "claim_" segment that their screen id carries. Unlisted pages give "CallToAction".
     */
    public static String getHomeClickEventName(UpsellPage upsellPage) {
        switch (upsellPage) {
            case McMug: return "click_normal_print_of_shamrock";
            case McPT: return "click_normal_print_of_mctiles";
            case McBook: return "click_normal_print_of_mcbooks";
            case McCanvas: return "click_normal_print_of_mcrib";
            case McCanvasDeluxe: return "click_normal_print_of_deluxe";
            case McBlanket: return "click_normal_print_of_mcblanket";
            case McBlanketFG: return "click_normal_print_of_mcfg";
            case McInk: return "click_normal_print_of_mcink";
            case McCard: return "click_normal_print_of_mccard";
            case McCardChristmas: return "click_normal_print_of_mccard_christmas";
            case McCardFatherDay: return "click_normal_print_of_mccard_father";
            case McGiftCard: return "click_normal_print_of_mcgiftcard";
            case McGiftCardNewYear: return "click_normal_print_of_mcgiftcard";
            case McDreamy: return "click_normal_print_of_mcdreamy";
            case McDreamyUK: return "click_normal_print_of_mcdreamy";
            case McMask: return "click_normal_print_of_mcmask";
            case McPopSocket: return "click_normal_print_of_mcpopsocket";
            case McPOTomorrow: return "click_normal_print_of_mcpo";
            case McPOToday: return "click_normal_print_of_mcpo";
            case McDynamic: return "click_normal_print_of_dynamic";
            case McMenuOthersPCU: return "click_normal_print_of_mcproduct";
            default: return "CallToAction";
        }
    }

    /**
     * Same page set again, with a plain "click_" prefix: McCanvas gives "click_mcrib" and both
     * McPO pages give "click_mcpo". Unlisted pages give "click". A null page throws, as in the
     * methods above.
     */
    public static String getBannerClickEventName(UpsellPage upsellPage) {
        switch (upsellPage) {
            case McMug: return "click_shamrock";
            case McPT: return "click_mctiles";
            case McBook: return "click_mcbooks";
            case McCanvas: return "click_mcrib";
            case McCanvasDeluxe: return "click_deluxe";
            case McBlanket: return "click_mcblanket";
            case McBlanketFG: return "click_mcfg";
            case McInk: return "click_mcink";
            case McCard: return "click_mccard";
            case McCardChristmas: return "click_mccard_christmas";
            case McCardFatherDay: return "click_mccard_father";
            case McGiftCard: return "click_mcgiftcard";
            case McGiftCardNewYear: return "click_mcgiftcard";
            case McDreamy: return "click_mcdreamy";
            case McDreamyUK: return "click_mcdreamy";
            case McMask: return "click_mcmask";
            case McPopSocket: return "click_mcpopsocket";
            case McPOTomorrow: return "click_mcpo";
            case McPOToday: return "click_mcpo";
            case McDynamic: return "click_dynamic";
            case McMenuOthersPCU: return "click_mcproduct";
            default: return "click";
        }
    }

    /**
     * Optional override for buildRequest. When enabled, it forces the fixed menu event name
     * whatever the McActivityManager flags say, and its activityName replaces the manager's value
     * in activity_name. The defaults, disabled with an empty name, leave the normal decision
     * unchanged.
     */
    public static class  ActivityInfo{
        /**
         * Starts disabled, so a default-constructed ActivityInfo behaves like passing null to
         * buildRequest.
         */
        private boolean enabled = false;
        private String activityName = "";

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getActivityName() {
            return activityName;
        }

        public void setActivityName(String activityName) {
            this.activityName = activityName;
        }
    }

    /**
     * Result of the two builders. url holds the event name handed to AnalyticsManager; a null or
     * empty url means the caller sends nothing.
     */
    private static class TrackingRequest {
        public String url = null;
        /**
         * Stays "" unless the fallback branch of a builder finds a dynamic product id.
         */
        public String dynamicId = "";
        /**
         * Remains null in the buildRequest fallback branch if the caller passed null.
         */
        public HashMap<String,Object> params = null;
    }

    /**
     * Posts the given map as-is to FPApiStores.trackEvents through RetrofitHelper. The outcome is
     * only logged, and onFinish does nothing. The map must already hold everything the endpoint
     * needs, such as the "event" and "activity_name" keys set by the McPo methods below.
     */
    public static void trackEvents(HashMap<String,Object> params) {
        RetrofitHelper.request(
                RetrofitHelper.getService(FPApiStores.class).trackEvents(params),
                new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        // A success can arrive with no body, and this check keeps toString from
                        // being called on null.
                        if (data != null) {
                            Logger.i("trackEvents success", data.toString());
                        }
                    }

                    @Override
                    public void onFailure(String code) {
                        Logger.i("trackEvents failure", code);
                    }

                    @Override
                    public void onFinish() {
                    }
                }
        );
    }

    /**
     * With isMcMenu false, buildPageRequest takes the menu branch whenever isMcMenuEnabled is true
     * and sends "home_mcproduct". Otherwise the dynamicId argument itself becomes the event name.
     * Unlike the other senders, this one logs both the success body and the failure code.
     */
    public static void trackMcMenuHomeView(UpsellPage upsellPage,String dynamicId) {
        TrackingRequest request = buildPageRequest(upsellPage, false, dynamicId,"home_mcproduct", new HashMap<String, Object>());
        // TextUtils.isEmpty is true for null as well as "", so an empty fallback name sends
        // nothing.
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackEvent(request.url, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger.i("", jsonObject.toString());
                }

                @Override
                public void onFailure(String code) {
                    Logger.i("", code);
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * flowToken serves only as the fallback event name. When the menu is enabled,
     * "click_normal_print_of_mcproduct" goes out instead. The result is ignored.
     */
    public static void trackMcMenuHomeClick(UpsellPage upsellPage, String flowToken) {
        TrackingRequest request = buildPageRequest(upsellPage, false, flowToken,"click_normal_print_of_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackEvent(request.url, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * flowToken is the fallback event name, and the caller's dynamicId is passed straight to
     * trackDynamicEvent. The product id that buildPageRequest may place in request.dynamicId is
     * therefore not used by this method.
     */
    public static void trackMcMenuHomePainted(UpsellPage upsellPage, String flowToken, String dynamicId) {
        TrackingRequest request = buildPageRequest(upsellPage, false, flowToken,"home_mcproduct_painted", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackDynamicEvent(request.url, dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                }

                @Override
                public void onFailure(String code) {
                }

                @Override
                public void onFinish() {
                }
            });
        }
    }

    /**
     * Sends "click_normal_home" when the menu is enabled, or flowToken otherwise, with
     * activity_name added whenever the manager has one.
     */
    public static void trackNormalHomeClick(UpsellPage upsellPage, String flowToken) {
        TrackingRequest request = buildPageRequest(upsellPage, false, flowToken,"click_normal_home", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackEvent(request.url, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * isMcMenu true makes the menu event "mcproduct_buymore_po_show" depend on both
     * isMcMenuEnabled and a deeplink match. Otherwise dynamicId is the event name.
     * request.dynamicId is "" in the menu branch and holds the dynamic product id only for a
     * dynamic deeplink flow.
     */
    public static void trackMcMenuBuyMorePOShow(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true, "mcproduct_buymore_po_show", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Same decision as the show event but sent through trackDynamicEvent rather than
     * sendDynamicEvent.
     */
    public static void trackMcMenuBuyMorePOAddAnotherClick(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true, "click_buymore_po_add_another", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Mirrors the add-another click, with "click_buymore_po_nothanks" as the menu event.
     */
    public static void trackMcMenuBuyMorePONoThanksClick(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true, "click_buymore_po_nothanks", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * The caller's params map is used directly, so buildPageRequest writes activity_name into that
     * same map object. A caller reusing the map will see the added key. A null map is replaced by
     * a fresh one.
     */
    public static void trackMcMenuBannerClick(UpsellPage upsellPage, String flowToken, HashMap<String, Object> params) {
        TrackingRequest request = buildPageRequest(upsellPage, false, flowToken,"click_mcproduct", params);
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackEvent(request.url, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Goes through buildPageRequest, so request.dynamicId carries the dynamic product id only when
     * the menu is disabled, the page is McDynamic and DynamicProductManager has a non-empty id.
     * For other pages it is "".
     */
    public static void trackMcMenuDrawerClick(UpsellPage upsellPage, String dynamicId) {
        TrackingRequest request = buildPageRequest(upsellPage, false, dynamicId,"click_drawer_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Like the other buildRequest-based views: "design_mcproduct" when the menu is enabled and the
     * deeplink matches, otherwise dynamicId as the event name.
     */
    public static void trackMcMenuDesignView(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true,"design_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Same gating as the design view, for the size step.
     */
    public static void trackMcMenuDesignSizeView(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true,"design_mcproduct_size", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Same gating as the design view, for the depth step.
     */
    public static void trackMcMenuDesignDepthView(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true,"design_mcproduct_depth", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Same gating as the design view, for the template step.
     */
    public static void trackMcMenuTemplateView(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true,"template_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * The fallback event name comes from the current product type and whether its product manager
     * reports active, instead of from a parameter. For example, PILLOW with the Dreamy manager
     * active gives "create_address_mcdreamy".
     */
    public static void trackMcMenuAddressView() {
        ProductType productType = MyDealsFacade.getInstance().getUpsellDetail();
        // Each clause tests a different ProductType, so at most one can match. If none matches the
        // name is null. In the fallback branch that null becomes url and nothing is sent, while
        // the menu branch still sends "create_address_mcproduct".
        String dynamicId = productType==ProductType.CANVAS_SHIP&&McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive() ? "create_address_deluxe":
            productType==ProductType.BLANKET&& BlanketProductManager.getInstance().isActive() ? "create_address_mcblanket":
                productType==ProductType.MASK&&MaskMcProductHelper.getInstance().isActive() ? "create_address_mcmask":
                        productType==ProductType.POPSOCKET&& McPopSocketManager.getInstance().isActive() ? "create_address_mcpopsocket":
                                productType==ProductType.PILLOW&&DreamyProductManager.getInstance().isActive() ? "create_address_mcdreamy":
                                        productType==ProductType.DYNAMIC&&McActivityManager.getInstance().isDeeplinkWithFrom(MyDealsFacade.getInstance().getDealSource()) ? "create_address_dynamic":
                                                null;
        TrackingRequest request = buildRequest(dynamicId,true,"create_address_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Unlike the address view, the fallback name here is never null, because the chain ends in
     * "payment". Some event therefore goes out in either branch of buildRequest.
     */
    public static void trackMcMenuPaymentView(ProductType productType) {
        // CANVAS_SHIP is tested twice, and the first true clause wins. If isMcRib and
        // isMcRibDeluxe were both true, "payment_mcrib" would be chosen. The DYNAMIC clause checks
        // the deal source from MyDealsFacade, not the session flow type.
        String dynamicId = productType==ProductType.CANVAS_SHIP&&McActivityManager.isMcRib() ? "payment_mcrib":
            productType==ProductType.CANVAS_SHIP&&McActivityManager.isMcRibDeluxe() ? "payment_deluxe":
                productType==ProductType.MUG&&McActivityManager.isShamrock() ? "payment_shamrock":
                        productType==ProductType.BLANKET&&McActivityManager.isMcBlanket() ? "payment_mcblanket":
                                productType==ProductType.MASK&&McActivityManager.isMcMask() ? "payment_mcmask":
                                        productType==ProductType.POPSOCKET&&McActivityManager.isMcPopSocket() ? "payment_mcpopsocket":
                                                productType==ProductType.PILLOW&&McActivityManager.isMcDreamy() ? "payment_mcdreamy":
                                                        productType==ProductType.DYNAMIC&&McActivityManager.getInstance().isDeeplinkWithFrom(MyDealsFacade.getInstance().getDealSource()) ? "payment_dynamic":
                                                                "payment";
        TrackingRequest request = buildRequest(dynamicId,true,"payment_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Same buildRequest gating with "mcproduct_finalize_order" as the menu event.
     */
    public static void trackMcMenuFinalizeOrder(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true,"mcproduct_finalize_order", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * The only caller that passes an ActivityInfo. When it is enabled, "mcproduct_order_summary"
     * is sent even if the menu is disabled or the deeplink does not match, and activity_name comes
     * from the info.
     */
    public static void trackMcMenuOrderSummary(String dynamicId, ActivityInfo activityInfo) {
        TrackingRequest request = buildRequest(dynamicId,true,"mcproduct_order_summary", new HashMap<String, Object>(),activityInfo);
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().sendDynamicEvent(request.url, request.dynamicId, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Sent through trackEvent, which takes no dynamic id, so any product id that buildRequest put
     * in request.dynamicId is dropped.
     */
    public static void trackMcMenuAddAnother(String dynamicId) {
        TrackingRequest request = buildRequest(dynamicId,true,"click_add_another_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.url)) {
            AnalyticsManager.getInstance().trackEvent(request.url, request.params, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onFailure(String code) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Passing null for activityInfo leaves the choice to the McActivityManager flags alone.
     */
    private static TrackingRequest buildRequest(String dynamicId, boolean isMcMenu, String mcMenuUrl, HashMap<String, Object> params) {
        return buildRequest(dynamicId, isMcMenu, mcMenuUrl, params, null);
    }

    // Uses the McMenu event when an activity is forced or the McMenu deeplink applies, otherwise the plain event.
    private static TrackingRequest buildRequest(String dynamicId, boolean isMcMenu, String mcMenuUrl, HashMap<String,Object> params,ActivityInfo activityInfo) {
        // url starts null, so a branch that leaves it unset produces a request that callers skip.
        TrackingRequest ret = new TrackingRequest();
        // The menu branch is taken when an enabled ActivityInfo is given, or when the menu is
        // enabled and either isMcMenu is false or the session flow matches the deeplink source.
        // Example: info null, menu enabled, isMcMenu true and no deeplink match gives the fallback
        // branch. With isMcMenu false, the deeplink check is not evaluated at all.
        if((activityInfo!=null&&activityInfo.isEnabled())||(McActivityManager.getInstance().isMcMenuEnabled() && (!isMcMenu || McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom())))) {
            ret.url = mcMenuUrl;
            // Menu events carry no product id, even when a dynamic product is loaded.
            ret.dynamicId = "";
            // Replaces a null map so the activity_name put below cannot throw.
            if (params == null) {
                params = new HashMap<>();
            }
            // An enabled ActivityInfo takes priority. Otherwise the manager's name is written even
            // if it is empty or null.
            if(activityInfo!=null&&activityInfo.isEnabled()){
                params.put("activity_name", activityInfo.getActivityName());
            }else {
                params.put("activity_name", McActivityManager.getInstance().getActivityName());
            }
            ret.params = params;
        } else {
            // The product id is attached only when the session flow is a dynamic deeplink and
            // DynamicProductManager holds a non-empty id. buildPageRequest decides this by page
            // instead.
            if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType()) && !TextUtils.isEmpty(DynamicProductManager.getInstance().getProductId())) {
                ret.dynamicId = DynamicProductManager.getInstance().getProductId();
            }
            // The dynamicId argument is reused as the event name. params is passed on unchanged,
            // possibly null and without activity_name, because only the menu branch adds that key.
            ret.url = dynamicId;
            ret.params = params;
        }
        return ret;
    }

    // Like buildRequest, but the dynamic id depends on the page and the activity name is always attached when known.
    private static TrackingRequest buildPageRequest(UpsellPage upsellPage, boolean isMcMenu, String dynamicId, String mcMenuUrl, HashMap<String, Object> params) {
        TrackingRequest ret = new TrackingRequest();
        // Every caller in this class passes isMcMenu false, so in practice the branch depends on
        // isMcMenuEnabled alone.
        if(McActivityManager.getInstance().isMcMenuEnabled() && (!isMcMenu || McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom()))) {
            ret.url = mcMenuUrl;
        } else {
            // The product id depends on the page being McDynamic, not on the session flow type as
            // in buildRequest.
            if (upsellPage==UpsellPage.McDynamic && !TextUtils.isEmpty(DynamicProductManager.getInstance().getProductId())) {
                ret.dynamicId = DynamicProductManager.getInstance().getProductId();
            }
            // As in buildRequest, the dynamicId argument becomes the event name in the fallback
            // branch.
            ret.url = dynamicId;
        }
        // Unlike buildRequest, params and activity_name are applied after both branches, so
        // fallback events carry the name too. The key is written only when the name is non-empty,
        // so a value the caller already placed in the map is kept otherwise.
        if (params == null) {
            params = new HashMap<>();
        }
        String activityName = McActivityManager.getInstance().getActivityName();
        if (!TextUtils.isEmpty(activityName)) {
            params.put("activity_name", activityName);
        }
        ret.params = params;
        return ret;
    }

    /**
     * Fires only when the menu is disabled. McMug is the only page with an event; for any other
     * page event stays null and is still passed to McABTracking.
     */
    public static void ampTrackMcABHomeDisplayed(UpsellPage upsellPage) {
        if(!McActivityManager.getInstance().isMcMenuEnabled()){
            String event = null;
            switch (upsellPage){
                case McMug: event = "McMug.Home.Displayed";
                    break;
                default:
                    break;
            }
            AmplitudeTracker.McABTracking(event);
        }
    }

    /**
     * Same gating and same McMug-only mapping as the home displayed event, for the home banner
     * click.
     */
    public static void ampTrackMcABHomeBannerClick(UpsellPage upsellPage) {
        if(!McActivityManager.getInstance().isMcMenuEnabled()) {
            String event = null;
            switch (upsellPage) {
                case McMug:
                    event = "McMug.Home.Click";
                    break;
                default:
                    break;
            }
            AmplitudeTracker.McABTracking(event);
        }
    }

    /**
     * Same pattern for the drawer click: menu disabled, McMug mapped, other pages pass null.
     */
    public static void ampTrackMcABDrawerClick(UpsellPage upsellPage) {
        if(!McActivityManager.getInstance().isMcMenuEnabled()){
            String event = null;
            switch (upsellPage){
                case McMug: event = "McMug.Drawer.Click";
                    break;
                default:
                    break;
            }
            AmplitudeTracker.McABTracking(event);
        }
    }

    /**
     * upsellType is used directly as the event name. The event requires a deeplink flow with a
     * non-empty deeplink source, but not the menu flag, unlike ampTrackMcMenuOrderPlaced.
     */
    public static void ampTrackMcABOrderPlaced(String upsellType) {
        if(UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType()) && !TextUtils.isEmpty(McActivityManager.getInstance().getDeeplinkFrom())){
            AmplitudeTracker.McABTracking(upsellType);
        }
    }

    /**
     * Not gated on menu or deeplink state; activity_name comes from buildActivityProperties.
     */
    public static void ampTrackShippingAlertDisplayed(){
        AmplitudeTracker.sendAmplitudeEvent("Shipping.Alert.Displayed", buildActivityProperties());
    }

    /**
     * Ungated like the displayed event, so it fires whatever the menu state.
     */
    public static void ampTrackShippingAlertDismissed(){
        AmplitudeTracker.sendAmplitudeEvent("Shipping.Alert.Dismissed", buildActivityProperties());
    }

    /**
     * Gated on the menu being enabled, the opposite condition of ampTrackMcABHomeDisplayed, so for
     * a given state a caller invoking both sends at most one of the two.
     */
    public static void ampTrackMcMenuHomeDisplayed(){
        if(McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Home.Displayed", buildActivityProperties());
        }
    }

    /**
     * Menu-enabled counterpart of ampTrackMcABHomeBannerClick.
     */
    public static void ampTrackMcMenuHomeBannerClick() {
        if(McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Home.Click", buildActivityProperties());
        }
    }

    /**
     * Menu-enabled counterpart of ampTrackMcABDrawerClick.
     */
    public static void ampTrackMcMenuDrawerClick() {
        if(McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Drawer.Click",buildActivityProperties());
        }
    }

    /**
     * The PO events below are sent unconditionally; any gating is left to the caller.
     */
    public static void ampTrackMcMenuPODisplayed(){
        AmplitudeTracker.sendAmplitudeEvent("McProduct.PO.Displayed", buildActivityProperties());
    }

    public static void ampTrackMcMenuPOClicked(){
        AmplitudeTracker.sendAmplitudeEvent("McProduct.PO.Clicked", buildActivityProperties());
    }

    public static void ampTrackMcMenuPODismissed(){
        AmplitudeTracker.sendAmplitudeEvent("McProduct.PO.Dismissed", buildActivityProperties());
    }

    /**
     * Ungated like the other PO events.
     */
    public static void ampTrackMcMenuBuyMorePODisplayed(){
        AmplitudeTracker.sendAmplitudeEvent("McProduct.BuyMore.PO.Displayed", buildActivityProperties());
    }

    /**
     * Requires both a deeplink match and the menu being enabled; either check failing suppresses
     * the event.
     */
    public static void ampTrackMcMenuAddressSelectionScreenDisplayed(){
        if(McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom()) && McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.AddressSelection.Screen.Displayed", buildActivityProperties());
        }
    }

    /**
     * Same two-part gate as the address selection event.
     */
    public static void ampTrackMcMenuPaymentDisplayed(){
        if(McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom()) && McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Payment.Displayed", buildActivityProperties());
        }
    }

    /**
     * Nothing is sent without a deeplink match. With a match, the menu event is sent if the menu
     * is enabled, otherwise the McMug AB event if isShamrock holds, and neither if both are false.
     */
    public static void ampTrackMcMenuCarouselView() {
        if(McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom())) {
            if(McActivityManager.getInstance().isMcMenuEnabled()) {
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Carousel.View", buildActivityProperties());
            }else if(McActivityManager.isShamrock()){
                AmplitudeTracker.McABTracking("McMug.Carousel.View");
            }
        }
    }

    /**
     * An active deluxe flow takes priority and skips the deeplink check. Otherwise the carousel
     * logic applies: with a deeplink match, the menu event if enabled, else the McMug AB event for
     * shamrock.
     */
    public static void ampTrackMcMenuDesignView(){
        if(McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()){
            AmplitudeTracker.mcCanvasDesignerView();
        }else if(McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom())){
            if(McActivityManager.getInstance().isMcMenuEnabled()) {
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Designer.View", buildActivityProperties());
            }else if(McActivityManager.isShamrock()){
                AmplitudeTracker.McABTracking("McMug.Designer.View");
            }
        }
    }

    /**
     * The deluxe flow takes priority as in the design view, but there is no shamrock fallback;
     * without the menu nothing is sent.
     */
    public static void ampTrackMcMenuSizeView(){
        if(McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()){
            AmplitudeTracker.mcCanvasSizeView();
        }else if(McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom()) && McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Size.View", buildActivityProperties());
        }
    }

    /**
     * Same structure as the carousel view: deeplink match required, then the menu event or the
     * shamrock AB event.
     */
    public static void ampTrackMcMenuConfirmView() {
        if(McActivityManager.getInstance().isDeeplinkMatch(UpsellSession.getInstance().getFlowType(), McActivityManager.getInstance().getDeeplinkFrom())) {
            if(McActivityManager.getInstance().isMcMenuEnabled()){
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Confirm.View", buildActivityProperties());
            }else if(McActivityManager.isShamrock()){
                AmplitudeTracker.McABTracking("McMug.Confirm.View");
            }
        }
    }

    /**
     * Requires a deeplink flow, a non-empty deeplink source and the menu being enabled, the same
     * three checks as ampTrackMcMenuPhotoAdded.
     */
    public static void ampTrackMcMenuOrderPlaced() {
        if(UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType())&&!TextUtils.isEmpty(McActivityManager.getInstance().getDeeplinkFrom())&&McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Order.Placed", buildActivityProperties());
        }
    }

    /**
     * Same three-part gate as the order placed event.
     */
    public static void ampTrackMcMenuPhotoAdded() {
        if(UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType())&&!TextUtils.isEmpty(McActivityManager.getInstance().getDeeplinkFrom())&&McActivityManager.getInstance().isMcMenuEnabled()){
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Photo.Added", buildActivityProperties());
        }
    }

    /**
     * Builds a fresh object per call, so events never share a properties instance. If put throws,
     * the exception is printed and the object is returned without the key.
     */
    private static JSONObject buildActivityProperties(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity_name", McActivityManager.getInstance().getActivityName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The label is built from a fixed prefix, the session order id and the activity name, then
     * sent as an ItemView on the MC_Product screen. No menu or deeplink gating is applied.
     */
    public static void newTrackMcMenuHomeView(){
        String deeplinkFrom = AnalyticsManager.getInstance().buildLabel("deeplink_from_mcmenu", UpsellSession.getInstance().getOrderId(), McActivityManager.getInstance().getActivityName(), null);
        AnalyticsManager.getInstance().trackEvent(AnalyticsManager.EventType.ItemView, AnalyticsManager.EventScreen.MC_Product, deeplinkFrom, null);
    }

    /**
     * Same label as the home view, sent as an ItemClick.
     */
    public static void newTrackMcMenuHomeBannerClick(){
        String deeplinkFrom = AnalyticsManager.getInstance().buildLabel("deeplink_from_mcmenu", UpsellSession.getInstance().getOrderId(), McActivityManager.getInstance().getActivityName(), null);
        AnalyticsManager.getInstance().trackEvent(AnalyticsManager.EventType.ItemClick, AnalyticsManager.EventScreen.MC_Product, deeplinkFrom, null);
    }

    /*
  * MC PO
  * */
    public static void trackMcPoView(){
        // Goes to the backend endpoint through trackEvents rather than AnalyticsManager, with no
        // builder, so there is no menu or deeplink gating and no fallback name.
        HashMap<String, Object> params = new HashMap<>();
        params.put("event", "home_mcproduct_po");
        params.put("activity_name", McActivityManager.getInstance().getActivityName());
        McMenuTracking.trackEvents(params);
    }

    /**
     * Same shape as trackMcPoView, with "click_mcproduct_po" as the event.
     */
    public static void trackMcPoClick(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("event", "click_mcproduct_po");
        params.put("activity_name", McActivityManager.getInstance().getActivityName());
        McMenuTracking.trackEvents(params);
    }

    /**
     * Same shape again, with "close_mcproduct" as the event.
     */
    public static void trackMCPoClose(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("event", "close_mcproduct");
        params.put("activity_name", McActivityManager.getInstance().getActivityName());
        McMenuTracking.trackEvents(params);
    }
}
