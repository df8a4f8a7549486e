package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.alnoro.wrenda.commonlibrary.base.BaseShoppingCart;
import com.jallator.shippingaddress.entity.ShippingAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The self-inking stamp cart: the stamp designed (template, quantity, the image file of the
 * design), the address it goes to and the cart's GUID.
 */
public class MDSelfInkStampCart {
    private static MDSelfInkStampCart instance;

    /**
     * One stamp design of the cart.
     */
    public static class StampItem implements java.io.Serializable {
        private final String templateId;
        private int quantity;
        private String filePath;

        public StampItem(String templateId, int quantity, String filePath) {
            this.templateId = templateId;
            this.quantity = quantity;
            this.filePath = filePath;
        }

        public String getTemplateId() { return templateId; }
        public int getQuantity() { return quantity; }
        public void setQuantity(int quantity) { this.quantity = quantity; }
        public String getFilePath() { return filePath; }
    }

    private final String cartGuid = UUID.randomUUID().toString();
    private StampItem selectedCardItem;
    private final List<ShippingAddress> shippingAddresses = new ArrayList<>();

    public static synchronized MDSelfInkStampCart getInstance() {
        if (instance == null) {
            instance = new MDSelfInkStampCart();
        }
        return instance;
    }

    private MDSelfInkStampCart() {
    }

    public StampItem getSelectedCardItem() {
        return selectedCardItem;
    }

    public void setSelectedCardItem(StampItem item) {
        this.selectedCardItem = item;
    }

    public List<ShippingAddress> getShippingAddress() {
        return shippingAddresses;
    }

    /**
     * The stamp goes to one address: this one replaces any before.
     */
    public void setShippingAddress(ShippingAddress address) {
        shippingAddresses.clear();
        if (address != null) {
            shippingAddresses.add(address);
        }
    }

    /**
     * The cart as the shopping cart page shows it, with its address when it is of that type.
     */
    public <A extends BaseAddress> BaseShoppingCart<A> getCart(Class<A> addressType) {
        BaseShoppingCart<A> cart = new BaseShoppingCart<>();
        if (!shippingAddresses.isEmpty() && addressType.isInstance(shippingAddresses.get(0))) {
            cart.setShippingAddress(addressType.cast(shippingAddresses.get(0)));
        }
        return cart;
    }

    /**
     * The cart's fields for the order request: GUID, template, quantity and address id.
     */
    public HashMap<String, String> getBaseParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("cart_guid", cartGuid);
        if (selectedCardItem != null) {
            params.put("template_id", selectedCardItem.getTemplateId());
            params.put("quantity", String.valueOf(selectedCardItem.getQuantity()));
        }
        if (!shippingAddresses.isEmpty()) {
            params.put("shipping_address_id", shippingAddresses.get(0).id);
        }
        return params;
    }

    /**
     * The image file of the stamp design; null without a design.
     */
    public String getFilePath() {
        return selectedCardItem != null ? selectedCardItem.getFilePath() : null;
    }

    public void clear() {
        selectedCardItem = null;
        shippingAddresses.clear();
    }
}
