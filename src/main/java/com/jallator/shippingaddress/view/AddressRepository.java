/*
 * Keeps one shared repository that talks to the address API through RetrofitHelper and mirrors
 * server results into the local ShippingAddressDatabase. Loads and updates parse the returned JSON
 * into ShippingAddress rows and insert them through the DAO, while reads such as getDefaultAddress
 * and hasAddress block on DAO queries run on the io scheduler and filter by the current country
 * plus one paired neighbour country. saveAddress runs validateAddress first and calls
 * updateAddress only when the validation result does not ask for an edit. Request callbacks and
 * insert subscriptions are collected in one CompositeDisposable that cancel() clears, and
 * loadAddresses reports its end once through a registered Callback.
 */
package com.jallator.shippingaddress.view;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.jallator.shippingaddress.AddressApiStore;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.validation.AddressValidationHandler;
import com.jallator.shippingaddress.data.CountryRepository;
import com.jallator.shippingaddress.data.KnownFromRepository;
import com.jallator.shippingaddress.data.OutsideStateStore;
import com.jallator.shippingaddress.data.ShippingAddressStore;
import com.jallator.shippingaddress.data.database.ShippingAddressDatabase;
import com.jallator.shippingaddress.entity.AutoCompleteAddress;
import com.jallator.shippingaddress.entity.Country;
import com.jallator.shippingaddress.entity.Crafty;
import com.jallator.shippingaddress.entity.KnownFrom;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.entity.State;
import com.google.gson.reflect.TypeToken;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * to process all the operation related to the addresses, including retrieving existing addresses from the server, updating
 * the address back to the server, and validating the address on the server.
 *
 */
public class AddressRepository {
    /**
     * Created lazily by getInstance and shared by all callers, so the load fields below describe
     * only the most recent load.
     */
    private static AddressRepository instance;
    /**
     * Callback of the list load in flight; release() and isRunning() test it to tell whether that
     * load is still active.
     */
    private ApiCallback<JSONObject> currentCallback;
    /**
     * Subscription of the database insert started by the list load; a newer load overwrites it.
     */
    private Disposable disposable;
    /**
     * Listener that release() notifies once and then clears, so a second release does not call it
     * again.
     */
    private Callback callback;
    /**
     * Email whose addresses were last answered by the server; set on any successful response, even
     * an empty one, and compared in hasAddresses.
     */
    private String loadedEmail;
    /**
     * Holds the request callbacks and insert subscriptions that the methods below add, so cancel()
     * can dispose them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Completion signal for loadAddresses; onDone fires after the rows are saved, after an empty
     * result, or after a failed request.
     */
    interface Callback {

        void onDone();
    }

    private AddressRepository() {
    }

