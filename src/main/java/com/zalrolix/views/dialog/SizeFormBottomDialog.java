/*
 * Hosts a bottom-sheet list of size options, starting from the index passed to newInstance under
 * the "key_index" argument. onCreate builds an OptionListAdapter over the shared items list and
 * selectedIndex, and each tap stores the chosen DialogItem in selectedItem. The footer is hidden,
 * so a tap only records the choice.
 */
package com.zalrolix.views.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.views.OptionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SizeFormBottomDialog extends BaseFormBottomDialog {

    private List<DialogItem> items = new ArrayList<>();
    private OptionListAdapter adapter;

    public static SizeFormBottomDialog newInstance(int clickIndex) {
        Bundle args = new Bundle();
        args.putInt("key_index", clickIndex);
        SizeFormBottomDialog fragment = new SizeFormBottomDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new OptionListAdapter(items, selectedIndex);
        adapter.setItemClickListener(this::onItemSelected);
    }

    private void onItemSelected(final DialogItem dialogItem) {
        this.selectedItem = dialogItem;
    }

    @Override
    public View createContent() {
        setFooterVisibility(View.GONE);
        return super.createContent();
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * The column count equals the item count, so three sizes give three columns.
     */
    @Override
    protected int getColumns() {
        return items.size();
    }

    /**
     * Appends to the same list the adapter was given, so calls made before onCreate are shown
     * without building a new adapter.
     */
    public void addItems(List<DialogItem> sizes) {
        this.items.addAll(sizes);
    }

    @Override
    protected String getTitle() {
        return getString(MyDealsResources.MyDealsStringIds.size_dialog_title);
    }
}
