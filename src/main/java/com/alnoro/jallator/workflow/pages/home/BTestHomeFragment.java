package com.alnoro.jallator.workflow.pages.home;

/**
 * Home fragment of the B arm of the home A/B test. Fragments opened over it go on the back stack.
 */
public class BTestHomeFragment extends HomeFragment {
}
