/*
 * Shows one web page full screen. actionStart packs the URL, the title and a done-button flag into
 * the intent extras, and onCreate reads them back and places a WebViewFragment in the content
 * container. The fragment is created without its own menu, so this activity's options menu applies
 * and gains a Done action when requested. Both the up arrow and Done navigate back.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.zalrolix.fpfr.R;

public class WebViewActivity extends FBYActivity{

	private String webUrl;
	private String title;
	private boolean showDoneButton;
	private WebViewFragment webFragment;
	
	@Override
    protected void onStop() {
	    super.onStop();
	}
	
	@Override
	protected void onPause() {
		LocaleManager.sharedManager().pauseServices(this);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webview);
		NavigationUtils.CommonSetActionbarIcon(this);
		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Missing extras leave webUrl and title null and showDoneButton false, because
			// actionStart puts the URL and title only when non-empty and getBoolean defaults to
			// false.
			webUrl = bundle.getString("WebData");
			title = bundle.getString("Title");
			showDoneButton = bundle.getBoolean("DoneActionBar");
			this.setTitle(title);
		}
		
		// Runs on every creation, so after recreation a new fragment replaces the restored one;
		// false keeps the fragment from clearing this activity's menu.
		webFragment = WebViewFragment.newInstacne(this,-1,webUrl,false);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.activity_webview_content, webFragment).commit();
	}

	public static void actionStart(Activity activity, String url, String title, boolean setDoneActionBar){
		Intent intent = new Intent(activity, WebViewActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("DoneActionBar", setDoneActionBar);
		if (!TextUtils.isEmpty(url)) {
			bundle.putString("WebData", url);
		}
		if (!TextUtils.isEmpty(title)) {
			bundle.putString("Title", title);
		}
		intent.putExtras(bundle);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Launch goes through BaseApplication.startOrPendIntent rather than a direct
		// startActivity; the slide-in transition is then applied to the calling activity.
		BaseApplication.startOrPendIntent(activity, intent);
		
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// An IllegalStateException from back navigation is swallowed, so the tap simply has no
			// effect.
			try {
				onBackPressed();
			}catch(IllegalStateException ex) {
				// ignored
			}
		}else {
			final int itemID = item.getItemId();
			switch(itemID){
			default:
				break;
			}
		}
		
		return true;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.sendTaplyticsView(this, "Home-WebView-m_title");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(showDoneButton){
			// The string resource ID doubles as the menu item ID. A custom action view receives
			// the item's clicks, so the listener on that view handles Done instead of
			// onOptionsItemSelected.
			MenuItem item = menu.add(1, R.string.done_legal, Menu.NONE, R.string.done_legal);
			View doneActionBarView = LayoutInflater.from(this).inflate(R.layout.info_actionber, null);
			item.setActionView(doneActionBarView);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			doneActionBarView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						onBackPressed();
					}catch(IllegalStateException ex) {
						// ignored
					}
				}
			});
		}
        return super.onCreateOptionsMenu(menu);
    }
}
