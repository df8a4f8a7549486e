package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

import org.json.JSONObject;

/**
 * A photo placed in one slot of a dynamic item: the slot it fills and the cart item (the photo in
 * MDCart) it shows. Once the user edits the photo, the slot's automatic snapshot is no longer
 * shown over it.
 */
public class DynamicPhoto implements Parcelable {
    public static final Creator<DynamicPhoto> CREATOR = new Creator<DynamicPhoto>() {
        @Override
        public DynamicPhoto createFromParcel(Parcel source) {
            return new DynamicPhoto(source);
        }

        @Override
        public DynamicPhoto[] newArray(int size) {
            return new DynamicPhoto[size];
        }
    };

    public String slotId;
    public String cartItemId;
    private boolean edited;
    private MDPhotoEditHelper.MDImageMeta editMeta;
    private DynamicItem item;

    public DynamicPhoto() {
    }

    public DynamicPhoto(JSONObject json) {
        slotId = json.optString("slot_id", null);
        cartItemId = json.optString("cart_item_id", null);
        edited = json.optBoolean("edited", false);
    }

    protected DynamicPhoto(Parcel in) {
        slotId = in.readString();
        cartItemId = in.readString();
        edited = in.readByte() != 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("slot_id", slotId);
            json.put("cart_item_id", cartItemId);
            json.put("edited", edited);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The copy shares the edit meta and belongs to no item until it is set on one.
     */
    public DynamicPhoto copy() {
        DynamicPhoto copy = new DynamicPhoto();
        copy.slotId = slotId;
        copy.cartItemId = cartItemId;
        copy.edited = edited;
        copy.editMeta = editMeta;
        return copy;
    }

    public void setDynamicItem(DynamicItem item) {
        this.item = item;
    }

    public String getSlotName() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    /**
     * The photo's id in MDCart, which is its cart item id.
     */
    public String getPhotoId() {
        return cartItemId;
    }

    public MDPhotoEditHelper.MDImageMeta getEditMeta() {
        return editMeta;
    }

    public void setEditMeta(MDPhotoEditHelper.MDImageMeta editMeta) {
        this.editMeta = editMeta;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isSnapshotDisabled() {
        return edited;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slotId);
        dest.writeString(cartItemId);
        dest.writeByte((byte) (edited ? 1 : 0));
    }
}
