package com.alnoro.jallator.workflow.pages.home;

/**
 * Lets a page inside a pager ask its host to switch to another page.
 */
public interface PageSelectListener {
	void selectPage(int page);
}
