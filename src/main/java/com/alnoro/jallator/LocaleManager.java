/*
 * Manages the app's country and language as a singleton built on RegionLocales. The choice is
 * persisted in PreferenceStore under two string keys, where an empty string means nothing has been
 * chosen yet. detectRegion runs only while no country is stored. It first applies the default
 * country, then asks the server and maps known region codes onto setCountry. When a locale change
 * is reported, onLocaleChanged clears account, promo, session and product state as the change
 * requires, then re-initialises AppConfig before restarting services and MyDeals, which depend on
 * the new config.
 */
package com.alnoro.jallator;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerSession;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.repository.FPABTestRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocaleManager extends RegionLocales {

    private static final String LOG_TAG = "d";

    /**
     * Created lazily by sharedManager on first call and reused afterwards.
     */
    private static LocaleManager instance;

    public static LocaleManager sharedManager() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    private LocaleManager() {
        super();

        String appTag = "fr_flaNormal";
        setAppTag(PurpleRainApp.getLastInstance(), appTag, Variant.US_WITH_SPANISH);


        // With at most one supported country and nothing stored, the default region is written to
        // preferences at once. The price table is then restored so it matches that region.
        if (getSupportedCountries().size() <= 1 && TextUtils.isEmpty(getStoredCountry())) {
            // No branch available, manually load in local configuration
            saveCountryAndLanguage(getDefaultRegion().getCountryCode(), getDefaultRegion().getLocale().getLanguage());
            Price.restorePriceTable();
        }
    }

    @Override
    public void onCountryUpdated(String country) {
        TrackerHelper.setFireBaseCountryProperty(country, LocaleUtils.getLocaleString());
    }


    // Detect the country on the server
    public void detectRegion() {

        // Detection happens once: after any country is stored, later calls return immediately.
        String current = sharedManager().getStoredCountry();
        if (!TextUtils.isEmpty(current)) {
            return;

        }

        if (getSupportedCountries().size() > 1) {
        }
        // Applied before the network call, so the app has a country even if the server never
        // answers.
        applyDefaultCountry();

        JallaTorApi.getsInstance().getCountryFromServer(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                // Without "result" the default is applied. With "result" but no "region", or an
                // empty region, the default applied earlier stays.
                if (jsonObject.has("result")) {
                    if (jsonObject.has("region")) {
                        try {
                            String region = jsonObject.getString("region");
                            if (!TextUtils.isEmpty(region)) {
                                if (region.equalsIgnoreCase("FPUS")) {
                                    // US, NL, BE, PL and AT pick their locale through
                                    // localeOption. UK, IE, FR and IT use a fixed Locale.
                                    Locale locale = CountryEntry.COUNTRY_US.getLocale(localeOption);
                                    setCountry(CountryEntry.COUNTRY_US, locale);

                                } else if (region.equalsIgnoreCase("FPUK")) {
                                    setCountry(CountryEntry.COUNTRY_UK, Locale.UK);

                                } else if (region.equalsIgnoreCase("FPIE")) {
                                    setCountry(CountryEntry.COUNTRY_IE, LocaleUtils.irishLocale);

                                } else if (region.equalsIgnoreCase("FPFR")) {
                                    setCountry(CountryEntry.COUNTRY_FR, Locale.FRANCE);

                                } else if (region.equalsIgnoreCase("FPIT")) {
                                    setCountry(CountryEntry.COUNTRY_IT, Locale.ITALY);

                                } else if (region.equalsIgnoreCase("FPNL")) {
                                    Locale locale = CountryEntry.COUNTRY_NL.getLocale(localeOption);
                                    setCountry(CountryEntry.COUNTRY_NL, locale);

                                } else if (region.equalsIgnoreCase("FPBE")) {
                                    Locale locale = CountryEntry.COUNTRY_BE.getLocale(localeOption);
                                    setCountry(CountryEntry.COUNTRY_BE, locale);

                                } else if (region.equalsIgnoreCase("FPPL")) {
                                    Locale locale = CountryEntry.COUNTRY_PL.getLocale(localeOption);
                                    setCountry(CountryEntry.COUNTRY_PL, locale);

                                } else if (region.equalsIgnoreCase("FPAT")) {
                                    Locale locale = CountryEntry.COUNTRY_AT.getLocale(localeOption);
                                    setCountry(CountryEntry.COUNTRY_AT, locale);

                                } else {
                                    // An unrecognised non-empty region code falls back to the
                                    // default country.
                                    applyDefaultCountry();
                                }
                            }
                        } catch (Exception e) {
                            // A JSON read failure is only printed. The default country set earlier
                            // remains.
                            e.printStackTrace();
                        }
                    }
                } else {
                    applyDefaultCountry();
                }

                // initialize MyDeals with the updated country & language after it is resolved on the server
                MyDealsFacade.getInstance().initialize(PurpleRainApp.getLastInstance(),
                        AppName.JallaTor, AppConfig.getCountry()).applyConfig(PurpleRainApp.getFPLibConfig());
            }

            @Override
            public void onError(JSONObject errorResponse) {
                applyDefaultCountry();
            }
        });

        return;
    }

    @Override
    public String getStoredCountry() {
        // An empty string is the "not stored" value that detectRegion and the constructor test
        // for.
        return PreferenceStore.instance().getString("APP_CURRENT_COUNTRY", "");
    }

    @Override
    public String getStoredLanguage() {
        return PreferenceStore.instance().getString("APP_CURRENT_LANGUAGE", "");
    }


    @Override
    public void saveCountryAndLanguage(String country, String language) {
        PreferenceStore.instance().putString("APP_CURRENT_COUNTRY", country);
        PreferenceStore.instance().putString("APP_CURRENT_LANGUAGE", language);

    }

    @Override
    public void onLocaleChanged(boolean localeChanged, boolean countryChanged, boolean matchingConfiguration) {
        // Logout, navigation back and promo/deep-link clearing happen only for a country change
        // that does not already match the configuration.
        if (countryChanged && !matchingConfiguration) {
            // if it's country change, clear all device and user session
            AccountManager.logoutByUserByLocale();
            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);
            // reset and clear the promo on country change
            PromoOverlayManager.getInstance().clearPromo();
            DeepLinkManager.sharedController().clearAll();
        }
        PromoOverlayManager.getInstance().setAppliedOnCurrentLaunch(false);
        AccountManager.setAutoLoginCountry(LocaleUtils.getCountry(), getLocaleCode());
        TrackerHelper.setFireBaseCountryProperty(LocaleUtils.getCountry(), LocaleUtils.getLocaleString());
        // A/B values are cleared on any country change, whether or not the configuration matched.
        if (countryChanged) {
            // clear the AB values when the country changes
            FPABTestRepository.clearABValues();
        }
        // Push ID, server session and product state are reset on every locale change, even when
        // only the language changed.
        PushRegistration.setRegisterID(null);
        ServerSession.shareInstance().setSessionData(null);
        ProductController.sharedController().reset();
        // Initialize the config according to the new stored country
        AppConfig.init(PurpleRainApp.getLastInstance(), AppName.JallaTor);
        resumeServices();
        // Listeners registered for localeChangedAction are notified only when the locale itself
        // changed.
        if (localeChanged) {
            Intent eventIntent = new Intent();
            eventIntent.setAction(localeChangedAction);
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(eventIntent);
        }
        MyDealsFacade.getInstance().initialize(PurpleRainApp.getLastInstance(),
                AppName.JallaTor, AppConfig.getCountry()).applyConfig(PurpleRainApp.getFPLibConfig());
    }

    public void resumeServices() {
        PurpleRainApp.invokeAPIsOnAppResume();

        // While the start screen is the last activity, the merged "ab" and "activity" fetch is
        // skipped. The APIs resumed by invokeAPIsOnAppResume and the push registry still run.
        if (!(FBYActivity.getLastPossibleActivity() instanceof StartActivity)) {
            List<String> apiSelectedList = new ArrayList<String>();
            apiSelectedList.add("ab");
            apiSelectedList.add("activity");
            MergeApiClient.getInstance().fetchMergedData(false, false, apiSelectedList, null);
        }
        PushTokenUploader.StartRegistryGCM(PurpleRainApp.getLastInstance().getApplicationContext());
    }

    @Override
    public void refresh() {
    }
}
