package com.alnoro.jallator.workflow.pages.home.view;

/**
 * One partner-app row of the drawer or springboard (PB, PT, FC, ink, gift). SpringBoardLinkBinder
 * runs the updates in one fixed order.
 */
public interface DrawerItem {

	boolean isAvailable();

	void updateContainerVisibility();

	void updateLayout();

	void updateSubtitle();

	void updateNewBadge();

	void updateItemVisibility();
}
