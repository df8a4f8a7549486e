/*
 * Keeps addresses in the SQLite address table, with each address stored whole as Gson JSON in the
 * data column. The write and one-off read methods return RxJava types that do their work when
 * subscribed. getAddressesLiveData returns a LiveQuery that registers itself while it has active
 * observers. Every insert or delete then re-runs the query of each registered LiveQuery, so
 * screens that are showing follow writes.
 */
package com.jallator.shippingaddress.data.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.jallator.shippingaddress.entity.ShippingAddress;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * Reads and writes the address table. A query by email takes the current country and its
 * neighbour (which may be null); hidden addresses ("Y") are left out of lists and counts.
 * Live lists are refreshed after every write.
 */
public class AddressDao {
    /**
     * Matches one email in either of two countries, and treats a NULL hidden column as not hidden
     * via IFNULL, so only rows marked Y are excluded.
     */
    private static final String LIST_WHERE = "email = ? AND (country = ? OR country = ?) AND IFNULL(hidden, '') != 'Y'";
    private final ShippingAddressDatabase database;
    private final Gson gson = new Gson();
    private final List<LiveQuery> liveQueries = new ArrayList<>();

    AddressDao(ShippingAddressDatabase database) {
        this.database = database;
    }

    public Completable insertAddresses(final List<ShippingAddress> addresses) {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = database.getWritableDatabase();
            for (ShippingAddress address : addresses) {
                ContentValues values = new ContentValues();
                values.put("id", address.id);
                values.put("email", address.email);
                values.put("country", address.country);
                values.put("hidden", address.hidden);
                // id, email, country and hidden are copied into their own columns for filtering,
                // while data holds the full object that reads turn back into a ShippingAddress.
                values.put("data", gson.toJson(address));
                // A row that conflicts on a unique key is replaced, so saving an address again
                // overwrites it.
                db.insertWithOnConflict("address", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // The refresh runs once after the whole batch, not after each row.
            refreshLiveQueries();
        });
    }

    public Maybe<ShippingAddress> getAddressById(final String id) {
        return Maybe.fromCallable(() -> {
            if (id == null) {
                // Returning null from fromCallable makes the Maybe complete empty, which also
                // happens when no row has this id.
                return null;
            }
            List<ShippingAddress> list = query("id = ?", new String[]{id});
            return list.isEmpty() ? null : list.get(0);
        });
    }

    public Single<Integer> countAddresses(final String email, final String country, final String neighbourCountry) {
        // The count loads and parses every matching row, then takes the list size.
        return Single.fromCallable(() -> queryList(email, country, neighbourCountry).size());
    }

    public Single<List<ShippingAddress>> getAddressList(final String email, final String country, final String neighbourCountry) {
        return Single.fromCallable(() -> queryList(email, country, neighbourCountry));
    }

    public LiveData<List<ShippingAddress>> getAddressesLiveData(String email, String country, String neighbourCountry) {
        LiveQuery liveQuery = new LiveQuery(email, country, neighbourCountry);
        // An initial value is posted at once, before any observer attaches.
        liveQuery.postValue(queryList(email, country, neighbourCountry));
        return liveQuery;
    }

    public Completable deleteAddress(final ShippingAddress address) {
        return deleteAddressById(address.id);
    }

    public Completable deleteAddressById(final String id) {
        return Completable.fromAction(() -> {
            database.getWritableDatabase().delete("address", "id = ?", new String[]{id});
            refreshLiveQueries();
        });
    }

    private List<ShippingAddress> queryList(String email, String country, String neighbourCountry) {
        // String.valueOf keeps every bind argument non-null; a null neighbour becomes the text
        // null, which matches only a country column holding that text.
        return query(LIST_WHERE, new String[]{String.valueOf(email), String.valueOf(country), String.valueOf(neighbourCountry)});
    }

    private List<ShippingAddress> query(String where, String[] args) {
        List<ShippingAddress> list = new ArrayList<>();
        // Rows come in rowid order; try-with-resources closes the cursor even when parsing fails.
        try (Cursor cursor = database.getReadableDatabase().query("address", new String[]{"data"}, where, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                list.add(gson.fromJson(cursor.getString(0), ShippingAddress.class));
            }
        }
        return list;
    }

    private void refreshLiveQueries() {
        // Writes refresh from the subscribing thread while onActive and onInactive change the list
        // on the main thread, so both lock liveQueries.
        synchronized (liveQueries) {
            for (LiveQuery liveQuery : liveQueries) {
                liveQuery.postValue(queryList(liveQuery.email, liveQuery.country, liveQuery.neighbourCountry));
            }
        }
    }

    private class LiveQuery extends MutableLiveData<List<ShippingAddress>> {
        final String email;
        final String country;
        final String neighbourCountry;

        LiveQuery(String email, String country, String neighbourCountry) {
            this.email = email;
            this.country = country;
            this.neighbourCountry = neighbourCountry;
        }

        @Override
        protected void onActive() {
            super.onActive();
            synchronized (liveQueries) {
                liveQueries.add(this);
            }
            postValue(queryList(email, country, neighbourCountry));
        }

        @Override
        protected void onInactive() {
            // Inactive queries leave the list, so writes no longer re-run them.
            super.onInactive();
            synchronized (liveQueries) {
                liveQueries.remove(this);
            }
        }
    }
}
