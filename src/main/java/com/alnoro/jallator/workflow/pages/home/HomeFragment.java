/*
 * Builds the home screen, whose taps start photo selection, open FreePrintYourWorldActivity, or
 * run the invite-and-earn flow. onCreate registers two local broadcast receivers that later show
 * the earn-bonus bar or toggle the fpyw icon, and release() unregisters both. onCreateView
 * inflates the layout, loads the background, and waits for the first layout pass to fit it to the
 * view's measured size. It also binds the root tap handler only after an 800 ms delay. onResume
 * and onPause report screen-entry events, refresh the optional on-screen debug log, and finish any
 * pending sign-in drawer refresh. The receivers, layout listener and click handlers share the view
 * fields assigned in onCreateView.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.fpyw.FreePrintYourWorldActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

import java.util.HashMap;

import org.json.JSONObject;

public class HomeFragment extends HomeBaseFragment {

    RelativeLayout rootLayout;
    View rootView;
    RelativeLayout debugLogLayout;
    TextView debugLogView;
    /**
     * The one observer currently registered with Logger, kept so it can be removed before a new
     * one is added and again in onDestroy.
     */
    private Logger.ScreenLogObserver screenLogObserver;
    Button debugLogClearButton;
    ImageView backgroundView;
    LinearLayout earnBonusLayout;
    ImageView fpywImageView;
    /**
     * Dismissed in onDestroy when it is still showing.
     */
    HomeDialog dialog;
    private boolean active;
    Bitmap backgroundBitmap;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. release() clears everything still queued on it, including the delayed
     * root-layout setup.
     */
    private Handler handler = new Handler();
    private FreeprintWorldReceiver freeprintWorldReceiver;
    /**
     * Shared by onCreateView and inviteReceiver, so the earn-bonus bar behaves the same whether it
     * was shown at creation or by broadcast.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is tracked before branching, so signed-in and anonymous taps are both
            // reported.
            trackHomeInviteScreen("click_invite_and_earn", "home_view");
            // The cast requires the host to be a StartActivity, and both branches rely on it.
            final StartActivity activity = (StartActivity) getActivity();
            if (AccountManager.hasLogin()) {
                activity.showInviteAndEarn("home");
            } else {
                int title_text_id = R.string.INVITE_EARN_MESSAGE_TITLE;
                int message_text_id = R.string.INVITE_EARN_MESSAGE_BODY;
                // When Price asks for the rewards message, both the title and the body are
                // swapped, so the two always come from the same message pair.
                if (Price.isShowRewardsOrInviteEarnMessage()) {
                    title_text_id = R.string.REWARDS_MESSAGE_TITLE;
                    message_text_id = R.string.IREWARDS_MESSAGE_BODY;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title_text_id)
                        .setMessage(message_text_id)
                        .setPositiveButton(R.string.TXT_SIGN_UP, (dialog1, id) -> goToSignIn(activity, dialog1, id))
                        .setNegativeButton(R.string.TXT_NO_THANKS, null)
                        .create();
                dialog.show();
                // setBreakStrategy exists only from API 23. The message view can be found only
                // after show(), because the dialog builds its content then.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    TextView message = dialog.findViewById(android.R.id.message);
                    if (message != null) {
                        message.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                    }

                }
            }
        }

        // Sets SigninActivity.isSignInFlowActive before starting sign-in. On return, onResume sees
        // the flag, clears it and refreshes the drawer.
        private void goToSignIn(StartActivity activity, DialogInterface dialog, int id) {
            Intent i = new Intent(activity, SigninActivity.class);
            i.putExtra("SelectPage", 0);
            SigninActivity.isSignInFlowActive = true;
            startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    };
    /**
     * Reads rootView, which onCreateView assigns. It looks up the earn-bonus bar again, hides the
     * alternate bar, shows the main one, rebinds its click handler and description, and reloads
     * the background with it.
     */
    private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("action_show_invite_earn")) {
                    earnBonusLayout = rootView.findViewById(R.id.earn_bonus_layout);
                    if (rootView.findViewById(R.id.earn_bonus_layout_b) != null) {
                        rootView.findViewById(R.id.earn_bonus_layout_b).setVisibility(View.GONE);
                    }
                    if (earnBonusLayout != null) {
                        earnBonusLayout.setVisibility(View.VISIBLE);
                    }
                    earnBonusLayout.setOnClickListener(inviteClickListener);
                    earnBonusLayout.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.earn_bonus_layout));
                    // Reloads the background together with the newly visible bar, as onCreateView
                    // does at creation.
                    loadBackground(backgroundView, earnBonusLayout);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.welcome_home_fragment, container,
                false);

        debugLogLayout = (RelativeLayout) rootView.findViewById(R.id.debuglogLayout);
        fpywImageView = rootView.findViewById(R.id.img_fpyw);
        fpywImageView.setOnClickListener(v -> startActivity(new Intent(getActivity(), FreePrintYourWorldActivity.class)));
        // Only some layouts contain the debug panel. Without it, the debug fields stay null and
        // updateDebugLogView does nothing.
        if (debugLogLayout != null) {
            debugLogView = (TextView) rootView.findViewById(R.id.debuglogView);
            debugLogClearButton = (Button) rootView.findViewById(R.id.debuglogClearBtn);
            debugLogClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.clearScreenLog();
                    debugLogView.setText(Logger.getScreenLog());
                }
            });
        }

        updateDebugLogView();
        ((PurpleRainApp) getActivity().getApplication()).screenDiagonal();
        backgroundView = (ImageView) rootView.findViewById(R.id.homeBackgroundView);
        earnBonusLayout = (LinearLayout) rootView.findViewById(R.id.earn_bonus_layout);
        // The alternate earn-bonus bar exists only in some layouts. It is hidden when present, so
        // only the main bar can show.
        if (rootView.findViewById(R.id.earn_bonus_layout_b) != null) {
            rootView.findViewById(R.id.earn_bonus_layout_b).setVisibility(View.GONE);
        }
        // On 3x4 tablets in the US, UK, IE or FR locales, the bar height is forced to 65 dp,
        // converted to pixels by JsonUtils.dipToPixels.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 &&
                (LocaleUtils.isUS() || LocaleUtils.isUK() || LocaleUtils.isIE() || LocaleUtils.isFR())) {
            earnBonusLayout.getLayoutParams().height = JsonUtils.dipToPixels(65);
        }
        // The background is loaded before layout; observeBackgroundLayout fits it once the view
        // has real dimensions.
        loadBackground(backgroundView, earnBonusLayout);

        rootLayout = rootView.findViewById(R.id.root_layout);
        // Must run after rootLayout is assigned, since the listener is attached to rootLayout's
        // tree observer. When rootLayout is null, no listener is added and no fit happens.
        observeBackgroundLayout();

        // The root tap handler and its accessibility description are attached 800 ms after
        // creation. If release() runs first, the queued runnable is discarded and the root never
        // becomes tappable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rootLayout != null) {

                    rootLayout.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.root_layout));
                    rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports the call to action before handing off to startSelectPhoto
                            // with the host activity.
                            trackCallToAction();
                            startSelectPhoto(getActivity());
                        }
                    });
                }
            }
        }, 800);
        earnBonusLayout.setOnClickListener(inviteClickListener);
        return rootView;
    }

    /**
     * The listener fires on every layout pass until backgroundView measures more than 1 px in both
     * directions. It then fits the background once and removes itself. For example, a first pass
     * at 0x0 is ignored and a later 1080x1920 pass fits and unregisters.
     */
    private void observeBackgroundLayout() {
        //bind OnGlobalLayoutListener to get the layout done callback
        ViewTreeObserver.OnGlobalLayoutListener mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // we have the width and height layout
                if (backgroundView.getWidth() > 1 && backgroundView.getHeight() > 1) {
                    int w = backgroundView.getWidth();
                    int h = backgroundView.getHeight();
                    fitBackgroundToView(backgroundView, w, h);
                    // remove OnGlobalLayoutListener
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };
        if (rootLayout != null) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
        }
    }

    /**
     * Shows the icon when the preferences ask for it (Price.isShowFreePrintYourWorldIcon), else
     * hides it. Ignored when the fragment is detached (null activity) or the activity is finishing.
     */
    private void updateFpywView(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            fpywImageView.setVisibility(Price.isShowFreePrintYourWorldIcon() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each step sits in its own try block, so a failure in one step, such as a null view, does not
     * skip the steps after it.
     */
    @Override
    public void onResume() {
        super.onResume();
        trackEnterScreen();
        updateDebugLogView();
        try {
            PromoOverlayManager.getInstance().tryShow(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides any soft keyboard left open by a previous screen, using the fragment view's
            // window token.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The flag is cleared before the drawer refresh, so a single return from sign-in
            // triggers exactly one refresh.
            if (SigninActivity.isSignInFlowActive) {
                SigninActivity.isSignInFlowActive = false;
                StartActivity ac = (StartActivity) getActivity();
                ac.refreshDrawer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every resume, so the icon follows Price even when no broadcast arrived while the
        // fragment was paused.
        updateFpywView(getActivity());
    }


    // Shows the on-screen debug log when it is enabled
    public void updateDebugLogView() {
        if (debugLogLayout != null) {
            if (Logger.screenLogEnabled) {
                debugLogLayout.setVisibility(View.VISIBLE);
                debugLogView.setText(Logger.getScreenLog());
                // Log changes may be reported off the UI thread, so the text update is posted to
                // the main thread. One observer is kept: an earlier one is replaced, and onDestroy
                // removes it.
                Logger.removeScreenLogObserver(screenLogObserver);
                screenLogObserver = new Logger.ScreenLogObserver() {
                    @Override
                    public void onScreenLogChanged() {

                        PurpleRainApp.getLastInstance().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                debugLogView.setText(Logger.getScreenLog());
                            }
                        });
                    }
                };
                Logger.addScreenLogObserver(screenLogObserver);
            } else {
                debugLogLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both receivers are registered on the application context's LocalBroadcastManager in
     * onCreate, before any view exists. release() unregisters them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        freeprintWorldReceiver = new FreeprintWorldReceiver();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext())
                .registerReceiver(freeprintWorldReceiver,
                        new IntentFilter("action_show_freeprint_your_world"));
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext())
                .registerReceiver(inviteReceiver,
                        new IntentFilter("action_show_invite_earn"));

    }

    @Override
    public void onDestroy() {
        // Closes a visible dialog before teardown so it does not outlive the fragment.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        active = false;
        // Removes the observer set by updateDebugLogView, so Logger stops posting updates to this
        // fragment's text view.
        Logger.removeScreenLogObserver(screenLogObserver);
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // trackEnterScreen also runs here, so a resume followed by a pause sends each of its two
        // events twice.
        trackEnterScreen();
    }

    @Override
    protected void release() {
        if (backgroundBitmap != null) {
            backgroundBitmap = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()
                .getApplicationContext()).unregisterReceiver(freeprintWorldReceiver);
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()
                .getApplicationContext()).unregisterReceiver(inviteReceiver);
    }

    /**
     * Static entry point that lets callers without a fragment instance start photo selection with
     * the given activity.
     */
    public static void startSelectPhoto_FP_FromHistory(FragmentActivity activity) {
        startSelectPhoto(activity);
    }

    /**
     * Sends two enter_screen events, with pages home and home_view. Both callbacks only log the
     * response.
     */
    public void trackEnterScreen() {
        JallaTorApi.getsInstance().marketCollect("enter_screen",
                "home", new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.d("trackEvent", "home" + response);
                    }

                    @Override
                    public void onError(JSONObject response) {
                        Logger.d("trackEvent", "home" + response);
                    }
                });
        JallaTorApi.getsInstance().marketCollect("enter_screen",
                "home_view", new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.d("trackEvent", "home" + response);
                    }

                    @Override
                    public void onError(JSONObject response) {
                        Logger.d("trackEvent", "home" + response);
                    }
                });
    }

    public static String getInviteAndEarnRoll() {
        // Returns "A" when the account is on the baseline variation of invite_earn, and "B"
        // otherwise.
        return AccountManager.isVariationBaseline("invite_earn") ? "A" : "B";
    }

    public static void trackHomeInviteScreen(String code, final String page) {
        HashMap<String, String> map = new HashMap<>();
        // The roll result is attached only for signed-in users; anonymous events go out with an
        // empty map.
        if (AccountManager.hasLogin() && !TextUtils.isEmpty(getInviteAndEarnRoll())) {
            map.put("real_roll_result", getInviteAndEarnRoll());
        }
        JallaTorApi.getsInstance().marketCollectEvent(code, page, null, map,
                new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.d("trackEvent", page + response);
                    }

                    @Override
                    public void onError(JSONObject response) {
                        Logger.d("trackEvent", page + response);
                    }
                });
    }

    /**
     * On "action_show_freeprint_your_world", shows or hides the fpyw image as updateFpywView does.
     */
    private class FreeprintWorldReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("action_show_freeprint_your_world")) {
                    updateFpywView(getActivity());
                }
            }
        }
    }
}
