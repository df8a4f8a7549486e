/*
 * The caller supplies options, a start index and a listener; createContent then builds one radio
 * button per option and checks the one at that index, and onConfirm maps the checked button back
 * to its option by its position in the group. Only the title goes into the fragment arguments,
 * through titleArgs, so it outlives recreation, while options, index and listener live only in
 * fields. The options must be set before createContent runs, because the rows are built from the
 * list at that moment.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrolix.views.dialog.BaseBottomSheetDialog;
import com.zalrolix.views.dialog.option.SelectableOption;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet listing a campaign product's sizes, one row per option; confirming reports the option
 * checked (none when nothing is) and closes the sheet.
 */
public abstract class ProductSizeDialog<O extends SelectableOption> extends BaseBottomSheetDialog {
    private final ArrayList<O> items = new ArrayList<>();
    /**
     * An index outside the list, such as -1, leaves every button unchecked, so confirming then
     * reports nothing.
     */
    private int selectedIndex;
    private RadioGroup group;
    private OnActionDoneListener<O> listener;

    public interface OnActionDoneListener<O> {
        void onActionDone(O option);
    }

    protected static Bundle titleArgs(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        return args;
    }

    public void setItemsAtIndex(List<O> options, int index) {
        items.clear();
        items.addAll(options);
        selectedIndex = index;
    }

    public void setOnActionDoneListener(OnActionDoneListener<O> listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options and the listener are not saved: without them confirming would drop the
        // pick, so the sheet closes.
        if (savedInstanceState != null && listener == null) {
            dismiss();
        }
    }

    @Override
    protected String getTitle() {
        return getArguments() == null ? "" : getArguments().getString("title", "");
    }

    @Override
    protected View createContent() {
        group = new RadioGroup(getContext());
        for (int i = 0; i < items.size(); i++) {
            RadioButton button = new RadioButton(getContext());
            // RadioGroup reports its checked button by view id, so each button gets a fresh id.
            button.setId(View.generateViewId());
            button.setText(McProductManager.sizeLabelOf(items.get(i).getProduct()));
            group.addView(button);
            if (i == selectedIndex) {
                button.setChecked(true);
            }
        }
        return group;
    }

    @Override
    protected void onConfirm() {
        // With no button checked the id is -1, findViewById gives null and indexOfChild gives -1,
        // so nothing is reported. With the second button checked this yields 1 and reports
        // items.get(1).
        int checked = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
        if (listener != null && checked >= 0) {
            listener.onActionDone(items.get(checked));
        }
        dismiss();
    }
}
