/*
 * Static helpers for screen navigation and the action bar. The Start* methods and the sign-in
 * helpers build an explicit Intent, launch the target screen and apply a slide-in-right transition
 * on the calling Activity. CommonMenuCreation adds a single item with id R.id.navigate_next.
 * CommangMenuOperation dispatches selected menu items and returns whether it handled them.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.PrivacyTermsActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.fpfr.R;

public class NavigationUtils {
	public static Context getCurrentContext() {
		return PurpleRainApp.getLastInstance();
	}

	/**
	 * WebViewActivity receives the HTML and title through the "WebData" and "Title" extras, with
	 * "DoneActionBar" false.
	 */
	public static void StartCommonWebViewActivity(Activity activity, String webContentHtml, String strTitle) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Bundle bundle = new Bundle();
		bundle.putString("WebData", webContentHtml);
		bundle.putString("Title", strTitle);
		bundle.putBoolean("DoneActionBar", false);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	public static void StartPolicyTermsActivity(Context currentContext, Activity activity, int requestCode) {
		Intent intent = new Intent(currentContext, PrivacyTermsActivity.class);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Started for a result, so the outcome reaches the given activity's onActivityResult under
		// requestCode.
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

	}

	/**
	 * When enabled, the item shows the navigate_next string. When disabled, it has an empty title.
	 * Neither form has an icon, since -1 means no image.
	 */
	public static MenuItem CommonMenuCreation(Menu menu, boolean isEnable) {
		if (isEnable) {
			return CommonMenuCreation(menu, R.string.navigate_next, -1);
		}

		return CommonMenuCreation(menu, -1, -1);
	}

	public static MenuItem CommonMenuCreation(Menu menu, int itemText, int itemImage) {
		return CommonMenuCreation(menu, itemText, itemImage, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	/**
	 * The item id is always R.id.navigate_next. A text id of 0 or less gives an empty title.
	 */
	public static MenuItem CommonMenuCreation(Menu menu, int itemTextId, int itemImageId, int showAsAction) {
		MenuItem menuItem = null;

		try {
			if (itemTextId > 0) {
				menuItem = menu.add(0, R.id.navigate_next, 0, itemTextId);
				if (menuItem != null) {
					if (itemImageId != -1) {
						menuItem.setIcon(itemImageId);
					}
					menuItem.setShowAsAction(showAsAction);
				}
			} else {
				menuItem = menu.add(0, R.id.navigate_next, 0, "");
				if (menuItem != null) {
					if (itemImageId != -1) {
						menuItem.setIcon(itemImageId);
					}
					menuItem.setShowAsAction(showAsAction);
				}
			}
			// On API 26 and above, the content description is built from the item's title. Any
			// exception while building is sent to ErrorReporter, and the item is returned as far
			// as it was built, possibly null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				menuItem.setContentDescription(AccessibilityKt.addButtonForContentDescription(menuItem.getTitle().toString()));
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
		return menuItem;
	}

	/**
	 * Returns true for home (which triggers back navigation), create account, login and invite
	 * items, and false otherwise so the caller can handle the item. The invite item is only
	 * logged.
	 */
	public static boolean CommangMenuOperation(Context context, Activity activity, int lastScreenId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.onBackPressed();
			return true;
		} else if (item.getItemId() == R.id.first_launch_CreateAccount_menu) {
			ErrorReporter.log("create account from " + activity.toString());
			CreateAccount(context, activity);
			return true;
		} else if (item.getItemId() == R.id.first_launch_Login_menu) {
			ErrorReporter.log("login from " + activity.toString());
			SignWithEmail(context, activity);
			return true;
		} else if (item.getItemId() == R.id.Invite_Earn) {
			ErrorReporter.log("invite & Earn from" + activity.toString());
			return true;
		}

		return false;
	}

	public static void SignWithEmail(Context context, Activity activity) {
		try {
			Bundle bundle = new Bundle();
			// Opens SigninActivity with SelectPage 1 and the next button hidden, whereas
			// CreateAccount passes SelectPage 0. The launch goes through context, while the
			// transition is applied to activity.
			bundle.putInt("SelectPage", 1);
			bundle.putBoolean("IsShowNextButton", false);
			Intent intent = new Intent(context, SigninActivity.class);
			intent.putExtras(bundle);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			context.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	public static void CreateAccount(Context context, Activity activity) {
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("SelectPage", 0);
			Intent intent = new Intent(context, SigninActivity.class);
			intent.putExtras(bundle);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			context.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	public static void CommonSetActionbarIcon(AppCompatActivity activity) {
	}
}
