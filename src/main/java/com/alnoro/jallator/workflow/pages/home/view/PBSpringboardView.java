/*
 * Drives the pb drawer entry in any locale. The constructor caches the new and seen preference
 * flags, the pb free count and whether pb is installed. The update methods use those values to set
 * the container's visibility, height, subtitle and new badge, and the item view's visibility.
 * Availability depends only on the drawer-link switch and login, with no locale test. The cached
 * values are not refreshed, so a new instance is needed after preferences or installs change.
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
 * Handle the PB drawer item in all markets.
 *
 */
public class PBSpringboardView implements DrawerItem {

	protected ViewGroup container;
	protected View item;
	/**
	 * Read from key_new_pb, default false; true hides the new badge and the item.
	 */
	protected boolean isNew;
	/**
	 * Read from key_seen_in_drawer_pb, default false; true hides the item.
	 */
	protected boolean seenInDrawer;
	protected int freeCount;
	/**
	 * Remains false when no container is given.
	 */
	protected boolean installed;

	public PBSpringboardView(ViewGroup container, View item) {
		this.container = container;
		this.item = item;
		isNew = PreferenceStore.instance().getBoolean("key_new_pb",
				false);

		seenInDrawer = PreferenceStore.instance().getBoolean(
				"key_seen_in_drawer_pb", false);
		freeCount = AccountManager.getAppFreeCount("pb");
		if (this.container != null) {
			installed = JsonUtils.isPBInstalled(this.container.getContext());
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
		// Hidden when freeCount is 0 or negative; the text is applied either way.
		subTitle.setVisibility(freeCount > 0 ? View.VISIBLE : View.GONE);
		subTitle.setText(LocaleUtils
				.getString(R.string.TXT_SPRINGBOARD_PB));
	}

	@Override
	public void updateNewBadge() {
		if (container == null) {
			return;
		}

		if (!isAvailable()) {
			return;
		}

		// The badge view must be in the container, because its visibility is set without a null
		// check.
		View newNote = container.findViewById(R.id.TextView_springboard_new);

		// The badge stays visible only when pb is neither bought nor installed and key_new_pb is
		// false.
		if (AccountManager.isUserBuyOnPB()) {
			newNote.setVisibility(View.GONE);
			return;
		}

		if (installed) {
			newNote.setVisibility(View.GONE);
			return;
		}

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

		// This method has no isAvailable() check, so the height is applied even when the
		// container is hidden.
		Resources res = PurpleRainApp.getLastInstance().getResources();
		// Example: installed with freeCount 0 gives dp_54; installed with freeCount 3, or not
		// installed, gives dp_70.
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
		// With no locale term, this entry can appear in every market once the link switch is on
		// and the user is logged in.
		return Price.showPBLinkInDrawer() && AccountManager.hasLogin();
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
		if (AccountManager.isUserBuyOnPB()) {
			item.setVisibility(View.GONE);
			return;
		}
		if (!isAvailable()) {
			item.setVisibility(View.GONE);
			return;
		}
		// Install is checked live here, unlike the field cached in the constructor.
		if (container == null || JsonUtils.isPBInstalled(container.getContext())) {
			item.setVisibility(View.GONE);
			return;
		}

		// Reads the container tag, which must be set, and requires it to be listed as attached.
		if (!Price.isDrawerItemAttached(container.getTag().toString())) {
			item.setVisibility(View.GONE);
			return;
		}
		// The final gate is both preference flags being false.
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
