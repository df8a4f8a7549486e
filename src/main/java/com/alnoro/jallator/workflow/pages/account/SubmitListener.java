package com.alnoro.jallator.workflow.pages.account;

/**
 * A sign-in page that the toolbar's Next button submits: SigninActivity calls onSubmit on the
 * current page fragment.
 */
public interface SubmitListener {
    void onSubmit();
}