    public static AddressRepository getInstance() {
        // Double-checked: the outer test skips the lock once the instance exists, and the inner
        // test stops two threads that both passed the outer test from creating two instances.
        if (instance == null) {
            synchronized (AddressRepository.class) {
                if (instance == null) {
                    instance = new AddressRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the current user's addresses; the callback hears when they are saved.
     */
    public void loadAddresses(Callback callback) {
        // The callback has to be registered before the request starts, because release() reads it
        // when the response or failure arrives.
        setCallback(callback);
        loadAddresses(ShippingAddressUtils.getUserEmail());
    }

    /**
     * True until the current user's addresses have been loaded once; after that the local copy
     * is the whole list.
     */
    public boolean hasAddresses() {
        // Example: loadedEmail starts null, so this is true before the first load; after a load
        // for one user and a switch to another email it is true again.
        return !TextUtils.equals(loadedEmail, ShippingAddressUtils.getUserEmail());
    }

    /**
     * Validates the address on the server, then saves it there.
     */
    public void saveAddress(final ShippingAddress address, final ShippingAddressStore.AddressCallback callback) {
        // The validation result picks the path: shouldEdit sends the checked address back unsaved,
        // otherwise the possibly corrected newAddress goes to the server.
        validateAddress(address, new ShippingAddressStore.AddressCallback() {
            @Override
            public void onAddressChecked(final ShippingAddress newAddress, final boolean isPrisonOrQParcel, final boolean isVerified, final boolean isChanged, final boolean shouldEdit) {
                if (shouldEdit) {
                    callback.onAddressChecked(newAddress, isPrisonOrQParcel, isVerified, isChanged, true);
                    return;
                }
                // newAddress is sent rather than the original, so any correction made during
                // validation is what gets stored.
                updateAddress(newAddress, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // shouldEdit is reported as false here because the update went through.
                        callback.onAddressChecked(newAddress, isPrisonOrQParcel, isVerified, isChanged, false);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        // Update failures and validation failures both reach the caller through
                        // onMessage, so it handles them the same way.
                        callback.onMessage(errorMsg);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }
        });
    }

    // load all existing addresses for the current user from the server
    public void loadAddresses(final String email) {
        // Finish is empty here; a successful response or a failure reaches release() and the
        // registered Callback.
        currentCallback = new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                handleResponse(response);
            }

            // A failed request still runs release(), so the registered Callback hears onDone
            // although nothing was saved.
            public void onFailure(String errorMessage) {
                release();
            }

            public void onFinish() {
            }

            private void handleResponse(JSONObject jsonObject) {
                // handle the server response
                loadedEmail = email;
                try {
                    // optJSONArray gives null when the key is missing or is not an array, and the
                    // next check treats that like an empty list.
                    JSONArray jsonArray = jsonObject.optJSONArray("addresses");
                    if (jsonArray == null || jsonArray.length() <= 0) {
                        // no addresses, release the resource immediately
                        release();
                    } else {
                        List<ShippingAddress> addressList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // getJSONObject throws on an entry that is not an object, which drops
                            // the whole batch: nothing is inserted and release() runs from the
                            // catch.
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Each row is tagged with the email this load was started for, not the
                            // email current when the response arrives.
                            ShippingAddress address = ShippingAddress.obtain(email, object);
                            addressList.add(address);
                        }

                        // save the result to the database
                        disposable = ShippingAddressDatabase.getInstance().addressDao()
                                .insertAddresses(addressList)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(new io.reactivex.functions.Action() {
                                    @Override
                                    public void run() {
                                        // release resource once saved
                                        release();
                                    }
                                });
                        // Added so cancel() can stop the insert; release() for this path runs only
                        // from the insert's completion, so onDone comes after the rows are stored.
                        disposables.add(disposable);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    release();
                }
            }
        };
        // The list is requested by the region's country code; the email is used only to label the
        // returned rows.
        RetrofitHelper.request(RetrofitHelper.getService(AddressApiStore.class).getAddressList(RegionUtils.getCountryCode()), currentCallback);
        // ApiCallback is tracked as a Disposable here so cancel() can drop the request.
        disposables.add(currentCallback);
    }

    /**
     * Reached at the end of each load path; CompositeDisposable.remove also disposes what it
     * removes, which makes isRunning() false afterwards.
     */
    private void release() {
        if (currentCallback != null && !currentCallback.isDisposed()) {
            disposables.remove(currentCallback);
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposables.remove(disposable);
        }
        if (callback != null) {
            callback.onDone();
            callback = null;
        }
    }

    /**
     * True while the load request or its database insert has not been disposed.
     */
    public boolean isRunning() {
        return (currentCallback != null && !currentCallback.isDisposed()) ||
                (disposable != null && !disposable.isDisposed());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public ShippingAddress getAddress(String id) {
        // Blocks the calling thread until the DAO query, run on the io scheduler, returns its row.
        return ShippingAddressDatabase.getInstance().addressDao().getAddressById(id).subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet();
    }

    public boolean hasAddress(String email) {
        // Rows count if they belong to the email and sit in the current country or its paired
        // neighbour; for FR, addresses in FR or LU count.
        String currentCountry = RegionUtils.getCountry();
        String neighourCountry = getNeighbourCountry(currentCountry);

        return ShippingAddressDatabase.getInstance().addressDao().countAddresses(email, currentCountry, neighourCountry)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer count) {
                        return count > 0;
                    }
                }).blockingGet();
    }

    /**
     * Picks in three passes: the first row marked default, else the first marked lastUsed, else
     * the first row. Example: rows [A, B(lastUsed), C] with no default return B.
     */
    public ShippingAddress getDefaultAddress(String email) {
        String currentCountry = RegionUtils.getCountry();
        String neighourCountry = getNeighbourCountry(currentCountry);
        List<ShippingAddress> addressList = ShippingAddressDatabase.getInstance().addressDao().getAddressList(email, currentCountry, neighourCountry)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .blockingGet();
        if (addressList != null && addressList.size() > 0) {
            // find a default address
            for (ShippingAddress address : addressList) {
                if (address.isDefault) {
                    return address;
                }
            }

            // no defaults, find the most recent used one
            for (ShippingAddress address : addressList) {
                if (address.lastUsed) {
                    return address;
                }
            }

            // no more, use the first one
            return addressList.get(0);
        }

        // Null when the DAO returns no rows for this email in these countries.
        return null;
    }

    /**
     * The email and countries are read once here, so after a user or region change a caller needs
     * a fresh call to get matching rows.
     */
    public LiveData<List<ShippingAddress>> getAddresses() {
        String email = ShippingAddressUtils.getUserEmail();
        String currentCountry = RegionUtils.getCountry();
        String neighourCountry = getNeighbourCountry(currentCountry);
        return ShippingAddressDatabase.getInstance().addressDao().getAddressesLiveData(email, currentCountry, neighourCountry);
    }

    /**
     * Pairs four countries with one neighbour: FR to LU, AT to DE, NL to BE and BE to NL; any
     * other country gives null.
     */
    private String getNeighbourCountry(String currentCountry) {
        String neighourCountry = null;
        if ("FR".equals(currentCountry)) {
            neighourCountry = "LU";
        } else if ("AT".equals(currentCountry)) {
            neighourCountry = "DE";
        } else if ("NL".equals(currentCountry)) {
            neighourCountry = "BE";
        } else if ("BE".equals(currentCountry)) {
            neighourCountry = "NL";
        }
        return neighourCountry;
    }

    public void deleteAddress(final ShippingAddress address, ApiCallback<JSONObject> callback) {
        // With no id there is nothing to delete on the server, so the caller gets onFailure then
        // onFinish and no request is sent.
        if (address == null || TextUtils.isEmpty(address.id)) {
            callback.onFailure("address or addressId is null");
            callback.onFinish();
            return;
        }

        String id = address.id;
        // The local row is removed without waiting for the server; the delete request below runs
        // independently of this result.
        ShippingAddressDatabase.getInstance().addressDao().deleteAddress(address)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe();

        RetrofitHelper.request(RetrofitHelper.getService(AddressApiStore.class).delAddress(id), callback);
        disposables.add(callback);
    }

    public void updateReferral(ShippingAddress address) {
        // Sends only the referral fields and ignores the result; this request is not added to
        // disposables, so cancel() does not stop it.
        RetrofitHelper.request(RetrofitHelper.getService(AddressApiStore.class).setReferredFrom(String.valueOf(address.referredFromId), address.referredOtherText),
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        handleResponse(response);
                    }

                    private void handleResponse(JSONObject jsonObject) {
                        // we need not do anything for the callback
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    public void updateAddress(ShippingAddress address, final ApiCallback<JSONObject> callback) {
        // The fields are passed by position, so their order has to match the parameters of
        // AddressApiStore.updateAddress.
        Observable<JSONObject> observable = RetrofitHelper.getService(AddressApiStore.class).updateAddress(address.id, address.firstName, address.lastName, address.inmate,
                address.address1, address.address2, address.address3, address.via, address.city, address.county, address.state, address.country,
                address.zipCode, address.phone, address.numeroCivico, address.referredFromId, address.referredOtherText, address.finish_correctional_facility);
        ApiCallback<JSONObject> actualCallback = new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                handleResponse(response);
            }

            private void handleResponse(final JSONObject jsonObject) {
                // An updatedID means the server stored the address under a new id: the old local
                // row is deleted and the address object takes the new id, which the caller then
                // sees on that same object.
                if (jsonObject.has("updatedID")) {
                    // need to remove the old id from the database
                    ShippingAddressDatabase.getInstance().addressDao()
                            .deleteAddressById(address.id)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe();

                    // replace the old id with the new one
                    address.id = jsonObject.optString("updatedID");
                }

                // Returned addresses are inserted locally and forced visible, and the caller's
                // onSuccess waits until that insert completes.
                JSONArray jsonArray = jsonObject.optJSONArray("addresses");
                if (jsonArray != null && jsonArray.length() > 0) {
                    List<ShippingAddress> addressList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject addressJson = jsonArray.optJSONObject(i);
                        // Rows take the email of the address being saved, not the current user's
                        // email.
                        ShippingAddress savedAddress = ShippingAddress.obtain(address.email, addressJson);
                        // this address should show in the list
                        savedAddress.hidden = "N";
                        addressList.add(savedAddress);
                    }

                    // save the result to the database
                    Disposable disposable = ShippingAddressDatabase.getInstance().addressDao()
                            .insertAddresses(addressList)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new io.reactivex.functions.Action() {
                                @Override
                                public void run() {
                                    callback.onSuccess(jsonObject);
                                }
                            });
                    disposables.add(disposable);
                } else {
                    // Without returned addresses the caller hears onSuccess at once and nothing is
                    // written locally.
                    callback.onSuccess(jsonObject);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                callback.onFailure(errorMsg);
            }

            @Override
            public void onFinish() {
                // onFinish is passed on straight away, so it can reach the caller before onSuccess
                // while the insert above is still running.
                callback.onFinish();
            }
        };
        RetrofitHelper.request(observable, actualCallback);
        disposables.add(actualCallback);
    }

