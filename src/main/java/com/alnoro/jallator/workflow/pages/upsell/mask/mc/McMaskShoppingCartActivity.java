/*
 * Builds the mask cart's option rows and keeps them, the cart model and the order summary in step.
 * setOptionsContainer inflates one row per title from getItemTitles; each row's name, value and
 * edit handler are chosen by comparing its title with the localized quantity and size strings. A
 * dialog result that changes something updates the row's text, writes the change to MaskCartModel
 * (and, for size, to MaskMcProductHelper), then calls onLoadingChanged(false). renderOrderSummary
 * clears the earlier item rows before the base class draws them again, and bindCartItemRow adds
 * the selected size to each item row.
 */
package com.alnoro.jallator.workflow.pages.upsell.mask.mc;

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
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskQuantityPickerDialog;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskSelectSizeDialog;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCartModel;
import com.zalrolix.views.dialog.option.DreamySelectableOption;

import java.util.List;

/**
 * Cart screen for the mask product. The quantity and size rows open dialogs that write into
 * MaskCartModel.
 */
public class McMaskShoppingCartActivity extends WrapperShoppingCartActivity {

    /**
     * Set in adjustLayoutWeights; holds the upgrade savings label.
     */
    private TextView upgradeTextView;

    @Override
    public void setOptionsContainer(ViewGroup optionsContainer) {
        // Without a container no rows are built and the title and tracking steps below are skipped
        // as well.
        if (optionsContainer == null) {
            return;
        }

        String[] itemTitles = getItemTitles();

        // A null title array builds no rows.
        for (int i = 0; itemTitles != null && i < itemTitles.length ; i++) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.layout_item_in_shopping_card, null);

            setItemName(itemView, itemTitles[i]);
            setItemValue(itemView, itemTitles[i]);

            bindEditClick(itemView, itemTitles[i]);

            // With the two titles, only the row at index 1 loses its divider.
            hideLastDivider(itemTitles, i, itemView);

