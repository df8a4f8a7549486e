/*
 * Builds the cart screen for one blanket order. The superclass hands in a container, and one row
 * per title from getItemTitles is inflated into it, each with a label, the current value and an
 * edit control. Quantity and size edits open dialogs, and their results are written to the shared
 * BlanketCartModel and BlanketProductManager singletons before onLoadingChanged(false) is called.
 * Row titles act as keys: setItemName, setItemContent and bindEditClick each compare them with the
 * same localized strings. renderOrderSummary clears old rows before the superclass rebuilds them,
 * and bindCartItemRow then overwrites each row's size text from the cart model.
 */
package com.alnoro.jallator.workflow.pages.upsell.McBlanket;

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
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketSelectSizeDialog;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.ProductQuantityPickerDialog;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketDesign;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.views.dialog.option.SelectableOption;

import java.util.List;

public class McBlanketShoppingCartActivity extends WrapperShoppingCartActivity {

    /**
     * Assigned only in adjustLayoutWeights, so it stays null until that method has run.
     */
    private TextView orderUpgradeText;

    @Override
    public void setOptionsContainer(ViewGroup viewGroup) {
        // With no container, the rows are not built and the title visibility, product title and
        // tracking steps below are skipped as well.
        if (viewGroup == null) {
            return;
        }

        String[] items = getItemTitles();
        for (int i = 0; items != null && i < items.length; ++i) {
            // start to add view
            View view = LayoutInflater.from(McBlanketShoppingCartActivity.this).inflate(R.layout.layout_item_in_shopping_card, null);
            setItemName(view, items[i]);
            setItemContent(view, items[i]);
            bindEditClick(view, items[i]);
            // Needs the loop index to tell whether this row is the last one.
            hideLastDivider(items, i, view);
            viewGroup.addView(view);
        }

        // The depth title is shown only while submitOrder() returns true.
        findViewById(R.id.TextView_Title_Depth).setVisibility(submitOrder() ? View.VISIBLE : View.GONE);
        TextView mTextViewProducTitle = (TextView) findViewById(R.id.TextView_product_title);
        mTextViewProducTitle.setText(LocaleUtils.getString(R.string.TXT_BLANKET_ITEM));
        // Sends this tracking event every time the container is filled.
        McMenuTracking.trackMcMenuFinalizeOrder("mcblanket_finalize_order");

    }

