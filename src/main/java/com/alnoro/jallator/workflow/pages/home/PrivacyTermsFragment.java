/*
 * Embeds a single FAQ web page in a ViewPager inside a host activity, reusing the privacy-terms
 * layout with that layout's own action bar view hidden. WebTabPagerAdapter gives each
 * WebViewFragment this fragment as its PageSelectListener and its position as tabIndex, so a link
 * inside a page can call selectPage to move the pager. The starting page comes from the SelectPage
 * argument set by newInstacne. The lifecycle callbacks write selectedPage to the
 * PrivacyTerms_page_number preference, the same key PrivacyTermsActivity uses.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;

public class PrivacyTermsFragment extends FBYBaseFragment implements
        ActionBar.TabListener, ViewPager.OnPageChangeListener, PageSelectListener
{
    private Context context;
	protected ViewPager viewPager;
    protected WebTabPagerAdapter tabAdapter;
    
    private ActionBar actionBar;
    private int pendingPage;
    private int selectedPage;

    private ActionBar.Tab faqTab;
    @Override
    protected void release(){}
    
    /**
     * URLs and titles live in two parallel lists that addPage grows together, so index i of each
     * describes page i.
     */
    private class WebTabPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<String> urls = new ArrayList<String>();
        private ArrayList<String> titles = new ArrayList<String>();
        private Context context;
        public WebTabPagerAdapter(Activity activity, FragmentManager fm) {
            super(fm);
            context = activity;
        }
        
        public void addPage(String title, String url) {
            urls.add(url);
            titles.add(title);
            this.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a WebViewFragment for the stored URL, wired back to this fragment so
            // its privacy-jump links reach selectPage with the page's own index.
            WebViewFragment item = WebViewFragment.newInstacne(context,0,urls.get(position));
            item.listener = PrivacyTermsFragment.this;
            item.tabIndex = position;
            return item;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Modulo wraps the position into the title list, e.g. position 2 with one title
            // returns title 0.
            return titles.get(position % titles.size() ).toUpperCase();
        }
    }
    
    /**
     * The page goes into the arguments bundle, while the context is only held in a field set here.
     */
    public static PrivacyTermsFragment newInstacne(Context context, int page){
    	PrivacyTermsFragment fragment = new PrivacyTermsFragment();
    	Bundle args = new Bundle();
		args.putInt("SelectPage", page);
		fragment.setArguments(args);
		fragment.context = context;
		return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_privacy_terms, container, false);
        
        // The layout's own action bar view is hidden because the host activity supplies the action
        // bar.
        View separator = v.findViewById(R.id.actionbar);
        separator.setVisibility(View.GONE);
        
        viewPager = (ViewPager) v.findViewById(R.id.privacyterms_viewpager);
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar!=null){
	        actionBar.setDisplayShowTitleEnabled(true);
	        // Hides the host's home view and its parent when it is in the activity's view tree;
	        // when it is not found nothing changes.
	        View mActionBarContentView = getActivity().findViewById(android.R.id.home);
	        if(mActionBarContentView!=null){
	        	((View)mActionBarContentView.getParent()).setVisibility(View.GONE);
	        	mActionBarContentView.setVisibility(View.GONE);
	        }
        }
        // Needed so onCreateOptionsMenu below is called, which clears the host's menu items while
        // this fragment is shown.
        setHasOptionsMenu(true);
        
        // The child fragment manager makes the page fragments belong to this fragment, so their
        // lifecycle follows it rather than the activity.
        tabAdapter = new WebTabPagerAdapter(getActivity(), getChildFragmentManager());
        tabAdapter.addPage(getString(R.string.FAQs), UrlConfig.urlFAQ());
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        viewPager.setAdapter(tabAdapter);
	        
        // With no arguments getArguments() returns null and the call throws; the catch reports it
        // and starts on page 0.
        try{
	  		selectedPage = getArguments().getInt("SelectPage");
        }
        catch(Exception exp)
        {
            selectedPage = 0;
            ErrorReporter.error(exp.toString());
        }
        
        viewPager.setCurrentItem(selectedPage);
        
        return v;
    }
    
    @Override
    public void onPause() {
    	LocaleManager.sharedManager().pauseServices(getContext());
        // Saved in both onPause and onStop; selectedPage holds the page taken from the arguments.
        PreferenceStore.instance().saveInt("PrivacyTerms_page_number",selectedPage);
        super.onPause();
    }
    
    @Override
    public void onStop() {
        PreferenceStore.instance().saveInt("PrivacyTerms_page_number",selectedPage);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Notifying on each start makes the pager query its page count and titles again.
        tabAdapter.notifyDataSetChanged();
        // The toolbar is flattened only when the host is an FBYActivity on API 21 or later, where
        // setElevation exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null && getActivity() instanceof FBYActivity) {
            if(((FBYActivity)getActivity()).getToolbar() != null) {
                ((FBYActivity)getActivity()).getToolbar().setElevation(0);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        PreferenceStore.instance().setInt("PrivacyTerms_page_number",selectedPage);
        if(actionBar!=null){
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	menu.clear();
    }
    
    @Override
    public void selectPage(int page) {
        // The requested page is kept in pendingPage even before the view exists; the pager moves
        // only once it has been created.
        pendingPage = page;
        if(viewPager !=null){
            viewPager.setCurrentItem(page);
        }
    }
    
    /**
     * Mirrors the pager position into the host action bar's selected navigation item.
     */
    @Override
    public void onPageSelected(int position)
    {
    	((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(position);
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // The FAQ tab maps to page 1 and any other tab to page 0.
        if(tab == faqTab)
            viewPager.setCurrentItem(1);
        else
            viewPager.setCurrentItem(0);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        
    }
    @Override
    public void onPageScrollStateChanged(int state) {
        
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels)
    {    
        
    }
}
