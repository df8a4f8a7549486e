/*
 * Builds the invite-and-earn screen. It shows a device-specific banner, the user's invite code,
 * bonus texts and a share button. onCreateView sizes the margins from fractions of the screen,
 * fills texts from the account's invite JSON with string-resource fallbacks, and claims a reward
 * code for logged-in users. The share button opens WDShareActivity, and the menu offers either
 * bonus history or a return home. A Facebook share callback and inviteByChannel report back
 * through a shared Handler, whose message codes drive the progress dialog and the toasts.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.workflow.pages.home.HomeFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.fpfr.R;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.views.TextCapWordsButton;

import org.json.JSONObject;

public class FBYInviteAndEarnFragmentB extends FBYBaseFragment implements DialogInterface.OnCancelListener{

    /**
     * Set in onCreateView to the same host activity as the activity field; the handler uses it for
     * toasts, broadcasts and the progress dialog.
     */
    private Context context ;
    private Activity activity;
    private TextView friendsDetailTextView;
    private TextView friendsTextView;
    private TextView bonusTextView;
    private TextView twitterTextView;
    private LinearLayout friendsContainer;
    private TextView maximumTextView;
    private ProgressDialog progressDialog;
	/**
	 * Result of ShareDialog.canShow for link content, computed once per view creation.
	 */
	private boolean canShowShareDialog;
	
	/**
	 * Margins as fractions of the screen size: X values multiply widthPixels and Y values multiply
	 * heightPixels. The pad values replace the phone X values on PAD_3x4 devices.
	 */
	private float bonusMarginX = 0.06933333f;
	private float bonusMarginY = 0.022653721f;
	private float friendsContainerMarginX = 0.06933333f;
	private float textMarginX = 0.04f;
	private float textMarginY = 0.022653721f;
	private float padContainerMarginX = 0.095703125f;
	private float padTextMarginX = 0.04296875f;
	protected ImageLoader config = ImageLoader.getInstance();

    /**
     * Saved under STATE_SHARING in onSaveInstanceState and read back in onCreateView, so it
     * survives a recreation of the fragment.
     */
    private boolean sharingState = false;
    /**
     * Read from the arguments on each share click; it is only used to add a suffixed tracking
     * event.
     */
    private String fromPage;
    private TextView inviteCodeTextView;
    /**
     * Cached by bindInviteCode so copyInviteCode can put it on the clipboard.
     */
    private String inviteCode;
    /**
     * Entry point from the "from" argument; it decides which action item onCreateOptionsMenu adds.
     */
    private RewardsManager.EntryPoint source;
	
	/**
	 * Stores the entry point as a Serializable under "from", which onCreateView reads back. Build
	 * the fragment through this factory, because onCreateView dereferences getArguments() without
	 * a null check.
	 */
	public static FBYInviteAndEarnFragmentB newInstacne(RewardsManager.EntryPoint source) {
		FBYInviteAndEarnFragmentB instance = new FBYInviteAndEarnFragmentB();
		
		Bundle bundle =new Bundle();
		bundle.putSerializable("from", source);
        instance.setArguments(bundle);
        
		return instance;
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		source = (RewardsManager.EntryPoint)getArguments().getSerializable("from");

        // Only true when a saved state holds STATE_SHARING as true; a fresh creation starts as
        // false.
        sharingState = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SHARING, false);

        // Makes a new CallbackManager and ShareDialog on every view creation and wires
        // shareCallback to them. onActivityResult forwards results to this manager.
        this.callbackManager = CallbackManager.Factory.create();
        this.shareDialog = new ShareDialog(this);
        this.shareDialog.registerCallback(callbackManager, shareCallback);
        this.canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);

        context = getActivity();
        activity = getActivity();
        setHasOptionsMenu(true);

        // Margins below use raw pixels from these metrics, except the ones built with dipToPixels.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        View root = inflater.inflate(R.layout.fbyinviteandearn_fragment_b, container, false);
        ImageView header = (ImageView)root.findViewById(R.id.image_navigation);

        // Local copies so the PAD_3x4 branch can switch to the pad fractions without changing the
        // fields.
        float containMarginX = friendsContainerMarginX;
        float textMarginXX = textMarginX;
        
        if(header != null){
            // The device type picks both the banner and, for pads only, the wider margin
            // fractions; every other type keeps the phone fractions.
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    header.setImageResource(R.drawable.banner_invite_and_earn_pad);
                    containMarginX = padContainerMarginX;
                    textMarginXX = padTextMarginX;
                    break;
                case PHONE_1x2:
                    header.setImageResource(R.drawable.banner_invite_and_earn_spect_ratio_2);
                    break;
                default:
                	header.setImageResource(R.drawable.banner_invite_and_earn);
                    break;
            }
        }

        
        bonusTextView = (TextView)root.findViewById(R.id.text_earn_bonus);
        if (bonusTextView != null) {
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bonusTextView.getLayoutParams();
        	// Casts to int, truncating. On a 1080x1920 screen left is (int)74.88 = 74, top is
        	// (int)43.49 = 43 and bottom is 21.
        	int left = (int) ((float) metrics.widthPixels * bonusMarginX);
        	int top = (int) ((float) metrics.heightPixels * bonusMarginY);
        	int right = left;
        	int bottom = top / 2;
        	layoutParams.setMargins(left, top, right, bottom);
        	bonusTextView.setLayoutParams(layoutParams);
        }


        twitterTextView = (TextView)root.findViewById(R.id.text_share_twitter);
        if(twitterTextView != null){
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) twitterTextView.getLayoutParams();
        	// Here "top" is passed to setMargins as the bottom margin and the top margin is 0. On
        	// a 1920 px high screen that is (int)(43.49 - 10) = 33 px below the text.
        	int left = (int) ((float) metrics.widthPixels * textMarginXX);
        	int top = (int) (metrics.heightPixels * textMarginY - 10);
        	int right = left;
        	int bottom = 0;
        	layoutParams.setMargins(left, bottom, right, top);
        	twitterTextView.setLayoutParams(layoutParams);
        }


        friendsContainer = (LinearLayout) root.findViewById(R.id.share_friends_container);
        if (friendsContainer != null) {
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) friendsContainer.getLayoutParams();
        	// Only the horizontal margin scales with width. The bottom margin is a fixed 5 dp
        	// converted to pixels, and the top margin is 0.
        	int left = (int) ((float) metrics.widthPixels * containMarginX);
        	int top = JsonUtils.dipToPixels(5);
        	int right = left;
        	int bottom = 0;
        	layoutParams.setMargins(left, bottom, right, top);
        	friendsContainer.setLayoutParams(layoutParams);
        }

        friendsTextView = (TextView)root.findViewById(R.id.text_share_friends);
        if(friendsTextView != null){
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) friendsTextView.getLayoutParams();
        	int left = (int) ((float) metrics.widthPixels * textMarginXX);
        	int top = (int) (metrics.heightPixels * textMarginY - 10);
        	int right = left;
        	// With top at 33 px, this is 13 px, and setMargins applies it as the top margin; it stays
        	// at 0 on a screen under 1325 px high, where it went negative and drew over the line above.
        	int bottom = Math.max(top - 20, 0);
        	layoutParams.setMargins(left, bottom, right, top);
        	friendsTextView.setLayoutParams(layoutParams);
        }

        friendsDetailTextView = (TextView)root.findViewById(R.id.text_share_friends_detail);
        if(friendsDetailTextView != null){
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) friendsDetailTextView.getLayoutParams();
        	int left = (int) ((float) metrics.widthPixels * textMarginXX);
        	// Same pattern as the Twitter text: zero top margin, with the height-derived value
        	// used as the bottom margin.
        	int top = (int) (metrics.heightPixels * textMarginY - 10);
        	int right = left;
        	int bottom = 0;
        	layoutParams.setMargins(left, bottom, right, top);
        	friendsDetailTextView.setLayoutParams(layoutParams);
        }

        maximumTextView = (TextView) root.findViewById(R.id.text_share_friends_maximum);
        if (maximumTextView != null) {
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) maximumTextView.getLayoutParams();
        	int left = (int) ((float) metrics.widthPixels * textMarginXX);
        	// A fixed 10 dp bottom margin, independent of screen height.
        	int top = JsonUtils.dipToPixels(10);
        	int right = left;
        	int bottom = 0;
        	layoutParams.setMargins(left, bottom, right, top);
        	maximumTextView.setLayoutParams(layoutParams);
        	
            // Text size follows device type: 12 on pads, 10 on PHONE_1x2 and 8 on any other type.
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
            	maximumTextView.setTextSize(12f);
                break;
            case PHONE_1x2:
            	maximumTextView.setTextSize(10f);
                break;
            default:
            	maximumTextView.setTextSize(8f);
                break;
            } 
        	
        	// A non-empty "max_bonus_msg" from the invite JSON wins over the string resources.
        	String maximumText = AccountManager.getInviteJson().optString("max_bonus_msg");
        	if (TextUtils.isEmpty(maximumText)) {
				// The standard string is used for the baseline variation or any locale other than
				// US and UK; otherwise the B string. A non-baseline user in the UK with no server
				// message gets TXT_SHARE_MAXIMUM_DETAIL_B.
				if(AccountManager.isVariationBaseline("invite_earn") || !(LocaleUtils.isUS() || LocaleUtils.isUK())){
					maximumText =  LocaleUtils.getString(R.string.TXT_SHARE_MAXIMUM_DETAIL);
				}
				else{
					maximumText =  LocaleUtils.getString(R.string.TXT_SHARE_MAXIMUM_DETAIL_B);
				}
			}
        	maximumTextView.setText(maximumText);
        }

        inviteCodeTextView = (TextView) root.findViewById(R.id.tv_inviteCode);
        // bindInviteCode dereferences inviteCodeTextView without a null check, so the layout must
        // contain tv_inviteCode.
        bindInviteCode();

        Button btnShare = (Button)root.findViewById(R.id.btnShare);
        if (btnShare != null) {
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnShare.getLayoutParams();
        	// Subtracts 10 px before truncating, so the button sits slightly wider than the text
        	// blocks. At 1080 px wide on a phone, (int)(43.2 - 10) = 33.
        	int left = (int) ((float) metrics.widthPixels * textMarginXX -10);
        	int top = JsonUtils.dipToPixels(10);
        	int right = left;
        	int bottom = 0;
        	layoutParams.setMargins(left, bottom, right, top);
        	btnShare.setLayoutParams(layoutParams);
        	
        	if (btnShare instanceof TextCapWordsButton) {
				((TextCapWordsButton) btnShare).setTextCapWords(false);
			}
        	btnShare.setText(LocaleUtils.getString(R.string.INVITE_FRIENDS));
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When fromPage is non-empty, a click sends two tracking events: one suffixed
                    // with fromPage and then the generic one.
                    if (getArguments() != null) {
                        fromPage = getArguments().getString("fromPage");
                    }
                    if(!TextUtils.isEmpty(fromPage)) {
                        HomeFragment.trackHomeInviteScreen("click_invite_and_earn_"+ fromPage, "invite_and_earn");
                    }
                    HomeFragment.trackHomeInviteScreen("click_invite_and_earn", "invite_and_earn");

                    // Logged-in users apply reward code "A" on the baseline variation and "B"
                    // otherwise. Logged-out users go straight to the share screen.
                    if(AccountManager.hasLogin()) {
                        RewardsManager.getInstance().applyRewardCode(AccountManager.isVariationBaseline("invite_earn") ? "A" : "B");
                    }

                    Intent intent = new Intent(getContext(), WDShareActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            });
        }
        
        // Runs on every view creation for a logged-in user, with the same A/B choice as the share
        // click.
        if (AccountManager.hasLogin()) {
        	RewardsManager.getInstance().claimRewardCode(AccountManager.isVariationBaseline("invite_earn") ? "A" : "B");
		}
        
        // For logged-out users the detail view keeps the text from the layout. The server message
        // and fallback rules match the maximum text above.
        if (AccountManager.hasLogin() && friendsDetailTextView != null) {
            String detailText = AccountManager.getInviteJson().optString("invite_bonus_msg");
        	if (TextUtils.isEmpty(detailText)) {
				if(AccountManager.isVariationBaseline("invite_earn") || !(LocaleUtils.isUS() || LocaleUtils.isUK())){
					detailText =  LocaleUtils.getString(R.string.TXT_SHARE_FRIENDS_DETAIL);
				}
				else{
					detailText =  LocaleUtils.getString(R.string.TXT_SHARE_FRIENDS_DETAIL_B);
				}
			}
			friendsDetailTextView.setText(detailText);

		}

        TrackerHelper.sendView(getActivity(), "FBYInviteAndEarnFragment");

        HomeFragment.trackHomeInviteScreen("enter_screen", "invite_and_earn");
        return root;
    }

    /**
     * Called from onCreateView and again from onResume, so the shown code is re-read from
     * AccountManager each time the screen returns to the foreground.
     */
    private void bindInviteCode() {
        inviteCode= AccountManager.getInviteCode();
        inviteCodeTextView.setText(inviteCode);
        inviteCodeTextView.setOnClickListener( (v)->
                copyInviteCode(v));
    }

    /**
     * Copies the cached code as plain text and confirms with a short toast. Any exception, such as
     * from a detached fragment, is printed and dropped.
     */
    private void copyInviteCode(View v) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", inviteCode);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getResources().getString(R.string.TXT_SHARE_HAVE_COPY), Toast.LENGTH_SHORT).show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Adds exactly one action item. It is history when the entry point is DRAWER and the home
     * shortcut for any other or null source. String resource ids double as the item ids.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (source!=null&&source == RewardsManager.EntryPoint.DRAWER){
            menu.add(Menu.NONE, R.string.history, Menu.NONE,R.string.history).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            menu.add(Menu.NONE, R.string.navigate_home, Menu.NONE, R.string.navigate_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        // The content description is only set when this item is the menu's sole entry;
        // MenuItem.setContentDescription exists only from API 26 (O).
        if (menu.size() == 1) {
        	MenuItem item = menu.getItem(0);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        		item.setContentDescription(AccessibilityKt.addButtonForContentDescription(item.getTitle().toString()));
        	}

        }

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button just finishes the host activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        
		if (item.getItemId() == R.string.history) {
			// History opens only when the network check passes, but the item counts as handled
			// either way.
			if (NetworkUtils.checkNetworkAvailableAndAlert(getActivity())) {
				Intent intent = new Intent(getActivity(), FBYBonusHistoryActivity.class);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        getActivity().startActivity(intent);
		        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);				
			}
			return true;
		}
        
        // Tracks the reorder reason against the current cart id and resets navigation in the app
        // object before launching StartActivity.
        if (item.getItemId() == R.string.navigate_home) {
            NavigationTracker.getInstance().track(Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_FP_INVITEEARN_BACK_TO_HOME);
            
            ((PurpleRainApp)getActivity().getApplication()).navigateBack(PurpleRainApp.NavigationTarget.BacktoHome_ResetUpsell);
          //Track returning home shown
    		TrackerHelper.doGADimensionByEvent(TrackerHelper.UserType.Returning, "Dimension", "Home Shown", "Returning", 1L);
            // Launch home activity
 			Intent intent = new Intent(getActivity(), StartActivity.class);
 			intent.addCategory(Intent.CATEGORY_DEFAULT);

 			// CLEAR_TOP together with the BACKTOHOME and JUMP_TO_PAGE 0 extras tells StartActivity
 			// to show its first page. This activity is then finished so it does not stay behind
 			// home.
 			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			intent.putExtra("BACKTOHOME", true);
            intent.putExtra("JUMP_TO_PAGE", 0);
            
            getActivity().startActivity(intent);

            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            getActivity().finish();
            
            return true;
        } 
        
        return false;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    	
    }
    
    @Override
    protected void release() {
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    /**
     * Dismisses whichever dialog reports the cancel.
     */
    @Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
    
    /**
     * Created as a field initializer, before onCreateView registers it with the share dialog.
     * Cancel and success take no visible action.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {

		}

		@Override
		public void onError(FacebookException error) {
            try {
                // Errors go to handler code 5. When the error has no localized message the data
                // bundle stays empty, so the handler's "exception" lookup yields null.
                Message msg = handler.obtainMessage(5);
                String message = error.getLocalizedMessage();
                if (message != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("exception", message);
                    msg.setData(bundle);
                }
                handler.sendMessage(msg);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

		@Override
		public void onSuccess(Sharer.Result result) {
		    handleResult(result);
		}

        public void handleResult(Sharer.Result result) {
        }
    };
    
    
    /**
     * Reports an invite on the given channel for the current email. On success, code 2 is sent
     * when the earned count is above zero and code 3 otherwise. On failure, the server MESSAGE_KEY
     * text is toasted, but only while the fragment still has an activity.
     */
    private void inviteByChannel(String channel) {
        AccountManager.inviteAndEarnWithEmail(AccountManager.getEmail(), channel, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                int index = 2;
                if(AccountManager.getEarnedFreedCount()<=0){
                    index = 3;
                }
                handler.sendMessage(handler.obtainMessage(index));
            }

            @Override
            public void onFailure(JSONObject errorResult) {
                if (getActivity() != null) {
                    ToastMaker.makeText(getActivity(), errorResult.optString(NetworkRequests.MESSAGE_KEY), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Created on the main thread with the fragment, so messages run there. Codes 0 and 4 start an
     * invite with a progress dialog; codes 1 through 3 and 5 dismiss it and show the outcome.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            case 0:
            	showProgressDialog();
            	inviteByChannel("TWITTER");
                break;
            case 1:
                dismissProgressDialog();
                Bundle bundle = msg.getData();
                ToastMaker.makeText(context, bundle.getString("exception"), Toast.LENGTH_SHORT).show();
                break;
            // The success text is formatted with the current earned count. A local
            // "refresh_remain_count" broadcast then tells receivers to update.
            case 2:
                dismissProgressDialog();
                String info = String.format(LocaleUtils.getString(R.string.DLG_TEXT_INVITE_SUCCESS), AccountManager.getEarnedFreedCount());
                ToastMaker.makeText(context, info, Toast.LENGTH_LONG).show();

                Intent i = new Intent();
                i.setAction("refresh_remain_count");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                break;
            // A toast appears only when AccountManager has a non-empty fail reason; otherwise the
            // dialog just closes.
            case 3:
                dismissProgressDialog();
                // 当前账号不满足邀请活动的要求
                if (!TextUtils.isEmpty(AccountManager.getFailReason())) {
                    ToastMaker.makeText(context, AccountManager.getFailReason(), Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                showProgressDialog();
                inviteByChannel("FACEBOOK");
                break;
            // Used by shareCallback.onError; it reads the same "exception" key as code 1.
            case 5:
                dismissProgressDialog();
                bundle = msg.getData();
                ToastMaker.makeText(context, bundle.getString("exception"), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        };
    };
    
    /**
     * The dialog is reused while it still exists and created again after dismissProgressDialog
     * nulls it. Any failure to show it is printed and dropped.
     */
    private void showProgressDialog() {
    	try {
    		if(progressDialog == null) {
    			progressDialog = new ProgressDialog(context);
    		}

    		progressDialog.setTitle(LocaleUtils.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
    		progressDialog.show();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Only a showing dialog is dismissed and released. A dialog that exists but is not showing
     * stays referenced and is reused by the next show.
     */
    private void dismissProgressDialog() {
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }

    /**
     * Both are recreated in every onCreateView.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    private static final String STATE_SHARING = "STATE_SHARING";
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHARING, sharingState);
    }
    
    /**
     * Falls back to a new unattached View when nothing has focus, so hideSoftInputFromWindow
     * always gets a view. It also sets the host window to keep the soft keyboard hidden.
     * Exceptions are swallowed silently.
     */
    public void hideKeyboard(Activity activity) {
		try{
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View currentFocusView = activity.getCurrentFocus();
			if(currentFocusView == null){
				currentFocusView = new View(activity);
			}
			inputMethodManager.hideSoftInputFromWindow(
				currentFocusView.getWindowToken(), 0);

			getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		}
		catch(Exception ex){
			
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 hides the keyboard.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            hideKeyboard(getActivity());
        }
        // Handle Facebook share result
        if (callbackManager != null) {
            // Forwarding every result lets the share dialog's registered shareCallback receive
            // Facebook share outcomes.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Pins the host activity to portrait on any configuration change. The activity field is set in
     * onCreateView, and any exception from this block is sent to ErrorReporter instead of
     * propagating.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
          try
          {
                super.onConfigurationChanged(newConfig);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
          catch(Exception e)
          {
        	  ErrorReporter.error(e.toString());
          }        
    }

    /**
     * Runs before super.onResume: sends a screen view, hides the keyboard and rebinds the invite
     * code.
     */
    @Override
    public void onResume() {
        TrackerHelper.sendTaplyticsView(getActivity(), "TellFriend-InviteAndEarn");

        hideKeyboard(getActivity());
        bindInviteCode();
        super.onResume();
    }
    
	@Override
    public void onPause() {
	    super.onPause();
    }

    @Override
    public void onDestroy() {
	    super.onDestroy();
    }
}
