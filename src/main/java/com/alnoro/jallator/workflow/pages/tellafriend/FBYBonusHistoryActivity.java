/*
 * Shows the signed-in account's invite bonus history as a plain text list. onCreate puts a
 * ListView over an empty string adapter, then asks JallaTorApi for the history of AccountManager's
 * email. On success, showHistory refills that same adapter with one line per entry of the reply's
 * "history" array.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.utilities.networking.JallaTorApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The account's invite bonus history, one line per bonus.
 */
public class FBYBonusHistoryActivity extends AppCompatActivity {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        // The adapter starts on an empty mutable list, so the screen is blank until the reply
        // arrives and showHistory can clear and add to it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        setContentView(listView);
        JallaTorApi.getsInstance().getBonusHistory(AccountManager.getEmail(), new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                showHistory(json.optJSONArray("history"));
            }

            @Override
            public void onError(JSONObject error) {
            }
        });
    }

    /**
     * Each entry reads "date  description  amount"; missing parts are left out.
     */
    void showHistory(JSONArray history) {
        // Clearing first makes a later reply replace the lines rather than append to them. A reply
        // without a "history" array leaves the list empty.
        adapter.clear();
        if (history == null) {
            return;
        }
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            // Array entries that are not JSON objects are skipped, so the list can be shorter than
            // the array.
            if (item == null) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            // Keys are read in this fixed order, and the two spaces go only between parts that are
            // present. An entry with date "d", amount "5" and no description gives "d  5".
            for (String key : new String[] {"date", "description", "amount"}) {
                String value = item.optString(key);
                if (!value.isEmpty()) {
                    if (line.length() > 0) {
                        line.append("  ");
                    }
                    line.append(value);
                }
            }
            adapter.add(line.toString());
        }
    }
}
