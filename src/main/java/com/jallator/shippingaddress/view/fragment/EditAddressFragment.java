/*
 * Edit page for a single shipping address: it picks a region-specific presenter and layout, feeds
 * addresses into it from the shared view model, and submits what the presenter reads back through
 * the base class chain. currentAddress is the object last shown, and the form is read into it both
 * on submit and on pause. Two flags steer the first load: shouldObserveChanges makes the address
 * observer skip one emission, and useLastEdit shows the draft cached by onPause in its place. When
 * the chain moves on, onAddressError stores the address in the view model and opens the save page.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.data.KnownFromRepository;
import com.jallator.shippingaddress.databinding.AddressFormBinding;
import com.jallator.shippingaddress.databinding.EsAddressFormBinding;
import com.jallator.shippingaddress.databinding.IeAddressFormBinding;
import com.jallator.shippingaddress.databinding.ItBeNlAddressFormBinding;
import com.jallator.shippingaddress.databinding.UkAddressFormBinding;
import com.jallator.shippingaddress.databinding.UsAddressFormBinding;
import com.jallator.shippingaddress.entity.Country;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.fragment.presenter.AddressFormPresenter;
import com.jallator.shippingaddress.view.fragment.presenter.BasePresenter;
import com.jallator.shippingaddress.view.fragment.presenter.EsAddressPresenter;
import com.jallator.shippingaddress.view.fragment.presenter.IeAddressPresenter;
import com.jallator.shippingaddress.view.fragment.presenter.ItBeNlAddressPresenter;
import com.jallator.shippingaddress.view.fragment.presenter.UkAddressPresenter;
import com.jallator.shippingaddress.view.fragment.presenter.UsAddressPresenter;
import com.jallator.shippingaddress.view.pages.Navigator;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;

public class EditAddressFragment extends BaseAddressFragment implements BasePresenter.Callback {

    /**
     * True when the caller asked for a new address; passed to the presenter, and cleared again
     * when a cached draft is restored so the form opens as an edit.
     */
    private boolean addAddressMode = false;
    private boolean useLastEdit = false;
    private BasePresenter<? extends ViewBinding> formPresenter;
    private ShippingAddress currentAddress;// 当前组件中保留的地址，在onResume时重新显示
    private ShippingAddress lastEditAddress;
    /**
     * When false, the next address emission is dropped and the flag is set back to true, so
     * exactly one emission is skipped.
     */
    private boolean shouldObserveChanges = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addAddressMode = getArguments().getBoolean("addAddress");
            if (addAddressMode) {
                // A new address must not be filled from whatever address the view model already
                // holds, so its first emission is skipped.
                shouldObserveChanges = false;
            }
            // The intent extra defaults to true, so the cached draft is restored unless the caller
            // passes false; with no cached draft the page stays in add mode.
            if (addAddressMode && requireActivity().getIntent().getBooleanExtra("useLastEdit", true)) {
                ShippingAddress address = AddressCache.getLastEditAddress();
                if (address != null) {
                    useLastEdit = true;
                    lastEditAddress = address;
                    addAddressMode = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On recreation the first address emission is skipped as well.
        if (savedInstanceState != null) {
            shouldObserveChanges = false;
        }
        // The layout and presenter are chosen by region; IT, BE and NL share one form, and every
        // other region uses the generic AddressFormPresenter.
        if (RegionUtils.isUS()) {
            formPresenter = new UsAddressPresenter(UsAddressFormBinding.inflate(inflater, container, false), addAddressMode);
        } else if (RegionUtils.isUK()) {
            formPresenter = new UkAddressPresenter(UkAddressFormBinding.inflate(inflater, container, false), addAddressMode);
        } else if (RegionUtils.isIE()) {
            formPresenter = new IeAddressPresenter(IeAddressFormBinding.inflate(inflater, container, false), addAddressMode);
        } else if (RegionUtils.isES()) {
            formPresenter = new EsAddressPresenter(EsAddressFormBinding.inflate(inflater, container, false), addAddressMode);
        } else if (RegionUtils.isIT() || RegionUtils.isBE() || RegionUtils.isNL()) {
            formPresenter = new ItBeNlAddressPresenter(ItBeNlAddressFormBinding.inflate(inflater, container, false), addAddressMode);
        } else {
            formPresenter = new AddressFormPresenter(AddressFormBinding.inflate(inflater, container, false), addAddressMode);
        }
        // Through this callback the presenter reaches showFirstStep, onCountrySelected and
        // onSubmitAddress below.
        formPresenter.setCallback(this);

        if (formPresenter.isFirstAddress()) {
            viewModel.setMessage(getString(R.string.first_address_message));
            ShippingAddress savedAddress = KnownFromRepository.getSavedFirstAddress();
            if (savedAddress != null) {
                showAddress(savedAddress);
            }
        }
        // LiveData delivers to these observers only once the view is started, after this method
        // has shown the saved first address or the cached draft, which is why the skip flag guards
        // the address emission.
        viewModel.getAddressLiveData().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object object) {
                handleAddress((ShippingAddress) object);
            }

            public void handleAddress(ShippingAddress shippingAddress) {
                if (shouldObserveChanges) {
                    showAddress(shippingAddress);
                } else {
                    shouldObserveChanges = true;
                }
            }
        });
        viewModel.getSavedAddressData().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object object) {
                handleSavedAddress((ShippingAddress) object);
            }

            public void handleSavedAddress(ShippingAddress shippingAddress) {
                // The incoming address takes the id of the one on screen when that has one, so
                // later reads and onPause see the same id and no draft is cached for it.
                if (currentAddress != null && !TextUtils.isEmpty(currentAddress.id)) {
                    shippingAddress.id = currentAddress.id;
                }
                showAddress(shippingAddress);
            }
        });

        if (useLastEdit) {
            // The cached draft is rebuilt from its JSON export together with the current user
            // email, rather than shown directly.
            showAddress(ShippingAddress.obtain(ShippingAddressUtils.getUserEmail(), lastEditAddress.jsonExport()));
        }

        return formPresenter.getRoot();
    }

    /**
     * Null is ignored; otherwise the shown object becomes currentAddress, which later form reads
     * write into.
     */
    private void showAddress(ShippingAddress address) {
        if (address != null) {
            currentAddress = address;
            formPresenter.showAddress(address);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // The tap is tracked before submitting; the base handler still runs for every item.
            AmplitudeTracker.addressScreenNextButtonTapped();
            onSubmitAddress();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showFirstStep() {
        viewModel.setStep(1);
    }

    @Override
    public void onCountrySelected(Country country) {
        viewModel.setSelectedCountry(country);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentAddress != null) {
            // The inmate number is dropped from the kept address each time the page resumes,
            // before the form is shown again.
            currentAddress.inmate = null;
            showAddress(currentAddress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Caching is off when the caller passes useLastEdit=false. Only addresses without an id
        // are cached, and an empty UK address is never cached. A copy is cached: saving gives the
        // form's own address its server id, and drops the copy (Navigator.finishWithAddress).
        if (!requireActivity().getIntent().getBooleanExtra("useLastEdit", true)) {
            return;
        }
        if (currentAddress == null || TextUtils.isEmpty(currentAddress.id)) {
            if (currentAddress == null) {
                currentAddress = ShippingAddress.obtain();
            }
            if (!TextUtils.isEmpty(currentAddress.id)) {
                return;
            }
            // The form is read first so the cached copy holds the latest edits, and the UK
            // emptiness check runs on those values.
            formPresenter.readAddress(currentAddress);
            if (RegionUtils.isUK() && currentAddress.isEmptyUKAddress()) {
                return;
            }
            AddressCache.setLastEditAddress(currentAddress.clone());
        }
    }

    @Override
    public void onSubmitAddress() {
        // Nothing shown yet: a fresh address is created and filled entirely from the form.
        if (currentAddress == null) {
            currentAddress = ShippingAddress.obtain();
        }
        formPresenter.readAddress(currentAddress);
        // The presenter root is the form view whose visible FormFields the base class validates.
        submitAddress((ViewGroup) formPresenter.getRoot(), currentAddress);
    }

    @Override
    protected void onFirstNameBadWord() {
        super.onFirstNameBadWord();
        formPresenter.showFirstNameError();
    }

    @Override
    protected void onLastNameBadWord() {
        super.onLastNameBadWord();
        formPresenter.showLastNameError();
    }

    @Override
    public void onZipCodeError() {
        super.onZipCodeError();
        formPresenter.showZipCodeError();
    }

    @Override
    protected void onAddressError() {
        super.onAddressError();
        // Reached when the name check passes, is skipped or fails; the address is handed to the
        // save page through the shared view model before navigating.
        viewModel.setAddress(currentAddress);
        workflow.navigate(Navigator.Page.EditPage_SaveAddress);
    }

}