    public void validateAddress(final ShippingAddress address, final ShippingAddressStore.AddressCallback callback) {
        Observable<JSONObject> observable = RetrofitHelper.getService(AddressApiStore
                .class).smartStreetAddressValidate(address.address1, address.address2, address.city,
                address.state, address.zipCode, "invaid", address.inmate, "1");
        ApiCallback<JSONObject> actualCallback = new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject addressValue) {
                handleResponse(addressValue);
            }

            private void handleResponse(JSONObject jsonObject) {
                // The response is handed with the submitted address and the caller's callback to
                // AddressValidationHandler, which reports the outcome to that callback.
                AddressValidationHandler.handleJsonResult(address, jsonObject, callback);
            }

            @Override
            public void onFailure(String errorString) {
                // A failed validation request becomes a message, and no onAddressChecked call
                // follows.
                callback.onMessage(errorString);
            }

            @Override
            public void onFinish() {

            }
        };
        RetrofitHelper.request(observable, actualCallback);
        disposables.add(actualCallback);
    }

    /**
     * Synchronous: call.execute() blocks the thread. Returns null on an IOException, an empty body
     * or result false; otherwise Gson parses the suggestions string into the list.
     */
    public List<AutoCompleteAddress> autoCompleteAddress(String address) {
        Call<JSONObject> call = RetrofitHelper.getService(FPApiStores.class)
                .smartStreetAddressAutoComplete(address, null, null);
        try {
            Response<JSONObject> response = call.execute();
            JSONObject body = response.body();
            if (body != null) {
                boolean result = body.optBoolean("result", false);
                if (result) {
                    String suggestions = body.optString("suggestions");
                    return JsonSupport.getGsonInstance().fromJson(suggestions, new TypeToken<List<AutoCompleteAddress>>() {
                    }.getType());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same pattern as autoCompleteAddress: blocks on execute(), returns null unless result is
     * true, then Gson parses the info string into a Crafty.
     */
    public Crafty lookupCrafty(final String address) {
        Call<JSONObject> call = RetrofitHelper.getService(AddressApiStore.class).getCraftyClicks(address);
        try {
            Response<JSONObject> response = call.execute();
            JSONObject body = response.body();
            if (body != null) {
                boolean result = body.optBoolean("result", false);
                if (result) {
                    String info = body.optString("info");
                    return JsonSupport.getGsonInstance().fromJson(info, Crafty.class);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The JSON keys come from the caller; a failed put is only logged, and the request still goes
     * out with whatever was added.
     */
    public void checkBadWords(final ShippingAddress address, final String firstNameKey, final String lastNameKey, final ApiCallback<JSONObject> callback) {
        // check the first and last name for bad words
        JSONObject body = new JSONObject();
        try {
            body.put(firstNameKey, address.firstName);
            body.put(lastNameKey, address.lastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).checkBadWords(body, 1), callback);
        disposables.add(callback);
    }

    /**
     * Served from local stores; these list getters make no request.
     */
    public List<com.jallator.shippingaddress.entity.State> getStateList() {
        return OutsideStateStore.getStateList();
    }

    public List<Country> getCountryList() {
        return CountryRepository.getCountryEntryList();
    }

    public List<KnownFrom> getKnownFromList() {
        return KnownFromRepository.getKnownFromList();
    }

    /**
     * clear() disposes everything added and leaves the set usable, so this shared instance can
     * start new requests afterwards.
     */
    public void cancel() {
        disposables.clear();
    }

}
