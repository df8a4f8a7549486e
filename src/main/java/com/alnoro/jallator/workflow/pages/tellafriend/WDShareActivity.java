/*
 * Shows a bottom-sheet share menu over a transparent, screen-sized layer and sends the user's
 * invite through Facebook, Twitter, email or SMS. The static builders turn localized templates, an
 * experiment flag and the account's invite code into message text and an invite link. Twitter and
 * Facebook results come back through onActivityResult. A recorded invite runs on a background
 * thread and posts success or failure to the main-thread handler, which shows feedback and
 * finishes the activity. Dismissing the sheet, tapping the blank layer, or sending by email or SMS
 * also finishes it.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class WDShareActivity extends FBYActivity {

	/**
	 * Transparent layer behind the sheet, sized to the full screen in onCreate and
	 * updateBlankLayerSize; a tap on it finishes the activity.
	 */
	private LinearLayout blankLayer;

	protected BottomSheetLayout bottomSheetLayout;

	protected CallbackManager callbackManager;

	protected ShareDialog shareDialog;

	private ProgressDialog progressDialog;

	/**
	 * Read from the "from_rewards" extra; it is passed negated to Price.getInviteAndEarnRule and
	 * suppresses the success toast in the handler.
	 */
	private boolean fromRewards;

	/**
	 * Screen sides measured once in onCreate, so later resizes only swap which side is the width.
	 */
	private int screenShortSide;

	private int screenLongSide;

	/**
	 * Closing the sheet closes the whole activity; callers that dismiss the sheet without wanting
	 * that must remove this listener first.
	 */
	OnSheetDismissedListener sheetDismissCallback = new OnSheetDismissedListener() {

		@Override
		public void onDismissed(BottomSheetLayout bottomSheetLayout) {
			finish();
		}

	};

	/**
	 * Picks the B template only when the account is not on the "invite_earn" baseline and the
	 * locale is US or UK. US/UK templates take two arguments (code, then link); other locales take
	 * only the link.
	 */
	static String buildInviteEmail(boolean fromRewards) {
		String shareTxt = LocaleUtils.getString(R.string.TXT_SHARE_SMS_EMAIL);
		if (!AccountManager.isVariationBaseline("invite_earn") && (LocaleUtils.isUS() || LocaleUtils.isUK()))
			shareTxt = LocaleUtils.getString(R.string.TXT_SHARE_SMS_EMAIL_B);

		// Converts the first "%@" placeholder to "%s" so String.format can fill it, e.g. "join/%@"
		// with code AB12 becomes "join/AB12".
		String inviteBaseTxt = Price.getInviteAndEarnRule(!fromRewards);
		if (inviteBaseTxt.contains("%@")) {
			inviteBaseTxt = inviteBaseTxt.replaceFirst("%@", "%s");
		}
		String inviteUrl = String.format(inviteBaseTxt, AccountManager.getInviteCode());
		String inviteCode = AccountManager.getInviteCode();

		if (!LocaleUtils.isUS() && !LocaleUtils.isUK()) {
			shareTxt = String.format(shareTxt, inviteUrl);
		} else
			shareTxt = String.format(shareTxt, inviteCode, inviteUrl);
		return shareTxt;
	}

	/**
	 * Same link derivation as in buildInviteEmail, returned alone for the Twitter composer and
	 * Facebook link content.
	 */
	static String buildInviteUrl(boolean fromRewards) {
		String inviteUrl = Price.getInviteAndEarnRule(!fromRewards);
		if (inviteUrl.contains("%@")) {
			inviteUrl = inviteUrl.replaceFirst("%@", "%s");
		}
		return String.format(inviteUrl, AccountManager.getInviteCode());
	}

	static String buildFacebookInviteText() {
		String shareTxt = LocaleUtils.getString(R.string.TXT_SHARE_INVITE_FACEBOOK);
		if (!AccountManager.isVariationBaseline("invite_earn") && (LocaleUtils.isUS() || LocaleUtils.isUK()))
			shareTxt = LocaleUtils.getString(R.string.TXT_SHARE_INVITE_FACEBOOK_B);

		String inviteCode = AccountManager.getInviteCode();
		// The link slot is filled with an empty string; the link itself is attached separately as
		// the share content URL.
		String inviteUrl = "";

		if (!LocaleUtils.isUS() && !LocaleUtils.isUK()) {
			shareTxt = String.format(shareTxt, inviteUrl);
		} else
			shareTxt = String.format(shareTxt, inviteCode, inviteUrl);
		return shareTxt;
	}

	/**
	 * Created as a field, so it is bound to the thread that constructs the activity; background
	 * invite threads post results here. Every case falls through to finish(), so any message
	 * closes the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // record twitter invite
				recordInvite("TWITTER");
				break;
			case 1: // facebook share error
				hideProgress();
				Bundle bundle = msg.getData();
				ToastMaker.makeText(WDShareActivity.this, bundle.getString("exception"), Toast.LENGTH_SHORT).show();
				break;
			// Tells other screens to refresh their remaining count through a local broadcast, then
			// refetches rewards.
			case 2: // get invite reward successful.
				hideProgress();
				if (!fromRewards) {
					String successTxt = LocaleUtils.getString(R.string.DLG_TEXT_INVITE_SUCCESS);
					successTxt = String.format(successTxt, AccountManager.getEarnedFreedCount());
					ToastMaker.makeText(WDShareActivity.this, successTxt, Toast.LENGTH_LONG).show();
				}

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("refresh_remain_count");
				LocalBroadcastManager.getInstance(WDShareActivity.this).sendBroadcast(broadcastIntent);

				RewardsManager.getInstance().fetchRewards(null);

				break;
			case 3: // get invite reward Failed
				hideProgress();

				// The failure toast is shown only when AccountManager holds a non-empty reason.
				if (!TextUtils.isEmpty(AccountManager.getFailReason()))
					ToastMaker.makeText(WDShareActivity.this, AccountManager.getFailReason(), Toast.LENGTH_LONG).show();
				break;
			case 4: // start record invite.
				showProgress();

				recordInvite("FACEBOOK");
				break;
			case 5: // facebook result failed
				hideProgress();
				Bundle messageBundle = msg.getData();
				ToastMaker.makeText(WDShareActivity.this, messageBundle.getString("exception"), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			finish();
		}

	};

	/**
	 * True when the Twitter intent is a plain view intent rather than the composer;
	 * onActivityResult then records the invite even without RESULT_OK.
	 */
	boolean twitterComposerOpened = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_transparent);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		fromRewards = getIntent().getBooleanExtra("from_rewards", false);

		// Orders the two sides by length regardless of the current orientation, e.g. 1080×1920
		// gives long 1920 and short 1080.
		if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
			this.screenLongSide = displaymetrics.widthPixels;
			this.screenShortSide = displaymetrics.heightPixels;
		} else {
			this.screenLongSide = displaymetrics.heightPixels;
			this.screenShortSide = displaymetrics.widthPixels;
		}

		bottomSheetLayout = ((BottomSheetLayout) findViewById(R.id.bottomsheet));

		blankLayer = ((LinearLayout) findViewById(R.id.layer_blank));
		FrameLayout.LayoutParams framP = (FrameLayout.LayoutParams) this.blankLayer.getLayoutParams();
		// In landscape the layer gets long×short; in portrait it gets short×long.
		if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
			framP.width = this.screenLongSide;
			framP.height = this.screenShortSide;
		} else {
			framP.width = this.screenShortSide;
			framP.height = this.screenLongSide;
		}
		this.blankLayer.setLayoutParams(framP);

		if (blankLayer != null) {
			blankLayer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// The manager must exist before shareOnFacebook registers its callback and before
		// onActivityResult forwards results.
		initCallbackManager(this);
	}

	@Override
	protected void onSheetDismissed(boolean flag) {
		updateBlankLayerSize();
		try {
			bottomSheetLayout.expandSheet();
		} catch (NullPointerException ex) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Each menu choice runs its share action and then dismisses the sheet.
	 */
	public void showShareMenu(MenuSheetView.MenuType mode) {
		updateBlankLayerSize();
		final MenuSheetView menuSheetView = new MenuSheetView(this, mode, getResources().getString(R.string.navigate_share),
				new MenuSheetView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.share_facebook:
							shareOnFacebook();
							break;
						case R.id.share_twitter:
							shareOnTwitter();
							// Removed before the dismiss below, so closing the sheet does not
							// finish the activity while the composer result is still pending.
							bottomSheetLayout.removeOnSheetDismissedListener(sheetDismissCallback);
							break;
						case R.id.share_email:
							shareByEmail();
							break;
						case R.id.share_sms:
							shareBySms();
							break;
						}
						bottomSheetLayout.dismissSheet();
						return true;
					}
				});
		menuSheetView.inflateMenu(R.menu.share_menu);
		menuSheetView.setMenuItemBackgroundColor(getResources().getColor(R.color.primary_color));
		bottomSheetLayout.setShouldDimContentView(false);
		bottomSheetLayout.showWithSheetView(menuSheetView);
		// Attached after showing, so dismissals from now on finish the activity.
		bottomSheetLayout.addOnSheetDismissedListener(sheetDismissCallback);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The listener is dropped before the dismiss so the rebuild does not finish the activity;
		// showShareMenu adds it again.
		if (bottomSheetLayout.isSheetShowing()) {
			bottomSheetLayout.removeOnSheetDismissedListener(sheetDismissCallback);
			bottomSheetLayout.dismissSheet();
			showShareMenu(MenuSheetView.MenuType.GRID);
		}
	}

	private void updateBlankLayerSize() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		FrameLayout.LayoutParams framP = (FrameLayout.LayoutParams) this.blankLayer.getLayoutParams();
		// In landscape the long side is the width, e.g. 1920×1080; in portrait the short side is
		// the width, e.g. 1080×1920.
		if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
			framP.width = this.screenLongSide;
			framP.height = this.screenShortSide;
		} else {
			framP.width = this.screenShortSide;
			framP.height = this.screenLongSide;
		}
		this.blankLayer.setLayoutParams(framP);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.i("Twitter", "onNewIntent");
	}

	/**
	 * Hides the soft keyboard using the focused view's window token, or a new unattached View when
	 * nothing has focus. It then sets the window to keep the keyboard hidden. Any exception is
	 * swallowed.
	 */
	public void hideKeyboard(Activity activity) {
		try {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View currentFocus = activity.getCurrentFocus();
			if (currentFocus == null) {
				currentFocus = new View(activity);
			}
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception ignore) {
			// ignore this exception
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the Twitter composer started in openTwitterComposer.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) { // tweet successful
				hideKeyboard(this);
				try {
					Bundle extras = data.getExtras();
					// A successful tweet is recorded unless the tweet id extra is -1;
					// Bundle.getLong returns 0 for a missing key, which also counts as sent.
					if (extras != null && extras.getLong("EXTRA_TWEET_ID") != -1) {
						recordInvite("TWITTER");
					} else {
						finish();
					}
				} catch (Exception e) {
					finish();
					ErrorReporter.error(e.toString());
				}
			} else {
				if (twitterComposerOpened)
					recordInvite("TWITTER");
				else
					finish();
			}
		}
		// Every result is also forwarded so the ShareDialog callback registered in shareOnFacebook
		// can fire.
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		hideKeyboard(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Shows the menu on first resume and again on returning from another app if the sheet is
		// no longer up.
		if (!bottomSheetLayout.isSheetShowing())
			showShareMenu(MenuSheetView.MenuType.GRID);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void initCallbackManager(final Context context) {
		callbackManager = CallbackManager.Factory.create();
	}

	/**
	 * Runs the blocking invite call off the main thread, then posts 2 when the earned count is
	 * above zero and 3 otherwise; e.g. an earned count of 0 posts 3, the failure path.
	 */
	private void recordInvite(final String channel) {
		Thread thread = new Thread() {
			public void run() {
				String email = AccountManager.getEmail();
				AccountManager.inviteAndEarnWithEmailSync(email, channel);
				int earn = AccountManager.getEarnedFreedCount();
				int what = earn <= 0 ? 3 : 2;
				handler.sendMessage(handler.obtainMessage(what));

			}
		};
		thread.start();
	}

	private void openTwitterComposer(String tweet) {
		Intent intent;
		try {
			intent = new TweetComposer.Builder(this).text(tweet).url(new URL(buildInviteUrl(fromRewards))).createIntent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			intent = null;
		}
		// a browser fallback returns no result, so the invite is recorded right away
		if (intent.getAction() == Intent.ACTION_VIEW) {
			twitterComposerOpened = true;
		} else {
			twitterComposerOpened = false;
		}
		// Uses request code 100 so the result reaches the Twitter branch in onActivityResult.
		startActivityForResult(intent, 100);
		if (twitterComposerOpened) {
			recordInvite("TWITTER");
		}
	}

	/**
	 * Reuses an existing dialog or creates one, then sets its texts and shows it; failures are
	 * only printed.
	 */
	private void showProgress() {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(LocaleUtils.getString(R.string.TXT_LOADING) + "...");
			progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses only a showing dialog, and drops the reference only in that case.
	 */
	private void hideProgress() {
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Exception e1) {
			ErrorReporter.log("WDShareActivity", e1.toString());
		}
	}

	private void shareByEmail() {
		try {
			// ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the body uses the
			// same text as SMS.
			Uri uri = Uri.parse("mailto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, LocaleUtils.getString(R.string.TXT_SYSTEM_SHARE_TITLE));
			intent.putExtra(Intent.EXTRA_TEXT, buildInviteEmail(fromRewards));
			startActivity(intent);
		} catch (Exception e) {
		} finally {
			// Runs whether or not an email app was found, so the share screen always closes here.
			finish();
		}
	}

	private void shareBySms() {
		try {
			Uri smsUri = Uri.parse("smsto:");
			Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
			// The message goes in the "sms_body" extra on an smsto: intent; the activity finishes
			// afterwards in every case.
			smsIntent.putExtra("sms_body", buildInviteEmail(fromRewards));
			startActivity(smsIntent);
		} catch (Exception e) {
		} finally {
			finish();
		}
	}

	/**
	 * Any failure while building or launching the composer finishes the activity.
	 */
	private void shareOnTwitter() {
		try {
			openTwitterComposer(buildTwitterInviteText());
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Same template and argument rules as buildFacebookInviteText; the link is passed to the
	 * composer as its URL, not inside the text.
	 */
	static String buildTwitterInviteText() {
		String shareTxt = LocaleUtils.getString(R.string.TXT_SHARE_INVITE_TWITTER);
		if (!AccountManager.isVariationBaseline("invite_earn") && (LocaleUtils.isUS() || LocaleUtils.isUK()))
			shareTxt = LocaleUtils.getString(R.string.TXT_SHARE_INVITE_TWITTER_B);

		String inviteCode = AccountManager.getInviteCode();
		String inviteUrl = "";
		if (!LocaleUtils.isUS() && !LocaleUtils.isUK()) {
			shareTxt = String.format(shareTxt, inviteUrl);
		} else
			shareTxt = String.format(shareTxt, inviteCode, inviteUrl);
		return shareTxt;
	}

	private void shareOnFacebook() {
		try {
			shareDialog = new ShareDialog(this);
			// Registering on callbackManager lets onActivityResult deliver the dialog's outcome
			// here; errors post message 1 with the error text under "exception".
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					handleResult(result);

				}

				@Override
				public void onError(FacebookException error) {

					Message msg = handler.obtainMessage(1);
					String message = error.getMessage();
					if (message != null) {
						Bundle bundle = new Bundle();
						bundle.putString("exception", message);
						msg.setData(bundle);
					}
					handler.sendMessage(msg);
				}

				public void handleResult(Sharer.Result result) {

				}

				@Override
				public void onCancel() {

				}
			});
			// The link is shared only when the dialog reports it can show link content.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(LocaleUtils.getString(R.string.TXT_SYSTEM_SHARE_TITLE))
						.setContentDescription(buildFacebookInviteText()).setContentUrl(Uri.parse(buildInviteUrl(fromRewards))).build();

				shareDialog.show(linkContent);
			}
		} catch (Exception e) {
			// Any exception while setting up the dialog finishes the activity.
			finish();
		}
	}
}
