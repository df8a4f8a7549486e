/*
 * Builds a ShippingAddress from a picked contact with two content-resolver queries. The first
 * reads the contact row for its id and display name. The second reads that contact's structured
 * postal rows for street, city, region and postcode.
 */
package com.jallator.shippingaddress.validation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.jallator.shippingaddress.entity.Country;
import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * Turns a contact picked from the address book into an address: its name and first postal
 * address. The country picked in the form wins over the contact's.
 */
public class AddressDecoder {
    public static ShippingAddress decode(Context context, Uri contactUri, Country country) {
        ShippingAddress address = ShippingAddress.obtain();
        // A null country, or one with an empty code, leaves the address's country as obtain() set
        // it.
        if (country != null && !country.code.isEmpty()) {
            address.country = country.code.toUpperCase();
        }
        String contactId = null;
        try (Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getString(0);
                String name = cursor.getString(1);
                if (name != null) {
                    // The name splits at its last space: "first middle last" gives first name
                    // "first middle" and last name "last". A single word becomes the first name
                    // with an empty last name.
                    int space = name.trim().lastIndexOf(' ');
                    address.firstName = space < 0 ? name.trim() : name.trim().substring(0, space);
                    address.lastName = space < 0 ? "" : name.trim().substring(space + 1);
                }
            }
        }
        // Without a contact row there is no id to query postal data by, so the address returns
        // with at most its country set.
        if (contactId == null) {
            return address;
        }
        try (Cursor cursor = context.getContentResolver().query(StructuredPostal.CONTENT_URI,
                new String[]{StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE},
                StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
            // Only the first postal row is read when a contact has several. The query gives no
            // sort order, so the provider decides which row comes first. A null or empty cursor
            // leaves street, city, state and zip unset.
            if (cursor != null && cursor.moveToFirst()) {
                address.address1 = cursor.getString(0);
                address.city = cursor.getString(1);
                address.state = cursor.getString(2);
                address.zipCode = cursor.getString(3);
            }
        }
        return address;
    }
}
