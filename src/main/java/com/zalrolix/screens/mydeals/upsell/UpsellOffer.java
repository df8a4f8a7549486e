/*
 * Holds one upsell offer's title, description, code, coupon, quantity, page count and variant,
 * along with its raw deal JSON. getPrice returns either the normal price or the add-another price,
 * depending on priceMode. getDisplayPrice formats that result through RegionUtils. JSONObject is
 * not Serializable, so data is transient, and the custom writeObject and readObject methods write
 * it as a JSON string after the default fields and parse it back in the same order.
 */
package com.zalrolix.screens.mydeals.upsell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

public class UpsellOffer implements Serializable {
    /**
     * May be null, in which case getSize returns null and serialization writes a null string.
     */
    public transient JSONObject data;

    private String title;
    private String description;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number, so a price that was
     * never set reads as a tiny positive value rather than zero.
     */
    private double  normalPrice  = Double.MIN_VALUE;

    private String coupon;
    private String code;
    private double quantity = 1;
    private MyDealsUpsellManager.UpsellProduct variant;

    /**
     * getPrice returns this in ADD_ANOTHER mode even if setAddAnotherPrice was never called.
     */
    private double addAnotherPrice = Double.MIN_VALUE;
    private int pages = 8;
    private PriceMode priceMode = PriceMode.NORMAL;

    public enum PriceMode {
        NORMAL,
        ADD_ANOTHER
    }

    public String getTitle() {
        return title;
    }
    public void   setTitle(String newTitle) {
        title = newTitle;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String newDescription) {
        this.description = newDescription;
    }


    public double getPrice() {
        double price;
        switch( this.priceMode ){
            case NORMAL:
                price = this.normalPrice;
                break;
            case ADD_ANOTHER:
                price = this.addAnotherPrice;
                break;
            // Any mode other than the two cases above falls back to the normal price.
            default:
                price = this.normalPrice;
                break;
        }

        return price;
    }

    public void setNormalPrice( double newNormalPrice ) {
        this.normalPrice = newNormalPrice;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String newCode) {
        this.code = newCode;
    }

    /**
     * Reads the same field as getCode, since no separate SKU is stored.
     */
    public String getSku() {
        return code;
    }

    /**
     * The size this offer is for, as the deal data names it.
     */
    public String getSize() {
        return data != null ? data.optString("size") : null;
    }

    public MyDealsUpsellManager.UpsellProduct getVariant() {
        return variant;
    }

    public void setVariant(MyDealsUpsellManager.UpsellProduct variant) {
        this.variant = variant;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String newCoupon) {
        this.coupon = newCoupon;
    }



    public String getDisplayPrice() {
        return RegionUtils.getRegionPrice_EffectiveInteger( getPrice(), true );
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public double getQuantity() {
        return quantity;
    }
    public void setQuantity( double quantity ) {
        this.quantity = quantity;
    }


    public void setPriceMode( PriceMode priceMode ) {
        this.priceMode = priceMode;
    }


    public void setAddAnotherPrice( double addAnotherPrice ) {
        this.addAnotherPrice = addAnotherPrice;
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        // The JSON string goes after the default fields, and readObject must read it back in this
        // order.
        out.writeObject( data != null ? data.toString() : null );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            // A null string restores null data, and malformed JSON is rethrown as IOException.
            data = json != null ? new JSONObject( json ) : null;
        } catch ( JSONException e ) {
            throw new IOException( e.getMessage() );
        }
    }
}
