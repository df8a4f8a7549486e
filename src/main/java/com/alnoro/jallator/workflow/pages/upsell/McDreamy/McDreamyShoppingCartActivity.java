/*
 * Builds the cart screen for one cushion order. The superclass hands in a container, and one row
 * per title from getItemTitles is inflated into it, each with a label, the current value and an
 * edit control. Quantities are kept per product id in DreamyCartModel, and a quantity edit is
 * copied to every product the DreamyProductManager lists. A size edit switches the item's product
 * and the cart model's selected product id. Row titles act as keys: setItemName, setItemContent
 * and bindEditClick each compare them with the same localized strings. Summary rows are cleared
 * before the superclass rebuilds them, and their size text is then taken from the cart model.
 */
package com.alnoro.jallator.workflow.pages.upsell.McDreamy;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.workflow.pages.upsell.WrapperShoppingCartActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyQuantityPickerDialog;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamySelectSizeDialog;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.views.dialog.option.DreamySelectableOption;

import java.util.List;

public class McDreamyShoppingCartActivity extends WrapperShoppingCartActivity {

    /**
     * Assigned only in adjustLayoutWeights, so it stays null until that method has run.
     */
    private TextView orderUpgradeText;

    @Override
    public void setOptionsContainer(ViewGroup viewGroup) {
        // With no container, the rows, the title visibility, the product title and the tracking
        // call are all skipped.
        if (viewGroup == null) {
            return;
        }

        String[] items = getItemTitles();
        for (int i = 0; items != null && i < items.length; ++i) {
            // start to add view
            View view = LayoutInflater.from(McDreamyShoppingCartActivity.this).inflate(R.layout.layout_item_in_shopping_card, null);
            setItemName(view, items[i]);
            setItemContent(view, items[i]);
            bindEditClick(view, items[i]);
            hideLastDivider(items, i, view);
            viewGroup.addView(view);
        }

        // The depth title is visible only while submitOrder() returns true.
        findViewById(R.id.TextView_Title_Depth).setVisibility(submitOrder() ? View.VISIBLE : View.GONE);
        TextView mTextViewProducTitle = (TextView) findViewById(R.id.TextView_product_title);
        mTextViewProducTitle.setText(LocaleUtils.getString(R.string.TXT_BLANKET_ITEM));
        // Sends this tracking event each time the container is filled.
        McMenuTracking.trackMcMenuFinalizeOrder("mcdreamy_finalize_order");

    }

