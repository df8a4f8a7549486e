/*
 * Hosts the user's rewards screen: a header with the account name, a print/date line and a scaled
 * avatar, plus a two-page pager (locked, earned) kept in step with a radio tab bar. onCreateView
 * builds the views and the RewardsPresenter, then registers this fragment as the RewardsManager
 * callback, so results arrive through onSuccess and onFailure. onSuccess shows a one-time reward
 * overlay at once if the fragment is visible, or parks it in pendingOverlay for onResume. It then
 * opens a deep-linked reward and refreshes the badge state. Permission and activity results are
 * forwarded to the presenter, which only exists after initHeader has run.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.AccountResetHandler;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.account.MyOrdersFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.model.AccountPageModel;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MyRewardsFragment extends FBYBaseFragment implements RewardsManager.RewardsCallback {

  public static final String TAG = MyOrdersFragment.class.getSimpleName();
  /**
   * Null if initContent failed or after release(), which is why onResume checks it.
   */
  private MyRewardsFragment.RewardsPagerAdapter adapter;
  private ViewPager viewPager;
  private RadioGroup tabGroup;
  private FragmentActivity activity;
  private LinearLayout headerLayout;
  private ImageView avatarIcon;
  private TextView userNameText;
  private TextView printDateText;
  private TextView defaultAvatarIconText;
  private ProgressBar loadingBar;
  private RewardsPresenter presenter;
  private RewardsManager.EntryPoint rewardsSource;
  /**
   * Overlay response held back while the fragment was not visible; onResume shows it and
   * showRewardOverlay clears it.
   */
  private JSONObject pendingOverlay;
  /**
   * Reward id to open on a deep-link entry; openDeepLinkReward clears it after one launch.
   * onCreate can set it to null when no "perk_name" argument was given.
   */
  private String perkName = "";

  /**
   * The perk name is stored only when non-empty, so callers may pass null or "" to mean no
   * deep-linked reward.
   */
  public static MyRewardsFragment newInstance(RewardsManager.EntryPoint entryPoint, String perkName) {
    MyRewardsFragment fragment = new MyRewardsFragment();
    Bundle args = new Bundle();
    args.putSerializable("from", entryPoint);
    if (!TextUtils.isEmpty(perkName)) {
      args.putString("perk_name", perkName);
    }

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      rewardsSource = (RewardsManager.EntryPoint) getArguments().getSerializable("from");
      perkName = getArguments().getString("perk_name");
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    presenter.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_my_rewards, container, false);
    // Cached here so onFailure can still show its dialog or toast; it stays null until the view
    // has been created.
    activity = getActivity();
    headerLayout = view.findViewById(R.id.header);
    tabGroup = view.findViewById(R.id.tab);
    viewPager = view.findViewById(R.id.viewpager);
    avatarIcon = view.findViewById(R.id.avitar_icon);
    defaultAvatarIconText = view.findViewById(R.id.default_avatar_icon_text);
    printDateText = view.findViewById(R.id.my_reward_user_print_date);
    userNameText = view.findViewById(R.id.my_reward_user_name);

    loadingBar = view.findViewById(R.id.loading);
    // Only the drawer entry point gets the options menu, which onCreateOptionsMenu fills with a
    // single home action.
    if (rewardsSource != null && rewardsSource == RewardsManager.EntryPoint.DRAWER) {
      setHasOptionsMenu(true);
    }
    // initHeader must run first because it creates the presenter that onActivityResult and
    // onRequestPermissionsResult use.
    initHeader();
    initTabs();
    initContent();

    // Opening the screen clears the "new" icon and the first-earn flag so they are not shown
    // again.
    if (RewardsManager.getInstance().shouldShowNewIcon()) {
      RewardsManager.getInstance().setShowNewIcon(false);
    }
    if (RewardsManager.getInstance().isFirstEarnPending()) {
      RewardsManager.getInstance().setFirstEarnFlag(false);
    }
    // Registered only after the views and presenter exist, since the callbacks touch both.
    RewardsManager.getInstance().registerCallback(this);
    RewardsManager.getInstance().setEntryPoint(rewardsSource);

    TrackerHelper.sendView(getActivity(), "MyRewardsFragment");
    return view;
  }

  /**
   * Any failure here is caught and logged, so the header can be left partly filled; if it fails
   * before the presenter line, presenter stays null.
   */
  private void initHeader() {
    try {
      Typeface font = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Slabo13px-Regular.ttf");
      defaultAvatarIconText.setTypeface(font);
      presenter = new RewardsPresenter(this);
      presenter.setLoadingBar(loadingBar);
      presenter.setAvatarText(defaultAvatarIconText);
      presenter.setAvatarView(avatarIcon);
      userNameText.setText(AccountManager.getAccountFirstName() + " " + AccountManager.getAccountLastName());
      String dataText = String.format(getResources().getString(R.string.TXT_AVATAR_PRINTS_DATE), String.valueOf(AccountManager.getFreePhotoPrintedCount()), AccountManager.getDateCreated());
      // Pads every "|" in the formatted text with spaces, e.g. "3|Jan" becomes "3 | Jan".
      printDateText.setText(dataText.replace("|", " | "));
      DisplayMetrics displaymetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

      int width = displaymetrics.widthPixels;
      int iconDefault = 180;
      // The avatar keeps its 180-unit size relative to a 750-wide reference screen: on a
      // 1080-pixel-wide display, 180 * 1080 / 750 = 259 (integer division drops the .2). The icon
      // and its fallback text both get this square size.
      int avarIconWidth = iconDefault * width / 750;

      FrameLayout.LayoutParams avatarIconParams = (FrameLayout.LayoutParams) avatarIcon.getLayoutParams();
      avatarIconParams.width = avarIconWidth;
      avatarIconParams.height = avarIconWidth;
      avatarIcon.setLayoutParams(avatarIconParams);
      FrameLayout.LayoutParams avatarTextParams = (FrameLayout.LayoutParams) defaultAvatarIconText.getLayoutParams();
      avatarTextParams.width = avarIconWidth;
      avatarTextParams.height = avarIconWidth;
      defaultAvatarIconText.setLayoutParams(avatarTextParams);
    } catch (Exception e) {
      e.printStackTrace();
      Logger.d(TAG, "initHeader: failed" + e.getLocalizedMessage());
    }
  }

  private void initTabs() {
    // Radio ids map to fixed pager indexes (locked 0, earned 1), matching the tab order added in
    // initContent.
    tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.radio_locked:
            viewPager.setCurrentItem(0, true);
            break;
          case R.id.radio_earned:
            viewPager.setCurrentItem(1, true);
            break;
        }
      }
    });
  }

  private void initContent() {
    try {
      // Pages come from the child fragment manager so they belong to this fragment, not the
      // activity.
      adapter = new MyRewardsFragment.RewardsPagerAdapter(getChildFragmentManager(), activity);
      Bundle args = new Bundle();
      // The add order sets the page indexes that initTabs and onPageSelected depend on. Both tabs
      // share the same empty Bundle.
      adapter.addTab(getString(R.string.TXT_LOCKED), MyLockedRewardsFragment.class, args);
      adapter.addTab(getString(R.string.TXT_EARNED), MyEarnedRewardsFragment.class, args);
      viewPager.setAdapter(adapter);
      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
          // Mirrors page swipes back onto the radio buttons so the tab bar and pager stay in sync
          // in both directions.
          switch (position) {
            case 0:
              RadioButton locked = tabGroup.findViewById(R.id.radio_locked);
              locked.setChecked(true);
              break;
            case 1:
              RadioButton earned = tabGroup.findViewById(R.id.radio_earned);
              earned.setChecked(true);
              break;
          }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Logger.d(TAG, "initContent: failed" + e.getLocalizedMessage());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the presenter's permission request is handled; results for any other code are ignored
    // here.
    if (requestCode == RewardsPresenter.REQUEST_PERMISSION) {
      // On grant, the existing user is registered through AccountResetHandler before the presenter
      // resumes its flow. A denial is only logged.
      if (PermissionHelper.getInstance().hasPermission(getContext(), RewardsPresenter.REQUIRED_PERMISSION)) {
        AccountResetHandler accountResetHandler = new AccountResetHandler(getActivity());
        accountResetHandler.registerExistingUser();
        presenter.onPermissionGranted();
      } else {
        Logger.e(getClass().getSimpleName(), "permission denied");
      }
    }
  }

  @Override
  public void onResume() {
    // Combined with getItemPosition returning POSITION_NONE, this rebuilds both pages so they show
    // current reward data on every resume.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    if (pendingOverlay != null) {
      showRewardOverlay(pendingOverlay);
    }
    super.onResume();
  }

  public void openDeepLinkReward() {
    // Runs only for deep-link entries with a perk name. An unknown id returns silently and keeps
    // perkName, so a later onSuccess can try again.
    if (!TextUtils.isEmpty(perkName) && rewardsSource == RewardsManager.EntryPoint.DEEP_LINK) {
      RewardItem item = RewardsManager.getInstance().getRewardById(perkName);
      if (item == null) {
        return;
      }
      Intent intent = new Intent(getActivity(), RewardsDetailPageActivity.class);
      Bundle bundle = new Bundle();
      bundle.putSerializable("rewardItem", item);
      bundle.putSerializable("from", rewardsSource);
      intent.putExtras(bundle);
      // Started from the activity, so the result goes to the activity and not to this fragment's
      // onActivityResult.
      getActivity().startActivityForResult(intent, MyLockedRewardsFragment.REWARD_DETAIL_REQUEST_CODE);
      getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
      // Cleared after launching so later onSuccess calls do not reopen the same reward.
      perkName = "";
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  protected void release() {
    // Only the adapter is dropped; onResume skips the refresh while it is null.
    adapter = null;
  }

  @Override
  public void onSuccess(JSONObject json) {
    try {
      // The overlay is shown only when the fragment is visible and resumed; otherwise it is kept
      // for onResume.
      if (!isHidden() && isVisible() && isResumed()) {
        showRewardOverlay(json);
      } else {
        pendingOverlay = json;
      }

      openDeepLinkReward();

      RewardsManager.getInstance().markAllEarnedSeen();
      RewardsManager.getInstance().broadcastBadgeCount();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  private void showRewardOverlay(JSONObject json) {
    JSONObject obj = json.optJSONObject("reward_overlay");
    if (obj != null) {
      RewardItem rewardItem = RewardItem.convertRewards(obj);
      if (rewardItem != null) {
        // Ids of overlays already shown are stored per account, under "reward_item_name" plus the
        // email. A dialog appears only the first time a given reward id is seen, and the id is
        // saved either way.
        Set<String> actions = PreferenceStore.instance().getStringSet("reward_item_name" + AccountManager.getEmail(), null);
        if (actions == null) {
          actions = new HashSet<>();
          //show dialog
          showRewardDialog(rewardItem);
        } else {
          if (!actions.contains(rewardItem.getId())) {
            //show dialog
            showRewardDialog(rewardItem);
          }
        }
        actions.add(rewardItem.getId());
        PreferenceStore.instance().putStringSet("reward_item_name" + AccountManager.getEmail(), actions);
      }
    }
    // Cleared even when the response has no "reward_overlay" object, so onResume does not retry
    // it.
    pendingOverlay = null;
  }

  private void showRewardDialog(final RewardItem rewardItem) {
    // The anonymous subclass supplies the reward's own URL to the promo dialog.
    PromoOverlayDialog dialog = new PromoOverlayDialog(getActivity()) {
      @Override
      protected String getUrl() {
        return rewardItem.getUrl();
      }
    };
    dialog.openRewardDetail(rewardItem);
    dialog.setCancelable(true);
    dialog.show();
  }

  @Override
  public void onFailure(JSONObject json) {
    try {
      // Network or server errors get a dialog with a retry option; any other failure gets a short
      // toast with the same message. Both are skipped when activity is null.
      if (json.has(NetworkRequests.NETWORK_ERROR_KEY) || json.has(NetworkRequests.FRSERVER_ERROR_KEY)) {
        if (activity != null) {
          showErrorDialog(activity, json.optString(NetworkRequests.MESSAGE_KEY), this);
        }
      } else {
        if (activity != null) {
          ToastMaker.makeText(activity, json.optString(NetworkRequests.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
        }
      }
    } catch (Exception ex) {

    }
  }

  private void showErrorDialog(Context context, String message, final RewardsManager.RewardsCallback callback) {
    new AlertDialog.Builder(context).setTitle(R.string.strGetPriceErrorTitle).setMessage(message)
        .setNegativeButton(R.string.strGetPriceErrorLater, null)
        .setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // "Try again" only registers the given callback with RewardsManager again; "Later"
            // just closes the dialog.
            RewardsManager.getInstance().registerCallback(callback);
          }
        }).create().show();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first keeps the host's items out, so a non-drawer entry shows an empty menu.
    menu.clear();
    if (rewardsSource != null && rewardsSource == RewardsManager.EntryPoint.DRAWER) {
      // The string resource id doubles as the menu item id, which onOptionsItemSelected checks.
      MenuItem menuItem = menu.add(0, R.string.navigate_home, 0, LocaleUtils.getString(R.string.navigate_home));
      menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home item is consumed even when the host is not StartActivity; in that case nothing
    // happens.
    if (item.getItemId() == R.string.navigate_home) {
      if (getActivity() != null && getActivity() instanceof StartActivity) {
        ((StartActivity) getActivity()).refreshHome();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onFinished() {
  }

  public static class RewardsPagerAdapter extends FragmentPagerAdapter {

    private Activity activity;

    private final ArrayList<AccountPageModel> tabs = new ArrayList<>();


    public RewardsPagerAdapter(FragmentManager fm, FragmentActivity activity) {
      super(fm);
      this.activity = activity;
    }

    public void addTab(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
      // Each tab records its fragment class and arguments; getItem creates the fragment later,
      // only when the pager asks for it.
      AccountPageModel model = new AccountPageModel(fragmentClass, args, title);
      tabs.add(model);
      notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int index) {
      try {
        AccountPageModel model = tabs.get(index);
        // Any failure, such as an index outside the tab list, yields a blank Fragment instead of
        // crashing the pager.
        return Fragment.instantiate(activity, model.fragmentClass.getName(), model.args);
      } catch (Exception ex) {
        return new Fragment();
      }
    }


    @Override
    public int getCount() {
      return tabs != null ? tabs.size() : 0;
    }


    @Override
    public CharSequence getPageTitle(int position) {
      // The modulo wraps positions beyond the tab count back onto existing titles, e.g. position 3
      // with 2 tabs gives tab 1.
      return tabs.get(position % tabs.size()).title.toUpperCase();
    }

    @Override
    public int getItemPosition(Object object) {
      // Reports every page as moved so notifyDataSetChanged rebuilds the page views, not just the
      // count.
      return POSITION_NONE;
    }
  }
}
