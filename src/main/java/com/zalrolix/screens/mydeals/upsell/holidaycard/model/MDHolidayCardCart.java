package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import android.graphics.Bitmap;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.jallator.shippingaddress.entity.ShippingAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The holiday card cart: the card designed (template, quantity, preview), the addresses it is
 * sent to and the cart's GUID, which the server ties the uploads to.
 */
public class MDHolidayCardCart {
    private static MDHolidayCardCart instance;

    public interface OnCartCreatedListener {
        void onSuccess();

        void onFailed();
    }

    /**
     * One card design of the cart.
     */
    public static class CardItem implements java.io.Serializable {
        private final String templateId;
        private int quantity;
        private transient Bitmap preview;
        private boolean uploaded;

        public CardItem(String templateId, int quantity) {
            this.templateId = templateId;
            this.quantity = quantity;
        }

        public String getTemplateId() { return templateId; }
        public int getQuantity() { return quantity; }
        public void setQuantity(int quantity) { this.quantity = quantity; }
        public Bitmap getPreview() { return preview; }
        public void setPreview(Bitmap preview) { this.preview = preview; }
        public boolean isUploaded() { return uploaded; }
        public void setUploaded(boolean uploaded) { this.uploaded = uploaded; }
    }

    private String cartGuid = UUID.randomUUID().toString();
    private CardItem selectedCardItem;
    private final List<ShippingAddress> shippingAddresses = new ArrayList<>();

    public static synchronized MDHolidayCardCart getInstance() {
        if (instance == null) {
            instance = new MDHolidayCardCart();
        }
        return instance;
    }

    private MDHolidayCardCart() {
    }

    /**
     * Gives the cart a new GUID, the uploads then starting afresh.
     */
    public static void resetAndRecreateCartGUID(OnCartCreatedListener listener) {
        MDHolidayCardCart cart = getInstance();
        cart.cartGuid = UUID.randomUUID().toString();
        clearCartiItemUploadStatus();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Marks the card as not uploaded, so it is uploaded again.
     */
    public static void clearCartiItemUploadStatus() {
        CardItem item = getInstance().selectedCardItem;
        if (item != null) {
            item.setUploaded(false);
        }
    }

    public String getCartGuid() {
        return cartGuid;
    }

    public CardItem getSelectedCardItem() {
        return selectedCardItem;
    }

    public void setSelectedCardItem(CardItem item) {
        this.selectedCardItem = item;
    }

    public List<ShippingAddress> getShippingAddress() {
        return shippingAddresses;
    }

    /**
     * Adds an address the cards go to; an address with the same id replaces the one there.
     */
    public void putShippingAddress(ShippingAddress address) {
        if (address == null) {
            return;
        }
        for (int i = 0; i < shippingAddresses.size(); i++) {
            ShippingAddress a = shippingAddresses.get(i);
            if (a.id != null && a.id.equals(address.id)) {
                shippingAddresses.set(i, address);
                return;
            }
        }
        shippingAddresses.add(address);
    }

    /**
     * The cart's fields for the order request: GUID, template, quantity and address ids.
     */
    public HashMap<String, String> toPostParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("cart_guid", cartGuid);
        if (selectedCardItem != null) {
            params.put("template_id", selectedCardItem.getTemplateId());
            params.put("quantity", String.valueOf(selectedCardItem.getQuantity()));
        }
        StringBuilder ids = new StringBuilder();
        for (ShippingAddress a : shippingAddresses) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(a.id);
        }
        params.put("shipping_address_ids", ids.toString());
        return params;
    }

    /**
     * Writes the card's preview as a JPEG into the cache folder and gives its path; the file is
     * empty when there is no preview or it could not be written.
     */
    public String convertPreviewBitmapToFile() {
        File file = new File(AppConfig.getApplication().getCacheDir(), "holidaycard_" + cartGuid + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (selectedCardItem != null && selectedCardItem.getPreview() != null) {
                selectedCardItem.getPreview().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Empties the cart: no card and no addresses.
     */
    public void clear() {
        selectedCardItem = null;
        shippingAddresses.clear();
    }
}