            optionsContainer.addView(itemView);
        }

        // The depth title shows only when submitOrder() returns true.
        findViewById(R.id.TextView_Title_Depth).setVisibility(!submitOrder() ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.TextView_product_title)).setText(LocaleUtils.getString(R.string.TXT_BLANKET_ITEM));

        McMenuTracking.trackMcMenuFinalizeOrder("mcmask_finalize_order");
    }

    /**
     * Both values are read from the currently selected product; a title matching neither resource
     * leaves the value text untouched.
     */
    private void setItemValue(View itemView, String itemTitle) {
        MyDealsUpsellManager.UpsellProduct selectedProduct = MaskCartModel.getInstance().getSelectedProduct();
        int selectedQty = MaskCartModel.getInstance().getQuantity(selectedProduct.getProductId());
        String selectSize = MaskMcProductHelper.getInstance().getSizeLabel(selectedProduct);

        // Matching uses the localized strings, so getItemTitles must use these same resources or
        // rows stay blank.
        if (TextUtils.equals(itemTitle, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY))) {
            ((TextView)itemView.findViewById(R.id.TextView_item_content)).setText(String.valueOf(selectedQty));
        } else if (TextUtils.equals(itemTitle, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE))) {
            ((TextView)itemView.findViewById(R.id.TextView_item_content)).setText(selectSize);
        }
    }

    private void setItemName(View itemView, String itemTitle) {
        if (TextUtils.equals(itemTitle, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY))) {
            ((TextView)itemView.findViewById(R.id.TextView_item_name)).setText(LocaleUtils.getString(R.string.TXT_QUANTITY));
        } else if (TextUtils.equals(itemTitle, LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE))) {
            ((TextView)itemView.findViewById(R.id.TextView_item_name)).setText(LocaleUtils.getString(R.string.strSize));
        }
    }

    private void hideLastDivider(String[] itemTitles, int i, View itemView) {
        if (i == (itemTitles.length - 1)) {
            itemView.findViewById(R.id.View_line_gray).setVisibility(View.GONE);
        }
    }

    /**
     * Rows whose title matches neither resource get no edit handler.
     */
    private void bindEditClick(View itemView, String itemTitle) {
        TextView editBtn = (TextView)itemView.findViewById(R.id.TextView_edit);
        TextView itemValueTv = (TextView)itemView.findViewById(R.id.TextView_item_content);
        if (TextUtils.equals(LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY), itemTitle)) {
            editBtn.setOnClickListener((view)-> onQuantityEditClicked(itemValueTv, itemTitle, view));
        } else if (TextUtils.equals(LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE), itemTitle)) {
            editBtn.setOnClickListener((view)->onSizeEditClicked(itemValueTv, view));
        }
    }

    private void onQuantityEditClicked(TextView quantityValueTv,  String itemTitle,  View view) {
        showQuantityDialog(quantityValueTv, itemTitle);
    }

    private void onSizeEditClicked(TextView sizeValueTv, View view) {
        showSizeDialog(sizeValueTv);
    }

    private void showSizeDialog(TextView sizeValueTv) {
        MaskSelectSizeDialog selectSizeDialog = MaskSelectSizeDialog.newInstance(LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE));

        // The dialog opens on the size of the currently selected product, or on the first option
        // if none matches.
        selectSizeDialog.setItemsAtIndex(MaskMcProductHelper.getInstance().getSizeOptions(), findSelectedSizeIndex());
        selectSizeDialog.setOnActionDoneListener((option) -> {handleSizeSelected(sizeValueTv, option);});

        selectSizeDialog.show(getSupportFragmentManager(), "size");
    }

    private void handleSizeSelected(TextView sizeValueTv, DreamySelectableOption sizeOption) {
        applySizeSelection(sizeValueTv, sizeOption);
    }

    private void showQuantityDialog(TextView quantityValueTv,  String itemTitle) {
        String productId = MaskCartModel.getInstance().getSelectedProduct().getProductId();
        int selectedQuantity = MaskCartModel.getInstance().getQuantity(productId);
        // The picker starts from the selected product's current quantity.
        MaskQuantityPickerDialog picker = MaskQuantityPickerDialog.newInstance(productId, itemTitle, 100,selectedQuantity);

        picker.setOnQuantityPickedListener((value)->handleQuantitySelected(quantityValueTv, value));
        picker.show(getSupportFragmentManager(), "picker");
    }

    private void handleQuantitySelected(TextView quantityValueTv, String value) {
        applyQuantitySelection(quantityValueTv, value);
    }

    private void applySizeSelection(TextView sizeValueTv, DreamySelectableOption sizeOption) {
        // A null option means nothing was picked, and nothing changes.
        if (sizeOption == null) {
            return;
        }
        String sizeSelectedProduct = sizeOption.getProduct().getProductId();
        String originProduct = MaskCartModel.getInstance().getSelectedProduct().getProductId();
        // Choosing the size already selected does nothing; only a different product id updates the
        // row and the models.
        if (!TextUtils.equals(sizeSelectedProduct, originProduct)) {
            MyDealsUpsellManager.UpsellProduct selectProduct = sizeOption.getProduct();
            sizeValueTv.setText(getSizeLabel(selectProduct));

            // select product after change dialog size view
            MaskMcProductHelper.getInstance().setSelectedProduct(selectProduct);
            // Both the helper and the cart model are updated because setItemValue and
            // bindCartItemRow read the selection from MaskCartModel while the size label comes
            // from the helper.
            MaskCartModel.getInstance().setSelectedProductId(selectProduct.getProductId());

            onLoadingChanged(false);
        }
    }

    private void applyQuantitySelection(TextView quantityValueTv, String value) {

        // no change or change back return
        boolean isNoChanged = TextUtils.equals(value, String.valueOf(MaskCartModel.getInstance().getQuantity(MaskCartModel.getInstance().getSelectedProductId())));
        // Example: with the selected product at quantity 2, picking "2" returns without touching
        // the row or the models.
        if (isNoChanged) {
            return;
        }

        quantityValueTv.setText(value);

        // Writing the quantity to every product keeps it when the size changes, e.g. picking 3
        // then switching sizes still shows 3.
        applyQuantityToAll(value);

        onLoadingChanged(false);
    }

    /**
     * Returns the position of the selected product in the helper's product list, or 0 when its id
     * is not found.
     */
    private int findSelectedSizeIndex() {
        MyDealsUpsellManager.UpsellProduct currentProduct = MaskCartModel.getInstance().getSelectedProduct();
        List<MyDealsUpsellManager.UpsellProduct> mcProducts = MaskMcProductHelper.getInstance().getProducts();
        int selectedIndex = 0;
        for (int i = 0; i < mcProducts.size(); i++) {
            MyDealsUpsellManager.UpsellProduct p = mcProducts.get(i);
            if (TextUtils.equals(currentProduct.getProductId(), p.getProductId())) {
                return i;
            }
        }
        return selectedIndex;
    }

    private String getSizeLabel(MyDealsUpsellManager.UpsellProduct selectProduct) {
        return MaskMcProductHelper.getInstance().getSizeLabel(selectProduct);
    }

    private void applyQuantityToAll(String newQuantity) {
        for (MyDealsUpsellManager.UpsellProduct cProduct : MaskMcProductHelper.getInstance().getProducts()) {
            // Integer.valueOf throws if the picked value is not a whole number.
            MaskCartModel.getInstance().setQuantity(cProduct.getProductId(), Integer.valueOf(newQuantity));
        }
    }

    /**
     * The array order sets the row order: quantity first, then size.
     */
    public String[] getItemTitles() {
        return new String[] {LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_QUANTITY),
                LocaleUtils.getString(R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE),
        };
    }

    /**
     * Gives each of the five summary labels a weight of 10; each must sit in a LinearLayout or the
     * cast fails.
     */
    @Override
    public void adjustLayoutWeights() {
        TextView tv = (TextView) findViewById(R.id.textView);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        lp.weight = 10.0f;
        tv.setLayoutParams(lp);

        // shipping handle
        tv = (TextView) findViewById(R.id.lblshippinghandle);
        lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        lp.weight = 10.0f;
        tv.setLayoutParams(lp);
        // estimated tax
        tv = (TextView) findViewById(R.id.TextView_scale_tax);
        lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        lp.weight = 10.0f;
        tv.setLayoutParams(lp);

        // total
        tv = (TextView) findViewById(R.id.TextView_price_total);
        lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        lp.weight = 10.0f;
        tv.setLayoutParams(lp);

        // save upgrade
        upgradeTextView = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);
        lp = (LinearLayout.LayoutParams) upgradeTextView.getLayoutParams();
        lp.weight = 10.0f;
        upgradeTextView.setLayoutParams(lp);
    }

    @Override
    protected void renderOrderSummary() {
        try {
            // Removes the rows and row references left from an earlier render before the base
            // class builds them again; a failure here is printed and rendering still continues.
            LinearLayout cartListLayout = findViewById(R.id.cart_items_datail);
            if (cartListLayout != null) {
                cartListLayout.removeAllViews();
            }

            itemRowLayouts.clear();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        super.renderOrderSummary();
    }

    @Override
    protected void bindCartItemRow(LinearLayout itemRow, int idx, String title, String quantity, String name,
                                   String price) {
        super.bindCartItemRow(itemRow, idx, title, quantity, name, price);

        // Every item row shows the selected product's size label, and its price is aligned right.
        TextView sizeValueTv = (TextView)itemRow.findViewById(R.id.lblCommonSize);
        MyDealsUpsellManager.UpsellProduct selectedProduct = MaskCartModel.getInstance().getSelectedProduct();
        sizeValueTv.setText(MaskMcProductHelper.getInstance().getSizeLabel(selectedProduct));

        ((TextView)(itemRow.findViewById(R.id.lblCommonPrice))).setGravity(Gravity.RIGHT);
    }

    @Override
    protected int getCartItemLayoutId() {
        // Item rows use the blanket cart item layout, which must contain lblCommonSize and
        // lblCommonPrice.
        return  R.layout.layout_mc_blanket_cart_item;
    }
}
