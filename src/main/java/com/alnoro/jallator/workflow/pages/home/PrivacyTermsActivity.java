/*
 * Shows the privacy policy and the terms of use as two swipeable pages, each a WebViewFragment
 * that loads a static page URL passed in its WebData argument. onCreate builds the pager and its
 * adapter and reads an optional SelectPage extra. onPause and onResume store and restore the
 * visible page under the PrivacyTerms_page_number preference, so the same tab comes back. Back and
 * the up arrow both finish the screen with RESULT_OK, and other menu items go to the shared
 * NavigationUtils handler.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.wrenda.commonlibrary.model.AccountPageModel;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;

public class PrivacyTermsActivity extends FBYActivity{

	public static String policyTermsAction = "android.intent.action.policyterms";
	protected Context activity;
    protected ViewPager viewPager;
    protected TabPagerAdapter adapter;
    
    private ActionBar actionBar;
    private int selectedPage;
    private String forwardPage;

    /**
     * Holds the tab descriptors and builds each page's fragment from its stored class and
     * arguments when the pager asks for that position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
		private final ArrayList<AccountPageModel> tabs = new ArrayList<AccountPageModel>();
		private final Context context;

		public TabPagerAdapter(FragmentActivity activity) {
			super(activity.getSupportFragmentManager());
			this.context = activity;
		}

		@SuppressWarnings("unchecked")
		public void addTab(String title, Class<? extends Fragment> clazz, Bundle args) {
			AccountPageModel tab = new AccountPageModel(clazz, args, title);
			tabs.add(tab);
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			try {
				AccountPageModel tab = tabs.get(position);
				// Fragment.instantiate creates the fragment by class name and attaches tab.args as
				// its arguments, so the WebData URL set in onCreate reaches the page.
				Fragment fragment = Fragment.instantiate(context, tab.fragmentClass.getName(), tab.args);
				// When a forward page is set, it is passed on with the package prefix removed,
				// e.g. com.alnoro.jallator.a.B becomes a.B; a bundle is created first if the tab
				// had no arguments.
				if(forwardPage!=null){
					if(fragment.getArguments()==null){
						fragment.setArguments(new Bundle());
					}
					fragment.getArguments().putString("ForwardPage", forwardPage.replace("com.alnoro.jallator.", ""));
				}
				return fragment;
			}catch(Exception ex) {
				return new Fragment();
			}
		}


		@Override
		public int getCount() {
			if(tabs != null) {
				return tabs.size();
			}else {
				return 0;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
            // The modulo wraps the index into the tab range, e.g. position 3 with two tabs returns
            // the title of tab 1.
            return tabs.get(position % tabs.size() ).title.toUpperCase();
        }
	}
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_terms);
		activity = this;
		
		this.actionBar = this.getSupportActionBar();
		
		if(this.actionBar!=null) {
			this.actionBar.setDisplayHomeAsUpEnabled(true);
			this.setTitle(activity.getResources().getString(R.string.policy_terms));
		}
		
        viewPager = (ViewPager) findViewById(R.id.privacyterms_viewpager);
        adapter = new TabPagerAdapter(this);

        // Each tab gets its own Bundle; privacy is added first, so it is page 0 and terms is page
        // 1.
        Bundle bundle = new Bundle();
        bundle.putString("WebData",UrlConfig.urlForStaticPage("privacy_policy.php"));
        adapter.addTab(LocaleUtils.getString(R.string.TXT_TAB_PRIVACY), WebViewFragment.class, bundle);

        Bundle termsBundle = new Bundle();
	    termsBundle.putString("WebData",UrlConfig.urlForStaticPage("terms.php"));
        adapter.addTab(LocaleUtils.getString(R.string.TXT_TAB_TERMS), WebViewFragment.class, termsBundle);

        viewPager.setAdapter(adapter);
        this.getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try{
        	// With no extras getExtras() returns null and the getInt call throws; the catch
        	// reports it and falls back to page 0.
        	Bundle extras = getIntent().getExtras();
	  		selectedPage = extras.getInt("SelectPage");
        }
        catch(Exception exp)
        {
            selectedPage = 0;
            ErrorReporter.error(exp.toString());
        }
        
	}
	
	
	@Override
	public void onBackPressed() {
		// RESULT_OK is set before finishing so a caller waiting for a result sees a normal close.
		setResult(RESULT_OK);
		finish();
	}
	
	
	@Override
	protected void onPause() {
        // Saving the visible page here lets onResume restore it; the preference key is shared with
        // PrivacyTermsFragment.
        selectedPage = viewPager.getCurrentItem();
        PreferenceStore.instance().saveInt("PrivacyTerms_page_number",selectedPage);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // A stored page number wins over the SelectPage extra, which is only the fallback when
        // nothing has been saved yet.
        selectedPage = PreferenceStore.instance().getInt("PrivacyTerms_page_number",selectedPage);
		viewPager.setCurrentItem(selectedPage);
		// setElevation exists only from API 21, so the toolbar above the pager is flattened only
		// on those versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getToolbar()!=null) {
			getToolbar().setElevation(0);
		}

		TrackerHelper.sendTaplyticsView(this, "Home-PrivacyTerms");
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}else{
			NavigationUtils.CommangMenuOperation(this, this, 0, item);
		}
		return true;
	}
}
