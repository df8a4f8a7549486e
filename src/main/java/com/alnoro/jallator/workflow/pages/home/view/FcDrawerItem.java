/*
 * Drives one drawer entry for the fc app on UK accounts. The constructor reads the new and seen
 * preference flags, the free count and whether the app is installed, and the update methods use
 * those values to set the container's visibility, height, subtitle and new badge, and the
 * visibility of the separate item view. Each update method returns at once when its view is null.
 * The subtitle, badge and layout methods also do nothing while isAvailable is false. Because the
 * fields are read only once, a new instance is needed to pick up preference or install changes.
 */
package com.alnoro.jallator.workflow.pages.home.view;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.fpfr.R;

/**
 * 
 * NOTE: Fcuk drawer item class is only used for UK
 *
 */
public class FcDrawerItem implements DrawerItem {

	protected ViewGroup container;
	protected View item;
	/**
	 * Read from key_new_fc, false when unset; when true it hides both the new badge and the item.
	 */
	private boolean isNew;
	/**
	 * Read from key_seen_in_drawer_fc, false when unset; when true it hides the item.
	 */
	private boolean seenInDrawer;
	protected int freeCount;
	/**
	 * Stays false when the container is null, because the install check needs the container's
	 * context.
	 */
	protected boolean installed;

	public FcDrawerItem(ViewGroup container, View item) {
		this.container = container;
		this.item = item;
		isNew = PreferenceStore.instance().getBoolean("key_new_fc",
				false);

		seenInDrawer = PreferenceStore.instance().getBoolean(
				"key_seen_in_drawer_fc", false);
		freeCount = AccountManager.getAppFreeCount("fc");
		if (this.container != null) {
			installed = JsonUtils.isFCUKInstalled(this.container.getContext());
		}
	}

	@Override
	public void updateContainerVisibility() {
		// only show its container when the link is enabled and the user is logged in
		if (container == null) {
			return;
		}

		if (!isAvailable()) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateSubtitle() {
		if (container == null) {
			return;
		}

		if (!isAvailable()) {
			return;
		}

		TextView subTitle = (TextView) container
				.findViewById(R.id.TextView_sub_title);
		if (subTitle == null) {
			return;
		}
		// The subtitle shows only with at least one free use; a freeCount of 0 or less hides it,
		// but its text is still set below.
		subTitle.setVisibility(freeCount > 0 ? View.VISIBLE : View.GONE);
		subTitle.setText(LocaleUtils
				.getString(R.string.TXT_SPRINGBOARD_FC));

	}

	@Override
	public void updateNewBadge() {
		if (container == null) {
			return;
		}

		if (!isAvailable()) {
			return;
		}

		// The container must hold this view, because the result is used without a null check.
		View newNote = container.findViewById(R.id.TextView_springboard_new);

		if (AccountManager.isUserBuyOnFcuk()) {
			newNote.setVisibility(View.GONE);
			return;
		}

		if (installed) {
			newNote.setVisibility(View.GONE);
			return;
		}

		// The badge is reached and shown only when the user has not bought, the app is not
		// installed and key_new_fc is false.
		if (isNew) {
			newNote.setVisibility(View.GONE);
			return;
		} else {
			newNote.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateLayout() {
		if (container == null) {
			return;
		}

		if (!isAvailable()) {
			return;
		}
		Resources res = PurpleRainApp.getLastInstance().getResources();
		// Example: installed with freeCount 0 gives dp_54, while installed with freeCount 2, or
		// not installed at all, gives dp_70.
		if (installed) {
			if (freeCount > 0) {
				int height = (int) res.getDimension(R.dimen.dp_70);
				container
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, height));
			} else {
				int height = (int) res.getDimension(R.dimen.dp_54);
				container
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, height));
			}
		} else {
			int height = (int) res.getDimension(R.dimen.dp_70);
			container.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height));
		}

	}
	
	@Override
	public boolean isAvailable() {
		return Price.showFCLinkInDrawer() && LocaleUtils.isUK() && AccountManager.hasLogin();
	}

	@Override
	public void updateItemVisibility() {
		if (item == null) {
			return;
		}
		if (!AccountManager.hasLogin()) {
			item.setVisibility(View.GONE);
			return;
		}
		if (AccountManager.isUserBuyOnFcuk()) {
			item.setVisibility(View.GONE);
			return;
		}
		if (!LocaleUtils.isUK()) {
			item.setVisibility(View.GONE);
			return;
		}
		// isAvailable adds the drawer-link switch to the login and locale tests above.
		if (!isAvailable()) {
			item.setVisibility(View.GONE);
			return;
		}

		// Install state is queried again here rather than taken from the installed field, so it
		// reflects the moment of the call.
		if (container == null || JsonUtils.isFCUKInstalled(container.getContext())) {
			item.setVisibility(View.GONE);
			return;
		}

		// The container must carry a tag; its string form is looked up among the attached drawer
		// items.
		if (!Price.isDrawerItemAttached(container.getTag().toString())) {
			item.setVisibility(View.GONE);
			return;
		}
		// After all earlier tests pass, the item shows only when neither preference flag is set.
		if (isNew) {
			item.setVisibility(View.GONE);
		} else {
			if (seenInDrawer) {
				item.setVisibility(View.GONE);
			} else {
				item.setVisibility(View.VISIBLE);
			}
		}
	}
}
