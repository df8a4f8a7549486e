/*
 * Routes taps and display events for the home page promotional banner. getMcType works out the
 * banner kind from the name of the current activity model held by McActivityManager. When there is
 * no model, it uses promo-overlay timing from PromoOverlayManager. Callers pass that type to the
 * other handlers. onMcHomeShow can replay a pending banner click from the launching intent before
 * it logs display events. Each click handler logs tracking first and then, depending on the type,
 * opens a promo dialog, a browser intent, an in-app deep link or photo selection. All shared state
 * lives in those two singleton managers; the class itself holds none.
 */
package com.alnoro.jallator.workflow.pages.home.combine;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellPage;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Static handlers for the home page banner: routing a banner click, view tracking, and working out
 * the UpsellPage from the current activity model or promo state.
 */
public class McHomeActions {

    /**
     * Logs the click under the type from getMcType, which reflects the current model; the passed
     * type only chooses the event name. Photo selection then opens whatever the type is.
     */
    public static void onMcHomeClick(HomeCombineFragment fragment, UpsellPage type) {
        McMenuTracking.trackMcMenuHomeClick(getMcType(), McMenuTracking.getHomeClickEventName(type));
        HomeBaseFragment.startSelectPhoto(fragment.getActivity());
    }

    /**
     * The screen id comes from the passed type, but the activity name comes from the manager's
     * current model; the fragment handles the actual invite flow.
     */
    public static void onEarnBonusClick(HomeCombineFragment fragment, UpsellPage type) {
        McActivityManager.trackEvents("click_invite_and_earn", McMenuTracking.getScreenId(type), McActivityManager.getInstance().getActivityName());
        fragment.onInviteEarnClick();
    }
    /**
     * All tracking calls run before any routing, so a click is logged even when no model or url
     * exists and nothing opens.
     */
    public static void onMcBannerClick(HomeCombineFragment fragment, UpsellPage type) {
        McMenuTracking.trackMcMenuBannerClick(getMcType(), McMenuTracking.getBannerClickEventName(type), null);
        McMenuTracking.ampTrackMcABHomeBannerClick(getMcType());
        McMenuTracking.ampTrackMcMenuHomeBannerClick();
        McMenuTracking.newTrackMcMenuHomeBannerClick();
        AmplitudeTracker.homeScreenButtonTapped("McProduct");
        // default shares the first branch with Baseline and McMenuOthersPCU, so any type not
        // listed below takes it; for example, McCanvasDeluxe returned by getMcType lands here.
        switch (type) {
            case Baseline:
            case McMenuOthersPCU:
            default: {
                // The model is read again from the manager here rather than carried in with type;
                // if there is none, the click does nothing beyond tracking.
                final McActivityModel activityModel = McActivityManager.getInstance().getActivityModel(null);
                if (activityModel != null) {
                    // Only this branch records the clicked model as the manager's active one, and
                    // it does so before any navigation.
                    McActivityManager.getInstance().setActiveModel(activityModel);
                    final String deepLinkUrl = activityModel.getDeepLinkUrl();
                    String linkType = activityModel.getLinkType();
                    // A "po" link type (any case) shows the promo overlay dialog and always breaks
                    // out, so a po model never reaches the browser or deep-link paths below, even
                    // with an empty url.
                    if ("po".equalsIgnoreCase(linkType)) {
                        if (!TextUtils.isEmpty(deepLinkUrl)) {
                            // The anonymous subclass supplies the model's url and adds tracking to
                            // show and close.
                            PromoOverlayDialog dia = new PromoOverlayDialog(fragment.getActivity()) {
                                @Override
                                protected String getUrl() {
                                    return deepLinkUrl;
                                }

                                @Override
                                public void show() {
                                    super.show();
                                    // The event is logged only after super.show() returns.
                                    PromoOverlayDialog.trackPoEvent("enter_screen", activityModel.getActivityName());
                                }

                                @Override
                                protected void onCloseClicked() {
                                    super.onCloseClicked();
                                    PromoOverlayDialog.trackPoEvent("home_po_close", activityModel.getActivityName());
                                    // Update a/b test data
                                    List<String> apiTypes = new ArrayList<>();
                                    apiTypes.add("ab");
                                    apiTypes.add("activity");
                                    // Closing the overlay asks MergeApiClient to fetch the "ab"
                                    // and "activity" data again; both callbacks only log the
                                    // response.
                                    MergeApiClient.getInstance().fetchMergedData(true, true, apiTypes, new JallaTorApi.ApiCallback() {
                                        @Override
                                        public void onSuccess(JSONObject jsonObject) {
                                            Logger.d("merge api", "onSuccess = " + jsonObject);
                                        }

                                        @Override
                                        public void onError(JSONObject jsonObject) {
                                            Logger.d("merge api", "onFailed = " + jsonObject);
                                        }
                                    });
                                }
                            };
                            // With setCancelable(false) the back key does not dismiss the overlay.
                            dia.setCancelable(false);
                            dia.setPoTags(linkType, activityModel.getActivityName());
                            dia.show();
                        }
                        break;
                    }
                    if (!TextUtils.isEmpty(deepLinkUrl)) {
                        // The "http" prefix matches both http and https urls, which go to an
                        // external ACTION_VIEW handler in a new task; any other url is treated as
                        // an in-app deep link.
                        if (deepLinkUrl.startsWith("http")) {
                            Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl));
                            action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            fragment.startActivity(action);
                        } else {
                            // The link goes both to DeepLinkManager, with a fixed source constant,
                            // and to the hosting activity; the cast requires the fragment to be
                            // hosted by StartActivity.
                            DeepLinkManager.sharedController().openDeepLink(deepLinkUrl,
                                    DeepLinkManager.DeepLinkSource.FACEBOOK);
                            ((StartActivity) fragment.getActivity()).openDeepLink(deepLinkUrl);
                        }
                    }
                }
                break;
            }
            // These product types open the model's deep link in-app without checking the link type
            // or the http prefix, and without setting the active model.
            case McCanvas:
            case McMask:
            case McNotebook:
            case McMug:
            case McDreamy:
            case McDreamyUK:
            case McMagnet:
            case McPopSocket:
            case McBlanket: {
                final McActivityModel activityModel = McActivityManager.getInstance().getActivityModel(null);
                if (activityModel != null) {
                    String deepLinkUrl = activityModel.getDeepLinkUrl();
                    if (!TextUtils.isEmpty(deepLinkUrl)) {
                        DeepLinkManager.sharedController().openDeepLink(deepLinkUrl, DeepLinkManager.DeepLinkSource.FACEBOOK);
                        ((StartActivity) fragment.getActivity()).openDeepLink(deepLinkUrl);
                    }
                }
                break;
            }
            // getMcType returns these two types only when no activity model exists, so they skip
            // the model and open photo selection directly.
            case McPOTomorrow:
            case McPOToday:
                HomeBaseFragment.startSelectPhoto(fragment.getActivity());
                break;
            // These types use the model's externalUrl, not its deep link, and always open it
            // externally; an empty externalUrl does nothing.
            case McGiftCard:
            case McGiftCardNewYear:
            case McBook:
            case McPT:
            case McInk:
            case McCard:
            case McCardFatherDay:
            case McCardChristmas:
            case McBlanketFG: {
                final McActivityModel activityModel = McActivityManager.getInstance().getActivityModel(null);
                if (activityModel != null) {
                    String externalUrl = activityModel.getExternalUrl();
                    if (!TextUtils.isEmpty(externalUrl)) {
                        Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(action);
                    }
                }
                break;
            }
        }
    }

    /**
     * The screen id is derived from the passed type; the other two view events take no arguments.
     */
    public static void sendMcHomeViewTrack(UpsellPage type) {
        McMenuTracking.trackMcMenuHomeView(type, McMenuTracking.getScreenId(type));
        McMenuTracking.newTrackMcMenuHomeView();
        McMenuTracking.ampTrackMcMenuHomeDisplayed();
    }

    /**
     * An activity model always takes priority over promo state. Names match exactly and
     * case-sensitively; for example, "mcdreamy_1911" gives McDreamyUK in the UK and McDreamy
     * elsewhere, and any unlisted name gives McMenuOthersPCU.
     */
    public static UpsellPage getMcType() {
        final McActivityModel activityModel = McActivityManager.getInstance().getActivityModel(null);
        if (activityModel != null) {
            String activityName = activityModel.getActivityName();
            switch (activityName) {
            case "mcgiftcard":
            case "mcgiftcard_new":
                return UpsellPage.McGiftCard;
            case "mcfg_202006":
                return UpsellPage.McBlanketFG;
            case "mcnotebook_2105":
                return UpsellPage.McNotebook;
            case "mcrib_new_1902":
            case "mcrib_exp_1902":
                return UpsellPage.McCanvas;
            case "deluxe_new_1904":
            case "deluxe_exp_1904":
                return UpsellPage.McCanvasDeluxe;
            case "mcmask_2006":
            case "mcmask_2107":
                return UpsellPage.McMask;
            case "mcmagnet_bday":
                return UpsellPage.McMagnet;
            case "shamrock_new_1903":
            case "shamrock_exp_1903":
            case "shamrock_friday_1911":
                return UpsellPage.McMug;
            case "mcdreamy_new_1909":
            case "mcdreamy_1909":
            case "mcdreamy_1911":
                if (RegionUtils.isUK()) {
                    return UpsellPage.McDreamyUK;
                } else {
                    return UpsellPage.McDreamy;
                }
            default:
                return UpsellPage.McMenuOthersPCU;
            }
        }
        // Without a model: days of 1 or less (including 0) give McPOTomorrow and exactly 2 gives
        // McPOToday. Three or more days, or no AB-test promo, falls through to Baseline.
        if (PromoOverlayManager.getInstance().shouldShowAbTestPromo()) {
            long days = PromoOverlayManager.getInstance().getDaysSincePromo();
            if (days <= 1) {
                return UpsellPage.McPOTomorrow;
            } else if (days == 2) {
                return UpsellPage.McPOToday;
            }
        }

        return UpsellPage.Baseline;
    }

    /**
     * The click flag is cleared before onMcBannerClick runs, so a launch intent triggers the
     * automatic jump once, not on every later show.
     */
    public static void onMcHomeShow(HomeCombineFragment fragment, UpsellPage type) {
        if (fragment.getActivity().getIntent().getBooleanExtra("INTENT_PARAM_CLICK_AD", false)) {
            // if a banner has been clicked, we will auto jump to that page immediately
            fragment.getActivity().getIntent().putExtra("INTENT_PARAM_CLICK_AD", false);
            onMcBannerClick(fragment, type);
        }
        // Only the two promo-overlay types log a display event here, each with its own fixed
        // screen id.
        if (type == UpsellPage.McPOTomorrow) {
            HashMap<String, Object> trackInfo = new HashMap<>();
            trackInfo.put("event", "banner_displayed");
            trackInfo.put("screen_id", "mc_tomorrow_banner");
            McMenuTracking.trackEvents(trackInfo);
        }
        if (type == UpsellPage.McPOToday) {
            HashMap<String, Object> trackInfo = new HashMap<>();
            trackInfo.put("event", "banner_displayed");
            trackInfo.put("screen_id", "mc_today_banner");
            McMenuTracking.trackEvents(trackInfo);
        }
    }
}
