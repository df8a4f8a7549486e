package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra product sold with a dynamic item, named by its SKU key; its count follows the item's
 * quantity.
 */
public class DynamicUpsell implements Parcelable {
    public static final Creator<DynamicUpsell> CREATOR = new Creator<DynamicUpsell>() {
        @Override
        public DynamicUpsell createFromParcel(Parcel source) {
            return new DynamicUpsell(source);
        }

        @Override
        public DynamicUpsell[] newArray(int size) {
            return new DynamicUpsell[size];
        }
    };

    public String skuKey;

    public DynamicUpsell(String skuKey) {
        this.skuKey = skuKey;
    }

    protected DynamicUpsell(Parcel in) {
        skuKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuKey);
    }
}