    /**
     * The quantity is looked up under the current product's id, because the cart item holds one
     * quantity per product.
     */
    private void setItemContent(View view, String itemName) {
        UpsellProduct product = DreamyCartModel.getInstance().getItem().getProduct();
        int quantity = DreamyCartModel.getInstance().getItem().getQuantity(product.getId());
        String size = DreamyProductManager.getInstance().getSizeLabel(product);
        if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY))) {
            TextView itemContent = (TextView) view.findViewById(R.id.TextView_item_content);
            // Converts the int to text, so 4 shows as "4".
            itemContent.setText(quantity + "");
        } else if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE))) {
            TextView itemContent = (TextView) view.findViewById(R.id.TextView_item_content);
            itemContent.setText(size);

        }
    }

    /**
     * Maps the cushion dialog titles to the shorter quantity and size labels. Any other title is
     * left as the layout sets it.
     */
    private void setItemName(View view, String itemName) {

        if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY))) {
            TextView nameView = (TextView) view.findViewById(R.id.TextView_item_name);
            nameView.setText(LocaleUtils.getString(R.string.TXT_QUANTITY));
        } else if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE))) {
            TextView nameView = (TextView) view.findViewById(R.id.TextView_item_name);
            nameView.setText(LocaleUtils.getString(R.string.strSize));
        }
    }

    private void hideLastDivider(String[] items, int i, View view) {
        // Only the last title's row, index 1 here, has its divider hidden.
        if (i == items.length - 1) {
            view.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
        }
    }

    /**
     * Each listener captures this row's content view, so the picked value is shown in the row that
     * was edited. A title matching neither string gets no listener.
     */
    private void bindEditClick(View view, String itemName) {
        TextView editTv = (TextView) view.findViewById(R.id.TextView_edit);
        TextView itemContent = (TextView) view.findViewById(R.id.TextView_item_content);
        if (TextUtils.equals(LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY), itemName)) {
            editTv.setOnClickListener((v) -> {
                onQuantityEdit(itemContent, itemName, v);
            });
        } else if (TextUtils.equals(LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE), itemName)) {
            editTv.setOnClickListener((v) -> {
                onSizeEdit(itemContent, v);

            });
        }
    }

    private void onQuantityEdit(TextView itemContent, String itemName, View v) {
        showQuantityPicker(itemContent, itemName);
    }

    private void onSizeEdit(TextView itemContent, View v) {
        showSizeDialog(itemContent);
    }

    private void showSizeDialog(TextView itemContent) {

        String title = LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE);
        DreamySelectSizeDialog dlg = DreamySelectSizeDialog.newInstance(title);
        // The position is found in getProducts() and used in getSizeOptions(), so both lists must
        // share one order.
        int selectedIndex = findSelectedSizeIndex();
        dlg.setItemsAtIndex(DreamyProductManager.getInstance().getSizeOptions(), selectedIndex);
        dlg.setOnActionDoneListener((selectableOption) -> {
            onSizePicked(itemContent, selectableOption);
        });

        dlg.show(getSupportFragmentManager(), "size");
    }

    private void onSizePicked(TextView itemContent, DreamySelectableOption item) {
        applySize(itemContent, item);
    }

    private void showQuantityPicker(TextView itemContent, String itemName) {
        final UpsellProduct mCurrentUpsellProductQuanitty = DreamyCartModel.getInstance().getItem().getProduct();
        String productId = mCurrentUpsellProductQuanitty.getId();
        // The picker allows up to 100 and starts at the quantity stored for the current product
        // id.
        int maxQuantity = 100;

        DreamyQuantityPickerDialog dlgQuantityPicker = DreamyQuantityPickerDialog.newInstance(productId, itemName, maxQuantity, DreamyCartModel.getInstance().getItem().getQuantity(productId));
        dlgQuantityPicker.setOnQuantityPickedListener((selectedQuantity) -> {
            onQuantityPicked(itemContent, selectedQuantity);
        });

        dlgQuantityPicker.show(getSupportFragmentManager(), "picker");
    }

    private void onQuantityPicked(TextView itemContent, String selectedQuantity) {
        applyQuantity(itemContent, selectedQuantity);
    }

    private void applySize(TextView itemContent, DreamySelectableOption item) {

        // A null pick or the product already in the cart makes this do nothing.
        if (item != null && !TextUtils.equals(item.getProduct().getId(), DreamyCartModel.getInstance().getItem().getProduct().getId())) {
            UpsellProduct product = item.getProduct();
            itemContent.setText(getSizeLabel(product));
            DreamyProductManager.getInstance().setSelectedProduct(product);
            // Both the item's product id and the model's selected product id are updated, so
            // getProductId and later quantity lookups follow the new size.
            DreamyCartModel.getInstance().getItem().setProductId(product.getId());
            DreamyCartModel.getInstance().setSelectedProductId(product.getId());
            onLoadingChanged(false);
        }
    }


    /**
     * Applies the picked quantity to every product of the cart item.
     */
    private void applyQuantity(TextView itemContent, String selectedQuantity) {
        String productId = DreamyCartModel.getInstance().getItem().getProductId();
        // Compares the pick with the quantity stored for the item's product id. For example, a
        // stored 1 and a pick of "1" return early without any update.
        if (TextUtils.equals(selectedQuantity, String.valueOf(DreamyCartModel.getInstance().getItem().getQuantity(productId)))) {
            return;
        }
        itemContent.setText(selectedQuantity);
        // Integer.valueOf inside applySelectedQuantity throws NumberFormatException on non-numeric
        // text.
        applySelectedQuantity(selectedQuantity);
        onLoadingChanged(false);
    }

    public String getProductId() {
        // Returns the id last set through setSelectedProductId, as done when a size is applied.
        final String selectedProductId = DreamyCartModel.getInstance().getSelectedProductId();
        return selectedProductId;
    }

    /**
     * Returns the first matching product's index, or 0 when the item's product is not in the list.
     */
    private int findSelectedSizeIndex() {
        UpsellProduct selectProduct = DreamyCartModel.getInstance().getItem().getProduct();
        List<UpsellProduct> products = DreamyProductManager.getInstance().getProducts();
        int result = 0;
        for (int i = 0; i < products.size(); i++) {
            UpsellProduct product = products.get(i);
            if (TextUtils.equals(selectProduct.getId(), product.getId())) {
                result = i;
                break;
            }
        }
        return result;
    }

    private String getSizeLabel(UpsellProduct product) {

        return DreamyProductManager.getInstance().getSizeLabel(product);

    }

    /**
     * Writes the same quantity under every product id. A later size change therefore keeps the
     * chosen quantity, since getQuantity is looked up by the new id.
     */
    private void applySelectedQuantity(String selectedQuantity) {
        List<UpsellProduct> products = DreamyProductManager.getInstance().getProducts();
        for (UpsellProduct product : products) {
            DreamyCartModel.getInstance().getItem().setQuantity(product.getId(), Integer.valueOf(selectedQuantity));
        }

    }


    /**
     * Sets the row order: quantity first, then size.
     */
    public String[] getItemTitles() {
        return new String[]{
                LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY),
                LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE),
        };
    }

    @Override
    public void adjustLayoutWeights() {
        TextView mTextView = (TextView) findViewById(R.id.textView);
        LinearLayout.LayoutParams lyp = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        lyp.weight = 10;
        mTextView.setLayoutParams(lyp);

        mTextView = (TextView) findViewById(R.id.lblshippinghandle);
        lyp = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        lyp.weight = 10;
        mTextView.setLayoutParams(lyp);

        mTextView = (TextView) findViewById(R.id.TextView_scale_tax);
        lyp = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        lyp.weight = 10;
        mTextView.setLayoutParams(lyp);

        mTextView = (TextView) findViewById(R.id.TextView_price_total);
        lyp = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        lyp.weight = 10;
        mTextView.setLayoutParams(lyp);

        orderUpgradeText = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);
        lyp = (LinearLayout.LayoutParams) orderUpgradeText.getLayoutParams();
        lyp.weight = 10;
        orderUpgradeText.setLayoutParams(lyp);
    }

    @Override
    protected void renderOrderSummary() {
        // Clears the previous rows and their tracked layouts so that a re-render does not stack
        // duplicates. Errors are printed, and the superclass render runs regardless.
        try {
            LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.cart_items_datail);
            if (itemsContainer != null) {
                itemsContainer.removeAllViews();
            }
            itemRowLayouts.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.renderOrderSummary();
    }

    @Override
    protected void bindCartItemRow(LinearLayout itemLayout, int itemIndex, String productName,
                                   String productSize, String unitPrice, String totalPrice) {
        // After the superclass binds the row, the size text is replaced with the label of the cart
        // item's product.
        super.bindCartItemRow(itemLayout, itemIndex, productName, productSize, unitPrice, totalPrice);

        final TextView commonSize = (TextView) itemLayout.findViewById(R.id.lblCommonSize);
        UpsellProduct product = DreamyCartModel.getInstance().getItem().getProduct();
        commonSize.setText(DreamyProductManager.getInstance().getSizeLabel(product));
        final TextView commonPrice = (TextView) itemLayout.findViewById(R.id.lblCommonPrice);
        // Right-aligns the price text.
        commonPrice.setGravity(Gravity.RIGHT);

    }

    @Override
    protected int getCartItemLayoutId() {
        return R.layout.layout_mc_blanket_cart_item;
    }

}