    /**
     * Reads the quantity and the size label up front for every row, then writes only the one that
     * matches the title. A title matching neither string leaves the content view untouched.
     */
    private void setItemContent(View view, String itemName) {
        UpsellProduct product = BlanketCartModel.getInstance().getItem().getProduct();
        int quantity = BlanketCartModel.getInstance().getItem().getQuantity();
        String size = BlanketProductManager.getInstance().getSizeLabel(product);
        if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_QUANTITY))) {
            TextView itemContent = (TextView) view.findViewById(R.id.TextView_item_content);
            // Turns the int into text, so a quantity of 3 shows as "3".
            itemContent.setText(quantity + "");
        } else if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE))) {
            TextView itemContent = (TextView) view.findViewById(R.id.TextView_item_content);
            itemContent.setText(size);

        }
    }

    /**
     * Replaces the dialog-style title with the shorter quantity or size label. Any other title
     * keeps the layout's default text.
     */
    private void setItemName(View view, String itemName) {

        if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_QUANTITY))) {
            TextView nameView = (TextView) view.findViewById(R.id.TextView_item_name);
            nameView.setText(LocaleUtils.getString(R.string.TXT_QUANTITY));
        } else if (TextUtils.equals(itemName, LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE))) {
            TextView nameView = (TextView) view.findViewById(R.id.TextView_item_name);
            nameView.setText(LocaleUtils.getString(R.string.strSize));
        }
    }

    private void hideLastDivider(String[] items, int i, View view) {
        // With the two titles from getItemTitles, only the row at index 1 loses its divider.
        if (i == items.length - 1) {
            view.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
        }
    }

    /**
     * The lambdas capture this row's content view, so a dialog result updates only the row whose
     * edit control was tapped. A title matching neither string gets no click listener.
     */
    private void bindEditClick(View view, String itemName) {
        TextView editTv = (TextView) view.findViewById(R.id.TextView_edit);
        TextView itemContent = (TextView) view.findViewById(R.id.TextView_item_content);
        if (TextUtils.equals(LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_QUANTITY), itemName)) {
            editTv.setOnClickListener((v) -> {
                onQuantityEdit(itemContent, itemName, v);
            });
        } else if (TextUtils.equals(LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE), itemName)) {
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

        String title = LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE);
        BlanketSelectSizeDialog dlg = BlanketSelectSizeDialog.newInstance(title);
        // The index is found in getProducts() but applied to getSizeOptions(), so the two lists
        // must be in the same order for the right size to be preselected.
        int selectedIndex = findSelectedSizeIndex();
        dlg.setItemsAtIndex(BlanketProductManager.getInstance().getSizeOptions(), selectedIndex);
        dlg.setOnActionDoneListener((selectableOption) -> {
            onSizePicked(itemContent, selectableOption);
        });

        dlg.show(getSupportFragmentManager(), "size");
    }

    private void onSizePicked(TextView itemContent, SelectableOption item) {
        applySize(itemContent, item);
    }

    private void showQuantityPicker(TextView itemContent, String itemName) {
        // The picker is capped at 100 and opens on the item's current quantity.
        int maxQuantity = 100;
        final UpsellProduct product = BlanketCartModel.getInstance().getItem().getProduct();
        ProductQuantityPickerDialog dlgQuantityPicker = ProductQuantityPickerDialog.newInstance(product.getId(), itemName, maxQuantity, BlanketCartModel.getInstance().getItem().getQuantity());
        dlgQuantityPicker.setOnQuantityPickedListener((selectedQuantity) -> {
            onQuantityPicked(itemContent, selectedQuantity);
        });

        dlgQuantityPicker.show(getSupportFragmentManager(), "picker");
    }

    private void onQuantityPicked(TextView itemContent, String selectedQuantity) {
        applyQuantity(itemContent, selectedQuantity);
    }

    private void applySize(TextView itemContent, SelectableOption item) {

        // Ignores a cancelled pick (null) and a pick of the product already in the cart, so
        // re-choosing the current size changes nothing.
        if (item != null && !TextUtils.equals(item.getProduct().getId(), BlanketCartModel.getInstance().getItem().getProduct().getId())) {
            UpsellProduct product = item.getProduct();
            itemContent.setText(getSizeLabel(product));
            BlanketProductManager.getInstance().setSelectedProduct(product);
            // The product id must be written to the item before setItemKey, because getItemKey
            // looks up the product through item.getProductId().
            BlanketCartModel.getInstance().getItem().setProductId(product.getId());
            BlanketCartModel.getInstance().setItemKey(getItemKey());
            onLoadingChanged(false);
        }
    }


    /**
     * Applies the picked quantity to the cart item.
     */
    private void applyQuantity(TextView itemContent, String selectedQuantity) {

        // Compares text with text: a current quantity of 2 and a pick of "2" return early, and
        // nothing is stored or refreshed.
        if (TextUtils.equals(selectedQuantity, String.valueOf(BlanketCartModel.getInstance().getItem().getQuantity()))) {
            return;
        }
        itemContent.setText(selectedQuantity);
        // Integer.valueOf throws NumberFormatException if the picker hands back non-numeric text.
        applySelectedQuantity(selectedQuantity);
        onLoadingChanged(false);
    }

    /**
     * Derives the price key from three inputs: the design name for the cart's current id (an empty
     * name if the catalog has no such design), and the width and height of the item's product,
     * parsed as ints. For example, width "150" and height "200" look up findPrice(name, 150, 200).
     * Dimensions that are not whole numbers make parseInt throw.
     */
    public String getItemKey() {
        final String selectedDesignId = BlanketCartModel.getInstance().getCurrentId();
        BlanketDesign design = BlanketPriceCatalog.getInstance().getDesign(selectedDesignId);
        String designName = design != null ? design.getName() : "";
        BlanketItem item = BlanketCartModel.getInstance().getItem();
        final UpsellProduct product = BlanketProductManager.getInstance().findProduct(item.getProductId());
        int width = Integer.parseInt(product.getWidth());
        int height = Integer.parseInt(product.getHeight());
        return BlanketPriceCatalog.getInstance().findPrice(designName, width, height).getKey();
    }

    /**
     * Returns the position of the first product whose id matches the cart item, or 0 when none
     * matches, so the dialog then falls back to the first option.
     */
    private int findSelectedSizeIndex() {
        UpsellProduct selectProduct = BlanketCartModel.getInstance().getItem().getProduct();
        List<UpsellProduct> products = BlanketProductManager.getInstance().getProducts();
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

        return BlanketProductManager.getInstance().getSizeLabel(product);

    }

    private void applySelectedQuantity(String selectedQuantity) {
        // Stores the single quantity on the one blanket item.
        BlanketCartModel.getInstance().getItem().setQuantity((Integer.valueOf(selectedQuantity)));

    }


    /**
     * The order here sets the row order: quantity first, then size.
     */
    public String[] getItemTitles() {
        return new String[]{
                LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_QUANTITY),
                LocaleUtils.getString(R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE),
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
        // Old rows and their tracked layouts are cleared first, so that a repeated render does not
        // add duplicates. A failure here is only printed, and the superclass render still runs.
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
        // The superclass binds the row first, and the size text is then replaced from the cart
        // item's product, whatever productSize was passed in.
        super.bindCartItemRow(itemLayout, itemIndex, productName, productSize, unitPrice, totalPrice);

        final TextView commonSize = (TextView) itemLayout.findViewById(R.id.lblCommonSize);
        UpsellProduct product = BlanketCartModel.getInstance().getItem().getProduct();
        commonSize.setText(BlanketProductManager.getInstance().getSizeLabel(product));
        final TextView commonPrice = (TextView) itemLayout.findViewById(R.id.lblCommonPrice);
        // Aligns the price text to the right edge.
        commonPrice.setGravity(Gravity.RIGHT);

    }

    @Override
    protected int getCartItemLayoutId() {
        return R.layout.layout_mc_blanket_cart_item;
    }

}
