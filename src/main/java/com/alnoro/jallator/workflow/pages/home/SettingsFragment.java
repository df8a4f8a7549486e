/*
 * Builds a settings screen as a single list: legal and policy links, a sign-out header, one
 * connect row per configured photo source, optional country and language pickers, and an About
 * section with the app version. buildRows fills two parallel static arrays, rowTypes and
 * rowTitles. Each row's type selects its view in SettingsAdapter.getView, and its title is a
 * string-array resource whose first entry is the label. onCreateView has to run buildRows before
 * it attaches the adapter, because the adapter reads those arrays by position. Picking a country
 * inserts or removes the language rows, and the Done menu item applies the chosen country and
 * language through LocaleManager and then asks StartActivity to refresh its home screen.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.zalrolix.fplib.PhotoSourceManager;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.wrenda.commonlibrary.tools.RegionLocales;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SettingsFragment extends FBYBaseFragment {

    /**
     * Recreated each time getView draws the country row; the touch listener it carries opens the
     * spinner's dropdown.
     */
    protected CountryAdapter countryAdapter;
    /**
     * Created when getView draws the language row; when a new country has several languages, the
     * country spinner's listener pushes that country's languages into it without waiting for a
     * redraw.
     */
    protected LanguageAdapter languageAdapter;
    /**
     * Stays at -1 until a country is chosen; after that it is a 0-based index into LocaleManager's
     * country list. buildRows resets it, and it survives redraws of the country row so that a
     * rebuilt spinner shows the user's pick rather than the current country.
     */
    private int selectedCountryPosition = -1;
    /**
     * Both spinners are reassigned on every draw of their rows. onOptionsItemSelected reads their
     * selections and falls back to the current country or language while they are still null.
     */
    Spinner countrySpinner;
    Spinner languageSpinner;
    /**
     * The hosting activity, stored in onCreateView; the adapter uses it for inflating layouts and
     * reading string arrays.
     */
    private Context context;
    private ListView listView;
    // Metadata for rows in the about list
    private static int[] rowTypes; // Type for each row. Used to determine views
    private static int[] rowTitles; // Title array resources for each row
    /**
     * These row type values serve only as distinct keys stored in rowTypes and matched in getView
     * and toSourceType; the order rows appear in comes from buildRows, not from these numbers.
     */
    private static final int TYPE_LEGAL_SUBJECT = 14;
    //privacy policy
    private static final int TYPE_PRIVACY_SUBJECT = 15;
    //california privacy rights
    private static final int TYPE_CPR_SUBJECT = 16;
    //terms of use
    private static final int TYPE_TERMS_USE_SUBJECT = 17;

    /**
     * Values 0 to 6 mark the sign-out header and the photo-source connect rows; apart from
     * sign-out, these are the types that fall through to the switch rows in getView.
     */
    private static final int TYPE_SIGNOUT_SUBJECT = 0;
    private static final int TYPE_FACEBOOK_SUBJECT = 1;
    private static final int TYPE_ISTAGRAM_SUBJECT = 2;
    private static final int TYPE_DROPBOX_SUBJECT = 3;
    private static final int TYPE_GOOGLE_SUBJECT = 4;
    private static final int TYPE_MICROSOFT_SUBJECT = 6; // OneDrive

    /**
     * The About header, body and version rows are appended last in buildRows, and the country and
     * language rows are inserted in front of the header.
     */
    private static final int TYPE_ABOUT_SUBJECT = 10;
    private static final int TYPE_ABOUT_ITEM = 11;
    private static final int TYPE_ABOUT_VERSION = 12;
    private static final int TYPE_SNAPFISH_SUBJECT = 13;
    private static final int TYPE_COUNTRY_SUBJECT = 18;
    private static final int TYPE_COUNTRY_ITEM = 19;
    private static final int TYPE_LANGUAGE_SUBJECT = 20;
    private static final int TYPE_LANGUAGE_ITEM = 21;
    private static final int TYPE_SWEEP_STAKE_SUBJECT = 22;
    private static final int TYPE_SWEEP_STAKE_ITEM = 23;
    /**
     * Index of the last row before the About header. getView wraps the switch row at this index
     * with a divider and never recycles a plain view into it.
     */
    private int switchRowIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The row arrays must exist before the adapter below is attached, since getCount and
        // getView index them directly.
        buildRows();
        context = getActivity();

        View view = inflater
                .inflate(R.layout.activity_about_list, container, false);
        // Kept in a field as well, so the view is reachable after onCreateView returns.
        ListView listView = (ListView) view.findViewById(R.id.about_list);
        this.listView = listView;
        listView.setAdapter(new SettingsAdapter());

        // Lets onCreateOptionsMenu add the Done item, which applies a new country or language.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Rebuilds rowTypes and rowTitles from scratch. Legal rows come first, then sign-out, then
     * connect rows for the available photo sources, then About; country and language rows are
     * added only when there is more than one choice.
     */
    private void buildRows() {
        // Country rows appear only with two or more countries, and language rows only when the
        // current country has two or more locales.
        boolean bCountryOn = LocaleManager.sharedManager().getCountries().size() > 1;
        boolean bLanguageOn = LocaleManager.sharedManager().getCurrentCountry().getLocales().size() > 1;
        selectedCountryPosition = -1;

        // When the price config gives no sources, the app's default_photo_sources string array is
        // used instead. If reading that fails, the error is reported and photoSources stays as it
        // was.
        JSONArray photoSources = Price.getPhotoSources();
        if (photoSources == null || photoSources.length() < 1) {
            String[] fakeSources;
            try{
                Context context = PurpleRainApp.getLastInstance();
                fakeSources = context.getResources().getStringArray(R.array.default_photo_sources);
                photoSources = new JSONArray(fakeSources);
            } catch (Exception ex) {
                ErrorReporter.error(ex.toString());
            }
        }

        List<Source> sourceList = new ArrayList<Source>();
        // A list with a single entry is skipped, so sourceList stays empty and no connect rows
        // appear. For example, a list holding only Local adds nothing.
        if (photoSources != null && photoSources.length() > 1) {
            for (int i = 0; i < photoSources.length(); i++) {
                try {
                    String sourceName = photoSources.getString(i);
                    // Names match without regard to case. Unknown names are ignored, and any
                    // exception on one entry skips just that entry.
                    if (sourceName.compareToIgnoreCase("Local") == 0) {
                        sourceList.add(Source.Local);
                    }
                    else if (sourceName.compareToIgnoreCase("Facebook") == 0) {
                        sourceList.add(Source.Facebook);
                    }
                    else if (sourceName.compareToIgnoreCase("Instagram") == 0) {
                        sourceList.add(Source.Instagram);
                    }
                    else if (sourceName.compareToIgnoreCase("Dropbox") == 0) {
                        sourceList.add(Source.Dropbox);
                    }
                    else if (sourceName.compareToIgnoreCase("Picasa") == 0) {
                        sourceList.add(Source.Picasa);
                    }
                    else if (sourceName.compareToIgnoreCase("OneDrive") == 0) {
                        sourceList.add(Source.OneDrive);
                    }
                    else if (sourceName.compareToIgnoreCase("GoogleDrive") == 0) {
                        sourceList.add(Source.GoogleDrive);
                    }
                    else if (sourceName.compareToIgnoreCase("JallaTor") == 0) {
                        // The JallaTor source counts only while the user is logged in.
                        if (AccountManager.hasLogin())
                            sourceList.add(Source.JallaTor);
                    }
                    else if (sourceName.compareToIgnoreCase("SnapFish") == 0) {
                        sourceList.add(Source.SnapFish);
                    }
                } catch (Exception ex) {}
            }
        }

        // Prepare list rows
        rowTypes = new int[0];
        // rowTypes and rowTitles are grown in lockstep, so index i in one always describes the
        // same row as index i in the other.
        rowTitles = new int[0];

        rowTypes = appendRowType(rowTypes, TYPE_LEGAL_SUBJECT);
        rowTitles = appendRowType(rowTitles, R.array.settings_legal);

        rowTypes = appendRowType(rowTypes, TYPE_PRIVACY_SUBJECT);
        rowTitles = appendRowType(rowTitles, R.array.settings_privacy_policy);

        // The California privacy rights row is shown only for the US locale.
        if (LocaleUtils.isUS()) {
            rowTypes = appendRowType(rowTypes, TYPE_CPR_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_california_privacy_rights);
        }

        rowTypes = appendRowType(rowTypes, TYPE_TERMS_USE_SUBJECT);
        rowTitles = appendRowType(rowTitles, R.array.settings_terms_use);

        // In this list the conduct policy row uses the TYPE_SWEEP_STAKE_ITEM type, and the
        // sweepstakes terms row uses TYPE_SWEEP_STAKE_SUBJECT; getView relies on this pairing to
        // pick the URL.
        if (LocaleUtils.isUS() && Price.isConductPolicyOn()) {
            rowTypes = appendRowType(rowTypes, TYPE_SWEEP_STAKE_ITEM);
            rowTitles = appendRowType(rowTitles, R.array.settings_conduct_policy);
        }
        // The sweepstakes row follows the conduct row, so when both are present it is the last
        // legal row and carries the section divider in getView.
        if ((LocaleUtils.isUS() || LocaleUtils.isUK()) && Price.iskSweepStakeSwitchOn())
        {
            rowTypes = appendRowType(rowTypes, TYPE_SWEEP_STAKE_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_sweet_stake);
        }
        // Sign out
        rowTypes = appendRowType(rowTypes, TYPE_SIGNOUT_SUBJECT);
        rowTitles = appendRowType(rowTitles, R.array.settings_signout);

        // Connect rows keep this fixed order no matter how the sources are ordered in the config.
        if (sourceList.contains(Source.Facebook)) {
            rowTypes = appendRowType(rowTypes, TYPE_FACEBOOK_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_facebook);
        }
        if (sourceList.contains(Source.Instagram)) {
            rowTypes = appendRowType(rowTypes, TYPE_ISTAGRAM_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_instagram);
        }
        if (sourceList.contains(Source.SnapFish))
        {
            rowTypes = appendRowType(rowTypes, TYPE_SNAPFISH_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_snapfish);
        }
        // Picasa and Google Drive share a single Google row, which toSourceType maps to
        // GoogleDrive.
        if (sourceList.contains(Source.Picasa) || sourceList.contains(Source.GoogleDrive) ){
            rowTypes = appendRowType(rowTypes, TYPE_GOOGLE_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_google);
        }
        if (sourceList.contains(Source.Dropbox)) {
            rowTypes = appendRowType(rowTypes, TYPE_DROPBOX_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_dropbox);
        }
        if (sourceList.contains(Source.OneDrive)) {
            rowTypes = appendRowType(rowTypes, TYPE_MICROSOFT_SUBJECT);
            rowTitles = appendRowType(rowTitles, R.array.settings_onedrive);
        }
        // For example, with legal, privacy, terms, sign-out, Facebook and Dropbox there are 6
        // rows, so index 5 (Dropbox) gets the divider. With no sources, the index points at the
        // sign-out row, which is drawn as a header and ignores it.
        switchRowIndex = rowTitles.length - 1;
        rowTypes = appendRowType(rowTypes, TYPE_ABOUT_SUBJECT);
        rowTitles = appendRowType(rowTitles, R.array.about_about);

        rowTypes = appendRowType(rowTypes, TYPE_ABOUT_ITEM);
        rowTitles = appendRowType(rowTitles, R.array.about_jallator);
        rowTypes = appendRowType(rowTypes, TYPE_ABOUT_VERSION);
        rowTitles = appendRowType(rowTitles, R.array.about_version);
        // Each replaceRowType call inserts in front of the About header, so the calls run in
        // display order. [..., 10, 11, 12] becomes [..., 18, 19, 10, 11, 12], and with languages
        // [..., 18, 19, 20, 21, 10, 11, 12].
        if (bCountryOn) {
            // Settings
            rowTypes = replaceRowType(rowTypes, TYPE_COUNTRY_SUBJECT, TYPE_ABOUT_SUBJECT);
            // rowTitles takes the matching inserts against R.array.about_about so that both arrays
            // stay aligned.
            rowTypes = replaceRowType(rowTypes, TYPE_COUNTRY_ITEM, TYPE_ABOUT_SUBJECT);
            rowTitles = replaceRowType(rowTitles, R.array.settings_country, R.array.about_about);
            rowTitles = replaceRowType(rowTitles, R.array.settings_country_detail, R.array.about_about);
        }
        // The language rows go after the country rows because they are inserted later, in front of
        // the same About header.
        if (bLanguageOn) {
            rowTypes = replaceRowType(rowTypes, TYPE_LANGUAGE_SUBJECT, TYPE_ABOUT_SUBJECT);
            rowTypes = replaceRowType(rowTypes, TYPE_LANGUAGE_ITEM, TYPE_ABOUT_SUBJECT);
            rowTitles = replaceRowType(rowTitles, R.array.settings_language, R.array.about_about);
            rowTitles = replaceRowType(rowTitles, R.array.settings_language_detail, R.array.about_about);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen-entry event each time the fragment resumes.
        TrackerHelper.sendEvent(getActivity(), StartActivity.class.getName(), "Android-Screen-Settings", "enter", 1L);
    }

    @Override
    protected void release() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The Done item is added only when there is something to change: more than one country or more
     * than one language.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu and the selection handler repeat the same test that buildRows uses to decide
        // whether to show the country and language rows.
        boolean bCountryOn = LocaleManager.sharedManager().getCountries().size() > 1;
        boolean bLanguageOn = LocaleManager.sharedManager().getCurrentCountry().getLocales().size() > 1;
        if (!bLanguageOn && !bCountryOn)
            return;
        NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
    }

    /**
     * Works out the chosen country and locale and applies them only if they differ from the
     * current ones. The method returns true for every item, including those it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bCountryOn = LocaleManager.sharedManager().getCountries().size() > 1;
        boolean bLanguageOn = LocaleManager.sharedManager().getCurrentCountry().getLocales().size() > 1;
        if (item.getItemId() == R.id.navigate_next && (bCountryOn || bLanguageOn)) {
            // Country IDs are turned into 0-based list positions by subtracting 1; the spinner
            // position is used in preference when the row has been drawn.
            int currentCountryPosition = Country.getCurrentCountryID() - 1;
            if (countrySpinner != null)
                currentCountryPosition = countrySpinner.getSelectedItemPosition();
            // This assumes the spinner lists countries in the same order as LocaleManager's
            // country list.
            RegionLocales.CountryEntry ce = LocaleManager.sharedManager().getCountries().get(currentCountryPosition);
            // A country with one locale always gets its first locale, and the language spinner is
            // not read.
            Locale lc = ce.getLocales().get(0);
            if (ce.getLocales().size() > 1) {
                int currentLanguagePosition = Language.getCurrentLanguageID(ce) - 1;
                if (languageSpinner != null)
                    currentLanguagePosition = languageSpinner.getSelectedItemPosition();
                lc = ce.getLocales().get(currentLanguagePosition);
            }
            boolean bNewCountry = false, bNewLanguage = false;
            // A new country always counts as a new language too, so the locale gets set even when
            // the language code is the same.
            if (!ce.getCountryCode().equalsIgnoreCase(LocaleManager.sharedManager().getCurrentCountry().getCountryCode())) {
                bNewCountry = true;
                bNewLanguage = true;
            }
            if (!lc.getLanguage().equalsIgnoreCase(LocaleManager.sharedManager().getCurrentLanguage())) {
                bNewLanguage = true;
            }
            // When both country and language change, the user is logged out before the new locale
            // is set. A language-only change keeps the login.
            if (bNewLanguage) {
                if (bNewCountry) {
                    AccountManager.logoutByUserByLocale();
                }
                LocaleManager.sharedManager().setLocale(ce, lc);
            }
            // StartActivity is refreshed whenever the Done item is handled, even when nothing
            // changed.
            if (getActivity() != null && getActivity() instanceof StartActivity) {
                ((StartActivity)getActivity()).refreshHome();
            }
        }
        return true;
    }

    /**
     * Returns a copy of origin with every element equal to resID removed and the rest kept in
     * order. It returns an equal-length copy when resID is absent.
     */
    private static int[] removeRowType(int[] origin, int resID) {
        ArrayList<Object> objList = new ArrayList<Object>();
        for (int i = 0; i < origin.length; i++) {
            if (origin[i] != resID)
                objList.add(origin[i]);
        }
        // Values are boxed into the list and parsed back from their text, which gives the same
        // ints.
        int newsize=  objList.size();
        int[] retItems = new int[newsize];
        for(int i=0;i< newsize;i++) {
            retItems[i] = Integer.parseInt(objList.get(i).toString());
        }
        return retItems;
    }

    /**
     * Inserts resID just before the first element equal to beforeValue, and returns origin unchanged
     * if resID is already present, so repeating a call never adds a second copy. Example: [0, 10,
     * 11, 12] with resID 18 and beforeValue 10 gives [0, 18, 10, 11, 12]; a second call with 19 gives
     * [0, 18, 19, 10, 11, 12].
     */
    private static int[] replaceRowType(int[] origin, int resID, int beforeValue) {
        // The early return makes repeated inserts harmless, which the country spinner's listener
        // depends on when the same country's language rows are requested again.
        for (int i = 0; i < origin.length; i++) {
            if (origin[i] == resID)
                return origin;
        }
        ArrayList<Object> objList = new ArrayList<Object>();
        int nextPos = origin.length;
        for (int i = 0; i < origin.length; i++) {
            if (origin[i] == beforeValue) {
                objList.add(resID);
                nextPos = i;
                break;
            }
            objList.add(origin[i]);
        }
        // The tail from beforeValue on is copied back only when beforeValue is not the last element. If
        // it is last, resID takes its place. If beforeValue is absent, the result is a plain copy
        // without resID.
        if (nextPos < origin.length - 1) {
            for (int i = nextPos; i < origin.length; i++) {
                objList.add(origin[i]);
            }
        }
        int newsize=  objList.size();
        int[] retItems = new int[newsize];
        for(int i=0;i< newsize;i++)
           retItems[i] = Integer.parseInt(objList.get(i).toString());
        return retItems;
    }

    /**
     * Returns a new array one longer than origin, with resID last; origin itself is left
     * unchanged.
     */
    private static int[] appendRowType(int[] origin, int resID) {
        ArrayList<Object> objList = new ArrayList<Object>();
        for (int i = 0 ; i< origin.length ; i++)
            objList.add(origin[i]);
        objList.add(resID);
        int newsize=  objList.size();
        int[] retItems = new int[newsize];
        for(int i=0;i< newsize;i++)
            retItems[i] = Integer.parseInt(objList.get(i).toString());
        return retItems;
    }

    /**
     * Draws each row from rowTypes and rowTitles. View ids 1, 2 and 3 mark header, About body and
     * switch layouts, so a recycled view is reused only for the same kind.
     */
    class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count comes from the static arrays, so notifyDataSetChanged is needed after the
            // country listener rewrites them.
            return rowTitles.length;
        }

        public Object getItem(int position) {
            return rowTitles[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Legal, country, language and About body rows are inflated fresh on every call; only
         * headers and non-last switch rows reuse convertView.
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            LayoutInflater inflater;
            View view = convertView;
            // Covers every link row in the legal group; the click listener below picks the page by
            // type.
            if (TYPE_PRIVACY_SUBJECT == rowTypes[position]
                    || TYPE_CPR_SUBJECT == rowTypes[position]
                    || TYPE_TERMS_USE_SUBJECT == rowTypes[position]
                    || TYPE_SWEEP_STAKE_ITEM == rowTypes[position]
                    || TYPE_SWEEP_STAKE_SUBJECT == rowTypes[position]
            ) {
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(
                        R.layout.setting_legal_item, parent, false);
                TextView itemHeaderView = (TextView) view.findViewById(
                        R.id.item_header);
                if (itemHeaderView != null) {
                    itemHeaderView.setText(context
                            .getResources().getStringArray(
                                    rowTitles[position])[0]);
                }
                // The position travels in the tag, so the listener reads the row type at click
                // time.
                view.setTag(position);
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int position = (Integer)v.getTag();
                        if (TYPE_PRIVACY_SUBJECT == rowTypes[position])
                        {
                            // Get the URL and viewer title
                            String url = UrlConfig.urlForStaticPage("privacy_policy.php");
                            String title = LocaleUtils.getString(R.string.TXT_TAB_PRIVACY);
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), url, title);
                        }
                        else if ((TYPE_CPR_SUBJECT == rowTypes[position]))
                        {
                            // Get the URL and viewer title
                            String url = UrlConfig.urlForStaticPage("cpr.php");
                            String title = LocaleUtils.getString(R.string.TXT_CALIFORNIA_PRIVACY_RIGHTS);
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), url, title);
                        }
                        else if ((TYPE_TERMS_USE_SUBJECT == rowTypes[position]))
                        {
                            // Get the URL and viewer title based on country
                            if (LocaleUtils.isUS()) {
                                String url = UrlConfig.urlForStaticPage("terms.php");
                                String title = LocaleUtils.getString(R.string.TXT_TERMS_SETTING);
                                NavigationUtils.StartCommonWebViewActivity(getActivity(), url, title);
                            } else {
                                String url = UrlConfig.urlForStaticPage("terms.php");
                                String title = LocaleUtils.getString(R.string.TXT_TAB_TERMS);
                                NavigationUtils.StartCommonWebViewActivity(getActivity(), url, title);
                            }
                        }
                        else if ((TYPE_SWEEP_STAKE_SUBJECT == rowTypes[position]))
                        {
                            // Get the URL and viewer title
                            String url = Price.getSweepStakeTermsUrl();
                            String title = LocaleUtils.getString(R.string.TXT_TAB_SWEET_STAKE);
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), url, title);
                        }
                        else if ((TYPE_SWEEP_STAKE_ITEM == rowTypes[position]))
                        {
                            // Get the URL and viewer title
                            String url = Price.getConductPolicyUrl();
                            String title = LocaleUtils.getString(R.string.TXT_TAB_CONDUCT_POLICY);
                            NavigationUtils.StartCommonWebViewActivity(getActivity(), url, title);
                        }
                    }
                });
                // Only the last legal row gets a divider: the sweepstakes row when it is shown,
                // otherwise the conduct row when it is shown, otherwise the terms row. Other link
                // rows fall through and return the bare view.
                if ((LocaleUtils.isUK() || LocaleUtils.isUS()) && Price.iskSweepStakeSwitchOn()) {
                    if (TYPE_SWEEP_STAKE_SUBJECT == rowTypes[position]) {
                        LinearLayout res = new LinearLayout(context);
                        res.setOrientation(LinearLayout.VERTICAL);
                        res.addView(view);
                        res.addView(createDivider());
                        return res;
                    }
                }
                else if (LocaleUtils.isUS() && Price.isConductPolicyOn()) {
                    if (TYPE_SWEEP_STAKE_ITEM == rowTypes[position]) {
                        LinearLayout res = new LinearLayout(context);
                        res.setOrientation(LinearLayout.VERTICAL);
                        res.addView(view);
                        res.addView(createDivider());
                        return res;
                    }
                }
                else if (TYPE_TERMS_USE_SUBJECT == rowTypes[position]) {
                    LinearLayout res = new LinearLayout(context);
                    res.setOrientation(LinearLayout.VERTICAL);
                    res.addView(view);
                    res.addView(createDivider());
                    return res;
                }

            }
            else if ( TYPE_LEGAL_SUBJECT == rowTypes[position]) {
                // A recycled view is reused only when its id is 1, which marks the header layout;
                // the cast assumes that layout's root is a TextView.
                if (convertView == null || convertView.getId() != 1) {
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.activity_about_list_subject,
                            parent, false);
                    convertView.setId(1);
                }
                TextView headerView = (TextView) convertView;
                if (headerView != null) {
                    headerView.setText(context
                            .getResources().getStringArray(
                                    rowTitles[position])[0]);
                }
                return convertView;
            }
            else if ((TYPE_COUNTRY_ITEM == rowTypes[position])) {
                // The country row is rebuilt on every draw, and a new spinner and adapter are
                // bound each time.
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.setting_select_country_item, parent, false);
                TextView itemHeaderView = (TextView) view.findViewById(R.id.item_header);
                if (itemHeaderView != null) {
                    itemHeaderView.setText(context.getResources().getStringArray(rowTitles[position])[0]);
                }

                countrySpinner = (Spinner)view.findViewById(R.id.setting_country_spinner);
                // Builds the country list for the spinner; with an empty list, no adapter is
                // attached and the row shows just its title and divider.
                List<Country> countries = Country.CountryList("");
                if (countries.size() > 0) {
                    countryAdapter = new CountryAdapter(getActivity(), R.layout.sp_item_edit_text, countries, countrySpinner);
                    // Touching the adapter's edit field opens the spinner's dropdown.
                    countryAdapter.setTouchListener(new CountryAdapter.TouchListener() {
                        @Override
                        public void onTouched(EditText editText) {
                            countrySpinner.performClick();
                        }
                    });
                    try{
                        countrySpinner.setAdapter(countryAdapter);
                        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try{
                                    // Returns early when the reported id matches the remembered
                                    // position, which avoids reshuffling rows again when the same
                                    // country is selected.
                                    if (id == selectedCountryPosition)
                                        return;
                                    selectedCountryPosition = position;
                                    // The language rows are shown only for countries with more
                                    // than one language, and this is decided again on each new
                                    // choice.
                                    List<Language> languages = Language.LanguageList(LocaleManager.sharedManager().getCountries().get(position));
                                    // replaceRowType leaves the arrays unchanged if the language
                                    // rows are already present, so switching between two
                                    // multi-language countries only refreshes the language
                                    // adapter.
                                    if (languages.size() > 1) {
                                        rowTypes = replaceRowType(rowTypes, TYPE_LANGUAGE_SUBJECT, TYPE_ABOUT_SUBJECT);
                                        rowTypes = replaceRowType(rowTypes, TYPE_LANGUAGE_ITEM, TYPE_ABOUT_SUBJECT);
                                        rowTitles = replaceRowType(rowTitles, R.array.settings_language, R.array.about_about);
                                        rowTitles = replaceRowType(rowTitles, R.array.settings_language_detail, R.array.about_about);
                                        SettingsAdapter.this.notifyDataSetChanged();
                                        if (languageAdapter != null)
                                            languageAdapter.setLanguages(languages);
                                    } else {
                                        // removeRowType does nothing when the rows are absent, so
                                        // this branch can run safely more than once.
                                        rowTypes = removeRowType(rowTypes, TYPE_LANGUAGE_SUBJECT);
                                        rowTypes = removeRowType(rowTypes, TYPE_LANGUAGE_ITEM);
                                        rowTitles = removeRowType(rowTitles, R.array.settings_language);
                                        rowTitles = removeRowType(rowTitles, R.array.settings_language_detail);
                                        SettingsAdapter.this.notifyDataSetChanged();
                                    }
                                } catch(Exception ex){
                                    ErrorReporter.error(ex.toString());
                                }
                            }
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                        // On the first draw, the spinner shows the current country, converted from
                        // its 1-based ID. On later draws, it restores the remembered choice.
                        if (selectedCountryPosition == -1) {
                            countrySpinner.setSelection(Country.getCurrentCountryID() - 1);
                            selectedCountryPosition = Country.getCurrentCountryID() - 1;
                        } else {
                            countrySpinner.setSelection(selectedCountryPosition);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                LinearLayout res = new LinearLayout(context);
                res.setOrientation(LinearLayout.VERTICAL);
                res.addView(view);
                res.addView(createDivider());
                return res;
            }
            else if (TYPE_LANGUAGE_ITEM == rowTypes[position]) {
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.setting_select_country_item, parent, false);
                TextView itemHeaderView = (TextView) view.findViewById(R.id.item_header);
                if (itemHeaderView != null) {
                    itemHeaderView.setText(context.getResources().getStringArray(rowTitles[position])[0]);
                }

                languageSpinner = (Spinner)view.findViewById(R.id.setting_country_spinner);
                // Languages come from the country picked on this screen when there is one, and
                // from the current country otherwise.
                RegionLocales.CountryEntry countryItem = LocaleManager.sharedManager().getCurrentCountry();
                if (selectedCountryPosition != -1)
                    countryItem = LocaleManager.sharedManager().getCountries().get(selectedCountryPosition);
                List<Language> languages = Language.LanguageList(countryItem);
                // With no languages, the bare row is returned without an adapter or a divider.
                if (languages.size() < 1)
                    return view;
                languageAdapter = new LanguageAdapter(getActivity(), R.layout.sp_item_edit_text, languages, languageSpinner);
                languageAdapter.setTouchListener(new CountryAdapter.TouchListener() {
                    @Override
                    public void onTouched(EditText editText) {
                        languageSpinner.performClick();
                    }
                });
                try{
                    if (languageSpinner != null) {
                        languageSpinner.setAdapter(languageAdapter);
                        // Sets the spinner's spoken description from the accessibility message
                        // catalog.
                        languageSpinner.setContentDescription(MessageCatalog.getInstance().getMessage(MessageCatalog.languagePromptKey));
                        languageSpinner.setLabelFor(android.R.id.text1);
                        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                        // The preselection uses the 1-based language ID converted to a position
                        // for that country.
                        languageSpinner.setSelection(Language.getCurrentLanguageID(countryItem) - 1);
                        //skip if only one.
                        if (languageAdapter.getCount() == 1)
                            languageSpinner.setClickable(false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The language row is wrapped with a divider below it.
                LinearLayout res = new LinearLayout(context);
                res.setOrientation(LinearLayout.VERTICAL);
                res.addView(view);
                res.addView(createDivider());
                return res;
            }
            else if (TYPE_SIGNOUT_SUBJECT == rowTypes[position] || TYPE_ABOUT_SUBJECT == rowTypes[position]){
                // Sign-out and About headers share the header layout and the id 1 recycling rule.
                if (convertView == null || convertView.getId() != 1) {
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.activity_about_list_subject,
                            parent, false);
                    convertView.setId(1);
                }
                TextView headerView = (TextView) convertView;
                if (headerView != null) {
                    headerView.setText(context
                            .getResources().getStringArray(
                                    rowTitles[position])[0]);
                }
                return convertView;
            } else if (TYPE_LEGAL_SUBJECT == rowTypes[position] || TYPE_COUNTRY_SUBJECT== rowTypes[position] || TYPE_LANGUAGE_SUBJECT == rowTypes[position]) {
                if (convertView == null || convertView.getId() != 1) {
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.activity_about_list_subject,
                            parent, false);
                    convertView.setId(1);
                }
                TextView headerView = (TextView) convertView;
                if (headerView != null) {
                    headerView.setText(context
                            .getResources().getStringArray(
                                    rowTitles[position])[0]);
                }
                return convertView;
            } else if (TYPE_ABOUT_ITEM == rowTypes[position]) {
                // About body rows are inflated fresh and marked with id 2, so no header or switch
                // branch reuses them.
                inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.activity_about_list_item, parent, false);
                convertView.setId(2);
                // Entry 0 is the header. Entry 1 is used as a format pattern, and the result is
                // parsed as HTML.
                String[] items = context.getResources().getStringArray(rowTitles[position]);
                TextView headerView = (TextView) convertView.findViewById(R.id.item_header);
                headerView.setText(items[0]);
                // Show autolinks. Create a Spannable with the HTML content. Pass this to setText
                TextView bodyView = (TextView) convertView.findViewById(R.id.item_body);
                // LinkMovementMethod makes links in the HTML body clickable.
                bodyView.setMovementMethod(LinkMovementMethod.getInstance());
                Spanned htmlBody = Html.fromHtml(String.format(items[1], 2021));
                bodyView.setText(htmlBody);
                return convertView;
            } else if (TYPE_ABOUT_VERSION == rowTypes[position]) {
                // The version row is built like the About body, then its body text is replaced
                // with the app's full version string.
                inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.activity_about_list_item, parent, false);
                convertView.setId(2);
                String[] items = context.getResources().getStringArray(rowTitles[position]);
                TextView headerView = (TextView) convertView.findViewById(R.id.item_header);
                headerView.setText(items[0]);
                // Show autolinks. Create a Spannable with the HTML content. Pass this to setText
                TextView bodyView = (TextView) convertView.findViewById(R.id.item_body);
                bodyView.setMovementMethod(LinkMovementMethod.getInstance());
                Spanned htmlBody = Html.fromHtml(String.format(items[1], 2021));
                bodyView.setText(htmlBody);
                if (TYPE_ABOUT_VERSION == rowTypes[position]) {
                    try {
                        // If the version lookup throws, the formatted HTML body stays in place.
                        String version = JsonUtils.getAppFullVersion(context);
                        bodyView.setText(version);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // As the final row, it hides its divider and shows the shadow view.
                    convertView.findViewById(R.id.item_divider).setVisibility(View.INVISIBLE);
                    TextView shadomView = (TextView) convertView.findViewById(R.id.item_shdow);
                    if (shadomView != null) {
                        shadomView.setVisibility(View.VISIBLE);
                    }
                }
                return convertView;
            } else {
                // Connect rows recycle a switch view (id 3) only when this is not the divider row,
                // because that row needs the wrapper from buildRow. The reused button's listener
                // reads the updated tag, so it stays correct.
                if (convertView != null && convertView.getId() == 3 && position != switchRowIndex) {
                    String[] items = context.getResources().getStringArray(rowTitles[position]);
                    ((TextView) convertView.findViewById(R.id.item_header)).setText(items[0]);
                    Button buttonView = (Button) convertView.findViewById(R.id.ctrl_switch);
                    buttonView.setTag(position);
                    buttonView.setEnabled(isSwitchEnabled(position));
                    return convertView;
                }
                // A new switch row is built when there is no matching view to recycle.
                view = buildRow(position, parent);
            }
            return view;
        }

        /**
         * Adds a divider under the switch row at switchRowIndex and returns every other switch row
         * bare.
         */
        private View buildRow(int position, ViewGroup parent) {
            if (position != switchRowIndex) {
                return createSwitchItem(position, parent);
            }
            LinearLayout res = new LinearLayout(context);
            res.setOrientation(LinearLayout.VERTICAL);
            res.addView(createSwitchItem(position, parent));
            res.addView(createDivider());
            return res;
        }

        /**
         * The button is enabled when the source reports it is connected. A tap disables it right
         * away, so repeated taps cannot trigger connect twice before the row redraws.
         */
        private View createSwitchItem(int position, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View convertView = inflater.inflate(R.layout.activity_about_list_item_switch, parent, false);
            // Id 3 lets getView recognise this layout when it is recycled.
            convertView.setId(3);

            String[] items = context.getResources().getStringArray(rowTitles[position]);
            TextView headerView = (TextView) convertView.findViewById(R.id.item_header);
            headerView.setText(items[0]);

            Button buttonView = (Button) convertView.findViewById(R.id.ctrl_switch);
            buttonView.setTag(position);
            buttonView.setEnabled(isSwitchEnabled(position));
            // The click handler reads the position from the tag instead of capturing it, so a
            // recycled row acts on its new position.
            buttonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button button = (Button)v;
                    if (button.isEnabled()) {
                        button.setEnabled(false);
                        triggerSwitch((Integer) button.getTag());
                    }
                }
            });
            // The row at position 1 hides its divider.
            if (position == 1) {
                View divider = convertView.findViewById(R.id.item_divider);
                if (divider != null) {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * A spacer of 10 dp, converted to pixels, with the card background; it separates the sections.
     */
    private TextView createDivider() {
        TextView textView = new TextView(context);
        textView.setBackground (ResourcesCompat.getDrawable(context.getResources(), R.drawable.back_card_metro, null));
        textView.setHeight(JsonUtils.dipToPixels(10));
        return textView;
    }

    /**
     * Position is turned into a source through the row's type; rows that are not connect rows map
     * to Unknown.
     */
    private boolean isSwitchEnabled(int position) {
        PhotoSourceManager photoSource = PhotoSourceManager.getInstance();
        PhotoSourceManager.PhotoSource srcSource = toSourceType(position);
        return photoSource.isConnected(srcSource);
    }

    private void triggerSwitch(int position) {
        PhotoSourceManager photoSource = PhotoSourceManager.getInstance();
        PhotoSourceManager.PhotoSource srcSource = toSourceType(position);
        // Passes this fragment to the source manager along with the source for the row at that
        // position.
        photoSource.connect(srcSource, this);
    }

    /**
     * Maps a connect row's type to its photo source; every other type, including the sign-out row,
     * stays Unknown.
     */
    private PhotoSourceManager.PhotoSource toSourceType(int position) {
        PhotoSourceManager.PhotoSource srcSource = PhotoSourceManager.PhotoSource.Unknown;
        switch (rowTypes[position]) {
            case TYPE_FACEBOOK_SUBJECT:
                srcSource = PhotoSourceManager.PhotoSource.Facebook;
                break;
            case TYPE_ISTAGRAM_SUBJECT:
                srcSource = PhotoSourceManager.PhotoSource.Instagram;
                break;
            case TYPE_DROPBOX_SUBJECT:
                srcSource = PhotoSourceManager.PhotoSource.Dropbox;
                break;
            case TYPE_GOOGLE_SUBJECT:
                srcSource = PhotoSourceManager.PhotoSource.GoogleDrive;
                break;
            case TYPE_MICROSOFT_SUBJECT:
                srcSource = PhotoSourceManager.PhotoSource.OneDrive;
                break;
            case TYPE_SNAPFISH_SUBJECT:
                srcSource = PhotoSourceManager.PhotoSource.SnapFish;
                break;
        }
        return srcSource;
    }
}
