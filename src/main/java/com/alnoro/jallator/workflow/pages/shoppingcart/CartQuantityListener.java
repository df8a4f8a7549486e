package com.alnoro.jallator.workflow.pages.shoppingcart;

/**
 * Told that the editor added a size to the cart item at itemIndex, with its count (4 for a wallet
 * set, else 1), finish and the quantity to remember.
 */
public interface CartQuantityListener {
    void onSizeAdded(String sizeName, int count, String finish, int itemIndex, int quantityRecord);
}
