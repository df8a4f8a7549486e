/*
 * Keeps the on-device address table behind one SQLiteOpenHelper for the whole process, created on
 * first getInstance from the application context, and hands out a single AddressDao bound to it.
 */
package com.jallator.shippingaddress.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

/**
 * The local copy of the user's addresses, one row an address, keyed by its id.
 */
public class ShippingAddressDatabase extends SQLiteOpenHelper {
    private static ShippingAddressDatabase instance;
    /**
     * Built along with the helper, so every caller of addressDao shares this one DAO and the same
     * database connection.
     */
    private final AddressDao addressDao = new AddressDao(this);

    private ShippingAddressDatabase(Context context) {
        super(context, "shipping_address.db", null, 1);
    }

    /**
     * Synchronized so two threads racing on the first call cannot each build a helper.
     */
    public static synchronized ShippingAddressDatabase getInstance() {
        if (instance == null) {
            instance = new ShippingAddressDatabase(AppConfig.getApplication());
        }
        return instance;
    }

    public AddressDao addressDao() {
        return addressDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE address (id TEXT PRIMARY KEY, email TEXT, country TEXT, hidden TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: raising the schema version drops every stored address and rebuilds
        // the empty table.
        db.execSQL("DROP TABLE IF EXISTS address");
        onCreate(db);
    }
}
