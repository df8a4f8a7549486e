/*
 * Holds the state of the shipping-address screens and hands it to the UI as LiveData. The current
 * address lives in SavedStateHandle under "address", so it is restored when the ViewModel is
 * recreated, while messages, steps, index, count, the saved address and dialog events use
 * SingleLiveEvent so each value set reaches an observer once. Progress, dialog and saving requests
 * are packed into AddressResult objects whose type number tells the screen what to show, and
 * finished updates are announced through an Android broadcast.
 */
package com.jallator.shippingaddress.view;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.jallator.shippingaddress.entity.AddressResult;
import com.jallator.shippingaddress.entity.Country;
import com.jallator.shippingaddress.entity.ShippingAddress;

public class ShippingAddressViewModel extends AndroidViewModel {
    private final MutableLiveData<String> messageData;
    private final MutableLiveData<Integer> stepData;
    private final MutableLiveData<Integer> indexData;
    /**
     * Backed by the saved-state entry "address"; setAddress, setSelectedAddress,
     * getSelectedAddress and getVerifiedAddress all share it.
     */
    private final MutableLiveData<ShippingAddress> addressData;
    private final MutableLiveData<Integer> countData;
    private final MutableLiveData<ShippingAddress> savedAddressData;

    private final MutableLiveData<AddressResult> eventData;

    private SavedStateHandle savedState;

    public final int addMode = 1;
    public final int editMode = 2;

    /**
     * Sent with each update broadcast so receivers can tell which screen started the change; empty
     * unless a caller sets it.
     */
    public String contextTag = "";
    public boolean dirty = false;

    private Country selectedCountry = null;

    public ShippingAddressViewModel(Application application, SavedStateHandle savedState) {
        super(application);
        this.savedState = savedState;
        // getLiveData gives back the stored address after recreation, or null on a first start.
        addressData = this.savedState.getLiveData("address");
        // A value set while no observer is attached is still delivered once to the next observer,
        // then not again.
        messageData = new SingleLiveEvent<>();
        stepData = new SingleLiveEvent<>();
        indexData = new SingleLiveEvent<>();
        countData = new SingleLiveEvent<>();
        savedAddressData = new SingleLiveEvent<>();

        eventData = new SingleLiveEvent<>();
    }

    public MutableLiveData<String> getMessage() {
        return messageData;
    }

    public LiveData<Integer> getStep() {
        return stepData;
    }

    public LiveData<Integer> getIndex() {
        return indexData;
    }

    public LiveData<Integer> getCount() {
        return countData;
    }

    public LiveData<ShippingAddress> getAddressLiveData() {
        return addressData;
    }

    public MutableLiveData<AddressResult> getEvents() {
        return eventData;
    }

    public ShippingAddress getCurrentAddress() {
        return this.addressData.getValue();
    }

    public void setMessage(String message) {
        this.messageData.setValue(message);
    }

    public void setStep(int step) {
        this.stepData.setValue(step);
    }

    public void setIndex(Integer index) {
        this.indexData.setValue(index);
    }

    public void setAddress(ShippingAddress address) {
        // LiveData.setValue has to be called on the main thread.
        this.addressData.setValue(address);
        // persist the address in the saved state
        this.savedState.set("address", address);
    }

    public void setSavedAddress(ShippingAddress address) {
        savedAddressData.setValue(address);
    }

    public MutableLiveData<ShippingAddress> getSavedAddressData() {
        return savedAddressData;
    }

    public void showProgress() {
        AddressResult addressResult = new AddressResult();
        // Type 0 is shared by showProgress and hideProgress; only the active flag differs.
        addressResult.setType(0);
        addressResult.setActive(true);
        this.eventData.setValue(addressResult);
    }

    public void hideProgress() {
        AddressResult addressResult = new AddressResult();
        addressResult.setType(0);
        addressResult.setActive(false);
        this.eventData.setValue(addressResult);
    }

    public void showMessageDialog(String title, String message) {
        AddressResult addressResult = new AddressResult();
        // Type 2 carries both a title and a message for the screen to show.
        addressResult.setType(2);
        addressResult.setTitle(title);
        addressResult.setMessage(message);
        this.eventData.setValue(addressResult);
    }

    public void requestAddressSelect(String message) {
        AddressResult addressResult = new AddressResult();
        // Type 1 carries only a message.
        addressResult.setType(1);
        addressResult.setMessage(message);
        this.eventData.setValue(addressResult);
    }

    public void showDone() {
        AddressResult addressResult = new AddressResult();
        // Type 3 carries no payload.
        addressResult.setType(3);
        this.eventData.setValue(addressResult);
    }

    public void setSaving(boolean running) {
        AddressResult addressResult = new AddressResult();
        // Type 4 reuses the active flag to tell whether saving is running.
        addressResult.setType(4);
        addressResult.setActive(running);
        this.eventData.setValue(addressResult);
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(Country selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    /**
     * The address selected on the manage page is the flow's address: the one the screen was opened
     * with, until another row is picked.
     */
    public ShippingAddress getSelectedAddress() {
        return getCurrentAddress();
    }

    public void setSelectedAddress(ShippingAddress selectedAddress) {
        // Goes through setAddress, so the pick is also written to saved state.
        setAddress(selectedAddress);
    }

    /**
     * The address the verify page shows: the one the flow holds after validation.
     */
    public LiveData<ShippingAddress> getVerifiedAddress() {
        // Same LiveData as getAddressLiveData, so any setAddress also changes what the verify page
        // shows.
        return addressData;
    }

    public void broadcastAddressUpdate(String addressId) {
        // broadcast that the address has been updated
        Intent intent = new Intent("update_address");
        intent.putExtra("contextTag", this.contextTag);
        intent.putExtra("addressId", addressId);
        getApplication().sendBroadcast(intent);
    }
}
