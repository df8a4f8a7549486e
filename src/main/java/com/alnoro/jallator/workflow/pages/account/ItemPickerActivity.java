/*
 * Turns the order JSON from the intent into an OrderDetails and shows one checkable row per
 * reprint. The Next button is enabled only while at least one row is checked. Its click hands the
 * checked option ids, with the order and address ids, to OrderNavigator.reviewAddress. Row
 * positions match reprint indices, which getCheckedOptionIds relies on.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.OrderNavigator;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reprint item picker: lists the reprint options of the order passed as "selected_order" (the
 * order's raw JSON) and sends the checked ones to the address review, as the single-item case
 * does directly.
 */
public class ItemPickerActivity extends FBYActivity {
    private OrderDetails order;
    private ListView listView;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_picker);
        NavigationUtils.CommonSetActionbarIcon(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_SELECT_REPRINT_ITEMS);

        listView = (ListView) findViewById(R.id.item_picker_list);
        nextButton = (Button) findViewById(R.id.item_picker_next);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Null when the extra is absent or cannot be parsed; the list is then empty and Next stays
        // disabled.
        order = readOrder(getIntent().getStringExtra("selected_order"));
        ArrayList<String> titles = new ArrayList<>();
        if (order != null) {
            for (OrderDetails.Reprint reprint : order.reprints) {
                // A reprint with quantity 3 and title "Mug" shows as "Mug x3"; quantity 1 or less
                // shows the title alone.
                titles.add(reprint.quantity > 1 ? reprint.title + " x" + reprint.quantity : reprint.title);
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // Checked state changes on every tap, so the button is re-evaluated each time.
        listView.setOnItemClickListener((parent, view, position, id) -> updateNextButton());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] optionIds = getCheckedOptionIds();
                if (order != null && optionIds.length > 0) {
                    OrderNavigator.getInstance().reviewAddress(ItemPickerActivity.this, order.orderId, order.addressId, optionIds);
                }
            }
        });
        // Nothing is checked yet, so this starts the button disabled.
        updateNextButton();
    }

    /**
     * Returns null for null input or for any parse or cast failure; failures are reported through
     * ErrorReporter.
     */
    static OrderDetails readOrder(String rawJson) {
        if (rawJson == null) {
            return null;
        }
        try {
            return (OrderDetails) OrderDetails.convertObject(new JSONObject(rawJson), "order");
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            return null;
        }
    }

    String[] getCheckedOptionIds() {
        ArrayList<String> ids = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Positions never touched read as false. With rows 0 and 2 of three checked, the result is
        // the option ids of reprints 0 and 2, in that order.
        for (int i = 0; order != null && i < order.reprints.size(); i++) {
            if (checked.get(i)) {
                ids.add(order.reprints.get(i).optionId);
            }
        }
        return ids.toArray(new String[0]);
    }

    private void updateNextButton() {
        nextButton.setEnabled(getCheckedOptionIds().length > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
