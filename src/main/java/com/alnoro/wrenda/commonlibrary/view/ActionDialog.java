/*
 * Builds a hidden debug menu as an AlertDialog list and turns each tapped row into a call on the
 * registered ActionListener. showActions shows the ACTIONS list, and onAction maps the tapped
 * index to a step. Server rows store the choice through ServerConfig before telling the listener,
 * and a custom server first asks for a URL. The two flag rows open checkbox dialogs whose state
 * lives in this object between openings. setListener must be called before showActions, or every
 * tap is ignored.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;

/**
 * The hidden debug menu: switch the backend (live, stage, or a custom server URL), copy the
 * install id, clear deep links, delete files, reset everything, set debug options and feature
 * flags, restart the app. The listener does the app-specific part of each action.
 */
public class ActionDialog {

    public interface ActionListener {
        /** The server setting is already stored and applied; urlKey is the URL for CUSTOM, else the kind's name. */
        void onServerSwitch(ServerKind kind, String urlKey);

        void onCopyUuid();

        void onResetAll();

        void onDeleteFiles();

        void onClearDeepLinks();

        void applyDebugOptions(boolean showFaceRect, boolean debugFlag2, boolean debugFlag3, boolean debugFlag4,
                               boolean debugFlag5, boolean showAddressDebugDialog);

        void applyFeatureFlags(boolean disableLuhnTest, boolean showPurchaseEvent, boolean disableSmartyStreet,
                               boolean featureFlag4, boolean disableBraintree);

        void onRestartApp();

        void onHideKeyboard();
    }

    /**
     * onAction switches on each row's index in this array (0 live, 2 custom URL, 7 debug options,
     * 9 restart app), so inserting or reordering an entry shifts every case after it.
     */
    static final String[] ACTIONS = {
            "Server: live", "Server: stage", "Server: custom URL", "Copy UUID", "Clear deep links",
            "Delete files", "Reset all", "Debug options", "Feature flags", "Restart app"
    };

    private final Activity activity;
    private ActionListener listener;
    /**
     * Checked state of the six debug checkboxes, in the order applyDebugOptions takes them; Java
     * starts it all false, and it lasts only as long as this ActionDialog instance.
     */
    private final boolean[] debugOptions = new boolean[6];
    /**
     * Checked state of the five feature-flag checkboxes, in the order applyFeatureFlags takes
     * them, also all false at first.
     */
    private final boolean[] featureFlags = new boolean[5];

    public ActionDialog(Activity activity) {
        this.activity = activity;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void showActions() {
        // The title includes the server kind AppConfig reports, so the current backend shows
        // before a switch.
        String title = "Debug (" + AppConfig.getServerKind() + ")";
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(ACTIONS, (d, which) -> onAction(which))
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * which is the tapped row's index in ACTIONS; without a listener every row is dropped,
     * including the server rows, so nothing is stored.
     */
    void onAction(int which) {
        if (listener == null)
            return;
        switch (which) {
            case 0:
                // Live and stage need no URL, and the listener receives the kind's name instead.
                switchServer(ServerKind.LIVE, null);
                break;
            case 1:
                switchServer(ServerKind.STAGE, null);
                break;
            case 2:
                askCustomUrl();
                break;
            case 3:
                listener.onCopyUuid();
                break;
            case 4:
                listener.onClearDeepLinks();
                break;
            case 5:
                listener.onDeleteFiles();
                break;
            case 6:
                listener.onResetAll();
                break;
            case 7:
                // The Runnable reads debugOptions only after askFlags has copied the accepted
                // checks into it, so the listener gets the new values in array order.
                askFlags("Debug options", new String[]{"Show face rect", "Debug flag 2", "Debug flag 3", "Debug flag 4",
                        "Debug flag 5", "Show address debug dialog"}, debugOptions, () -> listener.applyDebugOptions(
                        debugOptions[0], debugOptions[1], debugOptions[2], debugOptions[3], debugOptions[4], debugOptions[5]));
                break;
            case 8:
                askFlags("Feature flags", new String[]{"Disable card Luhn test", "Show purchase event", "Disable address check",
                        "Feature flag 4", "Disable Braintree"}, featureFlags, () -> listener.applyFeatureFlags(
                        featureFlags[0], featureFlags[1], featureFlags[2], featureFlags[3], featureFlags[4]));
                break;
            case 9:
                listener.onRestartApp();
                break;
            default:
                break;
        }
    }

    /**
     * Stores and applies the server, then tells the listener. A CUSTOM server needs a URL.
     */
    void switchServer(ServerKind kind, String url) {
        // A custom server with a null or empty URL returns before saving, so the stored server
        // stays as it was and the listener is not called; input of only spaces, for example, trims
        // to "" and stops here.
        if (kind == ServerKind.CUSTOM && TextUtils.isEmpty(url))
            return;
        // Saving comes before the callback because onServerSwitch is promised a setting that is
        // already stored.
        ServerConfig.saveServer(kind, url);
        listener.onServerSwitch(kind, kind == ServerKind.CUSTOM ? url : kind.name());
    }

    private void askCustomUrl() {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The field starts with the last stored custom URL so it can be edited instead of retyped.
        input.setText(ServerConfig.getCustomUrl());
        new AlertDialog.Builder(activity)
                .setTitle("Custom server URL")
                .setView(input)
                .setPositiveButton("OK", (d, w) -> {
                    listener.onHideKeyboard();
                    switchServer(ServerKind.CUSTOM, input.getText().toString().trim());
                })
                .setNegativeButton("Cancel", (d, w) -> listener.onHideKeyboard())
                .show();
    }

    private void askFlags(String title, String[] names, final boolean[] values, final Runnable apply) {
        // Checkbox toggles go to this copy, so Cancel or dismissing the dialog leaves values
        // unchanged.
        final boolean[] pending = values.clone();
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMultiChoiceItems(names, pending, (d, which, checked) -> pending[which] = checked)
                .setPositiveButton("Apply", (d, w) -> {
                    // Accepted choices are copied back into the caller's array; names must have as
                    // many entries as values, since the checkbox index addresses pending.
                    System.arraycopy(pending, 0, values, 0, values.length);
                    // apply runs only after the copy, so it reads the new values.
                    apply.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
