/*
 * Displays one URL in a WebView with JavaScript enabled, showing a progress indicator until a page
 * finishes loading. newInstacne stores the URL and a menu flag in the arguments, and onCreate
 * copies them into fields before onCreateView loads the page. LinkWebViewClient routes navigation:
 * some links load in place, a privacy-jump link asks the listener to select a pager page,
 * app-scheme links go to DeepLinkManager, and all others open in an external activity.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.tools.TLSCompatibleWebViewClient;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;

public class WebViewFragment extends FBYBaseFragment{
	private ProgressBar progressBar;

	WebView webView;
	private String url;
	private boolean hasOwnMenu;

	public Context host;

	public PageSelectListener listener;
	public int tabIndex;

	public static WebViewFragment newInstacne(Context context, int backgroundResourceID, String webData){
		return newInstacne(context, backgroundResourceID, webData,true);
	}

	/**
	 * When the fragment is created through Fragment.instantiate with only a WebData bundle, as
	 * PrivacyTermsActivity does, HasOwnMenu reads false and host stays null.
	 */
	public static WebViewFragment newInstacne(Context context, int backgroundResourceID, String webData,boolean hasOwnMenu){
		WebViewFragment fragment = new WebViewFragment();
	    Bundle args = new Bundle();
	    args.putInt("BackgroundResourceID", backgroundResourceID);
	    args.putString("WebData", webData);
	    args.putBoolean("HasOwnMenu",hasOwnMenu);
	    fragment.setArguments(args);
	    fragment.host = context;
        return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		progressBar = (ProgressBar) v.findViewById(R.id.fragemnt_webivew_indicator);
		progressBar.setVisibility(View.VISIBLE);

		webView = (WebView)v.findViewById(R.id.fragment_webview_web);
		// With hasOwnMenu true the fragment joins the options menu and onCreateOptionsMenu clears
		// it; with false the host's menu is left as it is.
		setHasOptionsMenu(hasOwnMenu);

		if (webView != null) {
			webView.setWebViewClient(new LinkWebViewClient());
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// onCreate has already copied url from the arguments; the indicator stays visible
			// until onPageFinished.
			webView.loadUrl(url);
		}

		return v;
	}

    @Override
    protected void release() {
    	
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
    }
	
	@Override
	public void onPause() {
		LocaleManager.sharedManager().pauseServices(getContext());
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, and so before onCreateView, which needs both values.
		Bundle args = getArguments();
		if (args != null) {
			url = args.getString("WebData");
			hasOwnMenu = args.getBoolean("HasOwnMenu");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private class LinkWebViewClient extends TLSCompatibleWebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView itself load URLs that start with authorize.
			if(url.startsWith("authorize")){
				return false;
			}
			else if (url.contains("mobile_client_internal_jump=privacy")) {        // jump back when click on the privacy page in terms page
				if (listener == null) {
					try {
						WebViewFragment.this.getActivity().setTitle(LocaleUtils.getString(R.string.TXT_TAB_PRIVACY));
					} catch (Exception e) {
					}
					return false;
				}

				// With a listener, the pager is asked to select this fragment's own tabIndex, and
				// the WebView does not load the URL.
				listener.selectPage(tabIndex);
			} else if (url.startsWith("freeprintsapp:")) {
				FragmentActivity fragmentActivity = WebViewFragment.this.getActivity();
				if (fragmentActivity != null) {
					// Order matters: the link is registered, then an upsell is offered, then the
					// app navigates to the link's target; nothing happens while the fragment is
					// detached.
					DeepLinkManager.sharedController().openDeepLink(url, DeepLinkManager.DeepLinkSource.FACEBOOK);
					DeepLinkManager.sharedController().presentUpsell(fragmentActivity, UpsellSource.PCU_FROM_DEEPLINK);
					DeepLinkManager.sharedController().navigateToJumpTarget(fragmentActivity, url);
				}
			} else {
				// Any other URL is handed to an external activity through ACTION_VIEW; when no
				// activity can handle it, the link is dropped silently.
				Intent mIntent = new Intent(Intent.ACTION_VIEW);
				mIntent.setData(Uri.parse(url));
				FragmentActivity fragmentActivity = WebViewFragment.this.getActivity();
				if (fragmentActivity != null) {
					try {
						fragmentActivity.startActivity(mIntent);
					} catch (ActivityNotFoundException e) {
					}
				}
			}

			// True tells the WebView not to load the URL itself.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs for each finished page; INVISIBLE rather than GONE keeps the indicator's layout
			// space.
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
