/*
 * Routes navigation in the prison address flow: three save or next actions submit the host's
 * address for server validation, and the result decides which verification view the host shows or
 * whether the flow finishes with the address. A separate prison check runs when going back from
 * the start page, or when an address is selected and the cache asks for it. Both checks show the
 * host's loading indicator while waiting and hide it in every callback.
 */
package com.jallator.shippingaddress.view.pages;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;

/**
 * Page for the prison address flow. Save and next actions go through server verification, and each
 * verification outcome opens its SmartStreet view (an address to select or to edit, the verify view).
 */
public class PrisonAddressPage extends Navigator {
    @Override
    public int getPageId() {
        return AppIds.PageIds.prisonAddress;
    }

    @Override
    public void navigate(Page targetPage) {
        switch (targetPage) {
            case InmatePage_Next:
            case EditPage_SaveAddress:
            case VerifyPage_SaveAddress:
                // Next and both save actions share the same server check.
                submitAddress();
                break;
            case SmartStreetVerify_InmateAddress:
                host.showView(AppIds.ViewIds.smartStreetInmateAddress);
                break;
            case SmartStreetVerify_NeedSelect:
                host.showView(AppIds.ViewIds.smartStreetNeedSelect);
                break;
            case SmartStreetVerify_NeedEdit:
                host.showView(AppIds.ViewIds.smartStreetNeedEdit);
                break;
            case SmartStreetPage_Edit:
                host.showView(AppIds.ViewIds.smartStreetEdit);
                break;
            case SmartStreetPage_Save:
                // Finishes with the address the host currently holds.
                finishWithAddress(host.getAddress());
                break;
            case StartPage_ClickBackVerifyPrisonAddress:
                // Passes true, so onPrisonCheckPassed gets true when the check passes; the
                // address-selection path passes false.
                verifyPrisonAddress(true);
                break;
            // Any other page is handled by Navigator.
            default:
                super.navigate(targetPage);
                break;
        }
    }

    public void submitAddress() {
        // Loading is shown before the request and hidden at the start of either callback.
        host.showLoading();
        AmplitudeTracker.addressScreenSubmissionRequested();
        AddressRepository.getInstance().validateAddress(host.getAddress(), new ShippingAddressStore.AddressCallback() {
            @Override
            public void onAddressChecked(ShippingAddress checkedAddress,
                                         boolean isPrisonOrQParcel,
                                         boolean isVerified,
                                         boolean isChanged,
                                         boolean shouldEdit) {
                host.hideLoading();
                AmplitudeTracker.addressScreenSubmissionReceivedSuccess();
                // Order matters: shouldEdit is checked first, so an address that needs editing
                // goes to the verify view, marked for editing, even when it is also an unverified
                // prison or parcel address.
                if (shouldEdit) {
                    navigate(Page.SmartStreetVerify_NeedEdit);
                } else if (isPrisonOrQParcel && !isVerified) {
                    navigate(Page.SmartStreetVerify_InmateAddress);
                } else if (isChanged) {
                    navigate(Page.SmartStreetVerify_NeedSelect);
                } else {
                    // The host is updated to the server's checked address before finishing, so it
                    // holds the same address the flow returns.
                    host.setAddress(checkedAddress);
                    finishWithAddress(checkedAddress);
                }
            }

            @Override
            public void onMessage(String message) {
                // On failure the message is shown as an error and no navigation happens.
                AmplitudeTracker.addressScreenSubmissionReceivedFailure();
                host.hideLoading();
                host.showError(message);
            }
        });
    }

    private void verifyPrisonAddress(final boolean passPage) {
        ShippingAddress address = host.getAddress();
        // An address already flagged as prison skips the server check.
        if (address.isPrisonAddress) {
            host.showPrisonAddress();
        } else {
            host.showLoading();
            ShippingAddressManager.getInstance().checkPrisonAddress(address, new ShippingAddressStore.AddressCallback() {
                @Override
                public void onAddressChecked(ShippingAddress checkedAddress, boolean isPrisonOrQParcel, boolean isVerified, boolean isChanged, boolean shouldEdit) {
                    host.hideLoading();
                    // A prison or parcel result shows the prison address; otherwise the host uses
                    // passPage to decide what follows.
                    if (isPrisonOrQParcel) {
                        host.showPrisonAddress();
                    } else {
                        host.onPrisonCheckPassed(passPage);
                    }
                }

                @Override
                public void onMessage(String message) {
                    // Failure only hides the loading indicator: no error is shown, and the page
                    // stays as it is.
                    host.hideLoading();
                }
            });
        }

    }

    @Override
    public void onAddressSelected(ShippingAddress address) {
        // The decision uses host.contextTag, not the address passed in.
        if (AddressCache.isNeedPrisonVerify(host.contextTag)) {
            // verifyPrisonAddress reads host.getAddress(), so the selected address is used only
            // when it is passed to the parent.
            verifyPrisonAddress(false);
        } else {
            super.onAddressSelected(address);
        }
    }
}
