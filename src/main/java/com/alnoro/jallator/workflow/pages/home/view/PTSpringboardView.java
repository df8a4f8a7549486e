/*
 * Drives the pt drawer entry in every locale. Construction captures the key_new_pt and seen flags,
 * the pt free count and the install state. The update methods use these values for the container's
 * visibility, subtitle, new badge and height, and for the item view's visibility. Apart from
 * updateContainerVisibility and updateItemVisibility, the update methods change nothing while the
 * entry is unavailable. Nothing is reloaded after construction, so a new instance is needed to
 * reflect later changes.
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
 * Handle the PT drawer item in all markets.
 *
 */

public class PTSpringboardView implements DrawerItem {

	protected ViewGroup container;
	protected View item;
	/**
	 * From key_new_pt, false by default; when set, it suppresses the badge and the item.
	 */
	private boolean isNew;
	/**
	 * From key_seen_in_drawer_pt, false by default; when set, it suppresses the item.
	 */
	protected boolean seenInDrawer;
	/**
	 * Decides subtitle visibility and, when installed, the container height.
	 */
	private int freeCount;
	/**
	 * Only computed when a container exists; otherwise false.
	 */
	protected boolean installed;

	public PTSpringboardView(ViewGroup container, View item) {
		this.container = container;
		this.item = item;
		isNew = PreferenceStore.instance().getBoolean("key_new_pt",
				false);

		seenInDrawer = PreferenceStore.instance().getBoolean(
				"key_seen_in_drawer_pt", false);
		freeCount = AccountManager.getAppFreeCount("pt");
		if (this.container != null) {
			installed = JsonUtils.isPTInstalled(this.container.getContext());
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
		// Example: freeCount 2 shows the subtitle, and freeCount 0 hides it while still setting
		// its text.
		subTitle.setVisibility(freeCount > 0 ? View.VISIBLE : View.GONE);
		subTitle.setText(LocaleUtils
				.getString(R.string.TXT_SPRINGBOARD_PT));
	}

	@Override
	public void updateNewBadge() {
		if (container == null) {
			return;
		}

		if (!isAvailable()) {
			return;
		}

		// The view is dereferenced below without a null check, so the container must include it.
		View newNote = container.findViewById(R.id.TextView_springboard_new);

		// Purchase, then install, then key_new_pt: any one hides the badge, and only their absence
		// shows it.
		if (AccountManager.isUserBuyOnPT()) {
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
		// The dp_54 height applies only when pt is installed and has no free uses; every other
		// case gets dp_70.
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
		// Has no locale test; only the link switch and login decide.
		return Price.showPTLinkInDrawer() && AccountManager.hasLogin();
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

		if (AccountManager.isUserBuyOnPT()) {
			item.setVisibility(View.GONE);
			return;
		}

		if (!isAvailable()) {
			item.setVisibility(View.GONE);
			return;
		}

		// The null container short-circuits before the live install query that needs its context.
		if (container == null || JsonUtils.isPTInstalled(container.getContext())) {
			item.setVisibility(View.GONE);
			return;
		}

		// The container must have a tag; its string is matched against the attached drawer items.
		if (!Price.isDrawerItemAttached(container.getTag().toString())) {
			item.setVisibility(View.GONE);
			return;
		}

		// Shown only if the entry is neither flagged new nor already seen in the drawer.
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
