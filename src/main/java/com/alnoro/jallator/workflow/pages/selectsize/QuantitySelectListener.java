package com.alnoro.jallator.workflow.pages.selectsize;

/**
 * Told which size, how many prints (wallets count 4 a set), which finish (Cart.FINISH_GLOSSY or
 * Cart.FINISH_MATTE) and the quantity to remember were chosen for the cart item at itemIndex.
 */
public interface QuantitySelectListener {
    void onSizeSelected(String sizeName, int quantity, String finish, int itemIndex, int quantityRecord);
}
