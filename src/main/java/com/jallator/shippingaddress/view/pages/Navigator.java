package com.jallator.shippingaddress.view.pages;

import android.text.TextUtils;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.ShippingAddressAction;
import com.jallator.shippingaddress.ShippingAddressCallback;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.ShippingAddressViewModel;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;

import org.json.JSONObject;

/**
 * The address flow: what each page action leads to. The pages talk to it through {@link Host},
 * which wraps the activity's view model once bindViewModel has run.
 */
public class Navigator {
    public enum Page {
        StartPage_ClickBackVerifyPrisonAddress,
        ManagerPage_NewAddress,
        ManagerPage_EditAddress,
        ManagerPage_ShipToAddress,
        EditPage_SaveAddress,
        VerifyPage_SaveAddress,
        InmatePage_Next,
        SmartStreetVerify_InmateAddress,
        SmartStreetVerify_NeedSelect,
        SmartStreetVerify_NeedEdit,
        SmartStreetPage_Edit,
        SmartStreetPage_Save
    }

    protected Host host;

    public int getPageId() {
        return AppIds.PageIds.address;
    }

    public int getNavGraphId() {
        return R.xml.address_navigation;
    }

    public void bindViewModel(ShippingAddressViewModel viewModel) {
        host = new Host(viewModel);
    }

    public void handleAction(Page page) {
        navigate(page);
    }

    public void navigate(Page targetPage) {
        switch (targetPage) {
            case ManagerPage_NewAddress:
                host.showView(R.id.new_address_fragment);
                break;
            case ManagerPage_EditAddress:
                host.setAddress(host.viewModel.getSelectedAddress());
                host.showView(R.id.edit_address_fragment);
                break;
            case ManagerPage_ShipToAddress:
                onAddressSelected(host.viewModel.getSelectedAddress());
                break;
            case EditPage_SaveAddress:
            case VerifyPage_SaveAddress:
            case InmatePage_Next:
            case SmartStreetPage_Save:
                finishWithAddress(host.getAddress());
                break;
            default:
                break;
        }
    }

    /**
     * The picked address becomes the result, and the flow ends with it.
     */
    public void onAddressSelected(ShippingAddress address) {
        host.setAddress(address);
        host.viewModel.setSaving(true);
    }

    /**
     * Tells the caller that opened the flow: the address it ends with, or back when there is none.
     */
    public void onAddressResult(ShippingAddress address) {
        ShippingAddressCallback callback = AddressCache.getCallback(host.contextTag);
        if (callback == null) {
            return;
        }
        ShippingAddressAction action = callback.getAddressAction();
        if (address != null) {
            callback.onAddressSelected(address);
            if (action != null) {
                action.onDone();
            }
        } else if (action != null) {
            action.onBack();
        }
    }

    public void deleteAddress(ShippingAddress address) {
        host.showLoading();
        AddressRepository.getInstance().deleteAddress(address, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(String errorMsg) {
                host.showError(errorMsg);
            }

            @Override
            public void onFinish() {
                host.hideLoading();
            }
        });
    }

    /**
     * Saves the address on the server, then ends the flow with it. The saved copy replaces the
     * view model's address, and other open flows are told of the update. A new address saved is
     * the one kept for the next add (a copy of it, without its id): it is kept no longer.
     */
    protected void finishWithAddress(final ShippingAddress address) {
        final boolean added = TextUtils.isEmpty(address.id);
        host.showLoading();
        AddressRepository.getInstance().updateAddress(address, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (added) {
                    AddressCache.setLastEditAddress(null);
                }
                host.setAddress(address);
                host.viewModel.broadcastAddressUpdate(address.id);
                host.viewModel.setSaving(true);
            }

            @Override
            public void onFailure(String errorMsg) {
                host.showError(errorMsg);
            }

            @Override
            public void onFinish() {
                host.hideLoading();
            }
        });
    }

    /**
     * What the pages may ask of the screen. contextTag identifies the caller that
     * opened the flow.
     */
    public static class Host {
        final ShippingAddressViewModel viewModel;
        public final String contextTag;

        Host(ShippingAddressViewModel viewModel) {
            this.viewModel = viewModel;
            this.contextTag = viewModel.contextTag;
        }

        public void showView(int viewId) {
            viewModel.setIndex(viewId);
        }

        public void showLoading() {
            viewModel.showProgress();
        }

        public void hideLoading() {
            viewModel.hideProgress();
        }

        public ShippingAddress getAddress() {
            return viewModel.getCurrentAddress();
        }

        public void setAddress(ShippingAddress address) {
            viewModel.setAddress(address);
        }

        public void showError(String message) {
            viewModel.showMessageDialog(null, message);
        }

        public void showPrisonAddress() {
            showView(R.id.inmate_address_fragment);
        }

        /**
         * The prison check passed: the flow ends with the address, whether it came from back on
         * the start page or from a selection.
         */
        public void onPrisonCheckPassed(boolean passPage) {
            viewModel.setSaving(true);
        }
    }
}
