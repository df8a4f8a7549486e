/*
 * Bottom sheet that lists thickness options for the product held by the upsell state. newInstance
 * stores the starting index in the arguments. onCreate builds an OptionListAdapter over the items
 * with that index and routes row taps into selectedItem, which the base onConfirm compares and
 * reports. addItems appends items and rewrites their labels: the first item gets a fixed title,
 * and each later one gets a discount measured against the thin-thickness price.
 */
package com.zalrolix.views.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.AppStrings;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.Thickness;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.views.OptionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DepthFormBottomDialog extends BaseFormBottomDialog {

    /**
     * The adapter copies this list's contents in onCreate, so addItems must run before onCreate
     * for its items to appear as rows. getColumns reads this list directly.
     */
    private List<DialogItem> items = new ArrayList<>();

    private OptionListAdapter adapter;

    public static DepthFormBottomDialog newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("key_index", index);

        DepthFormBottomDialog fragment = new DepthFormBottomDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // selectedIndex here is the value the base onCreate read from the arguments.
        adapter = new OptionListAdapter(items, selectedIndex);
        adapter.setItemClickListener(item -> {
            setSelectedItem(item);
        });
    }

    private void setSelectedItem(DialogItem item) {
        this.selectedItem = item;
    }

    @Override
    public View createContent() {
        // The footer is hidden before the content is built.
        setFooterVisibility(View.GONE);
        return super.createContent();
    }

    @Override
    protected int getColumns() {
        // Gives one column per item.
        return items.size();
    }

    public void addItems(List<DialogItem> items) {
        this.items.addAll(items);

        // Only the newly added items are relabeled. Their DialogItem objects are changed in place,
        // so relabeling the same objects twice appends the suffix twice.
        updateItemLabels(items);
    }

    private void updateItemLabels(List<DialogItem> items) {
        float standardPricePerUnit = getPricePerUnit();

        for (int i = 0; i < items.size(); i++) {
            DialogItem dialogItem = items.get(i);
            // Example: a subtitle "Thick" becomes "thick " followed by the suffix, with the whole
            // text lowercased.
            dialogItem.setSubtitle(TextUtils.concat(dialogItem.getSubtitle(), " ", AppStrings.getString(MyDealsResources.MyDealsStringIds.depth_subtitle_suffix)).toString().toLowerCase());
            MyDealsUpsellManager.UpsellProduct product = McRibDeluxeUpsellState.getInstance().findSku(dialogItem.getProduct().getCutType(), dialogItem.getProduct().getFinish(), dialogItem.getProduct().getThickness());
            // i counts within the list passed in, so the first item of each addItems call gets the
            // fixed title.
            if (i == 0) {
                dialogItem.setTitle(AppStrings.getString(MyDealsResources.MyDealsStringIds.depth_first_option_title));
            } else {
                // The product is found by this item's cut, finish and thickness, and its discount
                // is formatted against the reference price.
                String discount = McRibDeluxeUpsellState.getInstance().formatDiscount(standardPricePerUnit, product);
                dialogItem.setTitle(TextUtils.concat(AppStrings.getString(MyDealsResources.MyDealsStringIds.discount_prefix), " ", discount, " ", AppStrings.getString(MyDealsResources.MyDealsStringIds.discount_suffix)).toString());
            }
        }
    }

    private float getPricePerUnit() {
        // the reference price is the one of the selected product in THIN thickness
        MyDealsUpsellManager.UpsellProduct kissCutGlossProduct = McRibDeluxeUpsellState.getInstance().getSelectedSku();
        // Keeps the selected product's cut and finish but forces THIN thickness.
        MyDealsUpsellManager.UpsellProduct kissCutGlossThinProduct = McRibDeluxeUpsellState.getInstance().findSku(kissCutGlossProduct.getCutType(), kissCutGlossProduct.getFinish(), Thickness.THIN);
        return McRibDeluxeUpsellState.getInstance().getProductPrice(kissCutGlossThinProduct.getSku());
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    protected String getTitle() {
        return AppStrings.getString(MyDealsResources.MyDealsStringIds.depth_dialog_title);
    }

}
