package com.alnoro.jallator.workflow.pages.home.view;

/**
 * Applies every update of a drawer item: container first, then its layout, subtitle and badge,
 * and last the notice of the item.
 */
public class SpringBoardLinkBinder {

	private final DrawerItem item;

	private SpringBoardLinkBinder(DrawerItem item) {
		this.item = item;
	}

	public static SpringBoardLinkBinder create(DrawerItem item) {
		return new SpringBoardLinkBinder(item);
	}

	public void bind() {
		item.updateContainerVisibility();
		item.updateLayout();
		item.updateSubtitle();
		item.updateNewBadge();
		item.updateItemVisibility();
	}
}
