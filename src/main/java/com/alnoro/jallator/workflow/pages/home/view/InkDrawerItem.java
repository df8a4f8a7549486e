/*
 * Drives one drawer entry for the ink app on US accounts. The constructor reads the key_new_ink
 * and seen flags, the free count and the install state. The update methods turn these into the
 * container's visibility, height, subtitle and new badge, and the item view's visibility. The
 * subtitle differs from the other drawer items: it follows the account's new-to-ink status rather
 * than the free count. Values are captured at construction, so a new instance is needed to see
 * preference changes.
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
 * Handle the ink's drawer item.
 * NOTE: Ink drawer item will only be shown for US market
 *
 */
public class InkDrawerItem implements DrawerItem {

	protected ViewGroup container;
	protected View item;
	/**
	 * Read from key_new_ink, false when unset; true hides the badge and the item.
	 */
	private boolean isNew;
	/**
	 * Read from key_seen_in_drawer_ink, false when unset; true hides the item.
	 */
	protected boolean seenInDrawer;
	/**
	 * Used here only by updateLayout to choose the container height.
	 */
	protected int freeCount;
	/**
	 * Left false when the container is null.
	 */
	protected boolean installed;

	public InkDrawerItem(ViewGroup container, View item) {

		this.container = container;
		this.item = item;
		isNew = PreferenceStore.instance().getBoolean("key_new_ink",
				false);

		seenInDrawer = PreferenceStore.instance().getBoolean(
				"key_seen_in_drawer_ink", false);
		freeCount = AccountManager.getAppFreeCount("ink");
		if (this.container != null) {
			installed = JsonUtils.isInkUSInstalled(this.container.getContext());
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

		// isAvailable() already requires the US locale, so this branch always runs here.
		// Visibility follows isNewToInk, not the free count.
		if (LocaleUtils.isUS()) {
			// This looks the subtitle view up again instead of reusing subTitle, so the view must
			// still be present under the container.
			container.findViewById(R.id.TextView_sub_title)
					.setVisibility(
							AccountManager.isNewToInk() ? View.VISIBLE
									: View.GONE);
		}

		subTitle.setText(LocaleUtils
				.getString(R.string.TXT_SPRINGBOARD_INK_SUBTEXT));
	}

	@Override
	public void updateNewBadge() {
		if (container == null) {
			return;
		}

		if (!isAvailable()) {
			return;
		}

		// Must exist in the container, because no null check follows.
		View newNote = container.findViewById(R.id.TextView_springboard_new);

		// Badge tests run in this order: purchase, install, then the key_new_ink flag; the first
		// that applies hides the badge.
		if (AccountManager.isUserBuyOnInk()) {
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

		if (!isAvailable()) {
			return;
		}
		Resources res = PurpleRainApp.getLastInstance().getResources();
		// Example: not installed gives dp_70 whatever the count, installed with freeCount 0 gives
		// dp_54, and installed with freeCount 1 gives dp_70.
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
	public boolean isAvailable() {
		return Price.showInkLinkInDrawer() && LocaleUtils.isUS() && AccountManager.hasLogin();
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
		if (AccountManager.isUserBuyOnInk()) {
			item.setVisibility(View.GONE);
			return;
		}
		if (!LocaleUtils.isUS()) {
			item.setVisibility(View.GONE);
			return;
		}
		if (!isAvailable()) {
			item.setVisibility(View.GONE);
			return;
		}

		// Checked separately so that the install query below always has a context.
		if (container == null) {
			item.setVisibility(View.GONE);
			return;
		}

		// A live install query, not the cached installed field.
		if (JsonUtils.isInkUSInstalled(container.getContext())) {
			item.setVisibility(View.GONE);
			return;
		}

		// Needs a non-null container tag, whose text names the item to look up as attached.
		if (!Price.isDrawerItemAttached(container.getTag().toString())) {
			item.setVisibility(View.GONE);
			return;
		}
		// The item is visible only when both key_new_ink and key_seen_in_drawer_ink are false.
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
