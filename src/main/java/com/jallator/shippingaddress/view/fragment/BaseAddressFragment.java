/*
 * Shared base for the address form pages: it takes the activity-scoped view model and the
 * navigator, adds the next action to the options menu, and runs the submit chain. submitAddress
 * checks every visible form field and the blocked zip state, shows progress, then in the UK looks
 * the postcode up off the main thread before the name check. checkNameForBadWords ends the chain.
 * The chain ends in a protected hook that hides progress: onZipCodeError, the two bad-word hooks
 * followed by a dialog, or onAddressError. onAddressError is reached when the names pass, when the
 * check fails and when the region has no check, so subclasses use it as the step that moves on.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.entity.Crafty;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.ShippingAddressViewModel;
import com.jallator.shippingaddress.view.addressview.FormField;
import com.jallator.shippingaddress.view.addressview.ZipCodeAutoCompleteTextView;
import com.jallator.shippingaddress.view.pages.Navigator;
import com.alnoro.wrenda.commonlibrary.base.BaseFragment;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.accessibility.AccessibilityKt;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseAddressFragment extends BaseFragment {

    /**
     * Scoped to the host activity, so every address page in the same activity shares one instance
     * and sees the same address and progress state.
     */
    protected ShippingAddressViewModel viewModel;
    /**
     * Subclasses call navigate on this to move to the next page once the chain lets the address
     * through.
     */
    protected Navigator workflow;

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run; subclasses that use their own buttons turn it
        // back off after calling super.onCreate.
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(getActivity()).get(ShippingAddressViewModel.class);
        workflow = ShippingAddressUtils.getWorkflow();
    }

    @Override
    protected void release() {
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        // The description is set only when the menu holds exactly the one inflated item; any other
        // count leaves the items as they are.
        if (menu.size() == 1) {
            MenuItem item = menu.getItem(0);
            // MenuItem.setContentDescription exists only from API 26 (O), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                item.setContentDescription(AccessibilityKt.addButtonForContentDescription(item.getTitle().toString()));
            }
        }
    }

    /**
     * Hook for subclasses; empty here, so refresh does nothing unless a subclass overrides it.
     */
    public void onAddressFormReset() {
    }

    /**
     * Called when the page shown is navigated to again: the form is reset.
     */
    public void refresh() {
        onAddressFormReset();
    }

    protected void submitAddress(ViewGroup formView, final ShippingAddress address) {
        // Every invalid field has already shown its own error by the time this returns, so the
        // dialog only adds a summary.
        if (hasInvalidFields(formView)) {
            showInvalidFieldsDialog();
            return;
        }
        // The zip view is optional: forms without an R.id.zip_code view skip the blocked-zip
        // check.
        ZipCodeAutoCompleteTextView zipAutoCompleteTextView = formView.findViewById(R.id.zip_code);
        if (zipAutoCompleteTextView != null && zipAutoCompleteTextView.hasBlockedZip()) {
            zipAutoCompleteTextView.showError();
            showBlockedZipDialog();
            return;
        }
        // Progress stays up until one of the hooks hides it, and every branch of the chain below
        // ends in such a hook, failures included.
        viewModel.showProgress();
        // Only UK addresses get the postcode lookup before the name check; other regions go
        // straight to it.
        if (RegionUtils.isUK()) {
            checkZipCode(address);
        } else {
            checkNameForBadWords(address);
        }
    }

    /**
     * Validate each visible field in the view's hierarchy by calling {@link FormField#isValid()} recursively.
     *
     * @param view view group to validate
     * @return true if any fields in the hierarchy are invalid
     */
    protected boolean hasInvalidFields(ViewGroup view) {
        // Only ever cleared, with no early exit, so the loop goes on and every invalid field in
        // the tree calls showError, not just the first one.
        boolean isValid = true;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // Hidden or gone children, and everything under them, are skipped, so fields a form
            // hides never block submit.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // A FormField is checked as a unit; its own children are not walked even if it is a
            // ViewGroup.
            if (child instanceof FormField) {
                FormField formField = (FormField) child;
                if (!formField.isValid()) {
                    formField.showError();
                    isValid = false;
                }
            } else if (child instanceof ViewGroup) {
                if (hasInvalidFields((ViewGroup) child)) {
                    isValid = false;
                }
            }
        }
        // Inverted to match the method name: true means at least one field failed. An empty group
        // returns false.
        return !isValid;
    }

    protected void checkZipCode(final ShippingAddress address) {
        // The lookup runs on the io scheduler and the result is handled on the main thread,
        // because the handlers touch views and the view model. If lookupCrafty returns null,
        // RxJava 2's map rejects the null and routes it to onError, so it is treated as a zip code
        // error.
        Observable.just(address.zipCode)
                .map(new Function() {
                    @Override
                    public Object apply(Object s) throws Exception {
                        return fetchCrafty((String) s);
                    }

                    public Crafty fetchCrafty(String s) {
                        return AddressRepository.getInstance().lookupCrafty(address.zipCode);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        handleCrafty((Crafty) o);
                    }

                    public void handleCrafty(Crafty crafty) {
                        // A postcode counts as valid only when the lookup gives a town and at
                        // least one delivery point; anything else stops the chain with the zip
                        // error dialog.
                        if (TextUtils.isEmpty(crafty.town) || crafty.delivery_points.size() <= 0) {
                            onZipCodeError();
                        } else {
                            checkNameForBadWords(address);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onZipCodeError();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    protected void checkNameForBadWords(final ShippingAddress address) {
        // Only US, UK and IE have the remote name check; every other region goes straight to
        // onAddressError, the step that moves on.
        if (RegionUtils.isUS() || RegionUtils.isUK() || RegionUtils.isIE()) {
            // The two strings name the fields to check, and the response is read back under the
            // same keys inside the badwords object.
            AddressRepository.getInstance().checkBadWords(address, "first_name", "last_name", new ApiCallback() {
                @Override
                public void onSuccess(Object o) {
                    checkBadWords((JSONObject) o);
                }

                public void checkBadWords(JSONObject result) {
                    // A usable answer needs a non-null object with result true and a badwords
                    // object; any other shape falls through to onAddressError below and the flow
                    // moves on.
                    if (result != null) {
                        boolean ok = result.optBoolean("result", false);
                        if (ok) {
                            JSONObject dictionary = result.optJSONObject("badwords");
                            if (dictionary != null) {
                                JSONArray firstNameErrors = dictionary.optJSONArray("first_name");
                                JSONArray lastNameErrors = dictionary.optJSONArray("last_name");
                                boolean isValid = true;
                                // Both arrays are checked, so both names can be flagged in one
                                // pass; a name counts as bad when its array is present and
                                // non-empty. Example: first_name with one entry and an empty
                                // last_name flags only the first name, then shows the dialog.
                                if (firstNameErrors != null && firstNameErrors.length() > 0) {
                                    isValid = false;
                                    onFirstNameBadWord();
                                }
                                if (lastNameErrors != null && lastNameErrors.length() > 0) {
                                    isValid = false;
                                    onLastNameBadWord();
                                }
                                // No bad word in either list: continue through onAddressError, the
                                // same as the regions without a check.
                                if (isValid) {
                                    onAddressError();
                                } else {
                                    showBadWordsDialog();
                                }
                                return;
                            }
                        }
                    }
                    onAddressError();
                }

                @Override
                public void onFailure(String error) {
                    // A failed request also continues through onAddressError rather than stopping
                    // the user.
                    onAddressError();
                }

                @Override
                public void onFinish() {
                }
            });
        } else {
            onAddressError();
        }
    }

    /**
     * The base versions only hide progress; subclasses add the field error display.
     */
    protected void onFirstNameBadWord() {
        viewModel.hideProgress();
    }

    protected void onLastNameBadWord() {
        viewModel.hideProgress();
    }

    protected void onZipCodeError() {
        viewModel.hideProgress();
        showZipCodeErrorDialog();
    }

    /**
     * Called whenever the address may proceed; subclasses navigate from here after this hides
     * progress.
     */
    protected void onAddressError() {
        viewModel.hideProgress();
    }

    private void showInvalidFieldsDialog() {
        viewModel.showMessageDialog(getStringSafe(R.string.invalid_fields_message), getStringSafe(R.string.dialog_ok));
    }

    private void showBlockedZipDialog() {
        viewModel.showMessageDialog(getStringSafe(R.string.zip_code_blocked_message), getStringSafe(R.string.zip_code_blocked_button));
    }

    private void showBadWordsDialog() {
        viewModel.showMessageDialog(getStringSafe(R.string.bad_words_message), getStringSafe(R.string.dialog_ok));
    }

    private void showZipCodeErrorDialog() {
        viewModel.showMessageDialog(getStringSafe(R.string.zip_code_error_message), getStringSafe(R.string.zip_code_error_button));
    }

    /**
     * Returns an empty string when the fragment has no activity and no context.
     */
    private String getStringSafe(int id) {
        if (getActivity() != null) {
            return getActivity().getString(id);
        }
        if (getContext() != null) {
            return getString(id);
        } else {
            return "";
        }
    }

    /**
     * Take care of popping off the soft input method
     */
    @Override
    public void onStop() {
        super.onStop();
        DeviceUtils.hideSoftKeyboard(getActivity());
    }

}
